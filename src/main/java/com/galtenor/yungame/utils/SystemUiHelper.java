/*
 * Puts an activity's window into sticky immersive fullscreen. enableImmersiveMode sets the flags
 * on the decor view once, then a visibility listener sets them again each time the system clears
 * the fullscreen flag.
 */
package com.galtenor.yungame.utils;

import android.app.Activity;
import android.view.View;

public class SystemUiHelper {

    public static void enableImmersiveMode(Activity activity) {
        if(activity == null) {
            // A null activity is rejected up front rather than failing later at getWindow.
            throw new IllegalArgumentException("Invalid activity");
        }
        final View decorView = activity.getWindow().getDecorView();
        // Hide the system bars and lay the content out fullscreen
        setFullscreenFlags(decorView);

        // Re-apply the flags whenever the system clears the fullscreen flag
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // The listener receives the new visibility flags, and a clear FULLSCREEN bit means
                // the bars are showing again.
                if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setFullscreenFlags(decorView);
                }
            }
        });
    }

    public static void setFullscreenFlags(View v) {
        // The LAYOUT flags place content behind the bars, the HIDE_NAVIGATION and FULLSCREEN flags
        // hide them, and IMMERSIVE_STICKY keeps them hidden except for a brief reveal on swipe.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
