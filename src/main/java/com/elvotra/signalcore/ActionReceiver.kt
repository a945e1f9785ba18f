/*
 * Runs the action of a tapped alert button. For its own action, it reads the button's data and
 * hands it to the button function of the launcher Python module on a background thread. When the
 * alert carries a tag, it then cancels that tagged notification. goAsync keeps the broadcast open
 * until the thread calls finish on either branch.
 */
package com.elvotra.signalcore

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlin.concurrent.thread

class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return

        // An intent with no data returns before goAsync, so no pending result is left open.
        val data = intent.getStringExtra("data") ?: return
        val tag = intent.getStringExtra("tag") ?: ""
        val pending = goAsync()

        thread(name = "alert-button") {
            try {
                // The check lets this run whether or not BotService already started the
                // interpreter in this process.
                if (!Python.isStarted()) {
                    Python.start(AndroidPlatform(context))
                }

                Python.getInstance().getModule("launcher").callAttr("button", data)
            } catch (t: Throwable) {
                // a failed call still clears a tagged alert below
            }
            if (tag.isEmpty()) {
                pending.finish()
            } else {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // tagged alerts are posted with id 1
                nm.cancel(tag, 1)

                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION = "com.exampledev.signalcore.ALERT_BUTTON"
    }
}
