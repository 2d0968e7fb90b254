/*
 * Drives the first screen through a Robolectric activity to show how a typed server address is
 * checked before any session starts. A bare hostname is refused with a toast and an emptied field,
 * and nothing is launched. An address with a port is split into host and port extras on the launch
 * intent, and the chosen button sets the orientation extra. A fresh instance of the screen then
 * shows the last accepted address again, so that text outlives the activity that took it.
 */
package com.galtenor.yungame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.galtenor.yungame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The client's first screen: the address typed, checked and handed to VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void anAddressWithAPortStartsVideoActivityWithBothAndAHostnameIsRefused() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText address = screen.findViewById(R.id.remote_addr);

        // A name without digits and dots fails the address check, so the click must not launch
        // anything.
        address.setText("cloud.example.com");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("not a valid ip address", ShadowToast.getTextOfLatestToast());
        // A refused entry also clears the field, so the next input starts empty.
        assertEquals("", address.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The host and the port are split at the colon, so this one input yields two separate
        // intent extras.
        address.setText("127.0.0.1:23456");
        screen.findViewById(R.id.submit_landscape).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // The host extra is a string and the port extra an int; getIntExtra falls back to 0 when
        // the extra is missing, so a dropped port shows up as 0 rather than an exception.
        assertEquals("127.0.0.1", started.getStringExtra("server_addr"));
        assertEquals(23456, started.getIntExtra("server_port", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, started.getIntExtra("screen_orientation", -1));

        // the next start offers the address again
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is a separate build of MainActivity, so the text must come from state kept outside
        // the first instance.
        assertEquals("127.0.0.1:23456", ((EditText) next.findViewById(R.id.remote_addr)).getText().toString());
    }
}
