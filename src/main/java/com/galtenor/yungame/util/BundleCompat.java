/*
 * Converts between Android Bundles and flat JSON objects whose keys are a one-letter type tag, a
 * dot and the bundle key, so typed values survive a trip through JSON. toExtraMessage writes each
 * String or boxed primitive as its String.valueOf text, and each nested Bundle as a nested object
 * under an "E." key. parseExtraMessage reads those keys back, parsing the text with the wrapper
 * parser that matches the tag and recursing into "E." entries.
 */
package com.galtenor.yungame.util;

import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：Bundle结构兼容
 */
public class BundleCompat {

    /**
     * Returns null for null input and otherwise a new Bundle. Keys with an unknown tag are
     * skipped, and text that does not parse makes the wrapper parser throw out of this method.
     * Example: {"i.level":"12","E.sub":{"B.on":"true"}} yields int level 12 and a nested Bundle
     * sub holding boolean on true.
     */
    public static Bundle parseExtraMessage(JSONObject json) {
        if (json == null) {
            return null;
        }
        Iterator<String> iterator = json.keys();
        Bundle bundle = new Bundle();
        while (iterator.hasNext()) {
            // key格式: <类型标记>.<名称>
            String key = iterator.next();
            // The tag and dot always take the first two characters, so "S.a.b" gives the name
            // "a.b".
            String name = key.substring(2);
            if (key.startsWith("E.")) {
                // optJSONObject yields null when the value is not an object, so a null Bundle is
                // stored under the name.
                bundle.putBundle(name, parseExtraMessage(json.optJSONObject(key)));
            } else {
                String value = json.optString(key);
                if (key.startsWith("S.")) {
                    bundle.putString(name, value);
                } else if (key.startsWith("B.")) {
                    // parseBoolean is true only for "true" in any letter case and false for
                    // anything else, so this branch never throws.
                    bundle.putBoolean(name, Boolean.parseBoolean(value));
                } else if (key.startsWith("b.")) {
                    bundle.putByte(name, Byte.parseByte(value));
                } else if (key.startsWith("c.")) {
                    // Only the first character is kept, and an empty value throws
                    // StringIndexOutOfBoundsException.
                    bundle.putChar(name, value.charAt(0));
                } else if (key.startsWith("d.")) {
                    bundle.putDouble(name, Double.parseDouble(value));
                } else if (key.startsWith("f.")) {
                    bundle.putFloat(name, Float.parseFloat(value));
                } else if (key.startsWith("i.")) {
                    bundle.putInt(name, Integer.parseInt(value));
                } else if (key.startsWith("l.")) {
                    bundle.putLong(name, Long.parseLong(value));
                } else if (key.startsWith("s.")) {
                    bundle.putShort(name, Short.parseShort(value));
                }
            }
        }
        return bundle;
    }

    public static JSONObject toExtraMessage(Bundle data) {
        JSONObject extra = new JSONObject();
        // Values of any other type, including null, match no tag and are not Bundles, so they are
        // logged and left out.
        for(String key : data.keySet()) {
            try {
                Object value = data.get(key);
                char valueFlag = 0;
                if(value instanceof String) {
                    valueFlag = 'S';
                } else if(value instanceof Boolean) {
                    valueFlag = 'B';
                }

                else if(value instanceof Byte) {
                    valueFlag = 'b';
                } else if(value instanceof Character) {
                    valueFlag = 'c';
                } else if(value instanceof Double) {
                    valueFlag = 'd';
                } else if(value instanceof Float) {
                    valueFlag = 'f';
                } else if(value instanceof Integer) {
                    valueFlag = 'i';
                } else if(value instanceof Long) {
                    valueFlag = 'l';
                } else if(value instanceof Short) {
                    valueFlag = 's';
                }

                if(valueFlag != 0) {
                    // The char and "." join as text, so an Integer 5 under count becomes "i.count"
                    // with the value "5".
                    extra.put(valueFlag + "." + key, String.valueOf(value));
                } else if(value instanceof Bundle) {
                    extra.put("E." + key, toExtraMessage((Bundle) value));
                } else {
                    Log.e("lbclda", "ignore key " + key + " ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("lbclda", "ignore key " + key + " ");
            }
        }
        return extra;
    }

}
