/*
 * Detects network stalls from periodic loss and round-trip samples. startStatistics opens a
 * window, updateStuckInfo adds one sample per call, and after ten samples the window is scored
 * against the thresholds, the listener is told the result and the window closes until
 * startStatistics is called again. setDelayTime stops any window and makes the next given number
 * of updateStuckInfo calls do nothing but count down, during which startStatistics is refused.
 * applyThresholds replaces the defaults of 50 for loss and 500 for both rtt measures.
 */
package com.galtenor.yungame.weiduan.beans.stuck;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.StuckThreshold;

public class StuckStatistics {
    /**
     * A threshold of 0 or less means unset; the getters then return the defaults.
     */
    private int lossStuckThreshold = 0;
    private int rttStuckThreshold = 0;
    private int rtt2StuckThreshold = 0;
    /**
     * 1 while a window is open, 0 otherwise.
     */
    private int stuckStatus;
    private int totalCount;
    private int delayTime;
    private int stuckMaxStatus;
    private int fpsZeroCount;
    private int bitrateZeroCount;
    private int switchLowQualityCount;
    private int tipStuckDownloadAllCount;
    private int lossStuckCount;
    private int lossStuckValue;
    private int rttStuckCount;
    private int rttStuckValue;
    private int rtt2StuckCount;
    private int rtt2StuckValue;
    /**
     * Counts samples with loss of at least 20, including those above the loss threshold, and
     * drives level 2.
     */
    private int litterLossStuckCount;
    private int litterRttStuckCount;
    private int litterRtt2StuckCount;
    private final StuckListener listener;

    public interface StuckListener {
        void onStuckInfo(StuckInfo info);

        void onStuckLevelChanged(int level);
    }

    /**
     * listener may be null: samples are still counted and windows still close, but nothing is
     * reported.
     */
    public StuckStatistics(Context context, StuckListener listener) {
        this.listener = listener;
    }


    public int getLossStuckThreshold() {
        return lossStuckThreshold > 0 ? lossStuckThreshold : 50;
    }

    /**
     * Also clears the window and all per-window sums and counts, so a window cut short is
     * discarded, not reported; switchLowQualityCount and tipStuckDownloadAllCount are kept.
     */
    public void setDelayTime(int delayTime) {
        Log.d("lbclda:stuck", "delayStatistic:" + delayTime);
        this.delayTime = delayTime;
        stuckStatus = 0;
        lossStuckValue = 0;
        rttStuckValue = 0;
        rtt2StuckValue = 0;
        lossStuckCount = 0;
        rttStuckCount = 0;
        totalCount = 0;
        rtt2StuckCount = 0;
        litterLossStuckCount = 0;
        litterRttStuckCount = 0;
        litterRtt2StuckCount = 0;
    }


    public void updateStuckInfo(int loss, int rtt, int rtt2) {
        Log.d("lbclda:stuck", "updateStuckInfo:" + loss + " rtt：" + rtt + " rtt2:" + rtt2);
        // Example: after setDelayTime(3), three calls lower delayTime to 0 and return; the fourth
        // still returns because setDelayTime left stuckStatus at 0, so startStatistics must run
        // before samples count.
        if (stuckStatus != 1 || delayTime > 0) {
            delayTime = delayTime > 0 ? delayTime - 1 : delayTime;
            return;
        }
        totalCount++;
        lossStuckValue += loss;
        // Strictly greater: with the default 50, loss 60 counts as stuck, loss 50 or 30 counts
        // only toward the litter count, and loss 10 counts toward neither.
        if (loss > getLossStuckThreshold()) {
            lossStuckCount++;
            litterLossStuckCount++;
        } else if (loss >= 20) {
            litterLossStuckCount++;
        }
        rttStuckValue += rtt;
        if (rtt > getRttStuckThreshold()) {
            rttStuckCount++;
        }
        rtt2StuckValue += rtt2;
        if (rtt2 > getRtt2StuckThreshold()) {
            rtt2StuckCount++;
        }
        // totalCount reaches exactly 10 here because this block resets it to 0, so each window is
        // ten samples and more than 5 means at least 6 of them.
        if (totalCount >= 10) {
            if (listener != null && (lossStuckCount > 5 || rttStuckCount > 5 || rtt2StuckCount > 5)) {
                Log.w("lbclda:stuck", "yun game stuck");
                StuckInfo stuckInfo = new StuckInfo();
                // Sums are divided by 10 with integer division, so a loss sum of 455 reports 45.
                stuckInfo.setAvgLoss(lossStuckValue / 10);
                stuckInfo.setAvgRtt(rttStuckValue / 10);
                stuckInfo.setAvgRtt2(rtt2StuckValue / 10);
                // Example: 6 loss samples and 7 rtt2 samples over threshold give type 1; 6 loss
                // samples alone give 3; 6 rtt samples alone give 4.
                if (lossStuckCount > 5 && (rttStuckCount > 5 || rtt2StuckCount > 5)) {
                    stuckInfo.setStuckType(1);
                } else {
                    stuckInfo.setStuckType(lossStuckCount > 5 ? 3 : 4);
                }
                listener.onStuckInfo(stuckInfo);
                listener.onStuckLevelChanged(1);
            } else if (listener != null && litterLossStuckCount > 5) {
                listener.onStuckLevelChanged(2);
            } else if (listener != null) {
                listener.onStuckLevelChanged(0);
            }
            stuckStatus = 0;
            lossStuckCount = 0;
            lossStuckValue = 0;
            rttStuckCount = 0;
            rttStuckValue = 0;
            rtt2StuckCount = 0;
            rtt2StuckValue = 0;
            litterLossStuckCount = 0;
            litterRttStuckCount = 0;
            litterRtt2StuckCount = 0;
            totalCount = 0;
        }
        // a listener may have set a new delay meanwhile
        if (delayTime > 0) {
            delayTime--;
        }
    }

