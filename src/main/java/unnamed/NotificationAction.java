/*
 * Holds one button's settings in package-private final fields that NotificationBuilder.build reads
 * directly. Nothing is validated or copied, so the arrays and the bundle stay shared with the
 * caller.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.graphics.drawable.Icon;
import android.os.Bundle;

// One button of a notification, turned into a Notification.Action by NotificationBuilder.build.
// showsUserInterface has no platform counterpart and is not kept.
public final class NotificationAction {
    final Icon icon;
    final CharSequence title;
    final PendingIntent intent;
    final Bundle extras;
    final RemoteInput[] remoteInputs;
    /**
     * build adds remoteInputs first and then these, both through addRemoteInput; either array may
     * be null and then adds nothing.
     */
    final RemoteInput[] dataOnlyRemoteInputs;
    final boolean allowGeneratedReplies;
    /**
     * Passed to setSemanticAction unchanged, so it must be one of Notification.Action's
     * SEMANTIC_ACTION_ values to mean anything.
     */
    final int semanticAction;
    final boolean contextual;
    final boolean authRequired;

    public NotificationAction(final Icon icon, final CharSequence title, final PendingIntent intent, final Bundle extras,
                              final RemoteInput[] remoteInputs, final RemoteInput[] dataOnlyRemoteInputs,
                              final boolean allowGeneratedReplies, final int semanticAction,
                              final boolean showsUserInterface, final boolean contextual, final boolean authRequired) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
        this.extras = extras;
        this.remoteInputs = remoteInputs;
        this.dataOnlyRemoteInputs = dataOnlyRemoteInputs;
        this.allowGeneratedReplies = allowGeneratedReplies;
        this.semanticAction = semanticAction;
        this.contextual = contextual;
        this.authRequired = authRequired;
    }
}
