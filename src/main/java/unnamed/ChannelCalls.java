/*
 * Creates and adjusts NotificationChannel objects through static calls. newChannel makes a
 * channel, and the setters change the channel they are given in place and return nothing. Their
 * settings count only before the channel is handed to
 * NotificationManager.createNotificationChannel, because the platform ignores most later changes.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

// Notification channel calls (API 26 and later; callers check the version).
public final class ChannelCalls {
    private ChannelCalls() {
    }

    // Called before each channel is made; a channel needs nothing set up beforehand.
    public static void prepare() {
    }

    // The quiet channel of the bot's ongoing status notice (BotService.CHANNEL).
    public static NotificationChannel botChannel() {
        // IMPORTANCE_LOW shows the notice without sound or a heads-up, and setShowBadge(false)
        // keeps it out of the launcher icon badge.
        final NotificationChannel channel = newChannel("bot", "Bot status", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }

    public static NotificationChannel newChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void enableVibration(final NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void disableVibration(final NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void clearSound(final NotificationChannel channel) {
        // A null sound with null attributes makes the channel play no sound at all.
        channel.setSound(null, null);
    }

    public static void enableLights(final NotificationChannel channel) {
        channel.enableLights(true);
    }
}
