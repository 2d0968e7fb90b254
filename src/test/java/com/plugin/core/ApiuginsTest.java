package com.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.openapi.JyslSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiuginsTest {

    @Test
    public void aDemoCallReachesThePluginCoreAndItsResultComesBack() {
        final List<String> results = new ArrayList<String>();
        JyslSDK.getInstance().setResultCallback(new DcResultCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                results.add(code + " " + data.optString("userid"));
            }
        });
        // SdkUserPlugin -> Apiugins -> the core that the application's plugin loader gave it
        JyslSDK.getInstance().init(Robolectric.setupActivity(Activity.class));
        JyslSDK.getInstance().login();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1 ", "3 " + PrileLorConfig.sUid), results);
    }
}
