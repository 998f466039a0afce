/*
 * Shows a two-page, swipeable panel of symbol keys for a code editor. Two static tables hold
 * twelve keys per page, as two rows of six, and each key has a label, the text it inserts and a
 * cursor offset. initViews inflates the layout and gives the ViewPager an adapter that builds one
 * CodeGridLayout per page from the matching table. The adapter passes each grid click on to the
 * registered listener. A page-change listener recolors the two indicator views so that only the
 * selected page's indicator shows the active color.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import coding.yu.ccompiler.R;

public class CodeHelperLayout2 extends FrameLayout {

    private OnCodeHelperClickListener clickListener;
    private ViewPager pager;

    /**
     * Both tables are static, so every instance shares them. They are sized [row][column] as 2 by
     * 6, and the static block below fills all 24 cells.
     */
    private static KeySpec[][] firstPageKeys = new KeySpec[2][6];
    private static KeySpec[][] secondPageKeys = new KeySpec[2][6];

    private int indicatorColor;
    private int inactiveIndicatorColor;

    static {
        // Tab inserts four spaces, the same four-space step that CodeLayout.handleNewline copies
        // onto new lines.
        firstPageKeys[0][0] = new KeySpec("Tab", "    ", 0);
        // Paired keys carry -1. When this is passed as the offset to
        // CodeLayout.insertTextWithOffset at selection 5, the cursor ends at 5 + 2 - 1 = 6,
        // between the two braces.
        firstPageKeys[0][1] = new KeySpec("{}", "{}", -1);
        // The label uses typographic quotes, but the inserted text is two plain ASCII double
        // quotes.
        firstPageKeys[0][2] = new KeySpec("“”", "\"\"", -1);
        firstPageKeys[0][3] = new KeySpec(";", ";", 0);
        firstPageKeys[0][4] = new KeySpec("*", "*", 0);
        firstPageKeys[0][5] = new KeySpec("/", "/", 0);

        firstPageKeys[1][0] = new KeySpec("=", "=", 0);
        // Both the label and the inserted text are one backslash character, escaped for Java.
        firstPageKeys[1][1] = new KeySpec("\\", "\\", 0);
        firstPageKeys[1][2] = new KeySpec("&", "&", 0);
        firstPageKeys[1][3] = new KeySpec(",", ",", 0);
        firstPageKeys[1][4] = new KeySpec("_", "_", 0);
        firstPageKeys[1][5] = new KeySpec("%", "%", 0);

        secondPageKeys[0][0] = new KeySpec("+", "+", 0);
        secondPageKeys[0][1] = new KeySpec("-", "-", 0);
        secondPageKeys[0][2] = new KeySpec("!", "!", 0);
        secondPageKeys[0][3] = new KeySpec("[]", "[]", -1);
        // As with the double-quote key, the label shows typographic quotes while two ASCII single
        // quotes are inserted.
        secondPageKeys[0][4] = new KeySpec("‘’", "''", -1);
        secondPageKeys[0][5] = new KeySpec("()", "()", -1);

        secondPageKeys[1][0] = new KeySpec("|", "|", 0);
        secondPageKeys[1][1] = new KeySpec("^", "^", 0);
        secondPageKeys[1][2] = new KeySpec(".", ".", 0);
        secondPageKeys[1][3] = new KeySpec("#", "#", 0);
        secondPageKeys[1][4] = new KeySpec("<", "<", 0);
        secondPageKeys[1][5] = new KeySpec(">", ">", 0);
    }

    public CodeHelperLayout2(Context context) {
        super(context);
        initViews();
    }

    public CodeHelperLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CodeHelperLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The listener may stay null; clicks are then dropped, because the grid callback checks for
     * null before forwarding.
     */
    public void setOnCodeHelperClickListener(OnCodeHelperClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Colors are read before inflation. The final setCurrentIndicatorIndex call needs the inflated
     * layout to contain both indicator views.
     */
    private void initViews() {
        indicatorColor = getContext().getResources().getColor(R.color.layout_code_helper_indicator);
        inactiveIndicatorColor = getContext().getResources().getColor(R.color.layout_code_helper_indicator_disable);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_code_helper2, this);
        pager = findViewById(R.id.view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is fixed at two, one page per key table.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Each page object is its own view, so identity comparison is enough.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new grid is built each time the pager instantiates a page, and destroyItem
                // removes it again.
                CodeGridLayout gridLayout = new CodeGridLayout(container.getContext());
                gridLayout.setGridItemClickListener(new CodeGridLayout.OnGridItemClickListener() {
                    @Override
                    public void onItemClick(View view, String text, int position) {
                        // The outer field is read at click time, so a listener set after the pages
                        // were built still receives clicks.
                        if (CodeHelperLayout2.this.clickListener != null) {
                            CodeHelperLayout2.this.clickListener.onItemClick(view, text, position);
                        }
                    }
                });

                // Only positions 0 and 1 occur, because getCount returns 2.
                if (position == 0) gridLayout.setup(firstPageKeys);
                if (position == 1) gridLayout.setup(secondPageKeys);

                container.addView(gridLayout);
                return gridLayout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setCurrentIndicatorIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Colors the indicators for the initial page before any swipe fires onPageSelected.
        setCurrentIndicatorIndex(pager.getCurrentItem());
    }

    /**
     * Resets both indicators to inactive, then lights one. For index 1, indicator 1 stays inactive
     * and indicator 2 turns active. Any other index leaves both inactive.
     */
    private void setCurrentIndicatorIndex(int index) {
        View indicator1 = findViewById(R.id.view_indicator_1);
        View indicator2 = findViewById(R.id.view_indicator_2);
        indicator1.setBackgroundColor(inactiveIndicatorColor);
        indicator2.setBackgroundColor(inactiveIndicatorColor);
        if (index == 0) indicator1.setBackgroundColor(indicatorColor);
        else if (index == 1) indicator2.setBackgroundColor(indicatorColor);
    }

    /**
     * Holds key data with public mutable fields. Because the tables are static, changing a field
     * changes the key for every instance.
     */
    static class KeySpec {
        public String label;
        public String insertText;
        public int cursorOffset;

        public KeySpec(String label, String insertText, int cursorOffset) {
            this.label = label;
            this.insertText = insertText;
            this.cursorOffset = cursorOffset;
        }
    }

    public interface OnCodeHelperClickListener {
        void onItemClick(View view, String text, int position);
    }
}
