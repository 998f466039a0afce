/*
 * Shows a tip dialog built from the dialog_tip layout, keeping one lazily created instance through
 * double-checked locking; reset clears the stored context and the instance.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import coding.yu.ccompiler.R;

public class TipDialogHelper
{

    private SweetAlertDialog tipDialog;
    private Context context;

    private static volatile TipDialogHelper instance;

    private TipDialogHelper()
    {

    }

    public static TipDialogHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (TipDialogHelper.class)
            {
                if (instance == null)
                {
                    instance = new TipDialogHelper();
                }
            }
        }
        return instance;
    }

    public void showTip(Context context)
    {
        // The context and dialog stay in fields until reset, and each call builds a new dialog
        // that replaces the stored one.
        this.context = context;
        View dialogView = View.inflate(this.context, R.layout.dialog_tip, null);

        tipDialog = new SweetAlertDialog(this.context, 6);
        tipDialog.setCustomContentView(dialogView);
        tipDialog.show();
    }

    public void reset()
    {
        context = null;
        instance = null;
    }

}
