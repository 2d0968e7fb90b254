/*
 * An EditText that wraps its IME input connection so that editor actions and key events are
 * reported to an optional KeyActionListener before going on to the normal editing path. A
 * one-character backspace from the IME is rewritten into DEL key down and up events, so the
 * listener sees it as a key press.
 */
package com.galtenor.yungame.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class ImeInput extends EditText {

    /**
     * Read on every callback rather than captured by the connection, so a listener set after the
     * connection exists still takes effect; null means nothing is notified.
     */
    private KeyActionListener keyActionListener;

    public ImeInput(Context context) {
        super(context);
    }

    public ImeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The view's default connection does the real editing; passing true makes the wrapper
        // mutable, so its target may later be replaced through setTarget.
        return new KeyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public void setKeyActionListener(KeyActionListener listener) {
        this.keyActionListener = listener;
    }

    private class KeyInputConnection extends InputConnectionWrapper {

        public KeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // a single-character backspace (1, 0) is turned into DEL key down/up events
            if (beforeLength == 1 && afterLength == 0) {
                // Both events go through this wrapper's own sendKeyEvent so the listener hears
                // each one; because of &&, the up event is skipped when the down event returns
                // false, and true comes back only if both succeed.
                return sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            // The listener's boolean result is ignored; the action is always passed on to the
            // target afterwards.
            if (keyActionListener != null) {
                keyActionListener.onEditorAction(editorAction);
            }
            return super.performEditorAction(editorAction);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (keyActionListener != null) {
                keyActionListener.onKeyEvent(event.getKeyCode(), event);
            }
            return super.sendKeyEvent(event);
        }
    }

    public interface KeyActionListener {

        boolean onEditorAction(int editorAction);

        boolean onKeyEvent(int keyCode, KeyEvent event);
    }
}
