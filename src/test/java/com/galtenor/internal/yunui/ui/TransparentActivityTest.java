/*
 * Robolectric tests of the download screen. Each starts the activity with 100 MB in total and 20
 * MB done and reads the download dialog it shows. One checks that the dialog tracks the update
 * service over a simulated second and that the back button finishes the activity. The other checks
 * that a disabled back button ignores a tap.
 */
package com.galtenor.internal.yunui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.internal.yunui.ui.dialog.YunDownloadingDialog;
import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.yunmain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {
    /**
     * 1024 * 1024 = 1,048,576 bytes; because MB is long, products such as 100 * MB are computed as
     * long.
     */
    private static final long MB = 1024 * 1024;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private TransparentActivity start(int enableReturnGame) {
        Intent intent = new Intent(app, TransparentActivity.class);
        intent.putExtra("size", 100 * MB);
        intent.putExtra("downloaded", 20 * MB);
        // 1 enables the return-to-game button in the first test, and 2 disables it in the second.
        intent.putExtra("enableReturnGame", enableReturnGame);
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadDialogFollowsTheServiceAndGoesBackToGame() {
        // The service's own figures match the intent's, so both sources start at 20 of 100 MB.
        LebianSdk.setUpdateSize(100 * MB, 20 * MB);
        TransparentActivity activity = start(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof YunDownloadingDialog);
        // 20 MB of 100 MB gives 20%.
        assertEquals("20%", text(dialog, R.id.textProgress));
        assertEquals("20.0MB/100.0MB", text(dialog, R.id.progress_msg));

        // The screen asks for full speed: each second of the service adds 4 MB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 20 + 4 = 24 MB of 100, shown as 24%, as 24.0MB/100.0MB and as a bar value of 24.
        assertEquals("24%", text(dialog, R.id.textProgress));
        assertEquals("24.0MB/100.0MB", text(dialog, R.id.progress_msg));
        assertEquals(24, ((ProgressBar) dialog.findViewById(R.id.kewan_dl_progress_bar)).getProgress());

        dialog.findViewById(R.id.tv_back_game).performClick();
        assertTrue(activity.isFinishing());
        // Cancels the download this test left running.
        LebianSdk.cancelHotUpdateDownload(app);
    }

    @Test
    public void cannotGoBackWhenReturnIsDisabled() {
        TransparentActivity activity = start(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View back = dialog.findViewById(R.id.tv_back_game);
        assertFalse(back.isEnabled());
        assertEquals(app.getString(R.string.yun_wait_download), text(dialog, R.id.tv_back_game));
        long now = SystemClock.uptimeMillis();
        // Real touch events are used instead of performClick, because performClick runs a listener
        // even on a disabled view while touches do not.
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(activity.isFinishing());
        assertTrue(dialog.isShowing());
    }
}
