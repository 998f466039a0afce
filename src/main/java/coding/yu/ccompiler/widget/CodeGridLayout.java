/*
 * Fills a grid with one tappable text cell per KeySpec from a two-dimensional array and forwards
 * each tap, with that key's insert text and cursor offset, to a single registered listener.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.View;

/**
 * <p>Grid layout for placing code helper items.</p>
 */
public class CodeGridLayout extends GridLayout {

    interface OnGridItemClickListener {
        void onItemClick(View v, String insertText, int cursorOffset);
    }

    private OnGridItemClickListener itemClickListener;
    /**
     * Gap in pixels placed above every cell and to the left of every cell except those in the
     * first column.
     */
    private static int itemMargin = 3;


    public void setGridItemClickListener(OnGridItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public CodeGridLayout(Context context) {
        super(context);
    }

    /**
     * setup with helper items
     */
    public void setup(CodeHelperLayout2.KeySpec[][] helperItems) {

        for (int i = 0; i < helperItems.length; i++) {
            // The column count comes from row 0, so every row needs at least that many entries,
            // and each entry must be non-null because key.label is read at once.
            for (int j = 0; j < helperItems[0].length; j++) {
                final CodeHelperLayout2.KeySpec key = helperItems[i][j];
                CodeHelperItemTextView tv = new CodeHelperItemTextView(getContext());
                tv.setText(key.label);
                Spec row = GridLayout.spec(i, 1f); // android:layout_rowWeight
                Spec column = GridLayout.spec(j, 1f); // android:layout_columnWeight
                LayoutParams layoutParams = new LayoutParams(row, column);
                // Zero size with weight 1 on both row and column makes the grid split its space
                // evenly among the cells.
                layoutParams.height = 0; // android:layout_height
                layoutParams.width = 0; // android:layout_width
                layoutParams.topMargin = itemMargin;
                if (j != 0) {
                    layoutParams.leftMargin = itemMargin;
                }
                tv.setTextSize(13);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so one set after setup still receives
                        // clicks; with none set, taps do nothing.
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, key.insertText, key.cursorOffset);
                        }
                    }
                });
                addView(tv, layoutParams);
            }
        }
    }
}
