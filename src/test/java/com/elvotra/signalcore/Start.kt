/*
 * Opens MainActivity from the package's own launch intent and drives it through the Android bridge
 * on its WebView. Given a config path, it answers the activity that importData starts with that
 * file and waits for the page to react. It then runs any service the app asked for until the
 * bridge reports it running, and sleeps to keep the JVM serving.
 */
package com.elvotra.signalcore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// The README's start, outside the test suite: Robolectric is the host that opens the app by its
// launcher intent and runs the service it asks for. -Dstart.config=FILE imports a config.json
// first; -Dstart.seconds=N sets how long the bot keeps serving.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // A package with no launcher activity gives null here, and the !! stops the run at once.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val page = shadowOf(web(activity))
        System.getProperty("start.config")?.let { path ->
            bridge(activity).importData()
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            // Answers with RESULT_OK and the path as a file URI, as a document picker would.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
            until { page.lastLoadedUrl.endsWith("#starting") || page.lastEvaluatedJavascript != null }
            page.lastEvaluatedJavascript?.let { println("Import: $it") }
        }
        println("WebView loaded: ${page.lastLoadedUrl}")
        // Null when the app started no service; then no bot runs, and the status is printed as it
        // stands.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(BotService::class.java, it).create().startCommand(0, 1)
            until { JSONObject(bridge(activity).status()).getBoolean("running") }
        }
        println("Status: ${bridge(activity).status()}")
        println("Bot address: ${bridge(activity).appUrl()}")
        // Without -Dstart.seconds this sleeps 120 × 1000 = 120000 ms; a non-numeric value throws
        // NumberFormatException.
        Thread.sleep(1000L * System.getProperty("start.seconds", "120").toLong())
    }
}
