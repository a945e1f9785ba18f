package com.elvotra.signalcore

import android.app.Notification
import android.content.Intent
import android.os.Process
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private fun service(intent: Intent? = null) =
        Robolectric.buildService(BotService::class.java, intent).create().also { it.startCommand(0, 1) }.get()

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Counts live threads named signal-bot, so a test can see how many threads the service
     * started.
     */
    private fun runThreads() = Thread.getAllStackTraces().keys.count { it.name == "signal-bot" && it.isAlive }

    // The page's view of the bot, through the bridge, once it runs.
    private fun runningBot(): MainActivity.Bridge {
        val b = bridge(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        if (!BotService.running) {
            config()
            service()
        }
        until { JSONObject(b.status()).getBoolean("running") }
        return b
    }

    @Test
    fun botRunsLauncherAndServesItsPage() {
        // Setting ANDROID_ID lets the status check compare the device field with a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        config()
        BotService.running = false
        val threads = runThreads()
        val service = service()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("Running", text(notice))
        assertEquals("Stop bot", notice.actions.single().title)
        val b = runningBot()
        // A second start command must not start another bot thread, so only one thread is added in
        // total.
        service.onStartCommand(null, 0, 2)
        assertEquals(threads + 1, runThreads())
        val status = JSONObject(b.status())
        assertEquals("customer", status.getString("edition"))
        assertEquals("dev-42", status.getString("device"))
        assertEquals(b.appUrl(), status.getString("url"))
        assertTrue(b.appUrl().startsWith("http://127.0.0.1:"))
        assertTrue(URL(b.appUrl()).readText().contains("scBack"))
        assertTrue(URL(b.appUrl() + "feed").readText().contains("Bot started"))
    }

    @Test
    fun alertButtonReachesLauncherAndClearsAlert() {
        val b = runningBot()
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Notifier.init(app)
        // The button's data yes:buy-1 travels in the action's broadcast. Sending that broadcast
        // reaches the bot, which logs it to the feed, and the alert is cancelled.
        Notifier.post("approve", "Buy?", "BTC", "buy-1", """[["Yes","yes:buy-1"]]""", false)
        val tap = shadowOf(notifications().getNotification("buy-1", 1).actions[0].actionIntent).savedIntent
        app.sendBroadcast(tap)
        until { notifications().getNotification("buy-1", 1) == null }
        assertTrue(URL(b.appUrl() + "feed").readText().contains("Button: yes:buy-1"))
    }

    @Test
    fun stoppedNoticeGivesReason() {
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { busy ->
            config("""{"port": ${busy.localPort}}""")
            val was = BotService.running
            BotService.running = false
            service()
            val notice = { notifications().getNotification(BotService.NOTE_ID)?.let(::text).orEmpty() }
            until { notice().startsWith("Stopped") }
            BotService.running = was
            assertTrue(notice().startsWith("Stopped: error: cannot serve on port ${busy.localPort}"))
        }
    }

    @Test
    fun stopButtonEndsServiceAndProcess() {
        // ACTION_STOP leaves the foreground, stops the service and kills the process, which
        // ShadowProcess records instead of carrying out.
        val service = service(Intent(app, BotService::class.java).setAction(BotService.ACTION_STOP))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun blockedBuildStopsAtOnce() {
        config()
        val was = BotService.running
        BotService.running = false
        // Inside repackaged the service stops itself on start and never marks itself running.
        repackaged {
            val service = service()
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(BotService.running)
        }
        BotService.running = was
    }
}
