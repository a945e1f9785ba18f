/*
 * Posts the bot's alerts, sorted into nine kinds, each with its own channel, icon, color, sound,
 * vibration and importance. init must run first: it keeps the application context that status,
 * post and cancel need, and each of them returns early without it. On Android O and newer, init
 * also creates one channel per kind. post builds a private notification with a title-only public
 * version, adds up to three buttons routed through ActionReceiver, and posts it either under its
 * tag with id 1 or with a fresh id from a counter. status reports the notification permission,
 * ringer, volume, Do Not Disturb and per-channel settings as a JSON string.
 */
package com.elvotra.signalcore

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AudioAttributesCalls
import unnamed.ChannelCalls
import unnamed.Checks
import unnamed.LongTextStyle
import unnamed.NotificationAction
import unnamed.NotificationBuilder
import unnamed.NotificationCheck
import unnamed.NotificationManagerHolder

object Notifier {

    @JvmStatic @Volatile var foreground = false

    /**
     * Set by init to the application context and null until then.
     */
    private var app: Context? = null
    /**
     * Ids for untagged alerts. incrementAndGet makes the first one 1001, well away from id 1 used
     * by tagged alerts and id 7 used by BotService.
     */
    private val next = AtomicInteger(1000)

    /**
     * These are used only to map a kind's importance to a pre-O priority in post.
     */
    internal const val LOW = NotificationManager.IMPORTANCE_LOW      // 2
    internal const val DEFAULT = NotificationManager.IMPORTANCE_DEFAULT // 3
    internal const val HIGH = NotificationManager.IMPORTANCE_HIGH // 4

    /**
     * A sound of 0 means the kind plays no sound and does not vibrate.
     */
    class Kind(
        val id: String,
        val name: String,
        val about: String,
        val icon: Int,
        val color: Int,
        val sound: Int,
        val vibrate: LongArray,
        val importance: Int,
    )

    /**
     * Part of every channel id. For example, "exit" becomes "sc_exit_v1". A channel's sound and
     * vibration are fixed once it is created, so changed settings need a new VERSION to take
     * effect.
     */
    private const val VERSION = "v1"

    fun channelId(kind: String): String {
        return "sc_${kind}_$VERSION"
    }

    /**
     * post falls back to the last entry for an unknown kind, so "info" must stay last.
     */
    val kinds: List<Kind> by lazy {
        listOf(
            Kind("entry", "Trades opened", "The bot or Claude opened a trade", R.drawable.ic_n_entry, 0xFF3EE6C8.toInt(),
                R.raw.snd_entry, longArrayOf(0, 60, 80, 60), HIGH),
            Kind("exit", "Profits and closes", "A trade closed in profit, or profit was taken", R.drawable.ic_n_exit, 0xFF4EE08A.toInt(),
                R.raw.snd_exit, longArrayOf(0, 40, 60, 40, 60, 90), HIGH),
            Kind("stop", "Stops and losses", "A trade hit its stop or closed at a loss", R.drawable.ic_n_stop, 0xFFFF5D6C.toInt(),
                R.raw.snd_stop, longArrayOf(0, 180, 120, 260), HIGH),
            Kind("claude", "Claude's moves", "Claude traded, managed a position or left a note", R.drawable.ic_n_claude, 0xFFA78BFA.toInt(),
                R.raw.snd_claude, longArrayOf(0, 50, 50, 50), DEFAULT),
            Kind("approve", "Approvals", "A trade waiting for your OK", R.drawable.ic_n_approve, 0xFFFFC857.toInt(),
                R.raw.snd_approve, longArrayOf(0, 90, 90, 90, 90, 160), HIGH),
            Kind("setup", "Signals and setups", "Strategy signals and pattern lab setups", R.drawable.ic_n_setup, 0xFF38BDF8.toInt(),
                R.raw.snd_setup, longArrayOf(0, 40, 120, 40), DEFAULT),
            Kind("price", "Price alerts and big moves", "Your price alerts and sudden moves", R.drawable.ic_n_price, 0xFFF59E0B.toInt(),
                R.raw.snd_price, longArrayOf(0, 70, 70, 70), HIGH),
            Kind("problem", "Problems", "Failed orders, loss limits, lost connection", R.drawable.ic_n_problem, 0xFFFF7A45.toInt(),
                R.raw.snd_problem, longArrayOf(0, 250, 150, 250, 150, 400), HIGH),
            Kind("info", "Other updates", "Everything else the bot tells you", R.drawable.ic_n_info, 0xFF7D8B99.toInt(),
                0, longArrayOf(0), LOW),
        )
    }

