/*
 * Runs the app's launcher activity end to end inside Robolectric and prints what it shows,
 * asserting nothing; a failure appears only as an exception while starting.
 */
package com.lorvebex.haimenlampblackMonitor

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric, as a launcher would (`mvn -q test -Dtest=Launch`): the
 * launcher activity comes from the manifest, INTERNET is granted as at install, and what the
 * activity shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // The launch intent names the activity that the manifest declares for the launcher; the !!
        // fails if the manifest declares none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Runs the tasks posted during startup, such as scripts and dialogs, before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        println("started: " + activity.javaClass.name)
        // Assumes the launched activity's layout has a WebView with id webView.
        println("page loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A dialog that was created but is already dismissed prints as none.
        println("dialog: " + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: "none"))
    }
}
