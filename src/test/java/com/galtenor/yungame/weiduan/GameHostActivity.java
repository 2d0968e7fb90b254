/*
 * Lays out YunGameView full screen with a 1x1 ImeInput beside it, registers itself as the view's
 * listener, and passes each lifecycle step on to the view after the framework's own step. Listener
 * callbacks become strings in events, while fps values and custom messages go to lists of their
 * own, so tests can wait on and check what the view reported. Loss, async, bitrate and echo
 * callbacks are ignored.
 */
package com.galtenor.yungame.weiduan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.galtenor.yungame.ime.ImeInput;

import java.util.ArrayList;
import java.util.List;

/** Hosts YunGameView the way the app's screen does, and records what its listener hears. */
public class GameHostActivity extends Activity implements YunGameListener {
    /**
     * Filled by the callbacks in the order they arrive; YunGameViewTest looks for entries by
     * prefix, such as success, connected, error and timeover.
     */
    public final List<String> events = new ArrayList<>();
    public final List<Integer> fps = new ArrayList<>();
    public final List<String> customMessages = new ArrayList<>();
    public YunGameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        gameView = new YunGameView(this);
        ImeInput imeInput = new ImeInput(this);
        root.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The input view has to be in the layout, but at 1x1 it covers none of the game.
        root.addView(imeInput, new FrameLayout.LayoutParams(1, 1));
        setContentView(root);
        // Runs after setContentView, so the game view and the input view are already attached when
        // it is called.
        gameView.onCreate(this, this, imeInput);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gameView.onDestroy();
    }

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onError(String msg) {
        events.add("error " + msg);
    }

    @Override
    public void onYunGameConnected() {
        events.add("connected");
    }

    @Override
    public void onYunGameDestroy() {
        events.add("destroy");
    }

    @Override
    public void onYunGameTimeOver() {
        events.add("timeover");
    }

    @Override
    public void onYunGameFpsChange(int value) {
        fps.add(value);
    }

    @Override
    public void onYunGameLossPacketChange(int percent) {
    }

    @Override
    public void onYunGameMessageChange(Intent data) {
        // Records the extras as Bundle.toString prints them.
        events.add("message " + data.getExtras());
    }

    @Override
    public void onCustomizeMessageChange(String data) {
        customMessages.add(data);
    }

    @Override
    public void onAsyncMessageChange(Bundle result, String uuid) {
    }

    @Override
    public void onBitrateChange(int bitrate) {
    }

    @Override
    public void onEchoDelay(int delay) {
    }
}
