/*
 * Runs code through MainActivity's Run menu with the toolchain unpacked into the app's files
 * directory, then checks program output, GCC errors and long output. The last test leaves the
 * toolchain out, so install and online compile both fail. setUp builds the activity after setting
 * the applet directory, and each check reads the dialog message that runOnMainScreen returns.
 */
package coding.yu.ccompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import coding.yu.ccompiler.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Run on the main screen compiles with the installed toolchain and runs the program. */
@RunWith(RobolectricTestRunner.class)
public class GccCompileTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        // Set before the activity is built, because onCreate runs the applet install.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.nativeLibraryDir = AppTestSupport.PROJECT_DIR + "/stubs/applets";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String run(String code) throws Exception {
        return AppTestSupport.runOnMainScreen(activity, code);
    }

    @Test
    public void runsTheProgramWithTheSavedInputAndTheApplets() throws Exception {
        AppTestSupport.installToolchain(activity);
        activity.getSharedPreferences("preferences", 0).edit().putString("last_input", "3 4").commit();
        // The saved "3 4" goes to stdin, and 3 + 4 prints 7.
        assertEquals("7\n", run("#include <stdio.h>\nint main(){int a,b;scanf(\"%d %d\",&a,&b);printf(\"%d\\n\",a+b);}"));
        // stdout to a non-terminal is buffered until exit, while clear writes at once. So clear's
        // output comes before "one", and system returns 0.
        assertTrue(run("#include <stdio.h>\n#include <stdlib.h>\nint main(){int r=system(\"clear\");"
                + "printf(\"one\\nclear=%d\\n\",r);return 0;}").endsWith("\033[H\033[2Jone\nclear=0\n"));
    }

    @Test
    public void compileErrorShowsGccMessage() throws Exception {
        AppTestSupport.installToolchain(activity);
        String message = run("int main( { }");
        // GCC's message names the snippet file default.c.
        assertTrue(message, message.contains("default.c") && message.contains("error"));
        StringBuilder code = new StringBuilder();
        // 400 functions give 400 errors, and the last one must still appear, so the long compiler
        // message is not cut short.
        for (int i = 0; i < 400; i++) code.append("int f").append(i).append("(){return undeclared").append(i).append(";}\n");
        message = run(code.toString());
        assertTrue(message.contains("undeclared399"));
    }

    @Test
    public void longOutputOnBothStreamsIsShown() throws Exception {
        AppTestSupport.installToolchain(activity);
        String output = run("#include <stdio.h>\nint main(){for(int i=0;i<10000;i++){printf(\"line %d\\n\",i);"
                + "fprintf(stderr,\"err %d\\n\",i);}return 0;}");
        // Ten thousand lines go to each stream; the first and last stdout lines must both be in
        // the message.
        assertTrue(output.startsWith("line 0\n") && output.endsWith("line 9999\n"));
    }

    @Test
    public void withoutToolchainInstallAndOnlineCompileAreTriedAndFail() throws Exception {
        // Without a server, the proxy port is closed, so the online compile fails.
        assertEquals("Compile Failed...", run("int main(){return 0;}"));
        // The background install fails the same way, and its status lands in the subtitle within
        // 10 s.
        AppTestSupport.waitUntil(() -> "GCC download failed".equals(
                String.valueOf(activity.getSupportActionBar().getSubtitle())), 10000);
    }
}
