/*
 * Shows a draggable floating logo view in its own window, added through a WindowManager, and
 * remembers its position. Touch events drag the window while the finger moves. On release, an
 * animator slides it to the nearer left or right edge. Taps are counted and sent to doOpen or
 * doMultipleOpen after a short delay. A five-second countdown halves the logo's opacity when it is
 * left idle. The side and the y offset are kept in SharedPreferences, read when the window
 * parameters are built and written whenever the position changes.
 */
package com.galtenor.internal.yunui.ui.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * 浮窗的Base类
 */

public abstract class BaseFloatWindow {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    private static final String TAG = "BaseFloatWindow";
    /**
     * LEFT or RIGHT, used only as the fallback when no side has been saved.
     */
    private int mDefaultLocation = RIGHT;
    /**
     * The edge the logo snaps to. It is saved under the X_LOCATION key as 0 or 1, not as a pixel
     * x.
     */
    private int mHintLocation = RIGHT;
    private static final String X_LOCATION = "XLocation";
    private static final String Y_LOCATION = "YLocation";
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from mHandler because it is cleared with removeCallbacksAndMessages(null).
     * Clearing it drops only pending tap dispatches, never queued position updates.
     */
    private Handler mClickHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes the edge-snap animation start slowly and speed up.
     */
    private Interpolator mLinearInterpolator = new AccelerateInterpolator();

    /**
     * 屏幕宽度
     */
    private int mScreenWidth;
    /**
     * 是否正在拖动
     */
    private boolean mIsDraging = false;
    /**
     * 是否打开菜单
     */
    private boolean mIsOpenMenu = false;
    /**
     * 是否正在显示
     */
    private boolean mIsShowing = false;
    /**
     * 点击次数
     */
    private int mClickCount = 0;
    /**
     * 点击间隔,单位毫秒
     */
    private int mClickDuration = 200;
    /**
     * 手指按下时相对分享图标View的X坐标
     */
    private float mXInView;
    /**
     * 手指按下时相对分享图标View的Y坐标
     */
    private float mYInView;

    /**
     * 手指按下时相对手机屏幕的X坐标
     */
    private float mXDownInScreen;

    /**
     * 手指按下时相对手机屏幕的Y坐标
     */
    private float mYDownInScreen;

    /**
     * 手指移动时相对手机屏幕的X坐标
     */
    private float mXInScreen;

    /**
     * 手指移动时相对手机屏幕的Y坐标
     */
    private float mYInScreen;

    protected Activity mActivity;
    protected Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private CountDownTimer mHideTimer;
    private View mLogoView;
    /**
     * Fraction from 0 to 1 of the snap animation, read by reLocateViewPosition.
     */
    private float mResetLocationPercent;
    /**
     * Returns true for every event so the view keeps receiving the whole gesture. CANCEL is
     * handled like UP, so an interrupted gesture still snaps and restarts the timer.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "onTouch : " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    floatEventDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    floatEventMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    floatEventUp();
                    break;
            }
            return true;
        }
    };

    /**
     * The order matters: the view must exist before the timer's onFinish can touch it. A
     * subclass's getLogoView runs here, before that subclass's own field initializers and
     * constructor body.
     */
    public BaseFloatWindow(Context context, Activity activity) {
        this.mContext = context;
        this.mActivity = activity;
        initFloatView();
        initTimer();
        initFloatWindow();
    }

    private void initFloatView() {

        // Prefers the activity so the inflated view gets the activity's theme.
        LayoutInflater inflater = LayoutInflater.from(mActivity != null ? mActivity : mContext);
        mLogoView = getLogoView(inflater);
        mLogoView.setOnTouchListener(mTouchListener);
    }

