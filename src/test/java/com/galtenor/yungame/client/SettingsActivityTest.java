/*
 * Checks how the settings screen saves its fields into default SharedPreferences through
 * Robolectric. A save checks every field first and writes either all of them or none. A rotation
 * outside the four right angles is refused with its own toast, and a bitrate that does not fit an
 * int is refused as an invalid number. In both refusals the values saved earlier stay in place.
 */
package com.galtenor.yungame.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galtenor.yungame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void saveWritesFieldsAndRefusesOddRotation() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ((EditText) activity.findViewById(R.id.input_bitrate)).setText("4000000");
        ((EditText) activity.findViewById(R.id.camera_rotation)).setText("90");
        // Both fields are valid here, so both keys are written and the success toast is shown.
        activity.findViewById(R.id.settings_save).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(90, preferences.getInt("pref_camera_orientation", -1));
        assertEquals(4000000, preferences.getInt("pref_bitrate", -1));

        ((EditText) activity.findViewById(R.id.input_bitrate)).setText("5000000");
        ((EditText) activity.findViewById(R.id.camera_rotation)).setText("45");
        // 45 is not one of 0, 90, 180 or 270, so the save is refused and the bitrate typed in the
        // same form is not written either.
        activity.findViewById(R.id.settings_save).performClick();
        assertEquals("camera orientation must be 0/90/180/270", ShadowToast.getTextOfLatestToast());
        assertEquals(90, preferences.getInt("pref_camera_orientation", -1));
        // The bitrate is still 4000000 even though 5000000 was valid, which proves a save writes
        // all fields or none.
        assertEquals(4000000, preferences.getInt("pref_bitrate", -1));

        // A bitrate beyond int range is refused with a message, and nothing is saved.
        ((EditText) activity.findViewById(R.id.camera_rotation)).setText("180");
        ((EditText) activity.findViewById(R.id.input_bitrate)).setText("5000000000");
        // 5000000000 is above Integer.MAX_VALUE, 2147483647, so parsing it as an int fails even
        // though the digits are well formed.
        activity.findViewById(R.id.settings_save).performClick();
        assertEquals("invalid number", ShadowToast.getTextOfLatestToast());
        // The valid rotation 180 typed with the bad bitrate is not stored; 90 from the first save
        // remains.
        assertEquals(90, preferences.getInt("pref_camera_orientation", -1));
    }
}
