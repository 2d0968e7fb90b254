/*
 * Checks that AbTestUtils reads its values from YunConfig and falls back to the caller's default
 * for unknown keys. It also checks that the result of isEnableAndInAbTestList is stored in
 * PrefsStore under enable_and_list_ plus the key, and read back from there afterwards.
 */
package com.galtenor.yungame.weiduan.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.yunmain.config.YunConfig;
import com.galtenor.yungame.weiduan.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbTestUtilsTest {

    @Test
    public void configValuesAreReadFromYunConfigAndMissingOnesFallBack() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(YunConfig.RESTART_POPUP_KEEP_TIME, AbTestUtils.getAbConfigInt(context, "RESTART_POPUP_KEEP_TIME", 0));
        assertEquals(7, AbTestUtils.getAbConfigInt(context, "NO_SUCH_KEY", 7));
        // DOWNLOAD_DELAY_TIME counts as switched off, while the low-speed popup switch counts as
        // on.
        assertFalse(AbTestUtils.enableAbTest(context, "DOWNLOAD_DELAY_TIME"));
        assertTrue(AbTestUtils.enableAbTest(context, AbTestUtils.ENABLE_LOW_SPEED_POPUP_AB_TEST));
    }

    @Test
    public void enabledSwitchInTheBranchListIsRememberedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        String key = AbTestUtils.ENABLE_SCREEN_QUALITY_AB_TEST;
        assertTrue(AbTestUtils.isEnableAndInAbTestList(context, key));
        // A first true answer stores 1. After the stored value is set to 0 the same key answers
        // false, so later calls go by the store.
        assertEquals(1, PrefsStore.getInt(context, "enable_and_list_" + key, -1));
        PrefsStore.put(context, "enable_and_list_" + key, 0);
        assertFalse(AbTestUtils.isEnableAndInAbTestList(context, key));
        assertFalse(AbTestUtils.isEnableAndInAbTestList(context, "SHOW_ERROR_MSG"));
    }
}