    private void initTimer() {
        // Runs 5000 ms with 1000 ms ticks. Each tick stops the countdown while the menu is open.
        // On finish the logo fades to half opacity, unless the menu is open or a drag is in
        // progress.
        mHideTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mIsOpenMenu) {
                    mHideTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                if (mIsOpenMenu) {
                    mHideTimer.cancel();
                } else {
                    if (!mIsDraging) {
                        mLogoView.setAlpha(0.5f);
                    }
                }
            }
        };
    }

    /**
     * With an activity, the logo is an ordinary application window. Without one, the overlay type
     * depends on the SDK level: APPLICATION_OVERLAY from O, TYPE_PHONE on 24–25, TYPE_TOAST on
     * 19–23, and TYPE_PHONE below 19.
     */
    public void initFloatWindow() {

        wmParams = new WindowManager.LayoutParams();
        if (mActivity != null) {
            mWindowManager = mActivity.getWindowManager();
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= 19) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else if (Build.VERSION.SDK_INT > 23) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }

        Point screenSize = new Point();
        mWindowManager.getDefaultDisplay().getSize(screenSize);
        mScreenWidth = screenSize.x;
        int mScreenHeight = screenSize.y;

        wmParams.format = PixelFormat.RGBA_8888;
        // TOP|START gravity makes x and y offsets from the screen's top-left corner.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mHintLocation = getSetting(X_LOCATION, mDefaultLocation);
        // One sixth of the screen height, for example 320 on a 1920-pixel-high screen.
        int defalutY = mScreenHeight / 2 / 3;
        int mYLocation = getSetting(Y_LOCATION, defalutY);
        if (mHintLocation == LEFT) {
            wmParams.x = 0;
        } else {
            wmParams.x = mScreenWidth;
        }
        // A saved y of 0 is treated as unset and replaced by the default.
        if (mYLocation == 0 || mYLocation == defalutY) {
            wmParams.y = defalutY;
        } else {
            wmParams.y = mYLocation;
        }
        wmParams.alpha = 1.0f;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 手指按下事件
     *
     * @param event
     */
    private void floatEventDown(MotionEvent event) {
        mIsDraging = false;
        mHideTimer.cancel();
        mXInView = event.getX();
        mYInView = event.getY();
        mXDownInScreen = event.getRawX();
        mYDownInScreen = event.getRawY();
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
        mLogoView.setTranslationX(0);
        mLogoView.setAlpha(1.0f);
        mClickCount++;
    }

    /**
     * 手指移动事件
     *
     * @param event
     */
    private void floatEventMove(MotionEvent event) {
        mIsDraging = true;
        // 手指移动的时候更新小悬浮球的位置
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
        // The window follows the finger only after it moves more than a quarter of the view's
        // width on either axis. For a 120-pixel-wide logo that is 30 pixels.
        if (Math.abs(mXInScreen - mXDownInScreen) > mLogoView.getWidth() / 4.0f ||
                Math.abs(mYInScreen - mYDownInScreen) > mLogoView.getWidth() / 4.0f) {
            // Subtracting the touch offset keeps the grabbed point under the finger. Y is shifted
            // up a further half of the view's height.
            wmParams.x = (int) (mXInScreen - mXInView);
            wmParams.y = (int) (mYInScreen - mYInView) - mLogoView.getHeight() / 2;
            updateViewPosition();
            // A real drag cancels any pending tap dispatch and clears the tap count.
            mClickHandler.removeCallbacksAndMessages(null);
            mClickCount = 0;
        }
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 手指抬起事件
     *
     * @param
     */
    private void floatEventUp() {
        // The side is chosen from the last finger x. On a 1080-pixel-wide screen, x = 500 gives
        // LEFT.
        if (mXInScreen <= mScreenWidth / 2.0f) {
            mHintLocation = LEFT;
        } else {
            mHintLocation = RIGHT;
        }
        // Animates up to 100 over 200 ms. Each frame is turned into a 0–1 fraction and posted to
        // the main thread.
        ValueAnimator locationAnimator = ValueAnimator.ofFloat(100.0f);
        locationAnimator.setInterpolator(mLinearInterpolator);
        locationAnimator.setDuration(200);
        locationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mResetLocationPercent = value / 100f;
                mHandler.post(mUpdatePositionRunnable);
            }
        });
        locationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mIsDraging = false;
                mHideTimer.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsDraging = false;
                mHideTimer.start();
            }
        });
        if (!locationAnimator.isRunning()) {
            locationAnimator.start();
        }
        // Within one fifth of the view's width and height, the release counts as a tap. Each tap
        // replaces the pending runnable, so only the last one fires, 200 ms after the last
        // release, with the total count. Two quick taps therefore give doMultipleOpen(2).
        if (Math.abs(mXInScreen - mXDownInScreen) > mLogoView.getWidth() / 5.0f
                || Math.abs(mYInScreen - mYDownInScreen) > mLogoView.getHeight() / 5.0f) {
            mIsDraging = false;
        } else {
            mClickHandler.removeCallbacksAndMessages(null);
            mClickHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A drag that starts before the delay runs out drops the tap entirely.
                    if (mIsDraging) {
                        mClickHandler.removeCallbacksAndMessages(null);
                        mClickCount = 0;
                    } else {
                        if (mClickCount == 1) {
                            doOpen();
                        } else if (mClickCount > 1) {
                            doMultipleOpen(mClickCount);
                        }
                        mClickCount = 0;
                    }
                }
            }, mClickDuration);
        }
    }

    private Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            mIsDraging = true;
            reLocateViewPosition();
        }
    };

    /**
     * 根据百分比获取视图所处位置
     */
    private void reLocateViewPosition() {

        // Runs only while x lies strictly inside the screen; at 0 or the full width nothing moves.
        // X is interpolated from the finger x toward the chosen edge. With width 1080, finger x
        // 800 and fraction 0.5, RIGHT gives 800 + 280 × 0.5 = 940.
        if (wmParams.x > 0 && wmParams.x < mScreenWidth) {
            if (mHintLocation == LEFT) {
                wmParams.x = (int) (mXInScreen - mXInScreen * mResetLocationPercent);
            } else {
                wmParams.x = (int) (mXInScreen + (mScreenWidth - mXInScreen) * mResetLocationPercent);
            }
            updateViewPosition();
        }
        mIsDraging = false;
    }

    /**
     * 更新分享视图位置
     */
    private void updateViewPosition() {
        // Does nothing while the menu is open. If the top half of the view would go above the
        // screen, y snaps to the status bar height, or 25 when that is unknown. Every call also
        // saves the side and y, so each drag frame writes preferences. Errors, for example a view
        // that is not attached, are only printed.
        mIsDraging = true;
        // 更新浮动窗口位置参数
        try {
            if (!mIsOpenMenu) {
                if (wmParams.y - mLogoView.getHeight() / 2 <= 0) {
                    int statusBarHeight = getStatusBarHeight();
                    if (statusBarHeight > 0) {
                        wmParams.y = statusBarHeight;
                    } else {
                        wmParams.y = 25;
                    }
                    mIsDraging = true;
                }
                mWindowManager.updateViewLayout(mLogoView, wmParams);  //刷新显示
                saveSetting(X_LOCATION, mHintLocation);
                saveSetting(Y_LOCATION, wmParams.y);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Adds the view only when the manager, parameters and view all exist, and only then marks it
     * as showing. The idle timer starts even when nothing was added.
     */
    public void show() {
        if (isShowing()) {
            return;
        }
        try {
            if (mWindowManager != null && wmParams != null && mLogoView != null) {
                mWindowManager.addView(mLogoView, wmParams);
                onAttachToWindow();
                mIsShowing = true;
            }
            if (mHideTimer == null) {
                initTimer();
            }
            mHideTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the position before removing the view. The flags are reset only if removal succeeds;
     * if it throws, isShowing stays true.
     */
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        saveSetting(X_LOCATION, mHintLocation);
        saveSetting(Y_LOCATION, wmParams.y);
        mLogoView.clearAnimation();
        try {
            mHideTimer.cancel();
            mWindowManager.removeViewImmediate(mLogoView);
            onDetachToWindow();
            mIsOpenMenu = false;
            mIsDraging = false;
            mIsShowing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 传入浮窗的View
     *
     * @param layoutInflater
     * @return
     */
    protected abstract View getLogoView(LayoutInflater layoutInflater);

    /**
     * 当单击浮窗时，做的事
     */
    protected abstract void doOpen();

    /**
     * 多击浮窗时做的事
     *
     * @param clickCount 浮窗点击时的次数
     */
    protected abstract void doMultipleOpen(int clickCount);

    /**
     * 浮窗添加都WindowManager时的回调
     */
    protected void onAttachToWindow() {
    }

    /**
     * 浮窗视图removeViewImmediate之后回调。
     */
    protected void onDetachToWindow() {
    }

    /**
     * Reads from the private "floatLogo" preferences. It returns the default when the key is
     * missing or reading fails.
     */
    private int getSetting(String key, int defalutValue) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("floatLogo", Context.MODE_PRIVATE);
            return sp.getInt(key, defalutValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defalutValue;
    }

    /**
     * apply() stores the value in memory at once and writes it to disk in the background. Failures
     * are only printed.
     */
    public void saveSetting(String key, int value) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("floatLogo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
