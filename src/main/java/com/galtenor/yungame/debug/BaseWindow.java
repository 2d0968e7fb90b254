/*
 * Wraps one Dialog made on the first show, when onCreate runs so a subclass can fill it; later
 * shows reuse it and dismiss just hides it.
 */
package com.galtenor.yungame.debug;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A floating debug window. Its content is built by onCreate on the first show.
 */
public class BaseWindow {
    private final Context context;
    private Dialog dialog;

    public BaseWindow(Context context) {
        this.context = context;
    }

    protected void onCreate() {
    }

    public Context getContext() {
        return context;
    }

    /**
     * Needs the dialog, which exists only from the first show on, so call this from onCreate or
     * later.
     */
    public void setContentView(View view) {
        dialog.setContentView(view);
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            onCreate();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
