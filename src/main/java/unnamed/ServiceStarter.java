/*
 * Starts the service as a foreground service, which must then call startForeground within a few
 * seconds of starting.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    // API 26 and later.
    public static void startForeground(final Context context, final Intent intent) {
        context.startForegroundService(intent);
    }
}
