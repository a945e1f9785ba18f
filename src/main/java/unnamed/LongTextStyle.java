/*
 * A mutable holder whose text NotificationBuilder passes to BigTextStyle.bigText.
 */
package unnamed;

// The expanded text of an alert, shown as Notification.BigTextStyle.
public final class LongTextStyle {
    public CharSequence text;
}
