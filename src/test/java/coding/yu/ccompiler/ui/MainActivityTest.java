/*
 * Drives the main editor screen under Robolectric through its options menu and views. It checks
 * autosave across a restart, word completion, formatting, saving into the workspace, opening a
 * file in the chosen charset, and the tip that Run shows. Before each test, resetSingletons gives
 * fresh helper singletons and points the network at a port where nothing listens. A MainActivity
 * is then built all the way to resumed.
 */
package coding.yu.ccompiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import coding.yu.ccompiler.AppTestSupport;
import coding.yu.ccompiler.CKeywords;
import coding.yu.ccompiler.R;
import coding.yu.ccompiler.widget.CodeLayout;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The controller is kept, not just the activity, so tests can move it through pause, stop and
     * destroy. Some tests replace it with a newly built activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private CodeLayout codeLayout() {
        return controller.get().findViewById(R.id.code_layout);
    }

    /**
     * Calls the activity's menu handler directly with a fake item that carries only the id.
     */
    private void select(int menuId) {
        controller.get().onOptionsItemSelected(new RoboMenuItem(menuId));
    }

    @Test
    public void codeIsSavedWhenLeavingAndRestoredOnTheNextStart() {
        codeLayout().setCodeContent("int x;");
        // Pausing alone triggers the save, which shows up as a "Saved at " subtitle. The activity
        // built after destroy must read the same code back.
        controller.pause();
        assertTrue(controller.get().getSupportActionBar().getSubtitle().toString().startsWith("Saved at "));
        controller.stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("int x;", codeLayout().getCode());
    }

    @Test
    public void choosingAPromptCompletesTheWord() throws Exception {
        codeLayout().setCodeContent("pri");
        // The completion popup appears only later, so the main looper is run until it shows. For
        // "pri", printf must be the first row.
        AppTestSupport.waitUntil(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        }, 5000);
        LinearLayout rows = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LinearLayout first = (LinearLayout) rows.getChildAt(0);
        assertEquals("printf", ((TextView) first.getChildAt(0)).getText().toString());
        first.performClick();
        // Choosing the row replaces the word with a full call and puts the caret at 8, between the
        // two quotes of printf("");.
        assertEquals("printf(\"\");", codeLayout().getCode());
        assertEquals(8, codeLayout().getSelectionStart());
    }

    @Test
    public void leavingWithACompletionPendingDropsIt() throws Exception {
        codeLayout().setCodeContent("pri");
        // The test has no assertion. It passes when running the main looper for another second
        // after destroy raises nothing.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1000;
        AppTestSupport.waitUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    @Test
    public void formatReindentsTheCode() throws Exception {
        codeLayout().setCodeContent("int main(){\nreturn 0;\n}");
        select(R.id.menu_format);
        // Formatting finishes later, so the test first waits for the indented body. It then checks
        // the whole text, including the space now added before the opening brace.
        AppTestSupport.waitUntil(() -> codeLayout().getCode().contains("\n    return 0;\n"), 10000);
        assertEquals("int main() {\n    return 0;\n}", codeLayout().getCode());
    }

    @Test
    public void saveWritesTheNamedFileAndAnEmptyNameFails() throws Exception {
        codeLayout().setCodeContent("int main(){}");
        select(R.id.menu_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("a.c");
        // As soon as a name is typed, the dialog shows the target path under
        // CKeywords.workspaceDir.
        assertEquals("Save at: " + CKeywords.workspaceDir + "/a.c",
                ((TextView) dialog.findViewById(R.id.text_save_local)).getText().toString());
        // button1 is the confirm button. The file must hold exactly the editor's text, and the
        // toast must read "Saved".
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("int main(){}", new String(Files.readAllBytes(new File(CKeywords.workspaceDir, "a.c").toPath())));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        select(R.id.menu_save);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("");
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save failed: "));
    }

    @Test
    public void openedFileIsReadInTheChosenCharset() throws Exception {
        // GBK is stored and the file is written in GBK. The Chinese comment therefore comes back
        // intact only if the opened file is decoded with the stored charset.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_charset", "GBK").commit();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.c");
        String code = "// 你好，世界\nint main(){}\n";
        Files.write(file.toPath(), code.getBytes(Charset.forName("GBK")));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/x-csrc");
        // A new activity built with a VIEW intent for a file URI must show that file's text.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(code, codeLayout().getCode());
    }

    @Test
    public void runShowsTheTipWhenTheProgramReadsInputAndNoneIsSet() {
        // The program calls scanf and no input has been set, so Run must show the tip_input text.
        // It is searched for anywhere in the dialog's view tree.
        codeLayout().setCodeContent("int main(){int a; scanf(\"%d\", &a);}");
        select(R.id.menu_run);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), controller.get().getString(R.string.tip_input)));
    }

    /**
     * A depth-first search for a TextView whose text equals the given text exactly. A view that is
     * neither a TextView nor a ViewGroup ends its branch with false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
