/*
 * Collects typed key-value pairs into a single Android Bundle, with each put method forwarding
 * directly to the matching Bundle call.
 */
package com.galtenor.yungame.weiduan.beans;

import android.os.Bundle;

public class CustomMessage {

    /**
     * Created once per message and never replaced. Putting an existing key again overwrites the
     * earlier value, as Bundle does.
     */
    private final Bundle bundle;

    public CustomMessage() {
        bundle = new Bundle();
    }

    /**
     * Returns the held bundle itself rather than a copy. Later puts therefore show up in a bundle
     * already handed out.
     */
    public Bundle data() {
        return bundle;
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putByte(String key, byte value) {
        bundle.putByte(key, value);
    }

    public void putChar(String key, char value) {
        bundle.putChar(key, value);
    }

    public void putDouble(String key, double value) {
        bundle.putDouble(key, value);
    }

    public void putFloat(String key, float value) {
        bundle.putFloat(key, value);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public void putShort(String key, short value) {
        bundle.putShort(key, value);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }
}
