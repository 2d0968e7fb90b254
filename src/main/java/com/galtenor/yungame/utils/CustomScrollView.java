/*
 * A ScrollView whose scrolling can be switched off at runtime with setEnableScroll; while it is
 * off, the view neither takes touches from its children nor handles them itself.
 */
package com.galtenor.yungame.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    /**
     * Starts true, so the view behaves like a plain ScrollView until it is disabled.
     */
    private boolean scrollEnabled = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false leaves the gesture with the child views instead of turning it into a
            // scroll.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Not consuming the event lets it go back up to the parent.
            return false;
        }
    }

    public void setEnableScroll(boolean enableScroll) {
        scrollEnabled = enableScroll;
    }
}
