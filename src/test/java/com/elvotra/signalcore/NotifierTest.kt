/*
 * Tests Notifier against Robolectric's NotificationManager. Before each test the
 * POST_NOTIFICATIONS permission is granted and init creates the channels, so post works unless a
 * test takes the permission away. Each alert is posted with a kind, a title, a body, a tag and a
 * JSON list of buttons.
 */
package com.elvotra.signalcore

import android.Manifest
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.init(app)
    }

    @Test
    fun initMakesOneChannelPerKind() {
        // There is one channel for each entry in Notifier.kinds; the entry kind's channel has a
        // sound and the info kind's has none.
        val channels = notifications().notificationChannels.associateBy { it.id }
        assertEquals(Notifier.kinds.size, channels.size)
        assertTrue(channels.getValue("sc_entry_v1").sound != null)
        assertNull(channels.getValue("sc_info_v1").sound)
    }

    @Test
    fun postShowsAlertOnItsKindsChannel() {
        assertTrue(Notifier.post("stop", "Stopped out", "BTC hit its stop\nmore", "", "[]", false))
        val n = notifications().allNotifications.last()
        assertEquals("sc_stop_v1", n.channelId)
        assertEquals(R.drawable.ic_n_stop, n.smallIcon.resId)
        assertEquals("Stopped out", n.extras.getString(Notification.EXTRA_TITLE))
        // The collapsed text is the body's first line, and the expanded big text keeps the whole
        // body.
        assertEquals("BTC hit its stop", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("BTC hit its stop\nmore", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // An unknown kind falls back to the info channel.
        Notifier.post("nonsense", "t", "b", "", "[]", false)
        assertEquals("sc_info_v1", notifications().allNotifications.last().channelId)
    }

    @Test
    fun taggedAlertsReuseIdOneAndUntaggedCountFrom1001() {
        Notifier.post("info", "a", "b", "trade", "[]", false)
        Notifier.post("info", "c", "d", "trade", "[]", false)
        // Tagged alerts use id 1 under their tag, so the second post with tag trade replaces the
        // first; untagged alerts get ids above 1000.
        assertEquals("c", notifications().getNotification("trade", 1).extras.getString(Notification.EXTRA_TITLE))
        Notifier.post("info", "e", "f", "", "[]", false)
        val ids = notifications().activeNotifications.map { it.id }
        assertTrue(ids.any { it > 1000 })
        Notifier.cancel("trade")
        assertNull(notifications().getNotification("trade", 1))
    }

    @Test
    fun buttonsReadFromFirstThreeEntriesOnly() {
        // Buttons are [title, data] pairs, and only the first three are read. a has empty data and
        // is dropped, and d is the fourth, which leaves b and c.
        Notifier.post("approve", "OK?", "trade", "ok", """[["a",""],["b","x"],["c","y"],["d","z"]]""", false)
        val n = notifications().getNotification("ok", 1)
        assertEquals(listOf("b", "c"), n.actions.map { it.title.toString() })
        // An approve alert times out after 1,800,000 ms, which is thirty minutes.
        assertEquals(1_800_000L, n.timeoutAfter)
        val tap = shadowOf(n.actions[0].actionIntent).savedIntent
        assertEquals(ActionReceiver.ACTION, tap.action)
        assertEquals("x", tap.getStringExtra("data"))
    }

    @Test
    fun postFailsWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(Notifier.post("info", "a", "b", "", "[]", false))
    }
}
