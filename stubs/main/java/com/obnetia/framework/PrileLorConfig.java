package com.obnetia.framework;

/**
 * Stand-in for the channel SDK's global config: the logged-in user's id and token, which the
 * sign-in stand-in sets and the plugin reads and writes by field name (ProxyImpl).
 */
public class PrileLorConfig {
    public static String sUid = "";
    public static String sToken = "";

    private static final PrileLorConfig sInstance = new PrileLorConfig();

    public static PrileLorConfig getInstance() {
        return sInstance;
    }
}
