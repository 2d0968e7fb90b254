package com.obnetia.framework;

/**
 * Stand-in for the channel SDK's global config: the logged-in user's id and token and the role
 * the game last reported, which the plugin core reads and writes by field name (ProxyImpl).
 */
public class PrileLorConfig {
    public static String sUid = "";
    public static String sToken = "";
    public static String sRoleInfo = "";

    private static final PrileLorConfig sInstance = new PrileLorConfig();

    public static PrileLorConfig getInstance() {
        return sInstance;
    }
}
