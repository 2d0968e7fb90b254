package com.obnetia.openapi;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.obnetia.framework.plugin.IUserPlugin;

import dalvik.system.DexClassLoader;

/**
 * Stand-in for the channel SDK's Application (the manifest's application): it loads the SDK's
 * plugin and hands its start to the game's user plugin (SdkUserPlugin). No plugin APK ships with
 * this build; the plugin core stand-in (com.prilelor.pluginapk.core.DcwanCoreImpl) is part of the
 * app, so mPlugin's class loader is over the app's own classes and the host's resources serve.
 */
public class JyslApplication extends Application {
    public static Plugin mPlugin;

    /** A loaded plugin: its class loader and resources. */
    public static class Plugin {
        public DexClassLoader mClassLoader;
        private Resources mResources;

        Plugin(DexClassLoader classLoader) {
            mClassLoader = classLoader;
        }

        public Resources getResource() {
            return mResources;
        }

        public ClassLoader getClassLoader() {
            return mClassLoader;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mPlugin = new Plugin(new DexClassLoader(getApplicationInfo().sourceDir,
                getCodeCacheDir().getPath(), null, getClassLoader()));
        IUserPlugin userPlugin = JyslSDK.getInstance().getUserPlugin();
        if (userPlugin != null) {
            userPlugin.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IUserPlugin userPlugin = JyslSDK.getInstance().getUserPlugin();
        if (userPlugin != null) {
            userPlugin.applicationOnCreate(this);
        }
    }
}
