/*
 * Robolectric tests of MainActivity, driven through its bridge the way the page calls it. Each
 * test starts the activity with Page.start and calls a bridge method with Page.call. It then
 * either runs the main looper with Page.idle or waits for the callback with Page.answer. Finally
 * it checks the resulting dialog, toast, started intent, stored setting or log. Robolectric resets
 * its dialog, toast and log records between tests, so getLatestDialog sees only dialogs from the
 * current test.
 */
package com.lorvebex.haimenlampblackMonitor

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.GeolocationPermissions
import android.widget.TextView
import com.lorvebex.haimenlampblackMonitor.Util.DataHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startLoadsThePageAndTheBridgeAnswersGetVersion() {
        val activity = Page.start()
        // The page is loaded from the app's assets, under h5.
        assertEquals("file:///android_asset/h5/index.html", shadowOf(activity.binding.webView).lastLoadedUrl)
        // Page.answer gives the first argument passed to the page's callback, here the version
        // string.
        assertEquals("1.0.0", Page.answer(activity, Page.call(activity, "getVersion", JSONObject())))
    }

    @Test
    fun geolocationPromptGrantsWithoutRetaining() {
        val activity = Page.start()
        var granted: List<Any?>? = null
        // Calls the chrome client directly, as WebView would when the page asks for location; the
        // callback records what the activity grants.
        shadowOf(activity.binding.webView).webChromeClient!!.onGeolocationPermissionsShowPrompt(
            "https://page.test",
            GeolocationPermissions.Callback { origin, allow, retain -> granted = listOf(origin, allow, retain) })
        // Allowed but not retained, so WebView asks again the next time the origin requests
        // location.
        assertEquals(listOf("https://page.test", true, false), granted)
    }

    @Test
    fun backKeyCallsThePagesBackHandler() {
        val activity = Page.start()
        // Back is forwarded to the page's handler instead of finishing the activity.
        activity.onBackPressed()
        // callHandler posts its script, so the looper must run before lastEvaluatedJavascript
        // shows it.
        Page.idle()
        assertEquals("window._dsf && _dsf.back && _dsf.back.apply(null, [])",
            shadowOf(activity.binding.webView).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
    }

    /**
     * Sends an update offer with the given version, force flag and URL and returns the newest
     * dialog, or null when none was shown; the HTML in androidUpdateInfo appears in the dialog as
     * plain text without its tags.
     */
    private fun checkVersion(activity: MainActivity, version: String, force: String, url: String = "updates.test/app.apk"): android.app.Dialog? {
        val info = JSONObject().put("androidVersionCode", version).put("androidUpdateInfo", "<b>新功能</b>")
            .put("androidIsForce", force).put("downloadUrl", url)
        Page.call(activity, "checkVersion", JSONObject().put("versionInfo", info).put("host", "updates.test"))
        Page.idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun forcedUpdateHidesCancelAndItsDownloadRowOpensTheUrl() {
        val activity = Page.start()
        // 1.0.1 is above the 1.0.0 that getVersion reports, so a dialog appears; force 1 makes it
        // forced.
        val dialog = checkVersion(activity, "1.0.1", "1")!!
        assertEquals("新功能", dialog.findViewById<TextView>(R.id.content).text.toString())
        // A forced update offers no cancel button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cancel_update).visibility)
        dialog.findViewById<View>(R.id.lin_url_update).performClick()
        // nextStartedActivity consumes the intent, so the second click's intent is read separately
        // below.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.test/app.apk", opened.dataString)
        // A URL that already has a scheme is opened unchanged.
        checkVersion(activity, "1.0.1", "1", "https://cdn.test/app.apk")!!.findViewById<View>(R.id.lin_url_update).performClick()
        assertEquals("https://cdn.test/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun optionalUpdateShowsTheStoreRowAndCancelCloses() {
        // 1.1 is above 1.0.0, and force 0 makes the update optional.
        val dialog = checkVersion(Page.start(), "1.1", "0")!!
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.lin_store_update).visibility)
        dialog.findViewById<View>(R.id.cancel_update).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun versionNotAboveThisBuildToastsUpToDate() {
        // 1.0 equals 1.0.0 once padded with zero, so no dialog appears, only a toast.
        assertEquals(null, checkVersion(Page.start(), "1.0", "0"))
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun compareVersionComparesNumericSegmentsPaddedWithZero() {
        val activity = Page.start()
        // Segments compare as numbers: 10 is above 9, although "10" sorts before "9" as text.
        assertEquals(1, activity.compareVersion("1.2.10", "1.2.9"))
        // A missing segment counts as 0, so 1.2 is compared as 1.2.0.
        assertEquals(0, activity.compareVersion("1.2", "1.2.0"))
        // 1 against 2 decides at the first segment, whatever follows.
        assertEquals(-1, activity.compareVersion("1.9", "2"))
    }

    /**
     * Finds the clickable span over the label's text in the consent message; single fails if no
     * span or several spans cover it.
     */
    private fun link(dialog: android.app.Dialog, label: String): ClickableSpan {
        val text = dialog.findViewById<TextView>(R.id.context_tv).text as Spanned
        val start = text.indexOf(label)
        return text.getSpans(start, start + label.length, ClickableSpan::class.java).single()
    }

    @Test
    fun privacyConsentLinksAndAgreementAreRemembered() {
        val activity = Page.start()
        Page.call(activity, "showPrivacy", JSONObject())
        Page.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The link starts PrivacyActivity; building it from that intent shows which page it
        // opened.
        link(dialog, "《隐私政策》").onClick(dialog.findViewById(R.id.context_tv))
        val policy = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("隐私政策", policy.binding.title.text)

        dialog.findViewById<View>(R.id.yes_tv).performClick()
        // Agreeing stores firstLogin as the string "true".
        assertEquals("true", DataHelper.getStringSF(activity, "firstLogin"))
        assertFalse(dialog.isShowing)
        Page.call(activity, "showPrivacy", JSONObject())
        Page.idle()
        // After agreement no new dialog is made, so the latest dialog is still the dismissed one.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun storedAnswerOtherThanTrueShowsConsentAgain() {
        val activity = Page.start()
        // A stored value other than "true" does not count as agreement.
        DataHelper.setStringSF(activity, "firstLogin", "false")
        Page.call(activity, "showPrivacy", JSONObject())
        Page.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun gotoAgreementOpensTheAgreementPageAndBackClosesIt() {
        val activity = Page.start()
        // The activity is started during the bridge call itself, so no looper run is needed before
        // reading it.
        Page.call(activity, "gotoAgreement", JSONObject())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, started.component!!.className)
        val page = Robolectric.buildActivity(PrivacyActivity::class.java, started).setup().get()
        assertEquals("用户协议", page.binding.title.text)
        // The page's file is named after its title.
        assertTrue(shadowOf(page.binding.webView).lastLoadedUrl.endsWith("用户协议.html"))
        page.binding.back.performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun pushAliasIsAddedAndRemovedAndAnUnknownOneFails() {
        val activity = Page.start()
        // The push service answers synchronously here, so the logs exist right after each call.
        Page.call(activity, "addAlias", JSONObject().put("alias", "user-7"))
        Page.call(activity, "removeAlias", JSONObject().put("alias", "user-7"))
        // This alias was never added, so removing it fails.
        Page.call(activity, "removeAlias", JSONObject().put("alias", "never-added"))
        val logs = ShadowLog.getLogsForTag("bxp").map { it.msg }
        assertTrue(logs.contains("onSuccess: 别名添加成功"))
        // Order matters: the first removal succeeds and the second fails.
        assertEquals(listOf("移除别名成功", "移除别名失败"), logs.filter { it == "移除别名成功" || it == "移除别名失败" })
    }

    /**
     * Grants location permissions and sets the GPS provider's state and a last known fix at 31.87,
     * 121.18, which the location client reads when it starts.
     */
    private fun startWithGps(enabled: Boolean): MainActivity {
        val activity = Page.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(activity.locationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.87; longitude = 121.18 })
        return activity
    }

    @Test
    fun getLocationAnswersWithTheDevicePosition() {
        val activity = startWithGps(true)
        // The answer is a JSON object holding the simulated fix's coordinates.
        val position = Page.answer(activity, Page.call(activity, "getLocation", JSONObject())) as JSONObject
        assertEquals(31.87, position.getDouble("latitude"), 1e-9)
        assertEquals(121.18, position.getDouble("longitude"), 1e-9)
        // With GPS on, no dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun getLocationWithGpsOffShowsTheGpsDialog() {
        val activity = startWithGps(false)
        Page.call(activity, "getLocation", JSONObject())
        Page.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // alertTitle is the id that AppCompat's AlertDialog gives its title view.
        assertEquals("请打开GPS连接", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }
}
