package com.obnetia.framework.view.monindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SDK's bundled loading indicator: three dots, one of them lit in turn.
 */
public class MonIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lit;

    public MonIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth() / 9f, getHeight() / 2f);
        for (int i = 0; i < 3; i++) {
            paint.setColor(i == lit ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(getWidth() / 2f + (i - 1) * radius * 3, getHeight() / 2f, radius, paint);
        }
        if (getVisibility() == VISIBLE) {
            lit = (lit + 1) % 3;
            postInvalidateDelayed(300);
        }
    }
}
