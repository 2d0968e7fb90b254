/*
 * Shows a dialog in the YunCustomDialog style with a fixed layout whose only control, the confirm
 * view, dismisses it; nothing is reported back to the caller.
 */
package com.galtenor.internal.yunui.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galtenor.yunmain.R;

/**
 * 福利已全部领取的提示框
 */
public class BenefitsMessageDialog extends Dialog {

    public BenefitsMessageDialog(Context context) {
        super(context, R.style.YunCustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yun_benefits_done_dialog);
        // The layout must contain yun_confirm, because findViewById returns null otherwise and the
        // listener call would throw on first show.
        findViewById(R.id.yun_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
