/*
 * Fixed API host, partner and platform ids, and package name; JYSLSDK sends platform_id with login
 * results.
 */
package com.seltevo.bingf.lmzh_cws;

public class Config {
    public final static String apiAddress = "api.game-portal.example";

    public final static String partner_id = "171";
    public final static String platform_id = "9130";


    public final static String packageName = "com.seltevo.bingf.lmzh_cws";
}
