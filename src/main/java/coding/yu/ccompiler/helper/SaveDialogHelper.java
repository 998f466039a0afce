/*
 * Saves the current code to a named file in the workspace directory through a dialog. setContent
 * stores the text; showSaveDialog then shows a name field prefilled with a timestamped .c name and
 * a live preview of the target path. Confirming writes the file, reports success or failure in a
 * toast, asks the media scanner to index it, and closes the dialog. The singleton is created
 * lazily with double-checked locking and dropped by reset.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import coding.yu.ccompiler.CKeywords;
import coding.yu.ccompiler.R;
import coding.yu.ccompiler.util.DateUtils;
import coding.yu.ccompiler.util.FileUtils;
import coding.yu.ccompiler.util.ToolchainInfo;

import java.io.File;
import java.io.IOException;

public class SaveDialogHelper
{

    /**
     * Read only when the confirm button is pressed, so a setContent call made while the dialog is
     * open changes what gets saved.
     */
    private String content;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile SaveDialogHelper instance;

    private SaveDialogHelper()
    {

    }

    public static SaveDialogHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (SaveDialogHelper.class)
            {
                if (instance == null)
                {
                    instance = new SaveDialogHelper();
                }
            }
        }
        return instance;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void showSaveDialog(final Context context)
    {
        View dialogView = View.inflate(context, R.layout.dialog_save, null);
        final TextView saveLocalView = dialogView.findViewById(R.id.text_save_local);
        final EditText fileNameEdit = dialogView.findViewById(R.id.edit_file_name);
        fileNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable content)
            {
                // Rebuilt on every edit, so the preview follows the typed name; under a Chinese
                // locale a fixed display path is shown instead of the real workspace directory.
                String path = CKeywords.workspaceDir
                        + "/" + content.toString();
                if (ToolchainInfo.isChineseLocale())
                {
                    path = "内部存储" + "/" + "CCompiler" + "/" + content.toString();
                }
                String text = context.getString(R.string.save_at, path);
                saveLocalView.setText(text);
            }
        });

        String defaultFileName = DateUtils.getFormattedTimestamp() + ".c";
        // Set after the watcher is attached, so the watcher fills in the path preview for the
        // default name.
        fileNameEdit.setText(defaultFileName);

        final SweetAlertDialog dialog = new SweetAlertDialog(context, 6);
        dialog.setCustomContentView(dialogView);
        dialog.setCancelText("Cancel");
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog confirmedDialog)
            {
                String fileName = fileNameEdit.getText().toString();
                File workspaceDir = new File(CKeywords.workspaceDir);
                if (!workspaceDir.exists())
                {
                    // Creates the workspace, with any missing parents, before the first save.
                    workspaceDir.mkdirs();
                }
                String savePath = CKeywords.workspaceDir + "/" + fileName;
                try
                {
                    FileUtils.writeText(savePath, content);
                    Toast.makeText(confirmedDialog.getContext(), R.string.has_saved,
                            Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The broadcast asks the media scanner to index the saved file.
                    intent.setData(Uri.fromFile(new File(savePath)));
                    confirmedDialog.getContext().sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    // The exception message is appended to the failure text, and the dialog is
                    // dismissed in both outcomes.
                    String alert = confirmedDialog.getContext().getString(R.string.save_failed)
                            + e.getMessage();
                    Toast.makeText(confirmedDialog.getContext(), alert, Toast.LENGTH_SHORT).show();
                }
                confirmedDialog.dismissWithAnimation();
            }
        });
        dialog.show();
    }

    public void reset()
    {
        instance = null;
    }
}
