/*
 * Measures the soft keyboard's height with a zero-width, full-height popup that resizes for the
 * input method, and reports display rotation changes. Each global layout of the popup's content
 * runs updateKeyboardHeight. That method compares the display height with the bottom of the
 * visible frame, passes the result and the current orientation to the size listener, and then
 * checks the rotation for the rotation listener. show only works once the activity's content view
 * has a window token, and release clears both listeners before dismissing.
 */
package com.galtenor.yungame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galtenor.yungame.R;

/**
 * 通过不可见的泡泡窗测量输入法高度, 并监听屏幕旋转。
 */
public class InputPopupWindow extends PopupWindow {

    public interface KeyboardSizeListener {
        /**
         * 输入法高度变化回调, 输入法未弹出时height为0, orientation为当前屏幕方向
         */
        void onKeyboardHeightChanged(int height, int orientation);
    }

    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private KeyboardSizeListener sizeListener;
    private RotationListener rotationListener;

    /**
     * Last nonzero keyboard height seen in each orientation; an update with zero height leaves
     * both as they were.
     */
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;
    private View rootView;
    /**
     * Starts at 0, so the first report fires only when the rotation is something other than 0.
     */
    private int lastRotation;
    private Activity activity;
    private View contentView;

    public InputPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(contentView);

        // ADJUST_RESIZE makes the popup's visible frame shrink when the keyboard opens, and
        // updateKeyboardHeight measures that shrink.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        rootView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup invisible, while its full height still follows the keyboard.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Fires on every layout pass of the popup, so each keyboard open, close or resize leads to
        // a new measurement.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(contentView != null) {
                    updateKeyboardHeight();
                }
            }
        });
    }

    private void notifySizeChanged(int h, int orientation) {
        if(sizeListener != null) {
            sizeListener.onKeyboardHeightChanged(h, orientation);
        }
    }

    private int getDisplayRotation() {
        WindowManager wm = activity.getWindowManager();
        return wm.getDefaultDisplay().getRotation();
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void updateKeyboardHeight() {
        Point realSize = new Point();
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getSize(realSize);

        Rect outRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(outRect);

        int orientation = getOrientation();
        int h;
        // Example: a display 2340 pixels high whose visible frame ends at 1500 gives a keyboard
        // height of 840; a frame reaching 2340 gives 0.
        if(realSize.y - outRect.bottom != 0) {
            h = realSize.y - outRect.bottom;
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitKeyboardHeight = h;
            } else {
                landscapeKeyboardHeight = h;
            }
        } else {
            h = 0;
        }
        notifySizeChanged(h, orientation);
        // Rotation is checked only here, so a new rotation is reported only when the popup lays
        // out again.
        notifyRotationChanged();
    }


    private void notifyRotationChanged() {
        if(rotationListener != null) {
            int rotation = getDisplayRotation();
            // Only changes are reported, and lastRotation is not updated while no listener is set.
            if(rotation != lastRotation) {
                lastRotation = rotation;
                rotationListener.onRotationChanged(rotation);
            }
        }
    }

    public void release() {
        // Once the listeners are cleared, any later layout pass reaches no callback.
        sizeListener = null;
        rotationListener = null;
        dismiss();
    }

    public void setRotationListener(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    public void setSizeListener(KeyboardSizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void show() {
        // Does nothing while the popup is already showing or before the root view is attached to a
        // window, since showAtLocation needs its window token.
        if(!isShowing() && rootView.getWindowToken()!=null){
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
