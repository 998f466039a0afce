/*
 * Formats C source off the main thread and hands the result back on it. requestFormat queues
 * message 2 on a dedicated HandlerThread, and FormatHandler routes it to formatCode. formatCode
 * runs AStyle, swaps tabs for spaces and posts the text to the listener on the main looper.
 * Requests run one at a time in queue order.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import net.sourceforge.astyle.AStyleInterface;

public class CodeFormatHelper
{

    public interface FormatListener
    {
        void onFormatted(String codeContent);
    }

    private static CodeFormatHelper instance;
    private final HandlerThread thread;
    private final Handler mainHandler;
    private Context context;
    private final FormatHandler handler;
    private FormatListener listener;

    private CodeFormatHelper(Context context)
    {
        // Keeps the application context, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        thread = new HandlerThread("IndentThread");
        thread.start();
        handler = new FormatHandler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static CodeFormatHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CodeFormatHelper(context);
        }
        return instance;
    }

    public void setListener(FormatListener listener)
    {
        this.listener = listener;
    }

    public void requestFormat(String codeContent)
    {
        handler.obtainMessage(2, codeContent).sendToTarget();
    }

    class FormatHandler extends Handler
    {
        private FormatHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 2)
            {
                formatCode((String) msg.obj);
            }
        }
    }

    private void formatCode(final String codeContent)
    {
        try
        {
            String code = AStyleInterface.getInstance().nativeAStyleMain(codeContent, "");
            // Each tab becomes four spaces, e.g. "\tint x;" becomes "    int x;".
            final String formatted = code.replace("\t", "    ");
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Empty output is dropped, so the listener is only called with non-empty text;
                    // after an exception nothing is posted at all.
                    if (!TextUtils.isEmpty(formatted))
                    {
                        if (listener != null)
                        {
                            listener.onFormatted(formatted);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
