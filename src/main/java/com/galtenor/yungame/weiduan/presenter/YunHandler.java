/*
 * Runs on the looper given to it and maps message codes from the game session onto the host
 * presenter: session start and surface changes, session stop, success and destroy callbacks,
 * replaying a saved activity result, tearing down the stream session and showing a stuck toast.
 * Each code is tested by its own if, and only codes 3 and 9 share a branch.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.R;
import com.galtenor.yungame.weiduan.beans.game.SurfaceInfo;

import java.net.URISyntaxException;

public class YunHandler extends Handler {
    private final GamePresenter host;

    public YunHandler(Looper looper, GamePresenter host) {
        super(looper);
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.d("lbclda:YunHandler", "handleMessage : " + msg);
        if (msg.what == 3 || msg.what == 9) {
            host.setStarted(true);
            SurfaceInfo surfaceInfo = host.getSurfaceInfo();
            // Code 9 marks the surface as created and always forwards its size, while code 3
            // forwards it only when surface setup is still pending and the surface status is 2.
            if (msg.what == 9) {
                host.markSurfaceCreated();
                host.onSurfaceChanged(surfaceInfo, host.getSurfaceWidth(), host.getSurfaceHeight());
            } else if (host.isSurfaceInitPending()) {
                if (surfaceInfo != null && surfaceInfo.getSurfaceStatus() == 2) {
                    host.onSurfaceChanged(surfaceInfo, host.getSurfaceWidth(), host.getSurfaceHeight());
                }
            }
        }
        if (msg.what == 4) {
            host.setNeedSaveGameInfo(true);
            host.setStarted(false);
        }
        if (msg.what == 5) {
            if (host.getListener() != null) host.getListener().onSuccess();
        }
        if (msg.what == 6) {
            Log.d("lbclda:YunHandler", "MSG_YUN_GAME_RELEASE");
            host.getListener().onYunGameDestroy();
        }
        if (msg.what == 7) {
            // The saved result is an Intent in URI form; if parsing fails, the stack trace is
            // printed and nothing is sent.
            String uri = host.getPreferences().getString("sendOnActivityData", null);
            if (uri != null) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(uri, 0);
                    host.getStreamController().sendActivityResult(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            }
        }
        if (msg.what == 8) {
            YunGameSessionPresenter controller = host.getStreamController();
            if (controller.getSession() != null) {
                Log.i("lbclda:YunHandler", "destroy session");
                controller.getSession().destroy();
                // Clearing the session means the receiver's and handler's null-session checks skip
                // the destroyed one.
                controller.setSession((ZMCAPlayerController.Session) null);
            }
        }
        if (msg.what == 1) {
            Toast.makeText(host.getContext(), host.getContext().getResources().getString(R.string.yun_game_stuck_msg), Toast.LENGTH_SHORT).show();
        }
    }
}
