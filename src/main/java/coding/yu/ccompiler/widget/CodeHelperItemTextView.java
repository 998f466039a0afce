/*
 * Text cell for the code helper grid: centered, 16 sp, in a monospace face, with its text color
 * switching to a touch color on press and back to a default color on release or cancel.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.MotionEvent;

import coding.yu.ccompiler.R;

/**
 * <p>Text view in code helper layout, changes color while touched.</p>
 *
 */
public class CodeHelperItemTextView extends AppCompatTextView {

    private static Typeface codeTypeface = Typeface.MONOSPACE;

    private int defaultColor;
    private int touchColor;

    public CodeHelperItemTextView(Context context) {
        super(context);
        applyStyle();
    }

    static {
        try {
            // If loading the system font file throws, the face stays Typeface.MONOSPACE.
            codeTypeface = Typeface.createFromFile("/system/fonts/DroidSansMono.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * change style, default color and touch color
     */
    private void applyStyle() {
        setGravity(Gravity.CENTER);
        // set monospace
        setTypeface(codeTypeface);
        setTextSize(16);
        defaultColor = getContext().getResources().getColor(R.color.layout_helper_item_default_color);
        touchColor = getContext().getResources().getColor(R.color.layout_helper_item_touch_color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTextColor(touchColor);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setTextColor(defaultColor);
        }
        // The superclass result is returned, so click listeners set on the cell still fire after
        // the color change.
        return super.onTouchEvent(event);
    }
}
