/*
 * Abstract view that an editor drives to show line information: it receives the text size, line
 * height and baseline offset, the total line count, the scroll position, the cursor line and the
 * cursor color.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>indicator.</p>
 */
public abstract class BaseIndicator extends View {

    public BaseIndicator(Context context) {
        super(context);
    }

    public BaseIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setMetrics(float textSize, float lineHeight, float baselineOffset);

    public abstract void setLineCount(int lines);

    public abstract void setScrollPosition(int scrollX, int scrollY);

    public abstract void setCursorColor(int color);

    public abstract void setCursorLine(int line);
}
