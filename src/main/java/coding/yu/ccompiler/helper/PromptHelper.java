/*
 * Shows a popup of up to five C completion suggestions for the word before the cursor.
 * requestPrompt debounces requests onto a worker HandlerThread. There, findMatches takes the last
 * token before the cursor as the current word and collects entries from promptMap whose keys start
 * with it. A main-thread handler then shows, refreshes or dismisses the popup, and tapping a row
 * hands the word, the code and a cursor move to the listener. initPrompt must run first, and
 * setAnchorView before any popup can show.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.widget.PromptItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class PromptHelper implements View.OnClickListener
{

    public interface PromptListener
    {
        void onPromptSelected(String prompt, String code, int moveCursor);
    }

    private static PromptHelper instance;
    private Context context;
    /**
     * Written by findMatches on the worker thread and read on the main thread for measuring, row
     * labels and clicks; it holds the last token of the most recent request.
     */
    private String currentWord = "";
    /**
     * Filled by registerKeywords and read by findMatches, and both run only on the worker thread.
     */
    private HashMap<String, PromptInfo> promptMap;
    private View anchorView;
    private PopupWindow popupWindow;
    private LinearLayout container;
    private Handler uiHandler;
    private PromptListener promptListener;
    private Handler workHandler;
    private HandlerThread thread;
    private TextView measureView;


    private PromptHelper(Context context)
    {
        promptMap = new HashMap<>();
        this.thread = new HandlerThread("PromptThread");
        this.context = context;
        thread.start();
        workHandler = new PromptRequestHandler(thread.getLooper());
        uiHandler = new PromptResultHandler(Looper.getMainLooper());
        // Used only for its Paint, which measures currentWord in a 16 sp monospace face to place
        // the popup.
        measureView = new TextView(this.context);
        measureView.setTypeface(Typeface.MONOSPACE);
        measureView.setTextSize(16);
    }

    public void setPromptListener(PromptListener promptListener)
    {
        this.promptListener = promptListener;
    }

    public static PromptHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PromptHelper(context);
        }
        return instance;
    }

    public void initPrompt()
    {
        // Message 200 makes the worker thread load the keyword table, while the popup itself is
        // built here on the calling thread.
        workHandler.obtainMessage(200).sendToTarget();
        createPopup();
    }

    public void release()
    {
        // drops queued requests and results, which would otherwise reach a null anchor
        thread.quit();
        uiHandler.removeCallbacksAndMessages(null);
        anchorView = null;
        context = null;
        promptListener = null;
        // Clearing the singleton makes the next getInstance build a new helper with a fresh worker
        // thread, since this one has quit.
        instance = null;
    }

    public void setAnchorView(View anchorView)
    {
        this.anchorView = anchorView;
    }

    /**
     * One suggestion: index is the key matched against the typed prefix, code is the text offered,
     * moveCount is handed to the listener as the cursor move, and level ranks it, higher first.
     */
    class PromptInfo
    {
        public String index;
        public String code;
        public int moveCount;
        public int level;

        public PromptInfo(String index, String code, int moveCount)
        {
            this(index, code, moveCount, 0);
        }

        public PromptInfo(String index, String code, int moveCount, int level)
        {
            this.index = index;
            this.code = code;
            this.moveCount = moveCount;
            this.level = level;
        }

        @Override
        public String toString()
        {
            return "PromptInfo{" +
                    "index='" + index + '\'' +
                    ", code='" + code + '\'' +
                    ", moveCount=" + moveCount +
                    ", level=" + level +
                    '}';
        }
    }

    class PromptResultHandler extends Handler
    {
        PromptResultHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // arg1 and arg2 carry the cursor's screen position, and obj carries the match list
            // from findMatches.
            if (100 == msg.what)
            {
                int cursorLeft = msg.arg1;
                int cursorBottom = msg.arg2;
                List<PromptInfo> matches = (List<PromptInfo>) msg.obj;

                // show the popup if there are matches and it is not showing yet
                if (matches.size() != 0 && (popupWindow == null
                        || !popupWindow.isShowing()))
                {
                    showPopup(anchorView, cursorLeft, cursorBottom, matches);
                }
                else if (popupWindow != null
                        && popupWindow.isShowing()
                        && matches.size() != 0)
                {
                    updateItems(matches);
                }
                else
                {
                    // dismiss
                    dismiss();
                }
            }
        }
    }

    class PromptRequestHandler extends Handler
    {
        PromptRequestHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (100 == msg.what)
            {
                // The cursor index travels in the Bundle because arg1 and arg2 already hold the
                // screen coordinates.
                int cursorPosition = msg.getData().getInt("KEY_CURSOR", 0);
                String codeContent = (String) msg.obj;

                int cursorLeft = msg.arg1;
                int cursorBottom = msg.arg2;

                List<PromptInfo> infoList = findMatches(codeContent, cursorPosition);
                if (infoList != null)
                {
                    uiHandler.obtainMessage(100, cursorLeft,
                            cursorBottom, infoList)
                            .sendToTarget();
                }
            }

            if (200 == msg.what)
            {
                registerKeywords();
            }
        }
    }

    /**
     * Builds five fixed rows, matching the cap of five in findMatches; updateItems reuses them by
     * index, and each row's click goes to onClick.
     */
    private void createPopup()
    {
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        container = new LinearLayout(context);
        container.setBackgroundColor(context.getResources().getColor(R.color.prompt_bg));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setMinimumWidth(350);
        popupWindow.setContentView(container);
        PromptItemLayout itemLayout1 = new PromptItemLayout(context);
        PromptItemLayout itemLayout2 = new PromptItemLayout(context);
        PromptItemLayout itemLayout3 = new PromptItemLayout(context);
        PromptItemLayout itemLayout4 = new PromptItemLayout(context);
        PromptItemLayout itemLayout5 = new PromptItemLayout(context);
        itemLayout1.setOnClickListener(this);
        itemLayout2.setOnClickListener(this);
        itemLayout3.setOnClickListener(this);
        itemLayout4.setOnClickListener(this);
        itemLayout5.setOnClickListener(this);
        container.addView(itemLayout1);
        container.addView(itemLayout2);
        container.addView(itemLayout3);
        container.addView(itemLayout4);
        container.addView(itemLayout5);
    }

    private List<PromptInfo> findMatches(CharSequence content, int cursorPos)
    {
        // Only text before the cursor counts, e.g. with the cursor right after "pr" in "int x;
        // printf", the text seen is "int x; pr".
        String codeContent = content.toString().substring(0, cursorPos);
        List<String> words = new ArrayList<>();

        // Delimiters come back as tokens, so text ending in a space or "(" makes that delimiter
        // the current word, which matches no key and yields an empty list.
        StringTokenizer codeTokenizer = new StringTokenizer(codeContent,
                " <>();\t\n\r\f", true);
        while (codeTokenizer.hasMoreElements())
        {
            words.add(codeTokenizer.nextToken());
        }

        List<PromptInfo> matches = new ArrayList<>();
        // requestPrompt ensures the content is non-empty and cursorPos is above zero, so the
        // prefix is non-empty and yields at least one token.
        currentWord = words.get(words.size() - 1);

        List<String> codeLabels = new ArrayList<>(promptMap.keySet());
        for (int i = 0; i < codeLabels.size(); i++)
        {
            String codeLabel = codeLabels.get(i);
            // A plain prefix test, e.g. "s" matches short, struct, switch, static and scanf, and a
            // complete word like "int" matches itself.
            if (codeLabel.startsWith(currentWord))
            {
                matches.add(promptMap.get(codeLabel));
            }
        }

        // Sorts by level, higher first, so for "s" the level 1 scanf comes ahead of the four
        // keywords; equal levels keep the HashMap key order, which is not fixed.
        Collections.sort(matches, new Comparator<PromptInfo>()
        {
            @Override
            public int compare(PromptInfo o, PromptInfo o1)
            {
                return compareLevel(o, o1);
            }

            public int compareLevel(PromptInfo o1, PromptInfo o2)
            {
                return o2.level - o1.level;
            }
        });

        // Keeps at most the first five, one per popup row.
        return matches.size() == 0 ? matches
                : matches.subList(0, matches.size() >= 5 ? 5 : matches.size());
    }


    /**
     * Each call cancels any pending request and queues this one 300 ms later, so during fast
     * typing only the last request is matched. Empty content or a cursor at 0 returns before that
     * and leaves the popup as it is.
     */
    public void requestPrompt(int cursorLeft, int cursorBottom, String codeContent, int cursorPos)
    {
        if (TextUtils.isEmpty(codeContent))
        {
            Log.w("PromptHelper", "Code content is empty...");
            return;
        }

        if (cursorPos == 0)
        {
            return;
        }

        workHandler.removeCallbacksAndMessages(null);

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_CURSOR", cursorPos);
        Message message = workHandler.obtainMessage(100, cursorLeft,
                cursorBottom, codeContent);
        message.setData(bundle);
        workHandler.sendMessageDelayed(message, 300L);
    }

    private void showPopup(View parent, int posX, int posY, List<PromptInfo> list)
    {
        if (popupWindow == null)
        {
            createPopup();
        }

        // Rows are filled before showing, so the popup opens with its final content.
        updateItems(list);

        if (parent == null)
        {
            throw new RuntimeException("parent is null, Did you forget invoke attachParentView?");
        }

        Rect bounds = new Rect();
        Paint textPaint = measureView.getPaint();
        // Shifts the popup left by the typed word's measured width plus 3 px, lining it up with
        // the word's start; e.g. posX 300 with a 40 px word gives x 257.
        textPaint.getTextBounds(currentWord, 0, currentWord.length(), bounds);
        int marginLeft = 3;
        popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, posX - bounds.width() - marginLeft, posY);
    }

    /**
     * Hides all five rows, then shows and fills one row per match in order; the list must hold at
     * most five items, which findMatches ensures.
     */
    private void updateItems(List<PromptInfo> list)
    {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            container.getChildAt(i).setVisibility(View.GONE);
        }

        for (int i = 0; i < list.size(); i++)
        {
            PromptInfo info = list.get(i);
            PromptItemLayout itemLayout = (PromptItemLayout) container.getChildAt(i);
            // The tag lets onClick recover the PromptInfo behind the tapped row.
            itemLayout.setTag(info);
            itemLayout.setVisibility(View.VISIBLE);
            itemLayout.setPrompt(currentWord, info.index);
            itemLayout.setCodeText(info.code);
        }
    }

    public void dismiss()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view)
    {
        PromptInfo info = (PromptInfo) view.getTag();
        if (promptListener != null)
        {
            // currentWord is the prefix matched by the most recent request, not necessarily the
            // one this row was built for.
            promptListener.onPromptSelected(currentWord,
                    info.code, info.moveCount);
        }
    }

    /**
     * Runs on the worker thread via message 200. Counting back from the end of code by moveCount,
     * -3 on printf(""); passes the semicolon, the parenthesis and the closing quote, ending
     * between the quotes, and -1 on if() ends inside the parentheses. Functions and macros get
     * level 1, so they sort ahead of plain keywords.
     */
    private void registerKeywords()
    {
        // key-words
        promptMap.put("int", new PromptInfo("int", "int", 0));
        promptMap.put("short", new PromptInfo("short", "short", 0));
        promptMap.put("long", new PromptInfo("long", "long", 0));
        promptMap.put("bool", new PromptInfo("bool", "bool", 0));
        promptMap.put("float", new PromptInfo("float", "float", 0));
        promptMap.put("double", new PromptInfo("double", "double", 0));
        promptMap.put("enum", new PromptInfo("enum", "enum", 0));
        promptMap.put("void", new PromptInfo("void", "void", 0));
        promptMap.put("struct", new PromptInfo("struct", "struct", 0));
        promptMap.put("union", new PromptInfo("union", "union", 0));
        promptMap.put("return", new PromptInfo("return", "return", 0));
        promptMap.put("continue", new PromptInfo("continue", "continue;", 0));
        promptMap.put("break", new PromptInfo("break", "break;", 0));
        promptMap.put("goto", new PromptInfo("goto", "goto", 0));
        promptMap.put("if", new PromptInfo("if", "if()", -1));
        promptMap.put("else", new PromptInfo("else", "else", 0));
        promptMap.put("switch", new PromptInfo("switch", "switch", 0));
        promptMap.put("case", new PromptInfo("case", "case", 0));
        promptMap.put("default", new PromptInfo("default", "default", 0));
        promptMap.put("for", new PromptInfo("for", "for()", -1));
        promptMap.put("do", new PromptInfo("do", "do", 0));
        promptMap.put("while", new PromptInfo("while", "while()", -1));
        promptMap.put("static", new PromptInfo("static", "static", 0));
        promptMap.put("extern", new PromptInfo("extern", "extern", 0));
        promptMap.put("const", new PromptInfo("const", "const", 0));
        promptMap.put("auto", new PromptInfo("auto", "auto", 0));
        promptMap.put("volatile", new PromptInfo("volatile", "volatile", 0));
        promptMap.put("register", new PromptInfo("register", "register", 0));

        // function
        promptMap.put("printf", new PromptInfo("printf", "printf(\"\");", -3, 1));
        promptMap.put("scanf", new PromptInfo("scanf", "scanf(\"\");", -3, 1));
        promptMap.put("getchar", new PromptInfo("getchar", "getchar();", 0, 1));

        // macro
        promptMap.put("NULL", new PromptInfo("NULL", "NULL", 0, 1));
        promptMap.put("EOF", new PromptInfo("EOF", "EOF", 0, 1));
    }

}
