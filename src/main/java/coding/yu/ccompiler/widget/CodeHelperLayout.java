/*
 * Declares a static 4 by 6 table of helper keys, each pairing a shown label with the text to
 * insert and a cursor offset. It also holds a listener slot and layout constants for spacing and
 * wide columns. The table, row count and column count are set once, in a static block, when the
 * class loads.
 */
package coding.yu.ccompiler.widget;

import android.widget.FrameLayout;

/**
 * <p>Code helper layout: a 4x6 grid of symbols to insert.</p>
 */
public class CodeHelperLayout extends FrameLayout {

    /**
     * <p>click listener for code helper layout</p>
     */
    public interface OnCodeHelperClickListener {
    }

    private OnCodeHelperClickListener clickListener;

    public void setOnCodeHelperClickListener(OnCodeHelperClickListener listener) {
        this.clickListener = listener;
    }

    // view spacing
    private static int spacing = 3;

    /**
     * helper item: label, text to insert and cursor offset
     */
    private static class HelperItem {
        public String label;
        public String insertText;
        /**
         * Paired symbols such as braces, brackets and quotes use -1, and single symbols use 0.
         */
        public int cursorOffset;

        public HelperItem(String label, String insertText, int cursorOffset) {
            this.label = label;
            this.insertText = insertText;
            this.cursorOffset = cursorOffset;
        }
    }

    private static HelperItem[][] items;

    private static int rowCount;
    private static int columnCount;

    /**
     * Holds indices 0 and 5, the first and last columns of the 6-wide table.
     */
    private static int[] wideColumns;


    static {
        items = new HelperItem[4][6];
        // Derived from the array itself, so resizing the allocation updates both counts.
        rowCount = items.length;
        columnCount = items[0].length;

        wideColumns = new int[]{0, 5};

        // Tab inserts four spaces, not a tab character.
        items[0][0] = new HelperItem("Tab", "    ", 0);
        items[0][1] = new HelperItem("{}", "{}", -1);
        // The label and the inserted text differ here: the label uses Unicode escapes, while the
        // inserted text is two plain double quotes.
        items[0][2] = new HelperItem("\u201c\u201d", "\"\"", -1);
        items[0][3] = new HelperItem(";", ";", 0);
        items[0][4] = new HelperItem("*", "*", 0);
        // This key has an empty insert text, so choosing it adds no characters.
        items[0][5] = new HelperItem("\u2609", "", 0);
        //
        items[1][0] = new HelperItem("=", "=", 0);
        items[1][1] = new HelperItem("\\", "\\", 0);
        items[1][2] = new HelperItem("&", "&", 0);
        items[1][3] = new HelperItem(",", ",", 0);
        items[1][4] = new HelperItem("_", "_", 0);
        items[1][5] = new HelperItem("%", "%", 0);
        //
        items[2][0] = new HelperItem("+", "+", 0);
        items[2][1] = new HelperItem("-", "-", 0);
        items[2][2] = new HelperItem("!", "!", 0);
        items[2][3] = new HelperItem("[]", "[]", -1);
        items[2][4] = new HelperItem("\u2018\u2019", "''", -1);
        items[2][5] = new HelperItem("()", "()", -1);
        //
        items[3][0] = new HelperItem("|", "|", 0);
        items[3][1] = new HelperItem("^", "^", 0);
        items[3][2] = new HelperItem(".", ".", 0);
        items[3][3] = new HelperItem("#", "#", 0);
        items[3][4] = new HelperItem("<", "<", 0);
        items[3][5] = new HelperItem(">", ">", 0);
    }

    protected CodeHelperLayout() {
        super(null);
    }

}
