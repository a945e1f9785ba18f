/*
 * Tests the boot receiver and the edition's package check directly, without opening an activity.
 */
package com.elvotra.signalcore

import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @Test
    fun bootStartsServiceOnlyWhenConfigured() {
        // The receiver starts BotService only for BOOT_COMPLETED and only once config exists;
        // screen-on is ignored even with config present.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        config()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(BotService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun editionBlocksAnotherPackage() {
        assertFalse(Edition.blocked(app))
        // A ContextWrapper that reports a different package name is enough to make blocked return
        // true.
        assertTrue(Edition.blocked(object : ContextWrapper(app) {
            override fun getPackageName() = "com.example.repackaged"
        }))
    }
}
