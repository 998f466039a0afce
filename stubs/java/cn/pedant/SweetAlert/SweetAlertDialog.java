/*
 * Stand-in for SweetAlertDialog: the served 1.3 lacks setCustomContentView and type 6 and needs a
 * package that is not served. A small working dialog: the custom view, then a cancel button (once
 * a cancel text is set) and a confirm button.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SweetAlertDialog extends Dialog {

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog dialog);
    }

    private final FrameLayout contentLayout;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener confirmClickListener;

    /**
     * alertType is ignored here, while the library uses it to choose the dialog's icon and look.
     */
    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        contentLayout = new FrameLayout(context);
        cancelButton = new Button(context);
        cancelButton.setId(android.R.id.button2);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        confirmButton = new Button(context);
        confirmButton.setId(android.R.id.button1);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentLayout);
        root.addView(buttons);
        setContentView(root);
    }

    public SweetAlertDialog setCustomContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        cancelButton.setVisibility(View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    /**
     * Dismisses at once, while the library's method plays an exit animation first.
     */
    public void dismissWithAnimation() {
        dismiss();
    }
}
