/*
 * Hosts the Python bot as a foreground service. onStartCommand posts an ongoing notification,
 * enters the foreground through a call chosen by SDK level, and then, unless Edition.blocked is
 * true, takes a partial wake lock and runs launcher.run on its own thread. The companion's
 * volatile running flag stops a repeated start from launching a second run while one is active,
 * and restart checks it. When run returns or throws, the flag is cleared and the same notification
 * is replaced with a "Stopped" text. The Stop action removes the notification and kills the
 * process.
 */
package com.elvotra.signalcore

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlin.concurrent.thread
import unnamed.ChannelCalls
import unnamed.ForegroundStart29
import unnamed.ForegroundStart34
import unnamed.NotificationAction
import unnamed.NotificationBuilder
import unnamed.ServiceForeground
import unnamed.ServiceStarter

class BotService : Service() {

    /**
     * Partial wake lock for the current run, or null before the first run.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Builds both the "Running" notification and the later "Stopped" one, and both are posted
     * under NOTE_ID, so the second replaces the first.
     */
    private fun notification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelCalls.prepare()
            nm.createNotificationChannel(ChannelCalls.botChannel())
        }

        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, since they are
        // built in one call.
        val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Targets this same service with ACTION_STOP, which the first branch of onStartCommand
        // handles.
        val stop = PendingIntent.getService(
                this,
                1,
                Intent(this, BotService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationBuilder(this, CHANNEL)
        builder.notification.icon = R.drawable.ic_n_core
        builder.color = 0xFF3EE6C8.toInt()
        builder.contentTitle = NotificationBuilder.limitLength("Signal Core")
        builder.contentText = NotificationBuilder.limitLength(text)
        // FLAG_ONGOING_EVENT keeps the user from swiping the bot notification away while it runs.
        builder.notification.flags = builder.notification.flags or Notification.FLAG_ONGOING_EVENT
        builder.contentIntent = open
        builder.actions.add(NotificationAction(null, "Stop bot", stop, Bundle(), null, null, true, Notification.Action.SEMANTIC_ACTION_NONE, true, false, false))
        builder.foregroundBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE
        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Killing the process also ends the thread running launcher.run, since that thread lives
        // in this process.
        if (intent?.action == ACTION_STOP) {
            ServiceForeground.stop(this, STOP_FOREGROUND_REMOVE)

            stopSelf()
            Process.killProcess(Process.myPid())

            return START_NOT_STICKY
        }

        // Every start except Stop reaches a foreground call before any return below, including the
        // blocked path, as a service started with a foreground start must do promptly.
        val foregroundNotification = notification("Running")

        // API 34 and up passes the special-use type, 29 to 33 passes the none type, and older
        // versions use the two-argument startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundStart34.start(
                this,
                NOTE_ID,
                foregroundNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundStart29.start(
                this,
                NOTE_ID,
                foregroundNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE,
            )
        } else {
            startForeground(NOTE_ID, foregroundNotification)
        }

        // Runs before the bot starts, so Notifier has its context and channels before any alert is
        // posted.
        Notifier.init(this)

        // A blocked start leaves the foreground and stops without touching running or launching
        // the bot.
        if (Edition.blocked(this)) {
            ServiceForeground.stop(this, STOP_FOREGROUND_REMOVE)

            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated starts, including a sticky restart, arrive here while the thread may still be
        // running. Only a start that finds running false launches a run.
        if (!running) {
            running = true

            val power = getSystemService(Context.POWER_SERVICE) as PowerManager

            // A lock left held by an earlier run is freed before the new one replaces it.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SignalCore::bot",
            ).apply {
                // Not reference counted, so one release frees it however many times acquire ran.
                // It is held with no timeout until onDestroy or the next run.
                setReferenceCounted(false)
                acquire()
            }

            val dir = filesDir.absolutePath

            // launcher.run blocks this thread for the whole life of the bot. Its return value, or
            // the error text, becomes result.
            thread(name = "signal-bot") {
                if (!Python.isStarted()) {
                    Python.start(AndroidPlatform(this))
                }
                val result = try {
                    Edition.configure(this)
                    Python.getInstance()
                        .getModule("launcher")
                        .callAttr("run", dir)
                        .toString()
                } catch (t: Throwable) {
                    "error: ${t.message ?: t.toString()}"
                }

                // Cleared once run returns, so restart can launch it again. The wake lock stays
                // held until onDestroy or the next run.
                running = false
                // Replaces the text of the foreground notification. For example, a 300-character
                // error shows only its first 120 characters after "Stopped: ".
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.notify(
                    NOTE_ID,
                    notification("Stopped: ${result.take(120)}"),
                )
            }
        }

        // START_STICKY lets the system recreate the service with a null intent, which takes the
        // normal start path above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        val lock = wakeLock
        if (lock != null && lock.isHeld) {
            lock.release()
        }

        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "bot"

        const val ACTION_STOP = "com.exampledev.signalcore.STOP"

        const val NOTE_ID = 7

        /**
         * Written by the bot thread and read on the main thread in onStartCommand and restart, so
         * it is volatile.
         */
        @Volatile
        var running = false

        /**
         * On O and newer it goes through ServiceStarter.startForeground. Older versions use a
         * plain startService.
         */
        fun start(context: Context) {
            val intent = Intent(context, BotService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceStarter.startForeground(context, intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Starts the service only when no run is active. Otherwise the call does nothing.
         */
        fun restart(context: Context) {
            if (!running) start(context)
        }
    }
}
