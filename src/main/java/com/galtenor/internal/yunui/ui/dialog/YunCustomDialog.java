/*
 * Shows a centred dialog with a message and up to two buttons, all taken from fields that the
 * setters fill before the dialog is first shown. onCreate reads those fields once to fill the
 * views. A tap on either button closes the dialog and then passes the tap to the optional
 * DialogClickListener. Text set after the first show does not reach the views.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galtenor.yunmain.R;

/**
 * 通用提示框：一段文案，确认和取消两个按钮。文案与按钮在第一次 show 之前通过 setter 设置，
 * 只有设置过文案的按钮才会显示。
 */
public class YunCustomDialog extends Dialog implements View.OnClickListener {

    private TextView messageView;
    private TextView negativeView;
    private TextView positionView;
    private String message;
    private String negativeMsg;
    private String positionMsg;
    /**
     * -1 means no gravity was set, and onCreate then keeps the layout's own gravity.
     */
    private int messageViewGravity = -1;
    private DialogClickListener mDialogClickListener;

    public YunCustomDialog(Context context) {
        super(context, R.style.YunCustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Centres the window before the content is set.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(R.layout.yun_custom_dialog);
        messageView = (TextView) findViewById(R.id.kewan_message_view);
        negativeView = (TextView) findViewById(R.id.kewan_negative_view);
        positionView = (TextView) findViewById(R.id.kewan_positive_view);
        negativeView.setOnClickListener(this);
        positionView.setOnClickListener(this);
        // Only positive values are applied, so the -1 default leaves the layout gravity untouched.
        if (messageViewGravity > 0) {
            messageView.setGravity(messageViewGravity);
        }
        if (message != null) {
            messageView.setText(message);
        }
        // A button is made visible only when its text was set; otherwise it keeps the visibility
        // the layout gives it.
        if (negativeMsg != null) {
            negativeView.setVisibility(View.VISIBLE);
            negativeView.setText(negativeMsg);
        }
        if (positionMsg != null) {
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(positionMsg);
        }
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public void setNegativeMsg(String msg) {
        this.negativeMsg = msg;
    }

    public void setPositionMsg(String msg) {
        this.positionMsg = msg;
    }

    public void setMessageViewGravity(int messageViewGravity) {
        this.messageViewGravity = messageViewGravity;
    }

    public void setDialogListener(DialogClickListener listener) {
        this.mDialogClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // 先关闭再回调，回调里打开的新弹框不会被本框挡住
        dismiss();
        // Without a listener a tap only closes the dialog.
        if (mDialogClickListener == null) {
            return;
        }
        // Buttons are told apart by view id, so the negative and positive ids in the layout must
        // match the ones found in onCreate.
        if (v.getId() == R.id.kewan_negative_view) {
            mDialogClickListener.onNegativeClick();
        } else if (v.getId() == R.id.kewan_positive_view) {
            mDialogClickListener.onPositiveClick();
        }
    }

    /**
     * Receives a tap on exactly one of the two buttons, always after the dialog has been
     * dismissed.
     */
    public interface DialogClickListener {

        void onPositiveClick();

        void onNegativeClick();
    }
}
