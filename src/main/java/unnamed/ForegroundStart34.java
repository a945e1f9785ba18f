/*
 * Passes all four arguments unchanged to ForegroundStart29.start, so the type given here reaches
 * Service.startForeground as is, with no check in this class.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

// startForeground for API 34 and later, where the type must be one the service may use.
public final class ForegroundStart34 {
    private ForegroundStart34() {
    }

    public static void start(final Service service, final int id, final Notification notification, final int type) {
        ForegroundStart29.start(service, id, notification, type);
    }
}
