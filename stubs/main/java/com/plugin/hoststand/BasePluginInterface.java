package com.plugin.hoststand;

import android.content.res.Resources;

/**
 * Stand-in for the plugin host standard's base (the channel SDK's plugin contract): where the
 * host gets the plugin's resources and class loader.
 */
public abstract class BasePluginInterface {
    public abstract Resources getResources(Resources res);

    public abstract boolean isSupportPlugin();

    public abstract ClassLoader getClassLoader(ClassLoader classLoader);
}
