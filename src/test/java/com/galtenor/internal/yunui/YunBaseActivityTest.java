/*
 * Robolectric tests of the cloud game activity's overlay behaviour. Download progress broadcasts
 * move the floating window's percentage and unlock benefit tiers, and a restart broadcast shows
 * the restart prompt. The quality dialog saves a bitrate and broadcasts it, five quick taps on the
 * float logo copy the Android ID, and a download error shows a failure dialog. setUp resets the
 * static and stored state each test depends on, then builds and resumes an activity. Helpers send
 * package-prefixed broadcasts, reach the private float logo by reflection and simulate taps.
 */
package com.galtenor.internal.yunui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.internal.yunui.ui.dialog.YunCustomDialog;
import com.galtenor.internal.yunui.ui.dialog.YunRestartDialog;
import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.yungame.weiduan.extension.CloudProvider;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yunmain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YunBaseActivityTest {

    /** YunBaseActivity is abstract in use; its app subclass belongs to the main screen. */
    public static class TestActivity extends YunBaseActivity {
    }

    private Application app;
    private TestActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static: an earlier test's start may have turned benefits off for the process.
        BenefitsHelper.showBenefits = true;
        // What the manifest's CloudProvider does at process start; Robolectric creates no providers.
        Robolectric.setupContentProvider(CloudProvider.class);
        // The update service offers nothing, so only the test's own broadcasts move the figures.
        LebianSdk.setUpdateSize(0, 0);
        // Group Q1 (19) withholds the restart prompt; an earlier test's A/B answer may have set it.
        PrefsStore.put(app, "select_ab_test_branch_19", -1);
        // setup drives the activity through create, start and resume; idle then runs whatever that
        // posted.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
    }

    /**
     * Runs tasks already due on the main looper without moving the paused clock forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras are long values and are added only when a key is given, so a null key sends the
     * broadcast without that extra. Idling afterwards lets receivers run before the caller
     * asserts.
     */
    private void send(String action, String key1, long value1, String key2, long value2) {
        Intent intent = new Intent(app.getPackageName() + action);
        if (key1 != null) intent.putExtra(key1, value1);
        if (key2 != null) intent.putExtra(key2, value2);
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Reaches the private float window, then its mLogoView, which is declared on the window's
     * superclass; renaming either field breaks every test that taps the logo.
     */
    private View floatView() throws Exception {
        Field field = YunBaseActivity.class.getDeclaredField("mProgressFloatWindow");
        field.setAccessible(true);
        Object window = field.get(activity);
        Field logo = window.getClass().getSuperclass().getDeclaredField("mLogoView");
        logo.setAccessible(true);
        return (View) logo.get(window);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void progressMovesFloatWindowAndUnlocksBenefits() throws Exception {
        BenefitsHelper.attachBenefits(Benefits.parse(
                "{\"data\":[{\"type\":1,\"code\":\"A30\",\"progress\":30},{\"type\":1,\"code\":\"B70\",\"progress\":70}]}"));
        Benefits benefits = BenefitsHelper.benefits().getValue();
        activity.showFloatWindow(activity);
        TextView percent = floatView().findViewById(R.id.lebian_float_progress_text);

        // 400 of 1000 is 40%, past A30's 30 but short of B70's 70, so only the first item changes
        // to state 1.
        send(".action.downloadcomponent.downloaded", "downloaded", 400, "size", 1000);
        assertEquals("40%", percent.getText().toString());
        assertEquals(1, benefits.items.get(0).getState());
        assertEquals(0, benefits.items.get(1).getState());

        // A progress report without a size must not read as "fully downloaded".
        send(".action.downloadcomponent.downloaded", "downloaded", 500, null, 0);
        // Unchanged from the previous 40%, and B70 stays locked even though 500 would be half of
        // the earlier size.
        assertEquals("40%", percent.getText().toString());
        assertEquals(0, benefits.items.get(1).getState());

        send(".action.downloadcomponent.downloaded", "downloaded", 700, "size", 1000);
        // 700 of 1000 reaches exactly 70%, which is enough to unlock B70.
        assertEquals("70%", percent.getText().toString());
        assertEquals(1, benefits.items.get(1).getState());
    }

    @Test
    public void updateReadyShowsRestartPromptPerRestartType() {
        send("com.galtenor.open.action.restart", null, 0, null, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof YunRestartDialog);
        assertTrue(dialog.isShowing());
        // RESTART_TYPE 1 with a RESTART_DELAY_TIME of 300 s offers a restart in 5 minutes.
        assertEquals(app.getString(R.string.yun_restart_after_time, 5), text(dialog, R.id.kewan_negative_view));
        dialog.dismiss();

        // During a battle the prompt becomes "restart after the battle".
        TestActivity fighting = Robolectric.buildActivity(TestActivity.class).setup().get();
        fighting.setGameBattleStatus(YunBaseActivity.BATTLING);
        idle();
        fighting.showRestartDialog(true, false, false);
        assertEquals(app.getString(R.string.yun_restart_after_game),
                text(ShadowDialog.getLatestDialog(), R.id.kewan_negative_view));
    }

    @Test
    public void qualityButtonStoresBitrateAndSendsQualityBroadcast() throws Exception {
        activity.showFloatWindow(activity);
        View logo = floatView();
        tap(logo);
        // Moves the clock 500 ms so that delayed work posted by the tap can run before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_quality_super).performClick();
        idle();

        // A value of 0 would mean nothing was stored.
        int stored = PreferenceManager.getDefaultSharedPreferences(app).getInt("user_bitrate", 0);
        assertEquals(com.galtenor.yunmain.config.YunConfig.BITRATE_SUPER, stored);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        // Keeps the last quality broadcast; if none was sent, last stays null and the final
        // assertion throws.
        for (Intent intent : sent) {
            if ("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY".equals(intent.getAction())) last = intent;
        }
        assertEquals(stored, last.getIntExtra("quality", 0));
    }

    @Test
    public void fiveQuickTapsCopyAndroidId() throws Exception {
        activity.showFloatWindow(activity);
        View logo = floatView();
        // The five taps go out back to back, and the clock does not move until the idle below.
        for (int i = 0; i < 5; i++) {
            tap(logo);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must match getAndroidId's value for this app.
        assertEquals(com.galtenor.yungame.weiduan.utils.YunGameUtils.getAndroidId(app),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void errorBroadcastShowsDownloadFailedDialog() {
        Intent error = new Intent(app.getPackageName() + "com.galtenor.open.downloadcomponent.error");
        // Sent with the error; the assertions look only at the texts of the message and the
        // positive button.
        error.putExtra("errorCode", 20001);
        app.sendBroadcast(error);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof YunCustomDialog);
        assertEquals(app.getString(R.string.yun_download_error), text(dialog, R.id.kewan_message_view));
        assertEquals(app.getString(R.string.yun_restart_yun_game), text(dialog, R.id.kewan_positive_view));
    }

    /**
     * A down and an up 20 ms apart at (1, 1), dispatched straight to the view, so they reach its
     * touch handling as a tap without layout or hit testing.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
