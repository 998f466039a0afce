/*
 * Wraps a CodeEditText and a line-number indicator inflated from a layout, and offers methods to
 * replace, insert and read the code. A TextWatcher on the editor does two jobs. On each change it
 * copies the current line's leading indentation after a freshly typed newline. After each change
 * it sends the full text to the content listener, but only while the view is attached and the text
 * differs from what was last sent. Each touch-down is reported to a before-touch listener before
 * normal dispatch. getCursorPosition turns the cursor's layout coordinates into the coordinate
 * space returned by getGlobalVisibleRect.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import coding.yu.ccompiler.R;

public class CodeLayout extends FrameLayout {

    private CodeEditText editor;
    private Context context;
    private BaseIndicator lineIndicator;

    /**
     * May be null; afterTextChanged returns early while it is unset.
     */
    private ContentChangedListener contentChangedListener;

    public void setOnCodeContentChangedListener(ContentChangedListener listener) {
        this.contentChangedListener = listener;
    }

    private TouchBeforeHandleListener touchBeforeHandleListener;

    /**
     * dispatchTouchEvent calls this listener on every ACTION_DOWN with no null check, so it has to
     * be set before the view receives touches.
     */
    public void setTouchEventBeforeHandle(TouchBeforeHandleListener listener) {
        this.touchBeforeHandleListener = listener;
    }

    public CodeLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CodeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CodeLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_code, this);
        editor = findViewById(R.id.edit_code_content);
        // Long lines scroll sideways instead of wrapping.
        editor.setHorizontallyScrolling(true);

        lineIndicator = findViewById(R.id.line_indicator);
        editor.setIndicator(lineIndicator);

        editor.addTextChangedListener(new TextWatcher() {

            // Holds the last text reported to the listener, so changes that leave the content
            // equal are not reported twice. It starts as null, so the first change seen while
            // attached is always reported.
            private String lastText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleNewline(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (contentChangedListener == null) return;
                // Changes made while detached are neither reported nor stored in lastText.
                if (!ViewCompat.isAttachedToWindow(CodeLayout.this)) return;

                if (!TextUtils.equals(s, lastText)) {
                    lastText = s.toString();
                    contentChangedListener.onContentChanged(s.toString());
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) touchBeforeHandleListener.onBeforeTouch();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The single replace fires the TextWatcher, so the content listener sees it like an edit. The
     * cursor then moves to the end of the new text before the editor is flagged and the batch edit
     * is ended.
     */
    public void setCodeContent(CharSequence content) {
        editor.getText().replace(0, editor.getText().length(), content);
        editor.setSelection(editor.getText().length());
        editor.setFromSetContent(true);
        editor.onEndBatchEdit();
    }

    public void insertText(String text) {
        insertTextWithOffset(text, 0);
    }

    /**
     * Inserts at the selection start without replacing any selected range. The cursor moves past
     * the text, then by the offset: "()" inserted at 10 with offset -1 leaves the cursor at 11.
     */
    public void insertTextWithOffset(String text, int offset) {
        int insertAt = editor.getSelectionStart();
        editor.getText().insert(insertAt, text);
        int newCursorPos = insertAt + text.length() + offset;
        editor.setSelection(newCursorPos);
        editor.onEndBatchEdit();
    }

    public String getCode() {
        return editor.getText().toString();
    }

    public int getSelectionStart() {
        return editor.getSelectionStart();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        editor.requestFocus();

    }

    /**
     * Set just before handleNewline inserts indentation, so the onTextChanged call caused by that
     * insertion is skipped once and then cleared.
     */
    boolean skipNextChange;

    private void handleNewline(CharSequence s, int start, int before, int count) {
        if (skipNextChange) {
            skipNextChange = false;
            return;
        }

        // Reacts only when the inserted text is exactly one newline. Pasted text that contains
        // newlines among other characters is ignored.
        if ("\n".equals(s.subSequence(start, start + count).toString())) {
            int lineIndex = editor.getCursorLineIndex();
            String lastLine = editor.getLine(lineIndex);
            // Checks the longest prefix first: twelve spaces, then eight, then four. A line
            // indented by ten spaces therefore gets eight, anything past twelve is capped at
            // twelve, and tab characters never match.
            if (lastLine.startsWith("            ")) {
                skipNextChange = true;
                insertText("            ");
            } else if (lastLine.startsWith("        ")) {
                skipNextChange = true;
                insertText("        ");
            } else if (lastLine.startsWith("    ")) {
                skipNextChange = true;
                insertText("    ");
            }
        }
    }

    /**
     * 获取当前光标位置
     */
    public Point getCursorPosition() {
        // Returns null until the editor has a layout. baseline plus the negative ascent gives the
        // line's top; adding the line height moves to the line's bottom, and both axes subtract
        // the editor's scroll. The point is then shifted by this view's global visible rect.
        int cursorPos = editor.getSelectionStart();
        Layout layout = editor.getLayout();
        if (layout == null) return null;
        int line = layout.getLineForOffset(cursorPos);
        int baseLine = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);

        float cursorX = layout.getPrimaryHorizontal(cursorPos) - editor.getScrollX();
        float cursorY = baseLine + ascent - editor.getScrollY() + editor.getLineHeight();

        Point point = new Point((int) cursorX, (int) cursorY);
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        point.offset(rect.left, rect.top);
        return point;
    }

    public interface TouchBeforeHandleListener {
        void onBeforeTouch();
    }

    public interface ContentChangedListener {
        void onContentChanged(String newContent);
    }
}
