/*
 * Test driver shared by the test classes. start grants permissions and builds a fully set-up
 * MainActivity. call invokes the bridge directly on the test thread with a fresh callback name.
 * answer polls the WebView's last evaluated script until that callback shows up, and idle drains
 * the main looper.
 */
package com.lorvebex.haimenlampblackMonitor

import android.Manifest
import android.os.Looper
import com.lorvebex.haimenlampblackMonitor.dsbridge.DWebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity and talks to its bridge the way index.html does. */
object Page {
    /**
     * Shared by every test in one JVM, so callback names never repeat: _dscb0, _dscb1 and so on.
     */
    private var callbacks = 0

    fun start(vararg permissions: String): MainActivity {
        // INTERNET is always granted on top of the requested permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, *permissions)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls a bridge method as the page's dsBridge.call does; returns the callback's name. */
    fun call(activity: MainActivity, method: String, data: Any?): String {
        val callback = "_dscb" + callbacks++
        val bridge = shadowOf(activity.binding.webView).getJavascriptInterface("_dsbridge") as DWebView.Bridge
        // The test thread stands in for WebView's bridge thread.
        bridge.call(method, JSONObject().put("data", data).put("_dscbstub", callback).toString())
        return callback
    }

    /** Runs the UI thread until the page's callback is called; returns the value it gets. */
    fun answer(activity: MainActivity, callback: String): Any? {
        // Up to 250 rounds of 20 ms, about five seconds, gives background work such as HTTP calls
        // time to post its answer.
        repeat(250) {
            idle()
            val script = shadowOf(activity.binding.webView).lastEvaluatedJavascript
            if (script != null && script.startsWith("window.$callback &&")) {
                // Cuts the script down to its argument array; for example, window._dscb0 &&
                // _dscb0.apply(null, ["1.0.0"]) gives 1.0.0.
                return JSONArray(script.substringAfter("apply(null, ").dropLast(1)).get(0)
            }
            Thread.sleep(20)
        }
        throw AssertionError("the page's $callback was not called")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
