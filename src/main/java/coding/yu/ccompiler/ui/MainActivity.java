/*
 * Hosts the C editor and drives a Run from it. onCreate restores the last auto-saved code, wires
 * the symbol keys and completion popup into the editor, and makes every edit schedule an auto-save
 * that shows its time in the toolbar subtitle. Run checks that code needing input has saved input,
 * then asks GccCompiler to build on the device. When no toolchain is available, a GCC install
 * starts with progress in the subtitle, while the code is compiled online. A compiled program runs
 * on a worker thread, and its output or error returns to the UI thread as a dialog.
 */
package coding.yu.ccompiler.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import coding.yu.ccompiler.R;
import coding.yu.ccompiler.helper.AdHelper;
import coding.yu.ccompiler.helper.AppletInstaller;
import coding.yu.ccompiler.helper.AutoSaveHelper;
import coding.yu.ccompiler.helper.CloudCompiler;
import coding.yu.ccompiler.helper.CodeFormatHelper;
import coding.yu.ccompiler.helper.GccCompiler;
import coding.yu.ccompiler.helper.GccInstallHelper;
import coding.yu.ccompiler.helper.LicenseChecker;
import coding.yu.ccompiler.helper.PromptHelper;
import coding.yu.ccompiler.helper.SaveDialogHelper;
import coding.yu.ccompiler.helper.TipDialogHelper;
import coding.yu.ccompiler.util.FileUtils;
import coding.yu.ccompiler.util.ProcessRunner;
import coding.yu.ccompiler.widget.CodeHelperLayout2;
import coding.yu.ccompiler.widget.CodeLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>The editor screen: code with completion and symbol keys, auto-save, and the menu to run,
 * format and save the code.</p>
 */
public class MainActivity extends AppCompatActivity {

    private CodeLayout codeLayout;
    private SharedPreferences preferences;
    private PromptHelper promptHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // This private file holds the auto-saved code under last_code_content and the program
        // input under last_input. It is separate from the default preferences that openFile reads
        // the charset from.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        codeLayout = findViewById(R.id.code_layout);
        // Starts from the last auto-saved code, empty on first launch; openFile replaces it only
        // when the intent carries a URI.
        codeLayout.setCodeContent(preferences.getString("last_code_content", ""));
        openFile(getIntent().getData());

        ((CodeHelperLayout2) findViewById(R.id.code_helper)).setOnCodeHelperClickListener(
                new CodeHelperLayout2.OnCodeHelperClickListener() {
                    @Override
                    public void onItemClick(View view, String text, int cursorOffset) {
                        codeLayout.insertTextWithOffset(text, cursorOffset);
                    }
                });

