/*
 * Feeds StuckStatistics samples of packet loss and two round-trip times, then checks the level and
 * StuckInfo reports its listener receives. startStatistics opens a window, and window sends ten
 * samples with the bad ones first. The tests show that samples sent outside an open window, or
 * during the delay after a start, change nothing.
 */
package com.galtenor.yungame.weiduan.beans.stuck;

import static org.junit.Assert.assertEquals;

import com.galtenor.yungame.weiduan.beans.network.StuckThreshold;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StuckStatisticsTest {
    /**
     * Filled by the listener in call order, so index 0 is the first report.
     */
    private final List<Integer> levels = new ArrayList<>();
    private final List<StuckInfo> infos = new ArrayList<>();
    private StuckStatistics statistics;

    @Before
    public void setUp() {
        statistics = new StuckStatistics(RuntimeEnvironment.getApplication(), new StuckStatistics.StuckListener() {
            @Override
            public void onStuckInfo(StuckInfo info) {
                infos.add(info);
            }

            @Override
            public void onStuckLevelChanged(int level) {
                levels.add(level);
            }
        });
    }

    /** Sends one window of 10 samples: bad ones first, the rest clean. */
    private void window(int bad, int loss, int rtt, int rtt2) {
        for (int i = 0; i < 10; i++) {
            if (i < bad) {
                statistics.updateStuckInfo(loss, rtt, rtt2);
            } else {
                statistics.updateStuckInfo(0, 10, 10);
            }
        }
    }

    @Test
    public void lossAndRttOverTheDefaultThresholdsReportStuckLevelOne() {
        statistics.startStatistics();
        // Six of ten samples over the defaults give level 1 and type 1. Average loss is 6*60/10 =
        // 36 and average rtt is (6*600 + 4*10)/10 = 364, clean samples included.
        window(6, 60, 600, 0);
        assertEquals(1, levels.size());
        assertEquals(1, (int) levels.get(0));
        assertEquals(1, infos.get(0).getStuckType());
        assertEquals((6 * 60) / 10, infos.get(0).getAvgLoss());
        assertEquals((6 * 600 + 4 * 10) / 10, infos.get(0).getAvgRtt());
    }

    @Test
    public void lightLossGivesLevelTwoAndFiveBadSamplesAreNotEnough() {
        statistics.startStatistics();
        // Six samples with loss 30 and nothing else give level 2 without a StuckInfo. In the next
        // window, five bad samples give level 0.
        window(6, 30, 0, 0);
        statistics.startStatistics();
        window(5, 60, 600, 600);
        assertEquals(2, (int) levels.get(0));
        assertEquals(0, (int) levels.get(1));
        assertEquals(0, infos.size());
    }

    @Test
    public void serverThresholdsReplaceTheDefaultsAndOnlyRttCountsAsTypeFour() {
        // With rttstuck 100 and lossstuck 90, an rtt of 200 is stuck but a loss of 60 is not, so
        // the type is 4. The rtt2stuck of 0 is not applied, and that threshold stays 500.
        statistics.applyThresholds(StuckThreshold.fromJson("{\"rttstuck\":100,\"rtt2stuck\":0,\"lossstuck\":90}"));
        statistics.startStatistics();
        window(6, 60, 200, 0);
        assertEquals(1, (int) levels.get(0));
        assertEquals(4, infos.get(0).getStuckType());
        assertEquals(500, statistics.getRtt2StuckThreshold());
    }

    @Test
    public void samplesCountOnlyInsideAWindowAndAfterTheDelay() {
        // No window is open yet, so these ten samples report nothing.
        window(10, 60, 600, 600);
        assertEquals(0, levels.size());
        // With a delay of 3, the three samples right after this start report nothing; the next
        // start opens a window that counts.
        statistics.setDelayTime(3);
        statistics.startStatistics();
        for (int i = 0; i < 3; i++) {
            statistics.updateStuckInfo(60, 600, 600);
        }
        statistics.startStatistics();
        window(6, 60, 600, 600);
        assertEquals(1, levels.size());
        // That window has already reported, so ten more samples without a new start add no level.
        window(10, 60, 600, 600);
        assertEquals(1, levels.size());
    }
}
