/*
 * Forwards camera events from CameraProxy to the session held by the presenter, sending autofocus
 * results, preview frames and captured JPEG frames to the matching send method. The session is
 * fetched again on every callback, and events are dropped while it is null. Each of the three
 * callbacks returns true whether or not anything was sent.
 */
package com.galtenor.yungame.weiduan.camera;

import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.weiduan.presenter.YunGameSessionPresenter;

public class ConnectionListener implements CameraProxy.MessageListener {
    private YunGameSessionPresenter presenter;

    public ConnectionListener(YunGameSessionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onAutoFocusResult(int camera, int time_stamp, int success, int focus_time) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraCallbackMsg(camera, time_stamp, success, focus_time);
        }
        return true;
    }

    @Override
    public boolean onPreviewFrame(int camera, boolean isBuff, boolean isYuv, byte[] frame) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraPreviewFrame(camera, isBuff, isYuv, frame);
        }
        return true;
    }

    @Override
    public boolean onPictureTaken2(int camera, byte[] frame) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraJpegFrame(camera, frame);
        }
        return true;
    }
}
