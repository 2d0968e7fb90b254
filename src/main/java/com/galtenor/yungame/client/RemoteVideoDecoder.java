package com.galtenor.yungame.client;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.yungame.utils.PausableDecodeThread;

/**
 * 异步模式的远端解码器 (isSyncMode=0): an input thread feeds queued frames to the codec and an output
 * thread renders and reports each decoded picture as soon as it is ready; blitToTexture only draws
 * the newest picture. A codec failure is reported once and stops both threads.
 */
public class RemoteVideoDecoder extends RemoteDecoderBase {
    private PausableDecodeThread inputThread;
    private PausableDecodeThread outputThread;

    public RemoteVideoDecoder(Session session, int decoderId, int width, int height, String mime) {
        this(session, decoderId, width, height, mime, false);
    }

    protected RemoteVideoDecoder(Session session, int decoderId, int width, int height, String mime,
                                 boolean syncMode) {
        super(session, decoderId, width, height, mime);
        // Sync mode starts no threads and leaves both fields null, which destroy checks; the
        // subclass drives the codec from blitToTexture.
        if (syncMode) {
            return;
        }
        outputThread = new PausableDecodeThread() {
            @Override
            public boolean processFrame() {
                return step(false);
            }
        };
        inputThread = new PausableDecodeThread() {
            @Override
            public boolean processFrame() {
                return step(true);
            }
        };
        outputThread.start();
        outputThread.resumeThread();
        inputThread.start();
        inputThread.resumeThread();
    }

    /**
     * Returns false after destroy or on a codec error. Errors are reported only while not
     * destroyed, so exceptions caused by teardown stay silent.
     */
    private boolean step(boolean input) {
        if (destroyed) {
            return false;
        }
        try {
            if (input) {
                feedInput(10000);
            } else {
                drainOutput(10000);
            }
            return true;
        } catch (RuntimeException e) {
            if (!destroyed) {
                reportError(e);
            }
            return false;
        }
    }

    @Override
    public void blitToTexture(int destTex) {
        blitLatest(destTex);
    }

    @Override
    public void destroy() {
        // Both threads are always set together. They are stopped before super.destroy releases the
        // codec.
        if (inputThread != null) {
            inputThread.destroyThread();
            outputThread.destroyThread();
            inputThread = null;
            outputThread = null;
        }
        super.destroy();
    }
}
