/*
 * Checks the online compile path, with StubServer as the app's HTTPS proxy. StubServer refuses the
 * hosts passed to startStubServer, so each test chooses which remote compiler is reached first.
 * One test goes through MainActivity's Run menu; the other calls CloudCompiler directly and waits
 * on its callback.
 */
package coding.yu.ccompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coding.yu.ccompiler.helper.CloudCompiler;
import coding.yu.ccompiler.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** While the device has no GCC, Run compiles online, trying the three remote compilers in turn. */
@RunWith(RobolectricTestRunner.class)
public class CloudCompileTest {
    private static final String SQUARE = "#include <stdio.h>\nint main(){int n;scanf(\"%d\",&n);printf(\"%d\\n\",n*n);return 0;}";
    private static final String BROKEN = "int main() { return 0 }";

    private StubServer server;
    /**
     * Written by the callback and polled through waitUntil on the main looper.
     */
    private String result;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private String compile(String code, String input) throws Exception {
        // Cleared first so an earlier call's answer is not taken as this one's.
        result = null;
        CloudCompiler.getInstance().compile(code, input, new CloudCompiler.CompileCallback() {
            @Override
            public void onSuccess(String output) {
                result = "success: " + output;
            }

            @Override
            public void onFailure(String error) {
                result = "failure: " + error;
            }
        });
        AppTestSupport.waitUntil(() -> result != null, 30000);
        return result;
    }

    @Test
    public void runWithoutGccShowsTheOnlineOutputOrCompileError() throws Exception {
        // No toolchain is installed, so Run goes online. The saved input "5" makes SQUARE print
        // 25.
        server = AppTestSupport.startStubServer("code.example");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("preferences", 0).edit().putString("last_input", "5").commit();
        assertEquals("25\n", AppTestSupport.runOnMainScreen(activity, SQUARE));
        String error = AppTestSupport.runOnMainScreen(activity, BROKEN);
        assertTrue(error, error.contains("error:"));
    }

    @Test
    public void nextCompilerAnswersAfterANetworkError() throws Exception {
        server = AppTestSupport.startStubServer("runcode-api2-ng.dooccn.com");
        // Input passed directly already ends in a newline.
        assertEquals("success: 25\n", compile(SQUARE, "5\n"));
        String error = compile(BROKEN, "");
        assertTrue(error, error.startsWith("failure: ") && error.contains("main.cpp") && error.contains("error:"));
        // The first server is stopped before the second takes the proxy; tearDown stops whichever
        // is current.
        server.stop();

        // With two hosts refused, the third compiler answers. Its output "4" has no trailing
        // newline, although the program prints one.
        server = AppTestSupport.startStubServer("runcode-api2-ng.dooccn.com", "www.anycodes.cn");
        assertEquals("success: 4", compile("#include <stdio.h>\nint main(){printf(\"%d\\n\",2*2);}", ""));
    }
}
