package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the Alibaba Cloud HTTPDNS service (members the app calls only): host
 * names are resolved through InetAddress on a background thread and cached. As in the SDK,
 * getIpByHostAsync answers from the cache, returns null while a first lookup is running, and
 * keeps an expired address only when setExpiredIPEnabled(true).
 */
public class HttpDnsService {

    /**
     * Every address expires after this fixed minute, whereas the HTTPDNS service gives each answer
     * its own TTL.
     */
    private static final long TTL_MS = 60 * 1000;

    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Long> resolvedAt = new ConcurrentHashMap<>();
    private volatile boolean expiredIpEnabled;

    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        Long at = resolvedAt.get(host);
        boolean expired = at == null || System.currentTimeMillis() - at > TTL_MS;
        if (expired) {
            resolve(host);
            if (!expiredIpEnabled) {
                return null;
            }
        }
        return ip;
    }

    private void resolve(final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ips.put(host, InetAddress.getByName(host).getHostAddress());
                    resolvedAt.put(host, System.currentTimeMillis());
                } catch (Exception e) {
                    // unresolvable: the cache keeps what it had
                }
            }
        }, "httpdns").start();
    }
}
