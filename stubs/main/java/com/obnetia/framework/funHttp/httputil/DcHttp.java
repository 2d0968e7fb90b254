package com.obnetia.framework.funHttp.httputil;

import com.obnetia.framework.util.PlatformConfig;

/**
 * Stand-in for the channel SDK's HTTP helper: the channel id comes from the platform config.
 */
public class DcHttp {
    public static String getChannelId() {
        return PlatformConfig.getInstance().getData("JYSL_CHANNELID", "");
    }
}
