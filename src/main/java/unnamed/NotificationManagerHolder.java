/*
 * Fetches the NotificationManager system service once, when constructed, and keeps it in a public
 * final field for callers.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerHolder {
    public final NotificationManager manager;

    public NotificationManagerHolder(final Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
