/*
 * A LinearLayout whose onTouchEvent consumes every touch it receives by returning true, so those
 * touches are not passed up to its parent.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CodeLineNumLayout extends LinearLayout {

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public CodeLineNumLayout(Context context) {
        super(context);
    }

    public CodeLineNumLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
