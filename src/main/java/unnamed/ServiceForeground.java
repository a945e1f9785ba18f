/*
 * Takes the service out of the foreground state through the int-flag form of stopForeground, which
 * exists from API 24.
 */
package unnamed;

import android.app.Service;

public final class ServiceForeground {
    private ServiceForeground() {
    }

    // flags as Service.stopForeground(int): STOP_FOREGROUND_REMOVE removes the notice.
    public static void stop(final Service service, final int flags) {
        service.stopForeground(flags);
    }
}
