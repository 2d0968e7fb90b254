/*
 * Checks that R.string.app_name resolves to the expected name and that the manifest's application
 * label points at that same resource id.
 */
package com.galtenor.cloudapp.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appNameIsReadThroughTheRJavaId() {
        assertEquals("云游戏", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().labelRes, R.string.app_name);
    }
}
