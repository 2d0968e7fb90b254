/*
 * Plain record of one stuck report: bitrate, two averaged round-trip times, averaged loss and a
 * type code. StuckStatistics fills avgLoss, avgRtt, avgRtt2 and stuckType as integer averages over
 * a ten-sample window; currentBitrate is not set there and stays 0 unless a caller sets it.
 */
package com.galtenor.yungame.weiduan.beans.stuck;

public class StuckInfo {
    private int currentBitrate;
    private int avgRtt;
    /**
     * Average of the rtt2 samples, judged against its own threshold separately from avgRtt.
     */
    private int avgRtt2;
    private int avgLoss;
    //1: loss and rtt, 3: loss, 4: rtt
    private int stuckType;

    public int getAvgLoss() {
        return avgLoss;
    }

    public void setAvgLoss(int avgLoss) {
        this.avgLoss = avgLoss;
    }

    public int getAvgRtt() {
        return avgRtt;
    }

    public void setAvgRtt(int avgRTT) {
        this.avgRtt = avgRTT;
    }

    public int getAvgRtt2() {
        return avgRtt2;
    }

    public void setAvgRtt2(int avgRTT2) {
        this.avgRtt2 = avgRTT2;
    }

    public int getCurrentBitrate() {
        return currentBitrate;
    }

    public void setCurrentBitrate(int currentBitrate) {
        this.currentBitrate = currentBitrate;
    }

    public int getStuckType() {
        return stuckType;
    }

    public void setStuckType(int stuckType) {
        this.stuckType = stuckType;
    }

    @Override
    public String toString() {
        return "StuckInfo{" +
                "currentBitrate=" + currentBitrate +
                ", avgRTT=" + avgRtt +
                ", avgRTT2=" + avgRtt2 +
                ", avgLoss=" + avgLoss +
                ", stuckType=" + stuckType +
                '}';
    }
}
