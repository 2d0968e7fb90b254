/*
 * Lays out a grid of buttons, one per addColumnItem call, added in call order with wrap-content
 * size and the given click listener.
 */
package com.galtenor.yungame.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

public class ConnectionView extends GridLayout {

    public ConnectionView(Context context) {
        super(context);
        setColumnCount(4);
    }

    /**
     * The column count comes from the attributes here; only the code-only constructor fixes it at
     * four.
     */
    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addColumnItem(String name, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(name);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(listener);
        addView(button);
    }
}