        // The helper is a singleton bound to this activity and is released in onDestroy.
        promptHelper = PromptHelper.getInstance(this);
        promptHelper.setAnchorView(codeLayout);
        promptHelper.setPromptListener(new PromptHelper.PromptListener() {
            @Override
            public void onPromptSelected(String prompt, String code, int moveCursor) {
                // every prompt's code starts with the typed prefix: add the rest
                promptHelper.dismiss();
                codeLayout.insertTextWithOffset(code.substring(prompt.length()), moveCursor);
            }
        });
        promptHelper.initPrompt();
        // Any touch on the editor closes an open completion popup before the editor handles the
        // touch.
        codeLayout.setTouchEventBeforeHandle(new CodeLayout.TouchBeforeHandleListener() {
            @Override
            public void onBeforeTouch() {
                promptHelper.dismiss();
            }
        });
        codeLayout.setOnCodeContentChangedListener(new CodeLayout.ContentChangedListener() {
            @Override
            public void onContentChanged(String newContent) {
                // Every edit reschedules the auto-save with false here, unlike onPause's true.
                // When the editor can report a cursor point, the edit also asks for completions
                // there, with the full text and selection start.
                AutoSaveHelper.getInstance().scheduleSave(preferences, newContent, false);
                Point cursor = codeLayout.getCursorPosition();
                if (cursor != null) {
                    promptHelper.requestPrompt(cursor.x, cursor.y, newContent, codeLayout.getSelectionStart());
                }
            }
        });
        AutoSaveHelper.getInstance().setSaveListener(new AutoSaveHelper.SaveListener() {
            @Override
            public void onSaved(long saveTime) {
                // The time is formatted as HH:mm:ss in the device locale. Install status shares
                // this subtitle, so whichever is set last is shown.
                getSupportActionBar().setSubtitle(getString(R.string.auto_saved,
                        new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(saveTime))));
            }
        });

        GccInstallHelper.getInstance(this).initPaths();
        LicenseChecker.check(this);
        AdHelper.getInstance().showSplash(this);
        AppletInstaller.installApplets(this);
    }

    /**
     * Loads a C file that the app was started to view, in the charset chosen in Settings.
     */
    private void openFile(Uri uri) {
        // A normal launch has no data URI, and the restored code stays.
        if (uri == null) return;
        // Falls back to UTF-8 when the charset was never chosen.
        String charset = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_charset), "UTF-8");
        try {
            codeLayout.setCodeContent(FileUtils.readStream(getContentResolver().openInputStream(uri), charset));
        } catch (IOException e) {
            // openInputStream reports a missing file as FileNotFoundException, an IOException, so
            // that case ends here too and the editor keeps its code.
            Toast.makeText(this, getString(R.string.open_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen saves the current text with true, unlike the edit path's false.
        AutoSaveHelper.getInstance().scheduleSave(preferences, codeLayout.getCode(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The singleton outlives this activity, so its listener is cleared; otherwise a later save
        // would reach this destroyed screen's action bar.
        AutoSaveHelper.getInstance().setSaveListener(null);
        promptHelper.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The text is read once, so every branch works on the editor's text as it was at the tap.
        String code = codeLayout.getCode();
        switch (item.getItemId()) {
            case R.id.menu_run:
                run(code);
                return true;
            case R.id.menu_format:
                CodeFormatHelper formatHelper = CodeFormatHelper.getInstance(this);
                // The listener on the singleton is replaced on each tap; the formatted text
                // replaces the whole editor content.
                formatHelper.setListener(new CodeFormatHelper.FormatListener() {
                    @Override
                    public void onFormatted(String codeContent) {
                        codeLayout.setCodeContent(codeContent);
                    }
                });
                formatHelper.requestFormat(code);
                return true;
            case R.id.menu_save:
                SaveDialogHelper.getInstance().setContent(code);
                SaveDialogHelper.getInstance().showSaveDialog(this);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Compiles and runs the code with GCC on the device, or online while the device has none.
     */
    private void run(final String code) {
        final String input = preferences.getString("last_input", "");
        // Instead of running, shows a tip when the code is judged to read input and no input has
        // been saved.
        if (CloudCompiler.getInstance().needsInput(code) && TextUtils.isEmpty(input)) {
            TipDialogHelper.getInstance().showTip(this);
            return;
        }
        GccCompiler compiler = GccCompiler.getInstance(this);
        // The singleton's listener is replaced on every Run, so its callbacks use this call's code
        // and input.
        compiler.setListener(new GccCompiler.CompilerListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onUnavailable() {
                // The install runs on while this Run is answered online; a later Run can then
                // build on the device.
                installGcc();
                compileOnline(code, input);
            }

            @Override
            public void onStart() {
                Toast.makeText(MainActivity.this, R.string.compiling, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompiled(String outputPath) {
                runProgram(outputPath, input);
            }

            @Override
            public void onCompileFailed(String error) {
                showOutput(R.string.compile_error, error);
            }
        });
        compiler.compileSnippet(code);
    }

    /**
     * Runs the compiled program with the saved input, the installed applets first on its PATH.
     */
    private void runProgram(final String programPath, final String input) {
        // The program runs on a worker thread. Its output is posted back with runOnUiThread,
        // because the dialog must be shown on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The input file is rewritten on every run, so the program sees only this run's
                // input.
                String inputPath = getFilesDir().getAbsolutePath() + "/input.txt";
                String output;
                try {
                    FileUtils.writeText(inputPath, CloudCompiler.getInstance().appendNewline(input));
                    // The app's usr/bin comes before the inherited PATH, so a program calling
                    // system("clear") finds the installed applet first.
                    String path = getFilesDir().getAbsolutePath() + "/usr/bin:" + System.getenv("PATH");
                    // The command redirects the input file to the program's standard input.
                    output = ProcessRunner.execCommands(new String[]{programPath + " < " + inputPath},
                            false, true, new String[]{"PATH=" + path}).getOutput();
                } catch (IOException e) {
                    // An I/O failure is shown in the output dialog as the exception's text.
                    output = e.toString();
                }
                final String result = output;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOutput(R.string.output, result);
                    }
                });
            }
        }).start();
    }

    private void compileOnline(String code, String input) {
        CloudCompiler cloudCompiler = CloudCompiler.getInstance();
        // The input gets the same appendNewline treatment as on the device.
        cloudCompiler.compile(code, cloudCompiler.appendNewline(input), new CloudCompiler.CompileCallback() {
            @Override
            public void onSuccess(String output) {
                showOutput(R.string.output, output);
            }

            @Override
            public void onFailure(String error) {
                showOutput(R.string.compile_error, error);
            }
        });
    }

    /**
     * Installs GCC, showing its progress under the title; the next Run compiles on the device.
     */
    private void installGcc() {
        GccInstallHelper installHelper = GccInstallHelper.getInstance(this);
        installHelper.setListener(new GccInstallHelper.InstallListenerAdapter() {
            @Override
            public void onDownloadStart() {
                showStatus(getString(R.string.gcc_download_start));
            }

            @Override
            public void onDownloadProgress(int soFarBytes, int totalBytes) {
                // An unknown total of zero or less is skipped, which also avoids dividing by zero.
                if (totalBytes > 0) {
                    // The long product keeps the percentage right past 21 MiB. For example,
                    // 30,000,000 of 60,000,000 bytes would overflow an int at 3,000,000,000, while
                    // as a long it gives 50.
                    showStatus(getString(R.string.gcc_download_progress, (int) (100L * soFarBytes / totalBytes)));
                }
            }

            @Override
            public void onDownloadError() {
                showStatus(getString(R.string.gcc_download_error));
            }

            @Override
            public void onUnzipStart() {
                showStatus(getString(R.string.gcc_unzip_start));
            }

            @Override
            public void onUnzipError() {
                showStatus(getString(R.string.gcc_unzip_error));
            }

            @Override
            public void onInstallFinish() {
                showStatus(getString(R.string.gcc_installed));
            }
        });
        installHelper.requestInstall();
    }

    private void showStatus(String status) {
        getSupportActionBar().setSubtitle(status);
    }

    private void showOutput(int title, String text) {
        // The title is a string resource id, and the message is the raw text.
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
