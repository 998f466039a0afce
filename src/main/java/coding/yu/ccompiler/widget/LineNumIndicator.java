/*
 * Draws a column of line numbers from 1 to lineCount, each centered horizontally and vertically
 * within a row of lineHeight, and shades the row of the cursor line. The BaseIndicator setters
 * feed it text metrics, the line count, the cursor line and the vertical scroll. Changes to
 * metrics or line count request a new layout, while cursor and color changes only redraw. The
 * measured height covers every line, so scrolling the column to the given y offset moves the
 * numbers vertically.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class LineNumIndicator extends BaseIndicator {

    private int lineCount = 1;
    private Paint textPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private float lineHeight;
    private int currentLine;
    private float numberWidth = 0;
    /**
     * Width of "99" plus padding, so the column is never narrower than two digits. With five
     * lines, it still uses the width of two digits.
     */
    private float minWidth = 0;
    private float topPadding;

    public LineNumIndicator(Context context) {
        super(context);
        initPaints();
    }

    public LineNumIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LineNumIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xff999999);
        textPaint.setTextSize(20);
        textPaint.setTypeface(Typeface.MONOSPACE);
        highlightPaint.setColor(0x10333333);
    }

    @Override
    public void setMetrics(float textSize, float lineHeight, float topPadding) {
        this.topPadding = topPadding;
        // Numbers are drawn 10 units smaller than the text size passed in.
        textPaint.setTextSize(textSize - 10);
        this.lineHeight = lineHeight;
        minWidth = textPaint.measureText(String.valueOf(99)) + getPaddingLeft() + getPaddingRight();
        requestLayout();
    }

    @Override
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        requestLayout();
    }

    @Override
    public void setCursorColor(int cursorColor) {
        highlightPaint.setColor(cursorColor);
        invalidate();
    }

    @Override
    public void setCursorLine(int cursorLine) {
        this.currentLine = cursorLine;
        invalidate();
    }

    @Override
    public void setScrollPosition(int x, int y) {
        // The x offset is ignored; only vertical scrolling is followed.
        scrollTo(0, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width grows with the digit count of lineCount; at 1000 lines it is the width of "1000"
        // plus padding.
        numberWidth = textPaint.measureText(String.valueOf(lineCount)) + getPaddingLeft() + getPaddingRight();
        numberWidth = Math.max(numberWidth, minWidth);
        // Example: 100 lines at a lineHeight of 40 gives 4000, plus the vertical padding and
        // topPadding.
        float height = lineHeight * lineCount + getPaddingTop() + getPaddingBottom() + topPadding;
        setMeasuredDimension((int) numberWidth, (int) height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < lineCount; i++) {
            String text = String.valueOf(i + 1);
            float widthOfText = textPaint.measureText(text);
            // Centers each number in the space between the left and right padding.
            int x = (int) (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - widthOfText) / 2);
            final int baseline = getLineTop(i) + getPaddingTop();
            if (i == currentLine) {
                // The highlight uses the same row math as the text, lineHeight times i shifted by
                // padding and topPadding, and spans the full numberWidth from the left edge.
                final int top = (int) (0 + lineHeight * i + getPaddingTop() + topPadding);
                final int bottom = (int) (top + lineHeight);
                highlightRect.set(0, top, (int) (0 + numberWidth), bottom);
                canvas.drawRect(highlightRect, highlightPaint);
            }
            canvas.drawText(text, x, baseline + topPadding, textPaint);
        }
    }

    /**
     * Reused on every draw instead of being allocated inside onDraw.
     */
    Rect highlightRect = new Rect();

    public int getLineTop(int line) {
        final Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        return (int) (line * this.lineHeight + (this.lineHeight - getTextRowHeight()) / 2.0f - metrics.top);
    }

    private int getTextRowHeight() {
        final Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }

}
