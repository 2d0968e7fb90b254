package com.plugin.core;

import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ApiuginsTest {

    @Test
    public void withoutPluginNothingIsForwardedAndNothingFails() {
        Apiugins bridge = Apiugins.getInstance();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ClassLoader loader = getClass().getClassLoader();
        assertSame(res, bridge.getResources(res));
        assertSame(loader, bridge.getClassLoader(loader));
        bridge.attachBaseContext(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication());
        bridge.IninSDK(RuntimeEnvironment.getApplication());
        bridge.login(RuntimeEnvironment.getApplication());
        bridge.pay("{}");
        bridge.logout();
        bridge.onCreate(new Bundle());
        bridge.onActivityResult(1, 0, new Intent());
        bridge.onConfigurationChanged(new Configuration());
        bridge.showTips(true);
        bridge.showMarqueeView(new JSONObject());
        bridge.Guestionnaire(new TreeMap<String, String>());
        bridge.onRequestPermissionsResult(1, new String[0], new int[0]);
        bridge.onBackPressed();
    }
}
