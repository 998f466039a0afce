package coding.yu.ccompiler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the app's tests. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Every app singleton starts anew with each test's application. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"helper.AdHelper", "helper.AutoSaveHelper", "helper.CloudCompiler",
                "helper.CodeFormatHelper", "helper.GccCompiler", "helper.GccInstallHelper",
                "helper.PromptHelper", "helper.SaveDialogHelper", "helper.TipDialogHelper"}) {
            Field field = Class.forName("coding.yu.ccompiler." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most timeoutMillis. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // background handlers wait on Robolectric's clock, which moves only with the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The message of the newest dialog, or null. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
