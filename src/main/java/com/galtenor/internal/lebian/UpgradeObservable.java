/*
 * Observes the seven download, error, restart, install and speed actions from LBIntent. They are
 * read after LBIntent's static block has added the package prefix.
 */
package com.galtenor.internal.lebian;

import android.content.Context;
import android.content.Intent;

import com.galtenor.yungame.connection.observable.ConnectivityObservable;

public class UpgradeObservable extends ConnectivityObservable {

    public UpgradeObservable(Context context) {
        super(context, LBIntent.DOWNLOADED_INTENT, LBIntent.ERROR_INTENT, LBIntent.RESTART, LBIntent
                .OVERLAY_INSTALL, LBIntent.SPEED_INTENT, LBIntent.SHOW_DOWNLOAD, LBIntent.SPEED_MAX_INTENT);
    }

    public static boolean isDownloadIntent(Intent intent) {
        // Calls equals on the constant, so an intent with no action gives false instead of
        // throwing.
        return LBIntent.DOWNLOADED_INTENT.equals(intent.getAction());
    }

    public static boolean isDownloadFinish() {
        return false;
    }

}
