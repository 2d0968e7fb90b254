/*
 * Bridges the Android soft keyboard to the remote stream session. A hidden ImeInput view receives
 * typing, and its filter turns each edit into delete events plus a list of Unicode code points.
 * Editor actions, delete key presses and keyboard height changes are sent as numbered IME events
 * through sendImeEvent2, which drops them when no session exists. setImeVisible shows or hides the
 * keyboard on the presenter's handler. Keyboard size and rotation callbacks reach this object only
 * between attachListeners and detachListeners.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.Service;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.utils.InputPopupWindow;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;

import java.util.Arrays;

public class ImeHandler implements InputPopupWindow.KeyboardSizeListener, InputPopupWindow.RotationListener{
    private final InputPopupWindow keyboardWatcher;
    private final InputMethodManager inputMethodManager;
    /**
     * Last reported keyboard height; a new height is sent only when it differs from this one.
     */
    private int lastKeyboardHeight = 0;
    private boolean deleteKeyPending = false; // true => the next "" to ime->ac event is a delete
    private final GamePresenter presenter;
    private ImeInput imeInput;

    public ImeHandler(GamePresenter presenter, ImeInput imeInput) {
        this.presenter = presenter;
        this.imeInput = imeInput;
        inputMethodManager = (InputMethodManager) presenter.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imeInput != null) {
            this.imeInput = imeInput;
            imeInput.setVisibility(View.INVISIBLE);
            ImeInputListener imeListener = new ImeInputListener();
            this.imeInput.setFilters(new InputFilter[]{imeListener});
            this.imeInput.setKeyActionListener(imeListener);
        }
        keyboardWatcher = new InputPopupWindow(presenter.getActivity());
        if (imeInput != null) {
            // The watcher is shown from a post on the view, so it runs later from the message
            // queue rather than inside the constructor. Without an ImeInput it is never shown.
            imeInput.post(new Runnable() {
                @Override
                public void run() {
                    keyboardWatcher.show();
                }
            });
        }
    }

    private class ImeInputListener implements InputFilter, ImeInput.KeyActionListener {
        @Override
        public boolean onEditorAction(int actionCode) {
            // Only codes 0 to 254 are forwarded, as event 2; returning false leaves the action to
            // the view's normal handling.
            if (actionCode >= 0 && actionCode < 255) {
                Log.v("lbclda:YunIme", "ImeListener: editorAction " + actionCode);
                sendImeEvent2(2, new int[] {actionCode & 0xff});
            }
            return false;
        }

        @Override
        public boolean onKeyEvent(int keyCode, KeyEvent event) {
            Log.v("lbclda:YunIme", "ImeListener: keyCode " + keyCode + ", event " + event);
            // A delete press is sent at once as event 1 with code 500. The pending flag tells the
            // filter call that follows not to send the same deletion again.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                deleteKeyPending = true;
                sendImeEvent2(1, new int[] {500});
            }
            return false;
        }

        /**
         * Returns a new array one element longer with codePoint at the end; the input array is
         * left unchanged.
         */
        int[] appendCodePoint(int[] array, int codePoint) {
            int[] a = Arrays.copyOf(array, array.length + 1);
            a[a.length - 1] = codePoint;
            return a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Log.i("lbclda:YunIme", "filter input: source: " + source + " start: "
                    + start + " end: " + end + " dest: " + dest + " dstart: " + dstart + " dend: " + dend);
            String send = computeInsertedText(source, start, end, dest, dstart, dend);
            Log.d("lbclda:YunIme", "send:" + send);

            int[] codePoints = new int[0];
            // Steps by code points, so a surrogate pair such as a character outside the Basic
            // Multilingual Plane goes out as one int instead of two chars.
            for (int offset = 0; offset < send.length(); ) {
                int codePoint = Character.codePointAt(send, offset);
                offset += Character.charCount(codePoint);
                codePoints = appendCodePoint(codePoints, codePoint);
            }
            Log.v("lbclda:YunIme", "ImeListener: filter: text\"" + send + "\", len " + (end - start) + ", codePoints " + Arrays.toString(codePoints));
            // Event 3 is sent even when no new text remains, with an empty array.
            sendImeEvent2(3, codePoints);
            // Returning null tells the EditText to accept the edit unchanged, so the local field
            // keeps its text while the remote side receives the events.
            return null;
        }
    }

    /**
     * Works out which part of an edit is new and sends event 1 with code 500 once for each
     * character the remote side should delete. Negative lengths skip every check and return source
     * unchanged.
     */
    private String computeInsertedText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (dend - dstart >= 0 && end - start >= 0) {

            int replacementLength = end - start;
            int replacedLength = dend - dstart;
            // When the new text is at least as long as the replaced span, a pending delete key
            // press no longer applies.
            if (replacementLength >= replacedLength) {
                deleteKeyPending = false;
                String subSource = source.toString();
                String subDest = "";
                if (replacementLength == replacedLength) {
                    subSource = subSource.substring(0, replacementLength);
                } else {
                    subSource = subSource.substring(0, replacementLength - 1);
                }
                subDest = dest.toString().substring(dstart, dend);
                Log.d("lbclda:YunIme", "subSource:"+subSource + "subDest:" + subDest + " is same:" + subSource.equals(subDest));
                // If the new text repeats the replaced text, only the tail is new: replacing ab
                // with abc returns c, and replacing ab with ab returns an empty string. When the
                // new text is two or more characters longer, the prefix lengths differ, the test
                // fails and the else branch runs.
                if (subSource.equals(subDest)) {
                    if (replacementLength == replacedLength) {
                        source = "";
                    } else {
                        source = source.toString().substring(replacementLength - 1, replacementLength);
                    }
                } else {
                    if (dend - dstart >= 0 && end - start >= 0) {

                        // Otherwise each replaced character is deleted remotely and the whole
                        // source is returned, so ab replaced by xyz sends two deletes and then
                        // xyz.
                        for (int i = dstart; i < dend; ++i) {
                            sendImeEvent2(1, new int[] {500});
                        }
                    }
                }
            } else {
                if (replacementLength < replacedLength) {
                    // A shrinking edit that follows a delete key press was already sent by
                    // onKeyEvent, so nothing more goes out.
                    if (deleteKeyPending) {
                        deleteKeyPending = false;
                        source = "";
                    } else {
                        // Without a key press, one delete is sent for each lost character and no
                        // text is returned, so abc replaced by a sends only two deletes.
                        for (int i = 0; i < replacedLength - replacementLength; ++i) {
                            sendImeEvent2(1, new int[] {500});
                        }
                        source = "";
                    }
                }
            }
        }
        return source.toString();
    }

    public void stopWatching() {
        keyboardWatcher.release();
    }

    @Override
    public void onRotationChanged(int rotation) {
        Log.d("lbclda:YunIme", "onDisplayRotationChanged:"+rotation);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        Log.v("lbclda:YunIme", "onKeyboardHeightChanged: orientation " + orientation + ", height " + height
                + ", navBarHeight " + 0 + ", lastHeight " + lastKeyboardHeight);
        // Repeated reports of the same height are ignored.
        if (height == lastKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = height;

        // Event 0 carries the height, which is 0 while the keyboard is hidden, and the presenter's
        // scaled rotation.
        int[] data = new int[] { 0, 0 };
        if (height > 0) {
            Log.d("lbclda:YunIme", "brand:"+android.os.Build.BRAND);
            int extraHeight = 0;
            // On devices of one brand, 25 is added to the reported height.
            if(android.os.Build.BRAND.equals("Xiaomi")){
                extraHeight = 25;
            }
            Log.d("lbclda:YunIme", "extraHeight : "+extraHeight);

            data[0] = height - 0 + extraHeight;
        }
        data[1] = presenter.getScaledRotation();

        Log.d("lbclda:YunIme", "value[0]:"+data[0] + "values[1]:"+data[1]);
        sendImeEvent2(0, data);
    }

    /**
     * All view and keyboard work is posted to the presenter's handler and runs later. A nonzero
     * visible shows the keyboard, and nothing happens without an ImeInput.
     */
    public void setImeVisible(final int visible, final int inputType, final int imeOptions, final int flag) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String issue = "";
                if (visible != 0) {
                    if (imeInput == null) {
                        return;
                    }
                    // Clearing the text first means the next edit is compared against an empty
                    // field.
                    imeInput.setText("");
                    imeInput.setVisibility(View.VISIBLE);
                    if (inputType != 0) {
                        // Suggestions are always turned off; an inputType of 0 falls back to
                        // multi-line plain text.
                        imeInput.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    } else {
                        imeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    int options = imeOptions;
                    Configuration configuration = presenter.getContext().getResources().getConfiguration();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape, IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching
                        // to its full-screen text editor.
                        options = options | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                    }
                    imeInput.setImeOptions(options);
                    imeInput.setFocusable(true);
                    imeInput.requestFocus();
                    // Focus is taken first because showSoftInput acts on the focused view.
                    inputMethodManager.showSoftInput(imeInput, 0);
                    issue = "showSoftInput";
                } else {
                    if (imeInput == null) {
                        return;
                    }
                    imeInput.setText("");
                    // Resetting the last height lets the next keyboard report go out even if it
                    // matches the old height.
                    lastKeyboardHeight = 0;
                    inputMethodManager.hideSoftInputFromWindow(imeInput.getWindowToken(), 0);
                    imeInput.setVisibility(View.INVISIBLE);
                    issue = "hideSoftInputFromWindow";
                }
                Log.d("lbclda:YunIme",issue);
            }
        };
        presenter.getHandler().post(runnable);
    }

    /**
     * Events are dropped silently when no stream session exists.
     */
    public void sendImeEvent2(int eventId, int[] data) {
        if (presenter.getStreamController().getSession() == null) {
            return;
        }
        presenter.getStreamController().getSession().sendImeEvent(eventId, data);
    }

    public void detachListeners(){
        keyboardWatcher.setSizeListener(null);
        keyboardWatcher.setRotationListener(null);
    }

    public void attachListeners(){
        keyboardWatcher.setSizeListener(this);
        keyboardWatcher.setRotationListener(this);
    }
}
