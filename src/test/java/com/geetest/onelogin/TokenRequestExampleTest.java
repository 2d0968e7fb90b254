package com.geetest.onelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.model.NodeContext;
import com.geetest.onelogin.model.NodeState;
import com.geetest.onelogin.model.SdkConfig;
import com.geetest.onelogin.node.RequestTokenNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The README's "GeeTest token request" example, as written there. */
@RunWith(RobolectricTestRunner.class)
public class TokenRequestExampleTest {
    @Test
    public void readmeExample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        NodeContext.ResultListener listener = new NodeContext.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                results.add(result);
            }
        };
        Handler chain = new Handler(Looper.getMainLooper());    // the node chain hears REQUEST_TOKEN here
        SdkGlobals.themeConfigReady = true;                     // the app has handed in the auth page's theme
        SdkConfig.getInstance().setRequestTimeout(1000);
        long preTokenExpiresAt = System.currentTimeMillis() + 60000;

        // 1. Mobile data on (Robolectric's default): China Mobile's SDK issues a token.
        AuthRequest request = new AuthRequest(context, "CM", "300011", "appkey", preTokenExpiresAt);
        new RequestTokenNode().handleState(NodeState.SUCCESS, new NodeContext(request, chain, listener));
        JSONObject result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(200, result.getInt("status"));
        assertFalse(result.getString("token").isEmpty());
        assertNull(results.poll(2, TimeUnit.SECONDS));          // reported once: no timeout after it

        // 2. No data network: the operator fails, and its code comes through.
        shadowOf(cm).setActiveNetworkInfo(null);
        request = new AuthRequest(context, "CM", "300011", "appkey", preTokenExpiresAt);
        new RequestTokenNode().handleState(NodeState.SUCCESS, new NodeContext(request, chain, listener));
        result = results.poll(5, TimeUnit.SECONDS);
        assertEquals("1001", result.getString("errorCode"));

        // 3. Wi-Fi only: the operator waits for a mobile network and does not answer in time.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        request = new AuthRequest(context, "CM", "300011", "appkey", preTokenExpiresAt);
        new RequestTokenNode().handleState(NodeState.SUCCESS, new NodeContext(request, chain, listener));
        result = results.poll(5, TimeUnit.SECONDS);
        assertEquals("-20105", result.getString("errorCode"));
    }
}
