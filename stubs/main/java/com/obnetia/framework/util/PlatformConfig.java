package com.obnetia.framework.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's platform config: the JYSL_* entries of the manifest's
 * application meta-data (game id, game package, partner id).
 */
public class PlatformConfig {
    private static PlatformConfig sInstance;
    private final Map<String, String> map = new HashMap<String, String>();

    public static synchronized PlatformConfig getInstance() {
        if (sInstance == null) {
            sInstance = new PlatformConfig(x.app());
        }
        return sInstance;
    }

    private PlatformConfig(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                for (String key : meta.keySet()) {
                    if (key.startsWith("JYSL_")) {
                        map.put(key, String.valueOf(meta.get(key)));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getMap() {
        return map;
    }

    public String getData(String key, String def) {
        String value = map.get(key);
        return value == null ? def : value;
    }
}
