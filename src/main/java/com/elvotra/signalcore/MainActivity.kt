/*
 * Hosts a full-screen WebView that loads bundled start.html pages and lets page script call native
 * code through a Bridge registered as "Android". Bridge calls either go straight to the Python
 * "launcher" module (status, backups, activation, fresh start) or switch to the UI thread to
 * launch an activity-result contract. The callbacks for those contracts report back by evaluating
 * JavaScript such as backupResult or importResult. Backup export and import run on worker threads
 * and stage files in cacheDir, because the launcher works with filesystem paths rather than
 * content Uris. onCreate must start Python before anything reads launcher, and pendingTab carries
 * a tab name from intents or activation links until the page reads it with takeTab.
 */
package com.elvotra.signalcore

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The whole app is one full-screen WebView showing the local web UI, with a
 * JavaScript bridge (Android.*) into the native side and the Python launcher.
 */
class MainActivity : ComponentActivity() {

    /**
     * First-run import: the chosen document goes to importFrom, and its result goes to
     * showImportResult. A cancelled pick (null) reports nothing to the page, unlike the two backup
     * pickers.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        ::onDataPicked,
    )

    // Pick a file for an HTML <input type="file">.
    // Bridges back to the web view's pending onShowFileChooser callback.
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        ::onFilePicked,
    )
    /**
     * Set by onShowFileChooser and cleared after onFilePicked answers it. A request that is still
     * pending is answered with null before it is replaced, so the page is never left waiting on
     * it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Backups: user-chosen export targets and import sources (tgz).
    private val backupSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/gzip"),
        ::onBackupSaved,
    )
    /**
     * Live import: separate from picker because its result goes through importLive, which restarts
     * the app instead of loading the start page.
     */
    private val backupPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        ::onBackupPicked,
    )
    /**
     * Assigned in onCreate. Any bridge or result path that runs before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView

    // Tab the page should open once it is ready; consumed by the page via takeTab().
    @Volatile private var pendingTab: String? = null

    /**
     * App-private files directory, passed as the first argument to each launcher call in this
     * class.
     */
    private val dataDir: String
        get() = filesDir.absolutePath

    /**
     * Holds the startup_sound flag. Its default of true is repeated in startupSoundOn and
     * playStartup, so changing the default means changing both.
     */
    private fun prefs() = getSharedPreferences("signalcore", MODE_PRIVATE)

    /** The Python launcher module. */
    private val launcher: PyObject
        get() = Python.getInstance().getModule("launcher")

    private fun onDataPicked(uri: Uri?) {
        if (uri != null) importFrom(uri)
    }

    private fun onFilePicked(uri: Uri?) {
        // The contract yields a single Uri, so it is wrapped in a one-element array. Null tells
        // the WebView the choice was cancelled, so the input can be used again.
        fileCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        fileCallback = null
    }

    private fun onBackupSaved(uri: Uri?) {
        // A cancelled save reports "Not saved." to the page instead of exporting.
        if (uri != null) exportTo(uri) else backupResult("Not saved.")
    }

    private fun onBackupPicked(uri: Uri?) {
        if (uri != null) importLive(uri) else backupResult("Nothing imported.")
    }

    /**
     * Called from worker threads. Posting the call keeps WebView access on the UI thread, which
     * WebView requires.
     */
    private fun backupResult(msg: String) {
        runOnUiThread { showBackupResult(msg) }
    }

    fun showBackupResult(msg: String) {
        // JSONObject.quote turns the message into a valid JS string literal with quotes and
        // newlines escaped. The window.backupResult guard skips the call on pages that don't
        // define it.
        web.evaluateJavascript(
            "window.backupResult && backupResult(${JSONObject.quote(msg)})", null
        )
    }

    /** Create the backup in cache, then stream it to the chosen location. */
    private fun exportTo(target: Uri) = thread {
        // The launcher writes the archive to this path. Only afterwards is it streamed to the
        // content Uri the user picked.
        val tmp = java.io.File(cacheDir, "backup.tgz")
        val msg = try {
            val r = launcher.callAttr("export_backup", dataDir, tmp.absolutePath).toString()
            // The launcher signals failure with a string starting "ERROR". In that case nothing is
            // written to the target, and the launcher's text becomes the message.
            if (!r.startsWith("ERROR")) {
                // "wt" truncates the target, so overwriting a larger existing file leaves no old
                // bytes behind. A null stream fails at !! and is caught below as an ERROR message.
                contentResolver.openOutputStream(target, "wt")!!.use { out ->
                    tmp.inputStream().use { it.copyTo(out) }
                }
            }
            r
        } catch (e: Exception) {
            "ERROR: ${e.message ?: e.toString()}"
        } finally {
            // Runs on success and failure alike, so the staged archive never outlives the export.
            tmp.delete()
        }
        backupResult(msg)
    }

    /** Copy the chosen file to cache, then import it. */
    private fun importFrom(uri: Uri) = thread {
        // Content Uris are not paths, so the file is first copied to cache where Python can open
        // it.
        val msg = try {
            val tmp = java.io.File(cacheDir, "import.bin")
            contentResolver.openInputStream(uri)!!.use { ins ->
                tmp.outputStream().use { ins.copyTo(it) }
            }
            // Falls back to "file" when the Uri has no path segment. The launcher receives this
            // name alongside the path.
            val name = uri.lastPathSegment ?: "file"
            launcher.callAttr("import_backup", dataDir, tmp.absolutePath, name).toString()
        } catch (e: Exception) {
            "ERROR: ${e.message ?: e.toString()}"
        }
        // The follow-up loads pages and starts the service, so it moves to the UI thread.
        runOnUiThread { showImportResult(msg) }
    }

    fun showImportResult(msg: String) {
        // A result starting with "OK" means success: the service starts and the starting page
        // loads. Anything else is handed to the import page's importResult function.
        if (msg.startsWith("OK")) {
            // Imported: start the bot and show the starting page.
            BotService.start(this)
            web.loadUrl("file:///android_asset/start.html#starting")
        } else {
            web.evaluateJavascript("window.importResult(${JSONObject.quote(msg)})", null)
        }
    }

    /** Import over a running install, then restart the app. */
    private fun importLive(uri: Uri) = thread {
        val tmp = java.io.File(cacheDir, "import.bin")
        val msg = try {
            contentResolver.openInputStream(uri)!!.use { ins ->
                tmp.outputStream().use { ins.copyTo(it) }
            }
            val name = uri.lastPathSegment ?: "file"
            // Same call as importFrom, with true as the extra live argument.
            launcher.callAttr("import_backup", dataDir, tmp.absolutePath, name, /*live=*/true).toString()
        } catch (e: Exception) {
            "ERROR: ${e.message ?: e.toString()}"
        } finally {
            tmp.delete()
        }
        if (msg.startsWith("OK")) {
            // Example: "OK: imported 12 items." becomes "12 items.", and the page shows "Imported
            // 12 items. Restarting the bot…". If the prefix differs, removePrefix leaves the text
            // unchanged.
            val stat = msg.removePrefix("OK: imported").trim()
            backupResult("Imported $stat Restarting the bot…")
            // Deferred so the page can show the message before the process exits.
            runOnUiThread { showRestartDelayed() }
        } else backupResult(msg)
    }

    /**
     * Posted on the WebView, so restartApp runs on the UI thread after 1500 ms.
     */
    fun showRestartDelayed() =
        web.postDelayed({ restartApp() }, 1500)

    /**
     * makeRestartActivityTask clears the task and relaunches the launcher activity. Exiting the
     * process then makes the new launch start Python afresh in onCreate. Without a launch intent,
     * the app only exits.
     */
    fun restartApp() {
        val pm = packageManager
        pm.getLaunchIntentForPackage(packageName)?.component?.let {
            startActivity(Intent.makeRestartActivityTask(it))
        }
        Runtime.getRuntime().exit(0)
    }
    /**
     * The result is ignored; the app carries on whether notifications are granted or not.
     */
    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /** Web-UI ↔ native bridge (exposed as Android.* in the page). */
    inner class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread. Launcher calls therefore
         * run here directly, while anything touching views, activities or contracts is wrapped in
         * runOnUiThread.
         */
        @JavascriptInterface fun status(): String = launcher.callAttr("status", dataDir).toString()
        @JavascriptInterface fun appUrl(): String = launcher.callAttr("app_url", dataDir).toString()
        @JavascriptInterface fun importData() = runOnUiThread { picker.launch(arrayOf("*/*")) }
        /**
         * Returns "" when no tab is pending and clears the field, so a tab is applied only once.
         */
        @JavascriptInterface fun takeTab(): String = pendingTab.orEmpty().also { pendingTab = null }
        @JavascriptInterface fun edition(): String = "customer"
        @JavascriptInterface fun startupSound() = runOnUiThread { playStartup(false) }
        @JavascriptInterface fun copy(text: String) = runOnUiThread {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("command", text))
        }
        @JavascriptInterface fun restart() = runOnUiThread { BotService.restart(this@MainActivity) }
        /**
         * The name lookup runs on the bridge thread; only the launch is posted to the UI thread.
         */
        @JavascriptInterface fun exportBackup() {
            // Ask the launcher for a file name, falling back to a default one.
            val def = try {
                launcher.callAttr("backup_name", dataDir).toString()
            } catch (e: Exception) {
                "signal-core-backup.tgz"
            }
            runOnUiThread {
                try {
                    // def is offered as the suggested file name, and the chosen Uri arrives in
                    // onBackupSaved.
                    backupSaver.launch(def)
                } catch (e: Exception) {
                    backupResult("ERROR: ${e.message ?: "no place to save files"}")
                }
            }
        }

        @JavascriptInterface fun importBackup() = runOnUiThread {
            try {
                backupPicker.launch(arrayOf("*/*"))
            } catch (e: Exception) {
                backupResult("ERROR: ${e.message ?: "no file picker"}")
            }
        }
        @JavascriptInterface fun alertSettings() = runOnUiThread {
            try {
                // API 26 and later have a per-app notification settings screen; older versions
                // open the app details page. If neither can be opened, the failure is swallowed.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", packageName)
                } else {
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                }
                startActivity(intent)
            } catch (_: Exception) {}
        }
        @JavascriptInterface fun setStartupSound(value: Boolean) {
            // apply() writes asynchronously, so the call returns before the preference is on disk.
            prefs().edit().putBoolean("startup_sound", value).apply()
        }

        @JavascriptInterface fun startupSoundOn(): Boolean = prefs().getBoolean("startup_sound", true)

        @JavascriptInterface fun previewStartupSound() =
            runOnUiThread { playStartup(true) }

        /**
         * True when the app is exempt from battery optimisation.
         */
        @JavascriptInterface fun batteryOk(): Boolean {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(packageName)
        }

        @JavascriptInterface fun fixBattery() = runOnUiThread {
            try {
                startActivity(
                    Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:$packageName"))
                )
            } catch (_: Exception) {
                // Used when the direct request dialog cannot be opened; it shows the general
                // exemption list instead.
                startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            }
        }

        @JavascriptInterface fun startFresh() {
            // Runs on the bridge thread and blocks until it returns, so the service starts only
            // after start_fresh has finished.
            launcher.callAttr("start_fresh", dataDir)
            runOnUiThread {
                BotService.start(this@MainActivity)
                web.loadUrl("file:///android_asset/start.html#starting")
            }
        }

        @JavascriptInterface fun startOver() =
            runOnUiThread { web.loadUrl("file:///android_asset/start.html#import") }

        @JavascriptInterface fun version(): String = BuildConfigHelper.versionName(this@MainActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isStarted check avoids a second start when the activity is recreated in the same
        // process. It must come before any launcher access.
        if (!Python.isStarted()) Python.start(AndroidPlatform(this))
        Edition.configure(this)
        Notifier.init(this)

        // A tab asked for by the launching intent waits here until the page calls takeTab.
        pendingTab = intent?.getStringExtra("tab")

        web = WebView(this).apply { setBackgroundColor(0xFF05070A.toInt()) }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Page audio cannot autoplay; the startup sound is played natively through the
        // startupSound bridge call.
        web.settings.mediaPlaybackRequiresUserGesture = true
        // The interface takes effect on the next page load, so it is added before any loadUrl in
        // showStart.
        web.addJavascriptInterface(Bridge(), "Android")
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // Returning true promises the WebView a result later. On failure the callback is
                // cleared and false is returned, so the WebView treats the chooser as not shown.
                return try {
                    filePicker.launch(arrayOf("*/*"))
                    true
                } catch (_: Exception) {
                    fileCallback = null
                    false
                }
            }
        }
        // Links outside the app's own local pages open in an external app;
        // only the local pages load in the web view.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                // file: pages and loopback hosts on any port stay in the WebView. Any other URL,
                // including other schemes, goes to ACTION_VIEW and is consumed by returning true.
                val own = uri.scheme == "file" ||
                    uri.host == "127.0.0.1" || uri.host == "localhost"
                if (own) return false
                // If no app can handle the link, tapping it does nothing.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                return true
            }
        }
        setContentView(web)
        // The evaluateJavascript result comes back JSON-encoded, so a truthy scBack gives "1". A
        // page without scBack gives "0". The activity is moved to the back rather than finished,
        // so it stays alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first lets the page close what it has open (scBack).
                // If the page handled nothing, send the app to the background.
                web.evaluateJavascript("(window.scBack && window.scBack()) ? 1 : 0") { res ->
                    if (res != "1") moveTaskToBack(true)
                }
            }
        })

        // Notification permission needs a runtime grant from API 33. It is requested on each
        // launch while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The start page is loaded first. An activation link handled afterwards sets pendingTab
        // before the page can call takeTab.
        showStart()
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the running activity: signalcore links are handled as they are at
        // launch. A tab extra switches the loaded page directly and clears pendingTab, so a later
        // takeTab does not repeat it.
        if (intent.data?.scheme == "signalcore") {
            handleLink(intent); return
        }
        intent.getStringExtra("tab")?.let {
            pendingTab = null
            web.evaluateJavascript("window.show && show(${JSONObject.quote(it)})", null)
        }
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause.
        Notifier.foreground = true
    }

    override fun onPause() {
        Notifier.foreground = false
        super.onPause()
    }

    // ---- Actions ----

    private fun showStart() {
        // A blocked build shows the "modified" page instead.
        if (Edition.blocked(this)) {
            web.loadUrl("file:///android_asset/start.html#modified"); return
        }
        // Blocks the UI thread on the launcher. The bot service starts only when setup is ready.
        val ready = launcher.callAttr("ready", dataDir).toBoolean()
        if (ready) BotService.start(this)
        // If nothing's set up yet, open the import page instead of the starting page.
        web.loadUrl("file:///android_asset/start.html#${if (ready) "starting" else "import"}")
    }

    private fun handleLink(intent: Intent?) {
        // Only the signalcore scheme with host "activate" does anything; other links are ignored.
        val uri = intent?.data ?: return
        if (uri.scheme != "signalcore") return
        when (uri.host) {
            "activate" -> {
                // An activation link. Clear the intent data so it isn't processed again.
                val pass = uri.getQueryParameter("pass") ?: return
                intent.data = null
                // Makes the page open "ctl" through takeTab. showActivationResult also switches to
                // it when the result arrives.
                pendingTab = "ctl"
                thread(name = "activate") {
                    val msg = try {
                        launcher.callAttr("activate", dataDir, pass).toString()
                    } catch (e: Throwable) { "Not activated: ${e.message ?: e.toString()}" }
                    runOnUiThread { showActivationResult(msg) }
                }
            }
        }
    }

    fun showActivationResult(msg: String) {
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
        web.evaluateJavascript("window.show && show('ctl')", null)
    }

    /**
     * Tracked per activity instance, so a recreated activity may play the sound again.
     */
    private var startupPlayed = false
    private fun playStartup(force: Boolean) {
        // A forced preview skips both the once-only flag and the preference, but still marks the
        // sound as played, so a later unforced call stays silent.
        if (!force && (startupPlayed || !prefs().getBoolean("startup_sound", true))) return
        startupPlayed = true
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // A silent or vibrate ringer, or any interruption filter stricter than ALL (Do Not
            // Disturb), silences the sound, even for a preview.
            if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) return
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // create returns null if the player cannot be prepared; in that case nothing plays.
            val mp = MediaPlayer.create(
                this, R.raw.snd_startup, attrs, am.generateAudioSessionId()
            ) ?: return
            // The player is not kept in a field; it releases itself once playback completes.
            mp.setOnCompletionListener { it.release() }
            mp.start()
        } catch (_: Exception) { /* the startup sound must never crash the app */ }
    }

}
