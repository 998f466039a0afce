package coding.yu.ccompiler.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.lexer.SyntaxHighlighter;
import coding.yu.ccompiler.lexer.Token;
import coding.yu.ccompiler.lexer.TokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>EditText + Cursor Line + [Syntax Highlighter(HIGHLIGHT)]</p>
 */
public class CodeEditText extends AppCompatEditText {

    // for high light lexical
    private static Typeface codeTypeface = Typeface.MONOSPACE;
    /**
     * Reused list, cleared at the start of every highlight pass.
     */
    private SyntaxHighlighter highlighter;
    private List<Token> tokens;

    // check should refresh view
    private String lastText;
    private boolean pendingRefresh;

    // colors, set in init()
    private int controlColor, keywordColor, typeColor, stringColor, commentColor, plainColor;

    private BaseIndicator indicator;

    // draw cursor
    private List<String> lines; // to check line
    private int lineCount;
    private int cursorLine;

    private Paint cursorPaint;

    private int baselineOffset;

    {
        // These fields are still null while the superclass constructor runs. onSelectionChanged
        // checks for that.
        lastText = "";
        highlighter = new SyntaxHighlighter();
        tokens = new ArrayList<>();
        lines = new ArrayList<>();
        cursorPaint = new Paint();
    }

    public CodeEditText(Context context) {
        super(context);
        init();
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    static {
        try {
            // Loaded once per class. If the file can't be read, the font stays Typeface.MONOSPACE.
            codeTypeface = Typeface.createFromFile("/system/fonts/DroidSansMono.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // init colors etc..
    private void init() {
        // font override
        setTypeface(codeTypeface);

        Resources resources = getResources();
        controlColor = resources.getColor(R.color.code_program_control);
        keywordColor = resources.getColor(R.color.code_data_type);
        typeColor = resources.getColor(R.color.code_other);
        stringColor = resources.getColor(R.color.code_string);
        commentColor = resources.getColor(R.color.code_comment);
        plainColor = resources.getColor(R.color.common_text);

        cursorPaint.setColor(resources.getColor(R.color.cursor_line_bg));

        // record input method
        inputMethod = getDefaultInputMethod(getContext());
    }

    /**
     * 设置显示索引, then passes font metrics and cursor color to it and refreshes.
     */
    public void setIndicator(BaseIndicator indicator) {
        this.indicator = indicator;
        if (this.indicator != null) {
            Paint.FontMetricsInt metricsInt = getPaint().getFontMetricsInt();
            // gap between top and ascent
            baselineOffset = Math.abs(metricsInt.top - metricsInt.ascent);
            // set metrics to show
            this.indicator.setMetrics(getPaint().getTextSize(), getLineHeight(), baselineOffset);
            // set style
            this.indicator.setCursorColor(cursorPaint.getColor());
            // Pushes the line count and cursor line to the new indicator right away.
            refresh();
        }
    }

    /**
     * <p>keeps the indicator scrolled along with the code</p>
     * @param l Current horizontal scroll origin.
     * @param t Current vertical scroll origin.
     * @param oldl Previous horizontal scroll origin.
     * @param oldt Previous vertical scroll origin.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l,t,oldl,oldt);
        if (indicator != null) {
            indicator.setScrollPosition(l, t);
        }
    }

    /**
     * <p>draw cursor line</p>
     * @param canvas canvas to draw
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The band is drawn first so the text paints over it.
        drawCursorLine(canvas, cursorLine);
        try {
            super.onDraw(canvas);
        } catch (Exception ignored) {

        }
    }

    /**
     * <p>handle batch edit end: highlight, and refresh if content was set from outside.</p>
     */
    @Override
    public void onEndBatchEdit() {
        super.onEndBatchEdit();

        // Runs after every batch edit. highlightSyntax returns early when the text is unchanged.
        highlightSyntax();

        // One-shot: set by setFromSetContent and cleared here.
        if (pendingRefresh) {
            pendingRefresh = false;
            refresh();
        }
    }

    /**
     * selection changed, update lines and cursor line
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Guards calls made before the instance initializer has run.
        if(lines == null || tokens==null || lastText == null) return;
        refresh();
    }

    /**
     * Content changed, re-apply syntax highlight spans.
     */
    public void highlightSyntax() {
        // Skips re-spanning when only the selection or spans changed.
        if (TextUtils.equals(lastText, getText())) return;
        lastText = getText().toString();

        // highlight
        tokens.clear();
        // If the highlighter throws, the spans are still rebuilt from whatever tokens it added.
        try {
            highlighter.highlight(getText().toString(), tokens);
        } catch (Throwable throwable) {
        }
        Editable editable = getText();

        // clear color
        ForegroundColorSpan[] spans = editable.getSpans(0, getText().length(), ForegroundColorSpan.class);
        // Removes every ForegroundColorSpan, including ones not set by this class.
        for (int i = 0; i < spans.length; i++) {
            getText().removeSpan(spans[i]);
        }
        // set color
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (isHighlightType(token.kind)) {
                int color = colorOf(token.kind);
                // token.start is the span start and getPosition() the end, so both must be
                // character offsets with start <= end <= length. Text typed at either edge stays
                // uncolored until the next pass.
                getText().setSpan(new ForegroundColorSpan(color), token.start, token.getPosition(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * update lines, line count and cursor line
     */
    public void refresh() {
        // parse lines
        splitLines();
        // splitLines must run first, because updateCursorLine walks the lines list.
        updateCursorLine();
    }

    /**
     * calculate cursor line from the selection,
     * update indicator and cursor line drawing
     */
    public void updateCursorLine() {

        int selectionPosition = Selection.getSelectionStart(getText());
        int count = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            count += line.length();
            // in middle of the line
            if (selectionPosition < count) {
                if (indicator != null && cursorLine != i) {
                    cursorLine = i;
                    indicator.setCursorLine(cursorLine);
                    invalidate();
                }
                return;
            }
        }
        if (count == selectionPosition) {
            // Empty text gives no lines, and count 0 equals position 0.
            if (TextUtils.isEmpty(getText())) {
                if (indicator != null) {
                    cursorLine = 0;
                    indicator.setCursorLine(cursorLine);
                }
                return;
            }
            // ends with line breaks
            int line = getText().charAt(selectionPosition - 1) == '\n' ? lines.size() : (lines.size() - 1);
            if (indicator != null && line != cursorLine) {
                cursorLine = line;
                indicator.setCursorLine(cursorLine);
            }
            invalidate();
        }
    }

    /**
     * <p>save string content to lines. </p>
     */
    private void splitLines() {
        // Each line keeps its trailing '\n', so the line lengths add up to the text length.
        lines.clear();
        String str = getText().toString();
        int begin = 0, end = 0;
        for (int i = 0; i < str.length(); i++) {
            end++;
            if (str.charAt(i) == '\n') {
                lines.add(str.subSequence(begin, end).toString());
                begin = end;
            }
        }
        // Adds the final segment when it has no newline.
        if (begin != end) lines.add(str.subSequence(begin, end).toString());
        int count = lines.size();
        // A trailing newline counts an extra empty line: "a\n" gives 2, "" gives 0.
        if (lines.size() > 0 && lines.get(lines.size() - 1).endsWith("\n")) count++;

        if (count != lineCount) {
            lineCount = count;
            if (indicator != null) {
                indicator.setLineCount(lineCount);
            }
        }
    }

    /**
     * get line content, or "" when index is not in 0..size-1
     */
    public String getLine(int index) {
        if (index < 0 || index >= lines.size()) return "";
        return lines.get(index);
    }

    public int getCursorLineIndex() {
        return cursorLine;
    }

    /**
     * <p>draw cursor line background.</p>
     * @param canvas canvas to draw lines.
     * @param line current line
     */
    private void drawCursorLine(Canvas canvas, int line) {
        canvas.drawRect(0, line * getLineHeight() + getPaddingTop() + baselineOffset,
                Integer.MAX_VALUE, (line + 1)* getLineHeight() + getPaddingTop() + baselineOffset, cursorPaint);
    }

    /**
     * <p>mark whether content was set from outside, need refresh ui after content set.</p>
     * @param fromActivity <p>true if content set from outside, false if content set from input</p>
     */
    public void setFromSetContent(boolean fromActivity) {
        // The next onEndBatchEdit will call refresh once.
        pendingRefresh = fromActivity;
    }

    /**
     * <p>judge if the token is keyword/type/string/comment, which will high light</p>
     *
     * @param tokenType token type
     * @return contains
     */
    private boolean isHighlightType(TokenType tokenType) {
        // Must cover the same types as the non-plain branches of colorOf.
        if (tokenType == TokenType.KEYWORD2) {
            return true;
        } else if (tokenType == TokenType.KEYWORD) {
            return true;
        } else if (tokenType == TokenType.TYPE) {
            return true;
        } else if (tokenType == TokenType.STRING) {
            return true;
        } else return tokenType == TokenType.COMMENT;
    }

    /**
     * <p>get color of the token type.</p>
     *
     * @param tokenType token type
     * @return color of token type
     */
    private int colorOf(TokenType tokenType) {
        if (tokenType == TokenType.KEYWORD2) {
            return controlColor;
        } else if (tokenType == TokenType.KEYWORD) {
            return keywordColor;
        } else if (tokenType == TokenType.TYPE) {
            return typeColor;
        } else if (tokenType == TokenType.STRING) {
            return stringColor;
        } else if (tokenType == TokenType.COMMENT) {
            return commentColor;
        } else {
            return plainColor;
        }
    }

    /**
     * <p>get default input method from settings</p>
     * @param ctx context
     * @return input method package, or null if none
     */
    public static String getDefaultInputMethod(Context ctx) {
        String inputMethodId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (!TextUtils.isEmpty(inputMethodId)) {
            // The id has the form "package/service", and only the package part is kept. Returns
            // null when no default is set.
            return inputMethodId.split("/")[0];
        }
        return null;
    }

    class SogouInputConnection extends InputConnectionWrapper {
        public SogouInputConnection(InputConnection target) {
            // true makes the wrapper mutable.
            super(target, true);
        }

        /**
         * Ignores empty composing text at position 0 from the Sogou input method.
         * @param text composing text
         * @param newCursorPosition position
         * @return whether composing text set successfully
         */
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Reports success without passing on empty composing text at cursor position 0, only
            // for that package.
            if (TextUtils.isEmpty(text) && newCursorPosition == 0 && isSogouInput()) {
                return true;
            }
            return super.setComposingText(text, newCursorPosition);
        }

        /**
         * whether is sogou input method.
         * @return is sogou input
         */
        private boolean isSogouInput() {
            return "com.sohu.inputmethod.sogou".equals(inputMethod);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection is wrapped. The package check happens on each call.
        return new SogouInputConnection(super.onCreateInputConnection(outAttrs));
    }

    // package of the default input method
    private String inputMethod;

    /**
     * <p>disable suggestions.</p>
     *
     * @return determines whether suggestions are enabled
     */
    @Override
    public boolean isSuggestionsEnabled() {
        // Keeps the keyboard from offering word suggestions in code.
        return false;
    }
}
