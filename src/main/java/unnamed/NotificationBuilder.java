/*
 * Callers fill the public fields, optionally attach a LongTextStyle, then call build. build copies
 * everything into a fresh Notification.Builder in one pass and returns a new Notification on each
 * call. The API checks sit inside build, so callers set every field whatever the device; the
 * channel id, timeout, silence and foreground behaviour are applied only where the platform has
 * them.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

// Collects a notification's fields and builds it with Notification.Builder. The icon, flags,
// and (before API 26) sound, audio attributes and vibration are read from `notification`.
public final class NotificationBuilder {
    private static final int MAX_LENGTH = 5 * 1024;

    /**
     * build reads only icon, flags, sound, audioAttributes and vibrate from this object; the
     * object itself is never returned.
     */
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int foregroundBehavior;
    public String group;
    public int visibility;
    public Notification publicVersion;
    public int priority;
    public String category;
    public boolean silent;
    public long timeoutAfter;
    private final Context context;
    private final String channelId;
    private LongTextStyle style;

    public NotificationBuilder(final Context context, final String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Null, and text of up to 5 × 1024 = 5120 characters, come back unchanged; a 6000-character
     * text comes back as its first 5120.
     */
    public static CharSequence limitLength(final CharSequence text) {
        return (text == null || text.length() <= MAX_LENGTH) ? text : text.subSequence(0, MAX_LENGTH);
    }

    public void setStyle(final LongTextStyle style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // The channel constructor exists only from API 26; on earlier devices channelId is unused
        // and sound comes from the notification itself further down.
        final Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        b.setSmallIcon(notification.icon)
            .setColor(color)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setGroup(group)
            .setVisibility(visibility)
            .setPublicVersion(publicVersion)
            .setPriority(priority)
            .setCategory(category);
        if (style != null) {
            b.setStyle(new Notification.BigTextStyle().bigText(style.text));
        }
        for (final NotificationAction a : actions) {
            final Notification.Action.Builder ab = new Notification.Action.Builder(a.icon, a.title, a.intent)
                .addExtras(a.extras)
                .setAllowGeneratedReplies(a.allowGeneratedReplies);
            for (final RemoteInput[] inputs : new RemoteInput[][] {a.remoteInputs, a.dataOnlyRemoteInputs}) {
                if (inputs != null) {
                    for (final RemoteInput input : inputs) {
                        ab.addRemoteInput(input);
                    }
                }
            }
            // Each action setter below exists only from the API in its check (28, 29 and 31);
            // older devices build the action without that setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ab.setSemanticAction(a.semanticAction);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ab.setContextual(a.contextual);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ab.setAuthenticationRequired(a.authRequired);
            }
            b.addAction(ab.build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel carries sound and vibration, so only the timeout is set;
            // before that, the notification must carry them itself.
            b.setTimeoutAfter(timeoutAfter);
        } else {
            b.setSound(notification.sound, notification.audioAttributes).setVibrate(notification.vibrate);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // foregroundBehavior takes one of Notification's FOREGROUND_SERVICE_ constants and
            // matters only for a service's foreground notice.
            b.setForegroundServiceBehavior(foregroundBehavior);
            b.setSilent(silent);
        } else if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The platform's way to keep a grouped alert quiet before setSilent existed.
            b.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        return b.build();
    }
}
