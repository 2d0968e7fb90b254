package com.obnetia.framework.funHttp.httputil;

/**
 * Stand-in for the channel SDK's server addresses: the H5 game entry. The channel's server is
 * not available here; the name is a placeholder that no run reaches (the web view only loads it).
 */
public class HttpContract {
    public static final String SDK_H5GO = "https://h5.channel-sdk.example/h5go";
}