    /**
     * Only positive values replace a threshold, so 0 or a negative value keeps the earlier one; a
     * null argument throws NullPointerException.
     */
    public void applyThresholds(StuckThreshold threshold) {
        if (threshold.getLossStuck() > 0) {
            this.lossStuckThreshold = threshold.getLossStuck();
        }
        if (threshold.getRttStuck() > 0) {
            this.rttStuckThreshold = threshold.getRttStuck();
        }
        if (threshold.getRtt2Stuck() > 0) {
            this.rtt2StuckThreshold = threshold.getRtt2Stuck();
        }
    }

    public int getRtt2StuckThreshold() {
        return rtt2StuckThreshold > 0 ? rtt2StuckThreshold : 500;
    }

    public int getRttStuckThreshold() {
        return rttStuckThreshold > 0 ? rttStuckThreshold : 500;
    }

    public int getSwitchLowQualityCount() {
        return switchLowQualityCount;
    }

    public int getTipStuckDownloadAllCount() {
        return tipStuckDownloadAllCount;
    }

    public void incrementSwitchLowQualityCount() {
        switchLowQualityCount++;
    }

    public void incrementTipStuckDownloadAllCount() {
        tipStuckDownloadAllCount++;
    }


    @Override
    public String toString() {
        return "Stuck{" +
                "mLossStuckThreshold=" + lossStuckThreshold +
                ", mRttStuckThreshold=" + rttStuckThreshold +
                ", mRtt2StuckThreshold=" + rtt2StuckThreshold +
                ", mStuckStatus=" + stuckStatus +
                ", mTotalCount=" + totalCount +
                ", mDelayTime=" + delayTime +
                ", mStuckMaxStatus=" + stuckMaxStatus +
                ", mFpsZeroCount=" + fpsZeroCount +
                ", mBitrateZeroCount=" + bitrateZeroCount +
                ", mSwitchLowQualityCount=" + switchLowQualityCount +
                ", mTipStuckDownloadAllCount=" + tipStuckDownloadAllCount +
                ", mLossStuckCount=" + lossStuckCount +
                ", mLossStuckValue=" + lossStuckValue +
                ", mRttStuckCount=" + rttStuckCount +
                ", mRttStuckValue=" + rttStuckValue +
                ", mRtt2StuckCount=" + rtt2StuckCount +
                ", mRtt2StuckValue=" + rtt2StuckValue +
                ", mLitterLossStuckCount=" + litterLossStuckCount +
                ", mLitterRttStuckCount=" + litterRttStuckCount +
                ", mLitterRtt2StuckCount=" + litterRtt2StuckCount +
                ", mStuckListener=" + listener +
                '}';
    }

    /**
     * Does nothing while a window is open or a delay is pending, so a second call mid-window does
     * not restart the count. The value sums need no reset here because every path that sets
     * stuckStatus back to 0 also clears them.
     */
    public void startStatistics() {
        if (stuckStatus != 1 && delayTime <= 0) {
            Log.d("lbclda:stuck", "start Statistics stuck");
            stuckStatus = 1;
            lossStuckCount = 0;
            rttStuckCount = 0;
            totalCount = 0;
            litterRttStuckCount = 0;
            litterRtt2StuckCount = 0;
            litterLossStuckCount = 0;
            rtt2StuckCount = 0;
        }
    }
}
