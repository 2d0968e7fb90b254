/*
 * Round-trips a Bundle through BundleCompat. toExtraMessage writes the typed values into a
 * JSONObject with type-prefixed keys (i.fps for an int), and parseExtraMessage rebuilds the typed
 * Bundle, including a nested one.
 */
package com.galtenor.yungame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleCompatTest {

    @Test
    public void typedBundleGoesToPrefixedJsonAndBack() throws Exception {
        Bundle inner = new Bundle();
        inner.putLong("uid", 1234567890123L);
        Bundle data = new Bundle();
        data.putString("name", "role");
        data.putInt("fps", 5);
        data.putBoolean("vip", true);
        data.putFloat("scale", 1.5f);
        data.putChar("grade", 'A');
        data.putBundle("user", inner);
        // An int array is not carried, so the rebuilt bundle has six keys, not seven.
        data.putIntArray("ignored", new int[] {1});

        JSONObject json = BundleCompat.toExtraMessage(data);
        // The int is found under its prefixed key i.fps, and the bare fps key is not expected.
        assertEquals("5", json.getString("i.fps"));
        assertFalse(json.has("ignored"));

        // Reparsing the printed text checks that the message survives being sent as a string, not
        // only as the same object.
        Bundle back = BundleCompat.parseExtraMessage(new JSONObject(json.toString()));
        assertEquals("role", back.getString("name"));
        assertEquals(5, back.getInt("fps"));
        assertEquals(true, back.getBoolean("vip"));
        assertEquals(1.5f, back.getFloat("scale"), 0f);
        assertEquals('A', back.getChar("grade"));
        assertEquals(1234567890123L, back.getBundle("user").getLong("uid"));
        assertEquals(6, back.size());
    }
}
