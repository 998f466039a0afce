/*
 * Drives GccInstallHelper directly and records each listener callback in order, so a test can
 * compare the exact event sequence of one install path. The external-zip path reads an archive
 * placed in the external cache directory, and the download path goes through StubServer as proxy.
 * With no server, the proxy port is closed and the download fails. After a good install, a newly
 * built MainActivity must compile and run on the device.
 */
package coding.yu.ccompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import coding.yu.ccompiler.helper.GccInstallHelper;
import coding.yu.ccompiler.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** GCC installs from the external gcc.zip or by download, and Run then compiles on the device. */
@RunWith(RobolectricTestRunner.class)
public class GccInstallTest {
    /**
     * 21 * 1024 * 1024 = 22,020,096 bytes, given to toolchainZip and written as one stored entry
     * in the last test.
     */
    private static final int FILLER = 21 * 1024 * 1024;

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list; the last test
     * clears it between its two installs.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    private void install(String lastEvent) throws Exception {
        GccInstallHelper helper = GccInstallHelper.getInstance(context);
        helper.initPaths();
        helper.setListener(new GccInstallHelper.InstallListenerAdapter() {
            @Override
            public void onDownloadStart() {
                events.add("downloadStart");
            }

            @Override
            public void onDownloadProgress(int soFarBytes, int totalBytes) {
                // Progress is recorded once however many callbacks arrive, keeping the expected
                // sequence fixed.
                if (!events.contains("progress")) events.add("progress");
            }

            @Override
            public void onDownloadError() {
                events.add("downloadError");
            }

            @Override
            public void onDownloadFinish() {
                events.add("downloadFinish");
            }

            @Override
            public void onUnzipStart() {
                events.add("unzipStart");
            }

            @Override
            public void onUnzipFinish() {
                events.add("unzipFinish");
            }

            @Override
            public void onUnzipError() {
                events.add("unzipError");
            }

            @Override
            public void onInstallFinish() {
                events.add("installFinish");
            }

            @Override
            public void onReady() {
                events.add("ready");
            }
        });
        helper.requestInstall();
        // Waits for the event the path is expected to end with, and fails after 30 s if it never
        // comes.
        AppTestSupport.waitUntil(() -> events.contains(lastEvent), 30000);
    }

    private void assertRunCompilesOnDevice() throws Exception {
        assertTrue(new File(context.getFilesDir(), "gcc/bin/arm-linux-androideabi-gcc").canExecute());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("on device\n", AppTestSupport.runOnMainScreen(activity,
                "#include <stdio.h>\nint main(){printf(\"on device\\n\");}"));
    }

    @Test
    public void installsFromTheExternalZip() throws Exception {
        Files.write(new File(context.getExternalCacheDir(), "gcc.zip").toPath(),
                StubServer.toolchainZip(new File(AppTestSupport.PROJECT_DIR, "stubs/toolchain"), FILLER));
        install("ready");
        // No download starts from the external zip, yet downloadFinish still arrives, after
        // unzipStart.
        assertEquals("[unzipStart, downloadFinish, unzipFinish, installFinish, ready]", events.toString());
        assertRunCompilesOnDevice();
    }

    @Test
    public void installsByDownload() throws Exception {
        StubServer server = AppTestSupport.startStubServer();
        try {
            install("ready");
        } finally {
            server.stop();
        }
        assertEquals("[downloadStart, progress, downloadFinish, unzipFinish, installFinish, ready]", events.toString());
        assertRunCompilesOnDevice();
    }

    @Test
    public void failedDownloadAndEscapingZipEntryAreErrors() throws Exception {
        // No server is running, so the proxy port is closed and only downloadError is seen.
        install("downloadError");
        assertEquals("[downloadError]", events.toString());

        events.clear();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(context.getExternalCacheDir(), "gcc.zip")))) {
            // Level 0 stores the filler uncompressed, so the entry's data is the full 22,020,096
            // bytes.
            zip.setLevel(0);
            // The entry name climbs one level above the directory it is unpacked into.
            zip.putNextEntry(new ZipEntry("../x"));
            zip.write(new byte[FILLER]);
            zip.closeEntry();
        }
        install("unzipError");
        assertEquals("[unzipStart, downloadFinish, unzipError]", events.toString());
        // "../x" from the files directory points to its parent, which must still have no x.
        assertTrue(!new File(context.getFilesDir().getParentFile(), "x").exists());
    }
}
