/*
 * Helpers the Robolectric tests share, built on the running application. web and bridge reach the
 * activity's WebView and the object it exposes to JavaScript as Android. until lets a test wait
 * for work handed to the main looper. repackaged swaps the installed package name by reflection
 * and restores it afterwards.
 */
package com.elvotra.signalcore

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/**
 * Overwrites any earlier config.json in the files dir and returns the File.
 */
fun config(json: String = """{"port": 0}""") = File(app.filesDir, "config.json").apply { writeText(json) }

fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/**
 * Expects the WebView to be the content view's first child; anything else there fails the cast.
 */
fun web(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridge(activity: MainActivity) = shadowOf(web(activity)).getJavascriptInterface("Android") as MainActivity.Bridge

// Runs the main looper until the check holds, for work that other threads hand to it.
fun until(check: () -> Boolean) {
    // A 20 s limit with 20 ms sleeps allows about 1000 polls.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        // This resolves to Kotlin's own check, not the parameter, since the arguments don't fit a
        // () -> Boolean; it throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

// Runs body with the app installed under another package name, as a repackaged build is.
fun repackaged(body: () -> Unit) {
    val apk = app.baseContext.let { c -> c.javaClass.getDeclaredField("mPackageInfo").apply { isAccessible = true }.get(c) }
    val name = apk.javaClass.getDeclaredField("mPackageName").apply { isAccessible = true }
    val own = name.get(apk)
    name.set(apk, "com.example.repackaged")
    // The finally puts the real name back even when body throws, so later tests see it.
    try { body() } finally { name.set(apk, own) }
}
