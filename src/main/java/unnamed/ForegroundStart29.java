/*
 * Calls the three-argument Service.startForeground, which tags the foreground notice with a
 * service type; it exists only from API 29.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

// startForeground with a service type (API 29 and later).
public final class ForegroundStart29 {
    private ForegroundStart29() {
    }

    public static void start(final Service service, final int id, final Notification notification, final int type) {
        service.startForeground(id, notification, type);
    }
}
