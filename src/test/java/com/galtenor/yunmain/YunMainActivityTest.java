package com.galtenor.yunmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galtenor.cloudapp.player.ShadowZMCAPlayerController;
import com.galtenor.internal.yunui.ui.TransparentActivity;
import com.galtenor.lbsdk.preferences.PreferencesHelper;
import com.galtenor.yungame.MainLoop;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.seltevo.bingf.lmzh_cws.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;


import host.CloudServer;

/** The app's start and its message jobs, through YunMainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class YunMainActivityTest {

    private ActivityController<YunMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        MainLoop.resetAppStatics();
    }

    @After
    public void tearDown() {
        // ends the session, so the next test's device is the last one
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs until the live session has received the text; returns its device. */
    private static ShadowZMCAPlayerController.Device runUntilReceived(final String text) throws InterruptedException {
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
                return device != null && !device.isDestroyed() && device.received().toString().contains(text);
            }
        });
        return ShadowZMCAPlayerController.lastDevice();
    }

    private YunMainActivity playing() throws InterruptedException {
        controller = Robolectric.buildActivity(YunMainActivity.class).setup();
        // the app answers the cloud's ready receipt once the session is up
        runUntilReceived("comm_type_wd_ready_recept");
        return controller.get();
    }

    @Test
    public void startPlaysTheCloudGameAndHidesTheLoadingOnSuccess() throws Exception {
        YunMainActivity activity = playing();
        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        assertEquals(activity.getPackageName(), device.homePackage);
        runUntilReceived("INIT_CALLBACK");
        final View loading = activity.findViewById(R.id.yun_main_loading);
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return loading.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aFullDownloadOpensTheLocalGameAndClosesCleanly() {
        PreferencesHelper.putInt(RuntimeEnvironment.getApplication(), "lebian_module_dloadinfo",
                "downloaded_size_float_progress", 100);
        controller = Robolectric.buildActivity(YunMainActivity.class).create();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void cloudLoginAndPayRequestsAreAnsweredWithAResult() throws Exception {
        playing();
        Intent request = new Intent("com.example.pay").putExtra("type", YunMainActivity.TYPE_PAY);
        ShadowZMCAPlayerController.lastDevice().dispatch(29, 7, 100, request.toUri(0), "");
        runUntilReceived("activity result 7");
    }

    @Test
    public void gameMessagesReachTheChannelSdkAndItsResultsGoBack() throws Exception {
        playing();
        ShadowZMCAPlayerController.lastDevice().report("{\"msgName\":\"LoginMsg\",\"data\":\"{}\"}");
        runUntilReceived("LOGIN_CALLBACK");
        ShadowZMCAPlayerController.lastDevice().report("{\"msgName\":\"PayMsg\",\"data\":\"{\\\"orderId\\\":\\\"o1\\\","
                + "\\\"productId\\\":\\\"p1\\\",\\\"productName\\\":\\\"gems\\\",\\\"productDesc\\\":\\\"60 gems\\\","
                + "\\\"serverId\\\":\\\"1\\\",\\\"serverName\\\":\\\"s1\\\",\\\"roleId\\\":\\\"r1\\\",\\\"roleName\\\":\\\"hero\\\","
                + "\\\"userId\\\":\\\"u1\\\",\\\"roleLevel\\\":3,\\\"price\\\":6.0,\\\"extension\\\":\\\"x\\\"}\"}");
        runUntilReceived("PAY_FAILURE");
    }

    @Test
    public void theGamesMomentsAreStoredAndOfferTheDownloadInTheirGroups() throws Exception {
        // A/B groups P1 (17: the dialog after the role is created) and P2 (18: after the aha moment)
        PrefsStore.put(RuntimeEnvironment.getApplication(), "select_ab_test_branch_17", 17);
        PrefsStore.put(RuntimeEnvironment.getApplication(), "select_ab_test_branch_18", 18);
        final YunMainActivity activity = playing();
        String role = "{\\\"serverId\\\":\\\"1\\\",\\\"serverName\\\":\\\"s1\\\",\\\"roleId\\\":\\\"r1\\\","
                + "\\\"roleName\\\":\\\"hero\\\",\\\"roleLevel\\\":\\\"1\\\",\\\"roleCreateTime\\\":\\\"1700000000\\\"}";
        ShadowZMCAPlayerController.lastDevice().report("{\"msgName\":\"CreateRoleMsg\",\"data\":\"" + role + "\"}");
        final Dialog dialog = waitForBeginDownloadDialog(activity, "game_create_role_moment");
        assertEquals(0, PrefsStore.getLong(activity, "game_aha_moment", 0));
        dialog.dismiss();

        ShadowZMCAPlayerController.lastDevice().report("{\"msgName\":\"EnterGameMsg\",\"data\":\"" + role + "\"}");
        assertEquals(dialog, waitForBeginDownloadDialog(activity, "game_aha_moment"));
    }

    /** Runs until the moment is stored and the begin-download dialog shows; returns the dialog. */
    private static Dialog waitForBeginDownloadDialog(final YunMainActivity activity, final String moment)
            throws InterruptedException {
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return PrefsStore.getLong(activity, moment, 0) != 0 && dialog != null && dialog.isShowing()
                        && activity.getString(R.string.yun_tip_begin_update).equals(
                        ((TextView) dialog.findViewById(R.id.kewan_message_view)).getText().toString());
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void turningThePhoneReconnectsAtTheTurnedSizeAndBack() throws Exception {
        playing();
        turnTo(1, "+land");
        waitForDisplay(true);
        turnTo(0, "+port");
        waitForDisplay(false);
    }

    /** The display's rotation and the configuration change, as Android delivers them. */
    private void turnTo(int rotation, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Runs until a new session streams a landscape (or portrait) display. */
    private static void waitForDisplay(final boolean landscape) throws InterruptedException {
        final int before = ShadowZMCAPlayerController.lastDevice().sessionId;
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
                int width = ReflectionHelpers.getField(device, "width");
                int height = ReflectionHelpers.getField(device, "height");
                return device.sessionId > before && !device.isDestroyed() && (width > height) == landscape;
            }
        });
    }

    @Test
    public void theLastOfThePlayTimeEndsTheSessionWithTheTimeOverNotice() throws Exception {
        PrefsStore.put(RuntimeEnvironment.getApplication(), "last_time", 1500L);
        YunMainActivity activity = playing();
        final ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return device.isDestroyed();
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().contains("体验时间已结束"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("enableReturnGame", 0));
        assertTrue(PrefsStore.getBoolean(activity, "play_time_over", false));
    }
}
