/*
 * Builds a one- or two-line network status string each time updateStatus runs, mostly from the
 * change in cumulative session byte counters since the previous run. RTT and loss figures are
 * pushed in through the setters and reused until replaced. With remote rendering it reports
 * receive, send and per-data-type rates; otherwise it reads the video decoder's bitrate. Each run
 * also notifies the listener and passes loss and RTT to the presenter's resolution check.
 */
package com.galtenor.yungame.weiduan.model;

import android.util.Log;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.client.VideoDecoder2;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;

public class YunGameStatusReporter {
    private final GamePresenter presenter;

    /**
     * Time of the previous updateStatus; 0 means there has been no run yet, so no rate can be
     * computed.
     */
    private long lastTimeMillis = 0;

    private int rttMillis = 0;
    /**
     * Counter values from the previous run; each rate is the difference from these divided by the
     * elapsed time.
     */
    private long lastRxBytes = 0;
    private long lastRxUncompressedBytes = 0;
    private long lastRxTextureBytes = 0;
    private long lastRxBufferBytes = 0;
    private long lastRxVertexBytes = 0;
    private long lastTxBytes = 0;
    private String statusText;
    private float lossRate = 0;
    private int rtt2Millis = 0;
    private boolean hasLossData = false;
    private StatusListener listener;

    public String getStatusText() {
        return statusText;
    }

    public YunGameStatusReporter(GamePresenter presenter) {
        this.presenter = presenter;
    }

    public void setRttMillis(int rttMillis){
        this.rttMillis = rttMillis;
    }

    /**
     * lossRate is stored as a fraction of received packets, so 5 lost of 200 received gives 0.025,
     * shown as Lost:2% after truncation.
     */
    public void setLossData(int received, int lost, int notArrived, int rtt2Millis){
        this.lossRate = (float) lost/ (float) received;
        this.rtt2Millis = rtt2Millis;
        this.hasLossData = true;
    }


    public void setListener(StatusListener listener){
        this.listener = listener;
    }

    /**
     * Meant to be called repeatedly; the first call only records baselines and adds no rates.
     */
    public void updateStatus(){
        ZMCAPlayerController.Session c = presenter.getStreamController().getSession();
        statusText = "";
        long currentTimeMillis = System.currentTimeMillis();

        long rxBytes = 0;
        long rxUncompressedBytes = 0;
        long rxTextureBytes = 0;
        long rxBufferBytes = 0;
        long rxVertexBytes = 0;
        long txBytes = 0;

        // Counters stay 0 when rendering is not remote or there is no session.
        if (presenter.isRemoteRender()) {
            rxBytes = (c == null) ? 0 : c.getGlRenderTotalRxBytes();
            rxUncompressedBytes = (c == null) ? 0 : c.getGlRenderTotalRxUncompressedBytes();
            rxTextureBytes = (c == null) ? 0 : c.getGlRenderTotalRxGlDataBytes(0);
            rxBufferBytes = (c == null) ? 0 : c.getGlRenderTotalRxGlDataBytes(1);
            rxVertexBytes = (c == null) ? 0 : c.getGlRenderTotalRxGlDataBytes(2);

            txBytes = (c == null) ? 0 : c.getGlRenderTotalTxUncompressedBytes();
        }


        if (lastTimeMillis != 0) {

            statusText += "  Rtt:" + rttMillis + "ms";

            if (presenter.isRemoteRender()) {
                // Rates are in kbps with 1024 bits per k: 256000 new bytes over 2000 ms gives
                // 256000*8/2.0/1024 = 1000.
                int bps = (int) ((rxBytes - lastRxBytes) * 8 / ((currentTimeMillis-lastTimeMillis) / 1000f) / 1024);
                statusText += "  Bitrate:" + bps + "kbps";
                {
                    // The compression figure is the compressed rate as a percentage of the
                    // uncompressed rate, so 1000 over 4000 kbps gives 25%.
                    int ratio = (int) (bps/(float) (int) ((rxUncompressedBytes - lastRxUncompressedBytes) * 8/((currentTimeMillis - lastTimeMillis)/1000f) / 1024) *100);
                    statusText += "  Comp:" + ratio + "%";
                }
                int textureBps = (int) ((rxTextureBytes - lastRxTextureBytes) * 8 / ((currentTimeMillis-lastTimeMillis) / 1000f) / 1024);
                int bufferBps = (int) ((rxBufferBytes - lastRxBufferBytes) * 8 / ((currentTimeMillis-lastTimeMillis) / 1000f) / 1024);
                int vertexBps = (int) ((rxVertexBytes - lastRxVertexBytes) * 8 / ((currentTimeMillis-lastTimeMillis) / 1000f) / 1024);
                int txKBps = (int) ((txBytes - lastTxBytes) * 8 / ((currentTimeMillis-lastTimeMillis) / 1000f) / 1024);
                {
                    statusText += "  Tx:" + txKBps + "kbps";

                }
                statusText += "\n";
                {
                    // Each data type's share is measured against the same uncompressed rate.
                    int ratio = (int) (textureBps/(float) (int) ((rxUncompressedBytes - lastRxUncompressedBytes) * 8/((currentTimeMillis - lastTimeMillis)/1000f) / 1024) *100);
                    statusText += "Texture:" + textureBps + "kbps (" + ratio + "%)";
                }
                {
                    int ratio = (int) (bufferBps/(float) (int) ((rxUncompressedBytes - lastRxUncompressedBytes) * 8/((currentTimeMillis - lastTimeMillis)/1000f) / 1024) *100);
                    statusText += "  Buffer:" + bufferBps + "kbps (" + ratio + "%)";
                }
                {
                    int ratio = (int) (vertexBps/(float) (int) ((rxUncompressedBytes - lastRxUncompressedBytes) * 8/((currentTimeMillis - lastTimeMillis)/1000f) / 1024) *100);
                    statusText += "  Vertex:" + vertexBps + "kbps (" + ratio + "%)";
                }
            } else {
                VideoDecoder2 videoDecoder = presenter.getStreamController().getRawVideoDecoder();
                if (videoDecoder != null) {
                    // The decoder's bitrate is divided by 1000 here, not by 1024 as in the
                    // remote-render figures.
                    int bps = videoDecoder.getBitrate()/1000;
                    if (listener != null){
                        listener.onBitrateChanged(bps);
                    }
                    statusText += "  Bitrate:" + bps + "kbps";
                }
            }
        }

        // Loss and Rtt2 appear from the first setLossData onward, even on the first run.
        if (hasLossData){
            statusText += "  Lost:" + (int)(lossRate*100) + "%";
            if (listener != null){
                listener.onLossRateChanged((int) (lossRate *100));
            }
            statusText += "  Rtt2:" + rtt2Millis + "ms";
        }

        Log.d("YunGameStatus", "yun game status:" + statusText);

        // Baselines are saved after the text is built, so the next run measures from this point.
        lastTimeMillis = currentTimeMillis;
        lastRxBytes = rxBytes;
        lastRxUncompressedBytes = rxUncompressedBytes;
        lastRxTextureBytes = rxTextureBytes;
        lastRxBufferBytes = rxBufferBytes;
        lastRxVertexBytes = rxVertexBytes;
        lastTxBytes = txBytes;

        // Runs on every call; before any loss data arrives, the loss passed is 0.
        presenter.checkResolutionThreshold((int) (lossRate *100), rttMillis, rtt2Millis);
    }

    public interface StatusListener{
        void onLossRateChanged(int rate);
        void onBitrateChanged(int bitrateKbps);
    }

}
