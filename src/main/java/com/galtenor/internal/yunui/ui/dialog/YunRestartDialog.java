/*
 * Shows a centered confirm dialog with a message, optional cancel and confirm buttons, and an area
 * for claiming benefits. Callers configure it through setters before it is first created, because
 * onCreate copies those values into the views only once. show() refreshes the benefits area from
 * the current Benefits value on every display. Tapping the benefits button tries to claim each
 * claimable item through the registered callback and, if none fails, opens a BenefitsDialog
 * listing them.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.benefits.BenefitsCallback;
import com.galtenor.internal.yunui.benefits.BenefitsItem;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.work.AppExecutor;
import com.galtenor.yunmain.R;

public class YunRestartDialog extends Dialog implements View.OnClickListener {

    private TextView btnBenefits;
    private TextView negativeView;
    private TextView messageView;
    private TextView positionView;
    private ViewGroup container;
    private String message;
    private String negativeMsg;
    private String positionMsg;
    /**
     * Each button stays at its layout visibility unless its setter was called with non-null text,
     * which turns this flag on.
     */
    private boolean showNegative = false;
    private boolean showPosition = false;
    /**
     * Stays -1 to keep the layout's gravity; only positive Gravity values are applied in onCreate.
     */
    private int messageViewGravity = -1;

    private DialogClickListener mDialogClickListener;

    public YunRestartDialog(Context context) {
        super(context, R.style.YunCustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(R.layout.yun_restart_dialog);
        messageView = (TextView) findViewById(R.id.kewan_message_view);
        // Gravity 0 (no gravity) is skipped along with the -1 default.
        if (messageViewGravity > 0) {
            messageView.setGravity(messageViewGravity);
        }
        negativeView = (TextView) findViewById(R.id.kewan_negative_view);
        positionView = (TextView) findViewById(R.id.kewan_positive_view);
        container = findViewById(R.id.benefitsContainer);
        btnBenefits = findViewById(R.id.btn_benefits);
        btnBenefits.setOnClickListener(this);
        negativeView.setOnClickListener(this);
        positionView.setOnClickListener(this);
        // Setter values are read only here, so text set after the dialog was first created is not
        // shown.
        initView();
    }

    @Override
    public void show() {
        // super.show() goes first because on the first display it triggers onCreate, which binds
        // container and btnBenefits used below.
        super.show();
        Benefits benefits = BenefitsHelper.benefits().getValue();
        if (benefits != null) {
            container.setVisibility(View.VISIBLE);
            // Closed benefits get the open label; otherwise the button offers to grab.
            if (benefits.isClosed()) {
                btnBenefits.setText(R.string.yun_benefits_open);
            } else {
                btnBenefits.setText(R.string.yun_benefits_grab);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private void initView() {
        if (showNegative && negativeMsg != null) {
            negativeView.setVisibility(View.VISIBLE);
            negativeView.setText(negativeMsg);
        }
        if (showPosition && positionMsg != null) {
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(positionMsg);
        }
        if (message != null) {
            messageView.setText(message);
        }
    }

    /**
     * 设置显示在dialog中部的文案
     */
    public void setMessage(String msg) {
        this.message = msg;
    }

    /**
     * 设置取消按钮的文案
     * @param msg
     */
    public void setNegativeMsg(String msg) {
        this.showNegative = true;
        this.negativeMsg = msg;
    }

    /**
     * 设置确认按钮的文案
     * @param msg
     */
    public void setPositionMsg(String msg) {
        this.showPosition = true;
        this.positionMsg = msg;
    }

    public void setMessageViewGravity(int messageViewGravity) {
        this.messageViewGravity = messageViewGravity;
    }

    /**
     * 设置监听
     * @param listener
     */
    public void setDialogListener(DialogClickListener listener) {
        this.mDialogClickListener = listener;
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.kewan_negative_view) {
            // The dialog is dismissed before the listener runs, and a missing listener only
            // dismisses.
            dismiss();
            if (mDialogClickListener != null) {
                mDialogClickListener.onNegativeClick();
            }
        } else if (id == R.id.kewan_positive_view) {
            dismiss();
            if (mDialogClickListener != null) {
                mDialogClickListener.onPositiveClick();
            }
        } else if (id == R.id.btn_benefits) {
            // The Benefits value is read at click time; with no value the tap does nothing.
            final Benefits benefits = BenefitsHelper.benefits().getValue();
            if (benefits != null) {
                AppExecutor.getAsyncMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // 执行领取福利
                        BenefitsCallback callback = BenefitsHelper.getBenefitsCallback();
                        // Without a callback no item is claimed, yet success stays true and the
                        // dialog still opens.
                        boolean success = true;
                        if (callback != null) {
                            // The loop stops at the first failed claim: items already claimed keep
                            // state 2, later items are left untried, and no dialog opens.
                            for (BenefitsItem benefitsItem : benefits.items) {
                                // 状态 1 可领取，领取成功后置为 2
                                if (benefitsItem.getState() == 1) {
                                    if (callback.onGrabBenefitItem(benefitsItem)) {
                                        BenefitsHelper.refreshState(benefitsItem, 2);
                                    } else {
                                        success = false;
                                        SdkExtension.sendMessage(R.string.yun_benefits_grab_fail);
                                        break;
                                    }
                                }
                            }
                        }
                        if (success) {
                            // The BenefitsDialog is created through the main executor, using the
                            // clicked view's context because this dialog may be gone by then.
                            AppExecutor.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    BenefitsDialog dialog = new BenefitsDialog(v.getContext(), benefits.items);
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public interface DialogClickListener {

        void onNegativeClick();

        void onPositiveClick();
    }
}
