package com.obnetia.framework.util;

import android.app.Application;

/**
 * Stand-in for the channel SDK's application holder (shaped like xUtils' x): the running
 * Application, as the framework knows it.
 */
public class x {
    public static Application app() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
