/*
 * Runs a countdown whose remaining milliseconds are saved under a preference key chosen by the
 * caller, so it can carry across sessions, and notifies a listener when it ends. begin chooses the
 * length and the save interval and builds the timer, and resume is the call that actually starts
 * it.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.yungame.weiduan.beans.RecordConfig;
import com.galtenor.yungame.weiduan.utils.PrefsStore;

public class ReportTimer {
    private final Context context;
    private CountDownTimer timer;
    private boolean paused;
    private long remainingMillis = 0;
    /**
     * Static and shared by all instances; begin may overwrite it from the config or shrink it for
     * short countdowns.
     */
    private static int reportInterval = 300; // 间隔(s)
    private int tickCount = 0;
    private CompleteListener listener;

    public interface CompleteListener {
        void onFinished();
    }

    public ReportTimer(Context context) {
        this.context = context;
        new Handler(Looper.getMainLooper());
    }

    public void startCountdown(long duration, String reportKey) {
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                paused = false;
                tickCount++;
                // reportInterval must stay above 0, or this modulo throws ArithmeticException.
                if (tickCount % reportInterval == 0) {
                    PrefsStore.put(context, reportKey, remainingMillis);
                }
            }

            @Override
            public void onFinish() {
                listener.onFinished();
            }
        };
    }

    public void begin(long defaultDuration, String reportKey, CompleteListener listener) {
        RecordConfig config = new RecordConfig("/sdcard/Android/data/" + context.getPackageName() + "/yundltest.json");
        this.listener = listener;
        long duration;
        if (config.loaded) {
            duration = PrefsStore.getLong(context, reportKey, config.time);
            reportInterval = config.recordTime;
            if (duration == config.time) duration *= 1000;
        } else {
            duration = PrefsStore.getLong(context, reportKey, defaultDuration);
            // Shrinks the save interval for short countdowns so that a save can still happen. A
            // default of 120 seconds sets it to 60 ticks, and a length of 1 still gives 1, which
            // keeps the modulo legal.
            if (duration < reportInterval) reportInterval = (int) Math.max(1, duration / 2);
            if (duration == defaultDuration) duration *= 1000;
        }
        startCountdown(duration, reportKey);
    }

    public void resume() {
        if (timer != null) {
            // CountDownTimer.start counts from the full length passed to startCountdown, not from
            // remainingMillis.
            timer.start();
        }
    }


}
