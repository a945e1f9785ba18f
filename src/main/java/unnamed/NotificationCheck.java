/*
 * Asks the given NotificationManager whether the user currently lets this app post notifications
 * at all.
 */
package unnamed;

import android.app.NotificationManager;

public final class NotificationCheck {
    private NotificationCheck() {
    }

    public static boolean areNotificationsEnabled(final NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
