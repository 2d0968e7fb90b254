package com.prilelor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.funHttp.httputil.HttpContract;
import com.obnetia.openapi.JyslSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkDemoTest {

    private static View button(MainActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void demoButtonsShowTheSdkResults() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化成功"));

        button(activity, "login").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("userid:" + PrileLorConfig.sUid + " token:" + PrileLorConfig.sToken,
                ShadowToast.getTextOfLatestToast());

        button(activity, "pay").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        button(activity, "gameInfo").performClick();
        assertEquals("GameId:100 GamePkg:lmzh_cws", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h5ShellLoadsTheGameForTheUserAndPassesResults() {
        JYSLWebActivity activity = Robolectric.setupActivity(JYSLWebActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout root = activity.findViewById(activity.getResources().getIdentifier("fl_root", "id", activity.getPackageName()));
        WebView web = (WebView) root.getChildAt(0);
        assertEquals(HttpContract.SDK_H5GO + "?game_id=100&game_pkg=lmzh_cws&partner_id=171&game_version=69&user_id="
                + PrileLorConfig.sUid + "&token=" + PrileLorConfig.sToken,
                shadowOf(web).getLastLoadedUrl().replaceAll("&uuid=.*", ""));

        JyslSDK.getInstance().openIdCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:akresultcallback(17,{"));
    }
}
