/*
 * Follows the launch path a device takes. It resolves the package's launch intent, builds the
 * splash from it, and runs the main looper's clock so the splash starts the next screen. It then
 * builds MainActivity from that intent. Native graphics mode makes the drawn views real pixels,
 * which save writes as PNGs.
 */
package coding.yu.ccompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import coding.yu.ccompiler.ui.MainActivity;
import coding.yu.ccompiler.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher, the way a device does, and saves a picture of each screen
 * under target/screens. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void launcherShowsSplashThenMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before any activity is built, because MainActivity's onCreate runs the applet
        // install.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.nativeLibraryDir = System.getProperty("project.dir") + "/stubs/applets";
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals("Version 6.6", ((TextView) splash.findViewById(R.id.text_version)).getText().toString());
        save(splash, "splash");

        // Moves the looper's virtual clock 1.7 s, after which the splash must have started the
        // main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // Only the intent is recorded, not a running activity, so MainActivity is built from it by
        // hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.code_layout));
        // The symbol key bar must be shown on the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.code_helper).getVisibility());
        save(main, "main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // setup has laid out the decor view; createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("project.dir"), "target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
