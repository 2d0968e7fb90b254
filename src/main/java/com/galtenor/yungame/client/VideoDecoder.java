package com.galtenor.yungame.client;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;

/**
 * 同步模式的远端解码器 (isSyncMode=1): no threads. blitToTexture feeds every queued frame, waits up
 * to 100 ms for the codec to render a picture (reported through the session), then draws the
 * newest picture into the destination texture, all on the caller's (renderer's) thread.
 * Not VideoDecoder2, which plays the raw stream on a local SurfaceView.
 */
public class VideoDecoder extends RemoteVideoDecoder {
    private static final long DECODE_WAIT_MS = 100;

    public VideoDecoder(Session session, int decoderId, int width, int height, String mime) {
        super(session, decoderId, width, height, mime, true);
    }

    @Override
    public void blitToTexture(int destTex) {
        try {
            // Stops when the queue is empty or feedInput returns false.
            while (hasQueuedFrames() && feedInput(10000)) {
                // 喂入全部待解码帧
            }
            // 100 ms is 100,000,000 ns. The difference test below stays correct if nanoTime wraps.
            long deadline = System.nanoTime() + DECODE_WAIT_MS * 1000000L;
            boolean rendered = false;
            while (!rendered && System.nanoTime() - deadline < 0) {
                rendered = drainOutput(10000);
            }
            // Later pictures of the same batch are reported too; the newest one is drawn.
            while (rendered && drainOutput(0)) {
                // keep draining
            }
        } catch (RuntimeException e) {
            // On error nothing is drawn into destTex.
            reportError(e);
            return;
        }
        blitLatest(destTex);
    }
}
