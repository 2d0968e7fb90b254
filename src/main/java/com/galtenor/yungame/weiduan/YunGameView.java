/*
 * Shows a cloud game on a SurfaceView and passes the surface holder, touch and lifecycle events to
 * a GamePresenter. The constructor creates the presenter with this view as its host and starts
 * SpaceMonitor reporting. onCreate registers the holder callback and touch listener, passes the
 * listener, input, display size and density, and chooses a play mode. The holder's created,
 * changed and destroyed callbacks go to the presenter as attach, resize and destroyed reports.
 * Pausing may pin the holder to the presenter's surface size, and stopping marks the session
 * finished.
 */
package com.galtenor.yungame.weiduan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.beans.CustomMessage;
import com.galtenor.yungame.weiduan.beans.LogBean;
import com.galtenor.yungame.weiduan.beans.game.SurfaceInfo;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;
import com.galtenor.yungame.weiduan.report.SpaceMonitor;
import com.galtenor.yungame.weiduan.utils.EmulatorDetector;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于SurfaceView的云游戏画面
 * TextureView版本请见 {@link YunGameTextureView}
 */
public class YunGameView extends SurfaceView implements YunGameHost, SurfaceHolder.Callback {


    /**
     * 码率参数
     */
    public static final String BITRATE_MODE = "bitrate_mode";
    /**
     * 释放游戏时间
     */
    public static final String RELEASE_YUN_TIME = "release_yun_time";

    /**
     * 低延时模式
     */
    public static final String LOW_DELAY_MODE = "low_delay_mode";

    /**
     * 重新启动云游戏
     */
    public static final String REBOOT_YUN_GAME = "reboot_yun_game";
    /**
     * 码率参数
     */
    public static final String BITRATE = "bitrate";

    public static final String GAME_FPS = "game_fps";

