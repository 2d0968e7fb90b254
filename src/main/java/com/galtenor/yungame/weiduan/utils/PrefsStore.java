/*
 * Reads and writes values in the private SharedPreferences file "yun_game". Most methods lazily
 * open the file into one static field on first use, so the context passed first is the one kept;
 * remove opens the same file directly each time. Writes go through commit, which saves
 * synchronously and returns whether it succeeded.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefsStore {
    private static SharedPreferences prefs;

    public static int getInt(Context context, String key, int defValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return prefs.getLong(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
       return prefs.getString(key, defValue);
    }

    /**
     * A missing key yields a new empty set rather than null.
     */
    public static Set<String> getStringSet(Context context, String key) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return prefs.getStringSet(key, new HashSet<String>());
    }
    /**
     * Picks the typed setter from the runtime class of object: String, Boolean, Float, Integer and
     * Long are written, and anything else, including null or a Double, returns false with nothing
     * written. For example, put(ctx, "k", 3L) stores a long readable with getLong.
     */
    public static boolean put(Context context, String key, Object object) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Set) {
            // Set values are not stored by this method
            new IllegalArgumentException("Value can not be Set object!");
            return false;
        } else {
            return false;
        }
        return editor.commit();
    }

    /**
     * Set values must go through this method, because put rejects them.
     */
    public static boolean putStringSet2(Context context, String key, Set<String> set) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putStringSet(key, set).commit();
    }

    public static boolean getBoolean (Context context, String key, boolean defValue) {
        if (prefs == null) {
            prefs =  context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        boolean boo = prefs.getBoolean(key, defValue);
        return boo;
    }

    /**
     * Opens the store by name instead of using the cached field; this reaches the same file, so it
     * works even before any other method has run.
     */
    public static boolean remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = sp.edit();
        sp_editor.remove(key);
        return sp_editor.commit();
    }
}
