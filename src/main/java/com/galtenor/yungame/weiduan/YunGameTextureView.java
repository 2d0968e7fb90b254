/*
 * Shows a cloud game on a TextureView and passes the view and lifecycle events a GamePresenter
 * needs to it. The constructor creates the presenter with this view as its host and starts
 * SpaceMonitor log grabbing and its restart loop. onCreate then installs the texture and touch
 * listeners, gives the presenter the listener, input, display size and density, and picks a play
 * mode from the display's rotation and shape. After that, surface texture callbacks, touches,
 * lifecycle calls, and play, message and timer calls each go straight to the presenter.
 */
package com.galtenor.yungame.weiduan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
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

public class YunGameTextureView extends TextureView implements YunGameHost, TextureView.SurfaceTextureListener {

    public static boolean DEBUG = false;

    public static final String BITRATE_MODE = "bitrate_mode";
    /**
     * 码率参数
     */
    public static final String BITRATE = "bitrate";
    /**
     * 释放游戏时间
     */
    public static final String RELEASE_YUN_TIME = "release_yun_time";
    /**
     * 重新启动云游戏
     */
    public static final String REBOOT_YUN_GAME = "reboot_yun_game";

    /**
     * Each touch is copied with MotionEvent.obtain, giving the presenter an independent event that
     * stays valid after the framework recycles the original. Returning true consumes the gesture,
     * so later moves and ups arrive here too.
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
        IjkMediaPlayer.loadLibrariesOnce(null);
    }

    public YunGameTextureView(Context context) {
        this(context, null);
    }

    public YunGameTextureView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The second argument is 2 here and 1 in YunGameView.
        presenter = new GamePresenter(this, 2);
        SpaceMonitor monitor = SpaceMonitor.getInstance(context);
        String androidId = YunGameUtils.getAndroidId(context);
        monitor.setReportIds(androidId, SdkUtils.getLbCloudIdPref(context));
        monitor.startGrabLog();
        monitor.startRestartLoop(180);
    }

    public LogBean getLogMsg() {
        return presenter.getLogBean();
    }

    @Override
    public Surface getViewSurface() {
        // Wraps the current SurfaceTexture in a new Surface on each call, so
        // onSurfaceTextureAvailable must have run first; before that, getSurfaceTexture is null.
        return new Surface(getSurfaceTexture());
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d("lbclda:TextureView", "onConfigurationChanged : " + config);
    }

    /**
     * Should run before the texture becomes available, because the SurfaceTextureListener is set
     * here and earlier texture events would never reach the presenter.
     */
    public void onCreate(Activity activity, YunGameListener listener, ImeInput input) {
        Log.d("lbclda:TextureView", "onCreate");
        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bar areas, while the getWidth and getHeight used below
        // for the screen info and the play mode do not.
        currentDisplay.getRealMetrics(dm);
        Log.d("lbclda:TextureView", "displayRotation=" + SdkUtils.getRotation2(activity)
                + ", displayWidth=" + dm.widthPixels + ", displayHeight=" + dm.heightPixels
                + ", displayDensityDpi=" + dm.densityDpi);
        setSurfaceTextureListener(this);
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
                // The remainder maps rotations 0 to 3 to 0, 1, 0, 1, as YunGameView does with % 2.
                androidPlayMode = SdkUtils.getRotation2(activity) % 2;
            } else {
                Log.i("lbclda:TextureView", "device is tablet ? ");
                // Taller than wide gives 0 and anything else gives 1, so 1080×2340 gives 0, while
                // 2340×1080 or a square display gives 1.
                androidPlayMode = currentDisplay.getHeight() > currentDisplay.getWidth() ? 0 : 1;
            }
        }
        presenter.setScreenRotation(androidPlayMode);
    }

    public void onDestroy() {
        presenter.destroy();
    }

    public void onPause() {
        Log.d("lbclda:TextureView", "onPause");
        // Unlike YunGameView, this view does not fix a surface size on pause.
        presenter.pause();
    }

    public void onResume() {
        presenter.resume();
    }

    public void onStop() {
        // Only logs here, whereas YunGameView also marks the presenter finished.
        Log.d("lbclda:TextureView", "onStop");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("lbclda:TextureView", "onSurfaceTextureSizeChanged : " + surface + " width:" + width + " height:" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("lbclda:TextureView", "onSurfaceTextureDestroyed : " + surface);
        // The destroyed texture goes to the presenter tagged 3. Returning false tells TextureView
        // not to release the SurfaceTexture itself, so it stays valid after this call and its
        // release is left to other code.
        presenter.onSurfaceReady(new SurfaceInfo(surface, 3));
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("lbclda:TextureView", "onSurfaceTextureAvailable : " + surface + " width:" + width + " height:" + height);
        // Pending handler messages with what 4 and 6 are dropped before the new surface is
        // reported, so none that were queued earlier run after it.
        presenter.getHandler().removeMessages(4);
        presenter.getHandler().removeMessages(6);
        // Tagged 2, the same tag YunGameView.surfaceChanged uses.
        presenter.onSurfaceChanged(new SurfaceInfo(surface, width, height, 2), width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void play(Bundle args) {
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
        // Starts the presenter's time-over timer for timeMs with this listener, which may differ
        // from the one given to onCreate.
        presenter.startTimeOverTimer(timeMs, yunGameListener);
    }

    /**
     * 在游戏过程中设置是否启用调试日志
     */
    public void setLocalDebugMode(boolean enabled) {
        presenter.setDebugMode(enabled);
    }

}
