package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Small replacement for the Alibaba Cloud HTTPDNS SDK entry point: one service per account id,
 * resolving through the system resolver (InetAddress) instead of the HTTPDNS servers.
 */
public class HttpDns {

    private static final Map<String, HttpDnsService> services = new HashMap<>();

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = services.get(accountId);
        if (service == null) {
            service = new HttpDnsService();
            services.put(accountId, service);
        }
        return service;
    }
}
