/*
 * Robolectric tests that drive MainActivity the way a user would. Each test opens it through the
 * launch intent or a deep link, calls the page's bridge methods, answers any file dialogs it
 * starts, and then reads the WebView shadow for the last loaded URL or evaluated script.
 * config.json in the files dir and the static BotService.running flag are shared between tests, so
 * tests rewrite or delete the file and restore the flag. Results that come later are awaited with
 * until instead of being asserted at once.
 */
package com.elvotra.signalcore

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import licence.LicenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The package manager's launch intent for this app; the !! fails the test outright if none
     * resolves.
     */
    private val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * setup drives the activity through create, start, resume and visible before returning the
     * controller.
     */
    private fun open(intent: Intent = launch) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun url(a: MainActivity) = shadowOf(web(a)).lastLoadedUrl
    /**
     * orEmpty turns "no script yet" into an empty string, so contains and startsWith fail the
     * check instead of throwing.
     */
    private fun js(a: MainActivity) = shadowOf(web(a)).lastEvaluatedJavascript.orEmpty()
    /**
     * nextStartedService removes the intent it returns, so each call sees the next started
     * service, and null means none is left.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    // Answers the dialog the activity opened last: the file picked or saved, or cancelled (null).
    private fun pick(a: MainActivity, file: File?): Intent {
        // nextStartedActivityForResult consumes that request, and receiveResult delivers the
        // answer to the activity under the same request. The request is returned so callers can
        // check its action.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(asked, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            file?.let { Intent().setData(Uri.fromFile(it)) })
        return asked
    }

    /**
     * Exports a backup, answers the save dialog with saved.tgz in the cache dir, and waits for the
     * page to report success. The file is returned for a later import.
     */
    private fun backup(a: MainActivity) = File(app.cacheDir, "saved.tgz").also {
        bridge(a).exportBackup()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(a, it).action)
        until { js(a).contains("OK: saved") }
    }

    @Test
    fun opensOnEachPage() {
        val intent = launch
        // Inside repackaged the page opens at #modified. With no config the import page opens and
        // no service starts; once config is written the start page opens and BotService is
        // started.
        repackaged { assertEquals("file:///android_asset/start.html#modified", url(open(intent).get())) }
        assertEquals("file:///android_asset/start.html#import", url(open().get()))
        assertEquals(null, started())
        config()
        assertEquals("file:///android_asset/start.html#starting", url(open().get()))
        assertEquals(BotService::class.java.name, started())
    }

    @Test
    fun importsConfigOrBackupOnFirstRun() {
        // The name mine marks this config, so the file can be checked for it after the backup is
        // brought back.
        config("""{"port": 0, "name": "mine"}""")
        val a = open().get()
        val saved = backup(a)
        // Deleting config.json and reloading #import returns the page to its first-run state
        // without opening a new activity.
        File(app.filesDir, "config.json").delete()
        web(a).loadUrl("file:///android_asset/start.html#import")
        bridge(a).importData()
        // A plain text file is refused, and the page's importResult reply begins with an error
        // naming the file.
        pick(a, file("notes.txt", "hello"))
        until { js(a).startsWith("window.importResult(\"ERROR: notes.txt") }
        bridge(a).importData()
        pick(a, saved)
        until { url(a).endsWith("#starting") }
        assertTrue(File(app.filesDir, "config.json").readText().contains("mine"))
        File(app.filesDir, "config.json").delete()
        web(a).loadUrl("file:///android_asset/start.html#import")
        bridge(a).importData()
        // A bare config.json is accepted as well as a backup archive, and it also leads to the
        // start page.
        pick(a, file("config.json", """{"port": 0}"""))
        until { url(a).endsWith("#starting") }
        assertTrue(File(app.filesDir, "config.json").exists())
    }

    @Test
    fun startsFreshAndOver() {
        val a = open().get()
        // startFresh writes config.json, moves to #starting and starts BotService before it
        // returns, because the checks right after it do not wait.
        bridge(a).startFresh()
        assertTrue(File(app.filesDir, "config.json").exists())
        assertEquals("file:///android_asset/start.html#starting", url(a))
        assertEquals(BotService::class.java.name, started())
        bridge(a).startOver()
        assertEquals("file:///android_asset/start.html#import", url(a))
    }

    @Test
    fun exportsBackupToChosenFile() {
        config()
        val a = open().get()
        bridge(a).exportBackup()
        // A cancelled save dialog is reported as Not saved.; the second export, made through
        // backup, then writes a non-empty file.
        pick(a, null)
        until { js(a).contains("Not saved.") }
        assertTrue(backup(a).length() > 0)
    }

    @Test
    fun importsBackupOverRunningInstall() {
        config()
        val a = open().get()
        val saved = backup(a)
        // Three imports over an existing install: a wrong file gives an error, a cancelled dialog
        // imports nothing, and the saved backup reports one file and a restart.
        bridge(a).importBackup()
        pick(a, file("notes.txt", "hello"))
        until { js(a).contains("ERROR: notes.txt") }
        bridge(a).importBackup()
        pick(a, null)
        until { js(a).contains("Nothing imported.") }
        bridge(a).importBackup()
        pick(a, saved)
        until { js(a).contains("Imported 1 files. Restarting the bot") }
        // the restart waits 1.5 s on the paused clock, so the test JVM lives on
        until { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }
    }

    @Test
    fun activationLinkAsksLicenceServer() {
        // Port 0 lets the system pick a free port, and the config then points licence_url at that
        // port.
        val server = LicenceServer.start(0)
        config("""{"port": 0, "licence_url": "http://127.0.0.1:${server.address.port}/"}""")
        // The server answers that the pass is not recognised. The activity shows this as a toast
        // and switches the page to the ctl tab, which takeTab also hands out.
        val controller = open(Intent(Intent.ACTION_VIEW, Uri.parse("signalcore://activate?pass=abc")))
        val a = controller.get()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not activated: this pass is not recognised", ShadowToast.getTextOfLatestToast())
        assertEquals("window.show && show('ctl')", js(a))
        assertEquals("ctl", bridge(a).takeTab())
        ShadowToast.reset()
        // Evaluating an empty script replaces the last evaluated one, so the check after the next
        // link proves that link called show again.
        web(a).evaluateJavascript("", null)
        // A link that reaches a running activity through newIntent is handled the same way as one
        // that opened it.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("signalcore://activate?pass=def")))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not activated: this pass is not recognised", ShadowToast.getTextOfLatestToast())
        assertEquals("window.show && show('ctl')", js(a))
        // With the server stopped and the config rewritten, activation fails with a message about
        // there being no licence server.
        server.stop(0)
        ShadowToast.reset()
        config()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("signalcore://activate?pass=ghi")))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not activated: no licence server"))
    }

    @Test
    fun alertTapOpensItsTab() {
        // A tab extra on the opening intent is handed out once: takeTab returns it and then an
        // empty string. A later intent carrying a tab calls show on the page straight away.
        val controller = open(Intent(launch).putExtra("tab", "feed"))
        val b = bridge(controller.get())
        assertEquals("feed", b.takeTab())
        assertEquals("", b.takeTab())
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("tab", "ctl"))
        assertEquals("window.show && show(\"ctl\")", js(controller.get()))
    }

    @Test
    fun startupSoundFollowsItsRules() {
        var played = 0
        // played counts MediaPlayer creations. It stays 0 through the sound being off, the silent
        // ringer, the normal ringer and a preview under the priority filter. It becomes 1 on the
        // preview with the filter set to all, and the fresh bridge's two startupSound calls add
        // only one more, ending at 2.
        ShadowMediaPlayer.setCreateListener { _, _ -> played++ }
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val b = bridge(open().get())
        b.setStartupSound(false)
        b.startupSound()
        assertFalse(b.startupSoundOn())
        b.setStartupSound(true)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        b.startupSound()
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        b.startupSound()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // setInterruptionFilter needs notification policy access, so access is granted first.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        b.previewStartupSound()
        assertEquals(0, played)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        b.previewStartupSound()
        assertEquals(1, played)
        val fresh = bridge(open().get())
        fresh.startupSound()
        fresh.startupSound()
        assertEquals(2, played)
    }

    @Test
    fun batteryCheckAndFix() {
        val a = open().get()
        // batteryOk follows whether the power manager reports the app as exempt from battery
        // optimisation.
        assertFalse(bridge(a).batteryOk())
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(bridge(a).batteryOk())
        // checkActivities makes starting an unresolvable intent throw, so the general settings
        // screen is registered before fixBattery opens it.
        shadowOf(app).checkActivities(true)
        val general = Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
        shadowOf(app.packageManager).addResolveInfoForIntent(general, android.content.pm.ResolveInfo())
        bridge(a).fixBattery()
        assertEquals(general.action, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun smallBridgeCalls() {
        val a = open().get()
        val b = bridge(a)
        b.copy("device-1")
        assertEquals("device-1", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("8.8.43", b.version())
        assertEquals("customer", b.edition())
        b.alertSettings()
        assertEquals(app.packageName, shadowOf(a).nextStartedActivity.getStringExtra("android.provider.extra.APP_PACKAGE"))
        // restart starts BotService only when it is not marked running. The static flag is
        // restored afterwards so other tests see its old value.
        val was = BotService.running
        BotService.running = true
        b.restart()
        assertEquals(null, started())
        BotService.running = false
        b.restart()
        assertEquals(BotService::class.java.name, started())
        BotService.running = was
    }

    @Test
    fun backAsksPageFirst() {
        val a = open().get()
        // Back first asks the page through window.scBack: a reply of 1 keeps the activity in
        // front, and 0 moves the task to the back.
        a.onBackPressed()
        assertTrue(js(a).contains("window.scBack"))
        shadowOf(web(a)).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        shadowOf(web(a)).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun fileChooserAnsweredOnce() {
        val a = open().get()
        val answers = mutableListOf<String>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(web(a)).webChromeClient
        // Two chooser requests arrive before any answer. The first callback gets null, the second
        // gets the one picked file, and the later cancel adds nothing, which gives first null and
        // second 1.
        assertTrue(chrome.onShowFileChooser(web(a), { answers.add("first " + it?.size) }, params))
        assertTrue(chrome.onShowFileChooser(web(a), { answers.add("second " + it?.size) }, params))
        val asked = pick(a, file("page.txt", "x"))
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("first null", "second 1"), answers)
    }

    @Test
    fun ownLinksStayOthersOpenOutside() {
        val a = open().get()
        val client = shadowOf(web(a)).webViewClient
        fun go(url: String) = client.shouldOverrideUrlLoading(web(a), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(go("file:///android_asset/start.html"))
        assertFalse(go("http://127.0.0.1:8765/"))
        assertFalse(go("http://localhost:9/x"))
        assertTrue(go("https://example.org/help"))
        assertEquals("https://example.org/help", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun uiTasksReachTheirHelpers() {
        var played = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> played++ }
        val a = open().get()
        val shadow = shadowOf(a)
        // Kind 0 schedules work on the main looper, so the next scheduled task time is no longer
        // zero.
        BridgeActionTask(a, 0).run()
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        // Kinds 2 and 8 open the battery optimisation screen and the app's notification settings.
        for ((kind, action) in listOf(2 to "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                8 to "android.settings.APP_NOTIFICATION_SETTINGS")) {
            BridgeActionTask(a, kind).run()
            assertEquals(action, shadow.nextStartedActivity.action)
        }
        // Kinds 4 and 6 both open the document picker.
        for (kind in listOf(4, 6)) {
            BridgeActionTask(a, kind).run()
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.nextStartedActivityForResult.intent.action)
        }
        // Kinds 5 and 3 together bring played to 2.
        BridgeActionTask(a, 5).run()
        BridgeActionTask(a, 3).run()
        assertEquals(2, played)
        BridgeActionTask(a, 9).run()
        assertTrue(url(a).endsWith("#starting"))
        assertEquals(BotService::class.java.name, started())
        val was = BotService.running
        BotService.running = false
        // Kind 7 starts BotService when it is not marked running; the flag is put back afterwards.
        BridgeActionTask(a, 7).run()
        BotService.running = was
        assertEquals(BotService::class.java.name, started())
        BridgeActionTask(a, 10).run()
        assertTrue(url(a).endsWith("#import"))
        // MainActionTask with no kind sends the text to importResult. Kind 2 sends it to
        // backupResult, 0 shows a toast, 3 opens the save dialog and 4 copies the text to the
        // clipboard.
        MainActionTask(a, "ERROR: x").run()
        assertEquals("window.importResult(\"ERROR: x\")", js(a))
        MainActionTask(a, "Saved", 2).run()
        assertTrue(js(a).contains("backupResult(\"Saved\")"))
        MainActionTask(a, "Activated.", 0).run()
        assertEquals("Activated.", ShadowToast.getTextOfLatestToast())
        MainActionTask(a, "", 3).run()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadow.nextStartedActivityForResult.intent.action)
        MainActionTask(a, "id-7", 4).run()
        assertEquals("id-7", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Kind 1 ends the process. This security manager turns System.exit into a
        // SecurityException so the test JVM survives, lets every other permission check pass, and
        // is removed in finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            BridgeActionTask(a, 1).run()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // Before exiting, kind 1 starts an activity with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue(shadow.nextStartedActivity.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
