package coding.yu.ccompiler.widget;

import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Consumes every touch, so touches never reach views behind it.
 */
public class CodeLineNumLayout extends LinearLayout {

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    protected CodeLineNumLayout() {
        super(null);
    }
}
