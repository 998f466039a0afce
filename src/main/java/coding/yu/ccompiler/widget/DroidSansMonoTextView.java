/*
 * A text view whose constructors all apply one shared typeface. The typeface is loaded once, at
 * class initialization, from the system DroidSansMono font file. If loading throws, the platform
 * monospace face is kept instead.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DroidSansMonoTextView extends AppCompatTextView {

    private static Typeface typeface = Typeface.MONOSPACE;

    static {
        try {
            typeface = Typeface.createFromFile("/system/fonts/DroidSansMono.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DroidSansMonoTextView(Context context) {
        super(context);
        setTypeface(typeface);
    }

    public DroidSansMonoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(typeface);
    }

}
