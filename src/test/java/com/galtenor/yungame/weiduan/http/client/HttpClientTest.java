/*
 * Resolves a host name through the HTTPDNS service, then posts a form with HttpClient.httpDnsPost
 * to CloudServer. It checks for a 200 answer whose body echoes the uuid sent.
 */
package com.galtenor.yungame.weiduan.http.client;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.galtenor.yungame.weiduan.http.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /** The HTTPDNS fallback posts to the address it resolved, with TLS checked for the host name. */
    @Test
    public void httpDnsPostReachesServerByAddress() throws Exception {
        CloudServer.start();
        Context context = RuntimeEnvironment.getApplication();
        HttpDnsService dns = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");
        dns.setPreResolveHosts(new ArrayList<>(Collections.singletonList("sdk.cloudplay.example")));
        // Pre-resolution runs in the background. The loop polls at most 50 times, 20 ms apart
        // (about one second), and goes on even if no address came back.
        for (int i = 0; i < 50 && dns.getIpByHostAsync("sdk.cloudplay.example") == null; i++) {
            Thread.sleep(20);
        }
        Map<String, String> form = new HashMap<>();
        form.put("uuid", "u1");
        // The URL keeps the host name, while the request goes to the address the service resolved.
        Response<String> response = new HttpClient().httpDnsPost(context, "https://sdk.cloudplay.example/api/login", form);
        assertEquals(response.toString(), 200, response.code());
        assertTrue(response.data(), response.data().contains("\"uuid\":\"u1\""));
    }
}