    private fun soundUri(context: Context, res: Int): Uri {
        val base = "android.resource://${context.packageName}/"
        return Uri.parse("$base$res")
    }

    private fun manager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * May run again on every service start. It overwrites the context and creates every channel
     * again with the same ids.
     */
    @JvmStatic
    fun init(context: Context) {
        app = context.applicationContext
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        for (kind in kinds) {
            ChannelCalls.prepare()
            val ch = ChannelCalls.newChannel(
                channelId(kind.id),
                kind.name,
                kind.importance,
                )
            ch.description = kind.about
            // Kinds with a sound get that sound plus their vibration pattern. A sound of 0, as in
            // "info", clears both.
            if (kind.sound != 0) {
                ch.setSound(soundUri(context, kind.sound), attrs)
                ChannelCalls.enableVibration(ch)
                ch.vibrationPattern = kind.vibrate
            } else {
                ChannelCalls.clearSound(ch)
                ChannelCalls.disableVibration(ch)
            }
            ChannelCalls.enableLights(ch)
            ch.lightColor = kind.color
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Returns "{}" before init. An exception stops the filling early, and whatever keys were
     * already put are still returned.
     */
    @JvmStatic
    fun status(): String {
        val context = app ?: return "{}"
        val json = JSONObject()
        try {
            json.put("enabled", NotificationCheck.areNotificationsEnabled(NotificationManagerHolder(context).manager))
            // Below API 33 there is no runtime notification permission, so it counts as granted.
            val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            json.put("permission", !needsPermission ||
                Checks.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ringerText = when (audio.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            }
            json.put("ringer", ringerText)
            json.put("volume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
            json.put("volume_max", audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))
            val nm = manager(context)
            // Any filter above INTERRUPTION_FILTER_ALL (priority only, none, or alarms) counts as
            // Do Not Disturb. The unknown value 0 does not.
            json.put("dnd", nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channels = JSONObject()
                for (kind in kinds) {
                    // A channel that no longer exists, or was never created, is left out of the
                    // map.
                    val ch = nm.getNotificationChannel(channelId(kind.id)) ?: continue
                    channels.put(
                        kind.id,
                        JSONObject()
                            .put("importance", ch.importance)
                            .put("sound", ch.sound != null),
                    )
                }
                json.put("channels", channels)
            }
        } catch (e: Exception) {
        }
        return json.toString()
    }

    @JvmStatic
    fun tzOffsetMinutes(): Int {
        val tz = TimeZone.getDefault()
        return tz.getOffset(System.currentTimeMillis()) / 60_000
    }

    // post one alert. returns false when it could not be shown (no context
    // yet or no notification permission).

    @JvmStatic
    fun post(kind: String, title: String, body: String, tag: String, actionsJson: String, silent: Boolean = false): Boolean {
        val context = app ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (Checks.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        // An unknown kind posts on the "info" channel. For example, "foo" uses sc_info_v1.
        // Category, however, is chosen below from the raw kind string.
        val ch = kinds.firstOrNull { it.id == kind } ?: kinds.last()
        // a tagged alert always reuses id 1, so a newer one replaces it
        val noteId = if (tag.isNotEmpty()) 1 else next.incrementAndGet()
        // Every alert uses request code 100, so they share one PendingIntent that opens the feed
        // tab.
        val contentPi = PendingIntent.getActivity(
            context,
            100,
            Intent(context, MainActivity::class.java)
                .putExtra("tab", "feed")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The collapsed text is the first line of the body, cut to 200 characters. For example,
        // "BTC long\nentry 64000" gives "BTC long".
        val brief = body.lineSequence().firstOrNull()?.take(200) ?: body
        // This builder produces the public version defined below.
        val publicBuilder = NotificationBuilder(context, channelId(ch.id))
        publicBuilder.notification.icon = ch.icon
        publicBuilder.color = ch.color
        publicBuilder.contentTitle = NotificationBuilder.limitLength("Signal Core")
        publicBuilder.contentText = NotificationBuilder.limitLength(title)
        // publicNote holds only the app name and title, and serves as the public version for views
        // that hide the body.
        val publicNote = publicBuilder.build()

        val expanded = NotificationBuilder(context, channelId(ch.id))
        expanded.notification.icon = ch.icon
        expanded.color = ch.color
        expanded.contentTitle = NotificationBuilder.limitLength(title)
        expanded.contentText = NotificationBuilder.limitLength(brief)
        val style = LongTextStyle()
        style.text = NotificationBuilder.limitLength(body)
        expanded.setStyle(style)
        expanded.notification.flags = expanded.notification.flags or Notification.FLAG_AUTO_CANCEL
        expanded.contentIntent = contentPi
        // Alerts of one kind share a group, for example "sc_stop".
        expanded.group = "sc_${ch.id}"
        expanded.visibility = Notification.VISIBILITY_PRIVATE
        expanded.publicVersion = publicNote
        // Priority only matters below Android O. From O on, the channel's importance decides
        // instead.
        expanded.priority = if (ch.importance == HIGH) {
                Notification.PRIORITY_HIGH
            } else if (ch.importance == LOW) {
                Notification.PRIORITY_LOW
            } else {
                Notification.PRIORITY_DEFAULT
            }
        expanded.category = if (kind == "problem") {
                "err"
            } else if (kind == "approve") {
                "reminder"
            } else {
                "status"
            }

        // Below O there are no channels, so the kind's sound, attributes and vibration go on the
        // notification itself. A silent post skips all of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ch.sound != 0 && !silent) {
            val note = expanded.notification
            note.sound = soundUri(context, ch.sound)
            note.audioStreamType = Notification.STREAM_DEFAULT
            note.audioAttributes = AudioAttributesCalls.build(
                AudioAttributesCalls.setUsage(AudioAttributesCalls.setContentType(AudioAttributesCalls.newBuilder(), AudioAttributes.CONTENT_TYPE_SONIFICATION), AudioAttributes.USAGE_NOTIFICATION)
            )
            expanded.notification.vibrate = ch.vibrate
        }

        if (silent) {
            expanded.silent = true
        }

        if (kind == "approve") {
            // An approval alert removes itself after 1,800,000 ms, which is 30 minutes.
            expanded.timeoutAfter = 1_800_000L
        }

        // buttons arrive as [label, data] pairs. the data rides back through
        // ActionReceiver to the launcher's button handler. capped at three.
        // a pair without data is skipped; a malformed one ends the list and
        // the alert still posts without the rest.
        try {
            // An actionsJson that is not a JSON array throws here, and the alert posts with no
            // buttons.
            val arr = JSONArray(actionsJson)
            val limit = minOf(arr.length(), 3)
            for (a in 0 until limit) {
                val pair = arr.getJSONArray(a)
                val label = pair.optString(0)
                val data = pair.optString(1)
                if (data.isEmpty()) continue
                // The request code (tag + data).hashCode() gives each distinct button its own
                // PendingIntent. The same tag and data reuse one, and FLAG_UPDATE_CURRENT
                // refreshes its extras.
                val pi = PendingIntent.getBroadcast(
                    context,
                    (tag + data).hashCode(),
                    Intent(context, ActionReceiver::class.java)
                        .setAction(ActionReceiver.ACTION)
                        .putExtra("data", data)
                        .putExtra("tag", tag),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                expanded.actions.add(NotificationAction(null, NotificationBuilder.limitLength(label), pi, Bundle(), null, null, true, Notification.Action.SEMANTIC_ACTION_NONE, true, false, true))
            }
        } catch (e: Exception) {}

        return try {
            // An empty tag posts untagged under a counter id. Alerts are keyed by tag and id 1, so
            // alerts with different tags coexist, and only the same tag replaces.
            manager(context).notify(if (tag.isEmpty()) null else tag, noteId, expanded.build())
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Removes the alert posted under this tag with id 1, which is the same pair ActionReceiver
     * cancels. Before init it does nothing.
     */
    @JvmStatic
    fun cancel(tag: String) {
        val context = app ?: return
        manager(context).cancel(tag, 1)
    }
}
