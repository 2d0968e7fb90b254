package com.obnetia.openapi;

import android.app.Application;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

/**
 * Stand-in for the channel SDK's Application, which loads the SDK's plugin APK. No plugin APK
 * ships with this build, so mPlugin stays null and the host bridge (Apiugins) forwards nothing.
 */
public class JyslApplication extends Application {
    public static Plugin mPlugin;

    /** A loaded plugin APK: its class loader and resources. */
    public static class Plugin {
        public DexClassLoader mClassLoader;
        private Resources mResources;

        public Resources getResource() {
            return mResources;
        }

        public ClassLoader getClassLoader() {
            return mClassLoader;
        }
    }
}
