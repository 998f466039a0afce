/*
 * Tests the code editor widgets inside a running MainActivity: syntax colours set as spans, the
 * automatic indent after a newline, the line indicator's counts, the key pager that inserts
 * brackets, and three views built from an empty attribute set. Each test resets the app's
 * singletons, starts a new activity and finds the CodeLayout and its inner CodeEditText by id.
 * Text set through the layout is then checked through the edit text's Editable.
 */
package coding.yu.ccompiler.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import coding.yu.ccompiler.AppTestSupport;
import coding.yu.ccompiler.R;
import coding.yu.ccompiler.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Holds one word of each coloured kind: a directive, a data type, a string, a line comment and
     * a control keyword. The other words, such as main, must stay uncoloured.
     */
    private static final String CODE = "#include <stdio.h>\nint main() {\n    printf(\"hi\"); // x\n    return 0;\n}";

    private MainActivity activity;
    private CodeLayout codeLayout;
    private CodeEditText editor;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        codeLayout = activity.findViewById(R.id.code_layout);
        editor = activity.findViewById(R.id.edit_code_content);
    }

    @Test
    public void highlightsKeywordGroupsStringsAndComments() {
        codeLayout.setCodeContent(CODE);
        Editable text = editor.getText();
        List<String> colored = new ArrayList<>();
        // Spans are listed in the order getSpans returns them, and each colour is mapped back to
        // its resource name. The assertion therefore checks both which text is coloured and with
        // which colour.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            colored.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "=" + name(span.getForegroundColor()));
        }
        assertEquals("[#include=code_other, int=code_data_type, \"hi\"=code_string, // x=code_comment, "
                + "return=code_program_control]", colored.toString());
    }

    @Test
    public void enterIndentsLinesAreCountedAndKeysInsert() throws Exception {
        codeLayout.setCodeContent(CODE);
        // The caret sits right after "// x". The newline is inserted into the Editable directly,
        // so the indent must come from the editor reacting to that change.
        int afterPrintf = CODE.indexOf("// x") + 4;
        editor.setSelection(afterPrintf);
        editor.getText().insert(afterPrintf, "\n");
        // The new line takes the four-space indent of the printf line. The caret ends 5 past its
        // old place: one for the newline and four for the spaces.
        assertEquals(CODE.replace("// x\n", "// x\n    \n"), codeLayout.getCode());
        assertEquals(afterPrintf + 5, codeLayout.getSelectionStart());
        // Five lines plus the new one make 6. currentLine is 3 because the caret is on the fourth
        // line, so the count starts from zero.
        assertEquals(6, field(activity.findViewById(R.id.line_indicator), "lineCount"));
        assertEquals(3, field(activity.findViewById(R.id.line_indicator), "currentLine"));

        codeLayout.setCodeContent("");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The first page of the key pager has "{}". It inserts both braces and leaves the caret
        // between them, at 1.
        key(pager, "{}").performClick();
        assertEquals("{}", codeLayout.getCode());
        assertEquals(1, codeLayout.getSelectionStart());
        // The second page is shown without animation, and the looper is idled so its keys become
        // shown. key() finds only shown views.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        key(pager, "()").performClick();
        // "()" goes in at the caret between the braces, giving {()} with the caret at 2.
        assertEquals("{()}", codeLayout.getCode());
        assertEquals(2, codeLayout.getSelectionStart());
        int active = activity.getResources().getColor(R.color.layout_code_helper_indicator);
        // The second page's indicator must take the active colour after the switch.
        assertEquals(active, ((ColorDrawable) activity.findViewById(R.id.view_indicator_2).getBackground()).getColor());
    }

    @Test
    public void otherCodeViewsBuildFromLayoutAttributesAndWork() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        // The typeface held in the static field is read by reflection and compared with the one a
        // new view uses.
        Field mono = DroidSansMonoTextView.class.getDeclaredField("typeface");
        mono.setAccessible(true);
        assertEquals(mono.get(null), new DroidSansMonoTextView(activity, attrs).getTypeface());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0);
        // The line number view consumes a down event by returning true.
        assertTrue(new CodeLineNumLayout(activity, attrs).onTouchEvent(down));
        CodeScrollView scrollView = new CodeScrollView(activity, attrs);
        int[] taps = {0};
        scrollView.setOnSimpleTouchListener(() -> taps[0]++);
        // Two identical down and up pairs, at the same place and time, must call the simple-touch
        // listener just once.
        for (int i = 0; i < 2; i++) {
            scrollView.onTouchEvent(down);
            scrollView.onTouchEvent(up);
        }
        assertEquals(1, taps[0]);
    }

    /**
     * Maps a colour to the first of the five code colour resources that has it, or to a hex
     * string. A failing assertion then shows the unexpected colour.
     */
    private String name(int color) {
        for (int id : new int[]{R.color.code_other, R.color.code_data_type, R.color.code_string,
                R.color.code_comment, R.color.code_program_control}) {
            if (activity.getResources().getColor(id) == color) return activity.getResources().getResourceEntryName(id);
        }
        return Integer.toHexString(color);
    }

    /**
     * A depth-first search for a shown TextView labelled exactly label. Only shown groups are
     * entered, so keys on hidden pages are skipped. It returns null when nothing matches.
     */
    private static View key(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText()) && child.isShown()) return child;
            if (child instanceof ViewGroup && child.isShown()) {
                View found = key((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads, by reflection, a field declared on the object's own class, not on a superclass. The
     * line indicator's private counts are checked this way.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
