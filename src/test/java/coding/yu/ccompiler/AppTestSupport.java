package coding.yu.ccompiler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import coding.yu.ccompiler.ui.MainActivity;
import coding.yu.ccompiler.util.ProcessRunner;
import coding.yu.ccompiler.util.ZipUtils;
import coding.yu.ccompiler.widget.CodeLayout;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** Shared steps of the app's tests. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static final File PROJECT_DIR = new File(System.getProperty("project.dir"));

    /**
     * Every app singleton starts anew with each test's application, and the network goes through a
     * local proxy port where nothing listens, until a test starts the stub server there.
     * Robolectric starts no service, so FileDownloader's download service is started as Android would.
     */
    public static void resetSingletons() throws Exception {
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        proxyTo(socket.getLocalPort());
        for (String name : new String[]{"helper.AdHelper", "helper.AutoSaveHelper", "helper.CloudCompiler",
                "helper.CodeFormatHelper", "helper.GccCompiler", "helper.GccInstallHelper",
                "helper.PromptHelper", "helper.SaveDialogHelper", "helper.TipDialogHelper"}) {
            Field field = Class.forName("coding.yu.ccompiler." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Points the app's HTTP and HTTPS at a proxy on this machine. */
    public static void proxyTo(int port) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** Starts the stand-in servers as the app's proxy, with their certificate trusted for HTTPS. */
    public static StubServer startStubServer(String... closedHosts) throws Exception {
        File keystore = new File(PROJECT_DIR, "target/stub-server.p12");
        StubServer server = new StubServer(0, keystore, new File(PROJECT_DIR, "stubs/toolchain"), closedHosts);
        // HttpsURLConnection keeps the JVM's first default context, so a later trust store setting is not read
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        proxyTo(server.getPort());
        return server;
    }

    /** Unpacks the stand-in toolchain into the app's files, as an install leaves it. */
    public static void installToolchain(Context context) throws Exception {
        File zip = new File(context.getCacheDir(), "gcc.zip");
        Files.write(zip.toPath(), StubServer.toolchainZip(new File(PROJECT_DIR, "stubs/toolchain"), 0));
        ZipUtils.unzip(zip, context.getFilesDir().getPath());
        ProcessRunner.makeExecutable(new File(context.getFilesDir(), "gcc/bin/arm-linux-androideabi-gcc"));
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

    /** Puts the code in the main screen's editor, taps Run and returns the message that it shows. */
    public static String runOnMainScreen(MainActivity activity, String code) throws Exception {
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ((CodeLayout) activity.findViewById(R.id.code_layout)).setCodeContent(code);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_run));
        waitUntil(() -> latestDialogMessage() != null, 30000);
        return latestDialogMessage();
    }

    /** The message of the newest dialog, or null. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
