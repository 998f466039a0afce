/*
 * Debounces saving of editor text into SharedPreferences under one fixed key. scheduleSave either
 * writes at once and cancels any pending write, or queues a write ten seconds later. Each new
 * queued write replaces the previous one, so a burst of edits produces a single save of the latest
 * text. saveNow does the write and reports the save time to the optional listener.
 */
package coding.yu.ccompiler.helper;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

public class AutoSaveHelper
{
    private static AutoSaveHelper instance;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that first calls
     * getInstance.
     */
    private Handler handler = new Handler();
    private SaveListener listener;
    private String lastContent = "";

    public static AutoSaveHelper getInstance()
    {
        if (instance == null)
        {
            instance = new AutoSaveHelper();
        }
        return instance;
    }

    public interface SaveListener
    {
        void onSaved(long saveTime);
    }

    public void scheduleSave(final SharedPreferences preferences,
                             final String content, boolean immediate)
    {
        if (immediate)
        {
            // Cancelling first keeps a queued delayed save from later overwriting this content
            // with older text.
            handler.removeCallbacksAndMessages(null);
            saveNow(preferences, content);
            return;
        }

        // content is the same as the last saved content,
        // do not save then return
        if (TextUtils.equals(lastContent, content))
        {
            return;
        }

        // new content, save it after 10 seconds
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                saveNow(preferences, content);
            }
        }, 1000 * 10);
    }

    public void setSaveListener(SaveListener listener)
    {
        this.listener = listener;
    }

    private void saveNow(SharedPreferences preferences,
                         String content)
    {
        SharedPreferences.Editor editor =
                preferences.edit();
        editor.putString("last_code_content",
                content);
        editor.apply();
        if (listener != null)
        {
            listener.onSaved(System.currentTimeMillis());
        }
    }
}
