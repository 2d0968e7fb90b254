package com.galtenor.yungame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.utils.PrefsStore;

import java.lang.reflect.Field;
import java.time.Duration;

/** Runs the main looper in step with real time, as the stand-in servers and players answer in real time. */
public final class MainLoop {

    public interface Condition {
        boolean met();
    }

    private MainLoop() {
    }

    /** Runs until the condition holds; fails after 20 s. */
    public static void waitFor(Condition condition) throws InterruptedException {
        // The deadline is in wall-clock time, since every step also sleeps for real.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            step();
        }
    }

    public static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        // The looper's clock and real time both move 10 ms per step, so posted delays and
        // background threads keep the same pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /** PrefsStore and the A/B manager keep an earlier test's app in statics; a test starts on its own. */
    public static void resetAppStatics() throws Exception {
        // Cleared statics are built again on next use, against the current test's application.
        AbTestManager.instance = null;
        Field prefs = PrefsStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // The field is static, so set takes null as its target.
        prefs.set(null, null);
    }
}
