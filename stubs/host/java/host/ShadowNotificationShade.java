package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Host stand-in for the phone's notification shade, on top of Robolectric's ShadowNotificationManager
 * (which keeps the notifications): each notification posted (its title and text) or cancelled is
 * logged under the tag "notifications", as a person would see it appear and go.
 */
@Implements(NotificationManager.class)
public class ShadowNotificationShade extends ShadowNotificationManager {

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        Log.i("notifications", "posted " + tag + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        super.cancel(tag, id);
        Log.i("notifications", "cancelled " + tag);
    }
}