    /**
     * Each event is copied with MotionEvent.obtain so the presenter holds one that outlives this
     * callback, because the framework may recycle the original. Returning true keeps the rest of
     * the gesture coming to this view.
     */
    private final View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(GlobalFlags.enabled)
                Log.i("YunGameView", "touch event:" + event.toString());
            MotionEvent singleEvent = MotionEvent.obtain(event);
            presenter.sendTouchEvent(singleEvent);
            return true;
        }
    };

    private final GamePresenter presenter;

    static {
        // Loaded once when the class is initialised, ahead of the first constructor call.
        IjkMediaPlayer.loadLibrariesOnce(null);
    }

    public YunGameView(Context context) {
        this(context, null);
    }

    public YunGameView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Passes 1 where the TextureView variant passes 2.
        presenter = new GamePresenter(this, 1);
        SpaceMonitor monitor = SpaceMonitor.getInstance(context);
        monitor.setReportIds(YunGameUtils.getAndroidId(context), SdkUtils.getLbCloudIdPref(context));
        monitor.startGrabLog();
        monitor.startRestartLoop(180);
    }

    public LogBean getLogMsg() {
        return presenter.getLogBean();
    }

    @Override
    public Surface getViewSurface() {
        // Returns the holder's own Surface, which is usable between surfaceCreated and
        // surfaceDestroyed.
        return getHolder().getSurface();
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d("lbclda:GameView", "onConfigurationChanged : " + config);
    }

    public void onCreate(Activity activity, YunGameListener listener, ImeInput input) {
        Log.d("lbclda:GameView", "onCreate");
        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        currentDisplay.getRealMetrics(dm);
        Log.d("lbclda:GameView", "displayRotation=" + SdkUtils.getRotation2(activity)
            + ", displayWidth=" + dm.widthPixels + ", displayHeight=" + dm.heightPixels
            + ", displayDensityDpi=" + dm.densityDpi);
        SurfaceHolder holder = getHolder();
        // The holder callback is added only here, so the presenter never sees surface events that
        // happen before onCreate.
        holder.addCallback(this);
        setOnTouchListener(touchListener);
        presenter.setListener(listener);
        presenter.initialize(activity, input);
        presenter.setFitMode(dm.densityDpi);
        presenter.getGameSession().setScreenInfo(currentDisplay.getWidth(), currentDisplay.getHeight(), dm.densityDpi);
        int androidPlayMode;
        int orientation = SdkUtils.selectByParity(currentDisplay.getWidth(), currentDisplay.getHeight(), SdkUtils.getRotation2(activity));
        int versorum = SdkUtils.selectByParityInverse(currentDisplay.getWidth(), currentDisplay.getHeight(), SdkUtils.getRotation2(activity));
        if (Build.VERSION.SDK_INT < 23 && EmulatorDetector.checkEmulator()) {
            // < android 6.0 并且为模拟环境 表明此设备为 平板 这里选择横屏
            androidPlayMode = 0;
        } else {
            if (orientation >= versorum) {
                // Taking the rotation modulo 2 maps 0 through 3 onto 0, 1, 0, 1; for example,
                // rotation 3 gives 1.
                androidPlayMode = SdkUtils.getRotation2(activity) % 2;
            } else {
                Log.i("lbclda:GameView", "device is tablet ? ");
                // Taller than wide picks 0 and anything else picks 1, so a 1600×2560 display gives
                // 0.
                androidPlayMode = currentDisplay.getHeight() > currentDisplay.getWidth() ? 0 : 1;
            }
        }
        presenter.setScreenRotation(androidPlayMode);
    }

    public void onDestroy() {
        Log.d("lbclda:GameView", "onDestroy");
        presenter.destroy();
    }

    public void onPause() {
        Log.d("lbclda:GameView", "onPause");
        presenter.pause();
        // When the presenter reports a client bitrate other than -1, the holder is fixed at the
        // presenter's surface width and height, so the buffer keeps that size instead of following
        // the view.
        if(presenter.getClientBitrate() != -1) {
            getHolder().setFixedSize(presenter.getSurfaceWidth(), presenter.getSurfaceHeight());
        }
    }

    public void onResume() {
        Log.d("lbclda:GameView", "onResume");
        presenter.resume();
    }

    public void onStop() {
        Log.d("lbclda:GameView", "onStop");
        // Unlike the TextureView variant, stopping also marks the presenter finished.
        presenter.markFinished();
    }

    public void play(Bundle args) {
        Log.d("lbclda:GameView", "play: " + args);
        presenter.applyLaunchArgs(args);
    }

    @Override
    public void sendActivityResult(Intent data) {
        presenter.sendActivityResult(data);
    }

    public void sendAsyncMessageResult(Bundle data, String callbackUuid) {
        presenter.sendTaskUuidMessage(data, callbackUuid);
    }

    @Override
    public void sendCustomizeMessageToYunGame(Bundle bundle) {
        presenter.sendCustomizeMessage(bundle);
    }

    public void sendCustomizeMessageToYunGame(CustomMessage message) {
        sendCustomizeMessageToYunGame(message.data());
    }

    /**
     * 设置游戏时间
     */
    public void setGameTime(long timeMs, YunGameListener yunGameListener) {
        presenter.startTimeOverTimer(timeMs, yunGameListener);
    }

    /**
     * 在游戏过程中设置是否启用调试日志
     */
    public void setLocalDebugMode(boolean enabled) {
        presenter.setDebugMode(enabled);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change passes the holder with its new width and height, tagged 2.
        presenter.onSurfaceChanged(new SurfaceInfo(holder, width, height, 2), width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("lbclda:GameView", "surface created");
        // On creation the holder itself is attached; its size arrives afterwards through
        // surfaceChanged.
        presenter.attachSurface(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("lbclda:GameView", "surface destroyed");
        // Reported through onSurfaceReady with tag 3, the same call the TextureView variant makes
        // when its texture is destroyed.
        presenter.onSurfaceReady(new SurfaceInfo(holder, 3));
    }
}
