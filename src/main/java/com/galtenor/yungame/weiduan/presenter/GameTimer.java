/*
 * Runs a play-time countdown that saves its remaining milliseconds, so a later session can
 * continue from there, and ends the game session when it reaches zero. begin takes the starting
 * length from a saved value, a config file or the caller's default and builds the timer, but start
 * must be called afterwards to run it. pause cancels the running timer, and resume builds a new
 * one on the main thread from the last remaining time that onTick reported.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.RecordConfig;
import com.galtenor.yungame.weiduan.utils.PrefsStore;

public class GameTimer {
    private final Context context;
    private final GamePresenter host;
    private CountDownTimer timer;
    private long remainingMillis = 0;
    private boolean paused = false;
    /**
     * Static, so a config loaded by any instance's begin changes how many ticks pass between saves
     * for every instance.
     */
    private static int interval = 300;
    private final Handler handler;
    private int tickCount = 0;
    private TimeoutListener listener;

    public interface TimeoutListener {
        void onFinished();
    }

    public GameTimer(Context context, GamePresenter host) {
        this.context = context;
        this.host = host;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void pauseSafely(GameTimer gameTimer) {
        if (gameTimer != null) {
            gameTimer.pause();
        }
    }

    public static void resumeSafely(GameTimer gameTimer) {
        if (gameTimer != null) {
            gameTimer.resume();
        }
    }

    public static void startSafely(GameTimer gameTimer) {
        if (gameTimer != null) {
            gameTimer.start();
        }
    }

    public void createTimer(long before) {
        timer = new CountDownTimer(before, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                paused = false;
                tickCount++;
                // With one tick per second and the default of 300, the remaining time is written
                // to preferences about every five minutes, so at most that much progress is lost.
                if (tickCount % interval == 0) {
                    PrefsStore.put(context, "last_time", remainingMillis);
                }
            }

            @Override
            public void onFinish() {
                host.disconnect();
                PrefsStore.put(context, "play_time_over", true);
                listener.onFinished();
            }
        };
    }

    public void begin(long duration, TimeoutListener listener) {
        RecordConfig config = new RecordConfig("/sdcard/Android/data/" + context.getPackageName() + "/yuntest.json");
        this.listener = listener;
        long last_time;
        if (config.loaded) {
            last_time = PrefsStore.getLong(context, "last_time", config.time);
            interval = config.recordTime;
            // A value equal to the default means nothing was saved, so it is read as seconds: a
            // default of 600 becomes 600,000 ms, while a saved value is already in milliseconds.
            if (last_time == config.time) last_time *= 1000;
        } else {
            last_time = PrefsStore.getLong(context, "last_time", duration);
            if (last_time == duration) last_time *= 1000;
        }
        createTimer(last_time);
    }

    /**
     * 暂停计时器
     */
    public void pause() {
        paused = true;
        if (timer != null) {
            timer.cancel();
            Log.d("game_time", "pause");
        }
    }

    /**
     * 继续计时器（根据剩余时间）
     */
    public void resume() {
        if (remainingMillis == 0 || !paused) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                createTimer(remainingMillis);
                timer.start();
            }
        });
    }

    public void start() {
        if (timer != null) timer.start();
    }
}
