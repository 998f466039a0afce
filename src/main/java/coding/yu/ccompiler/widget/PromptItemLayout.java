/*
 * A single horizontal row built in code, holding an index text view followed by a code text view.
 * Its background is transparent normally and turns light grey while pressed. setPrompt shows the
 * inner text in the index view and colors its leading part. setCodeText shows the code in quotes.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import coding.yu.ccompiler.R;

public class PromptItemLayout extends LinearLayout {

    private TextView indexView;
    private TextView codeView;

    public PromptItemLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        indexView = new TextView(getContext());
        indexView.setTextSize(16);
        indexView.setTypeface(Typeface.MONOSPACE);
        indexView.setTextColor(getResources().getColor(R.color.prompt_index));

        codeView = new TextView(getContext());
        codeView.setTextColor(getResources().getColor(R.color.prompt_code));
        codeView.setTextSize(13);

        setOrientation(HORIZONTAL);
        addView(indexView);
        addView(codeView);
        initBackground();
    }

    public void setPrompt(CharSequence index, CharSequence inner) {
        // The colored span covers the first index.length() characters of inner. For index "1." and
        // inner "1. printf", only "1." gets the prompt_sub color. index must not be longer than
        // inner, or setSpan throws.
        SpannableString indexText = new SpannableString(inner);

        indexText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.prompt_sub))
                , 0, index.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        indexView.setText(indexText);
    }

    public void setCodeText(CharSequence code) {
        // Adds a leading space and quotes: code printf is shown as  "printf".
        codeView.setText(" \"" + code + "\"");
    }

    private void initBackground() {
        StateListDrawable drawable = new StateListDrawable();
        ColorDrawable normalDrawable = new ColorDrawable(0x00000000);
        ColorDrawable pressedDrawable = new ColorDrawable(0xaadddddd);
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set that follows matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        setBackgroundDrawable(drawable);
    }
}
