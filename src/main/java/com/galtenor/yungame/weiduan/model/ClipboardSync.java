/*
 * Keeps the device clipboard and the remote stream session in step in both directions.
 * setClipboardText writes incoming text into the local clipboard and remembers it in lastClipText.
 * onPrimaryClipChanged is called by ClipboardManager once the constructor has added the listener.
 * It reads the first clip item and sends its text to the session unless that text matches
 * lastClipText. stopListening removes the listener.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.weiduan.presenter.GamePresenter;

/**
 * @Description
 *  剪切板同步器.
 **/

public class ClipboardSync implements ClipboardManager.OnPrimaryClipChangedListener{
    /**
     * Echo guard, so text written by setClipboardText is not sent back when its own change event
     * fires.
     */
    private String lastClipText = null;
    private final ClipboardManager clipboardManager;
    private final GamePresenter presenter;

    public ClipboardSync(GamePresenter presenter){
        this.presenter = presenter;
        clipboardManager = (ClipboardManager) presenter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(this);
        }
    }

    public void stopListening() {
        if(clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(this);
        }
    }

    public void setClipboardText(String text) {
        if (clipboardManager == null) {
            Log.w("lbclda:YunClipboard", "no ClipboardManager exist");
            return;
        }
        if (TextUtils.isEmpty(text)) {
            Log.w("lbclda:YunClipboard", "empty simpleClipData");
            return;
        }
        // Recorded before setPrimaryClip so the guard is already in place when the resulting
        // change is reported.
        lastClipText = text;
        ClipData simpleClipData = ClipData.newPlainText(null, text);
        clipboardManager.setPrimaryClip(simpleClipData);
    }


    @Override
    public void onPrimaryClipChanged() {
        Log.d("lbclda:YunClipboard", "clipboard content changed");
        ClipData clipData = clipboardManager.getPrimaryClip();
        if(clipData == null){
            return;
        }
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return;
        }
        String text = null;
        if (item.getText() != null) {
            text = item.getText().toString();
        } else if (item.getUri() != null && !"content".equals(item.getUri().getScheme())) {
            text = item.getUri().toString();
        }
        if(presenter.getStreamController().getSession() == null){
            return;
        }
        // After setClipboardText("abc"), a change to "abc" is ignored, while a user copying "abd"
        // is sent.
        if(text != null && !TextUtils.isEmpty(text) && !text.equals(lastClipText)){
            presenter.getStreamController().getSession().sendSimpleClipDataEvent(text);
        }
    }
}
