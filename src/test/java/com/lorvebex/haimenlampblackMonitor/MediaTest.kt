/*
 * Robolectric tests of MainActivity's media paths. One records video through VideoActivity, and
 * another uploads a recorded file as a multipart POST to a MockWebServer. Others answer the page's
 * file input with either a compressed camera photo or a picked file. Tests that capture media
 * grant the storage, camera and audio permissions, and all of them drive the bridge through Page.
 */
package com.lorvebex.haimenlampblackMonitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Granted only to tests that open the camera or record.
     */
    private val media = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    )

    /** FileProvider keeps each authority's roots in a static cache, which outlives a test's directories. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun getVideoRecordsInVideoActivityAndAnswersItsPath() {
        val activity = Page.start(*media)
        val callback = Page.call(activity, "getVideo", JSONObject())
        // getVideo starts VideoActivity for a result; the test answers in its place.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VideoActivity::class.java.name, started.intent.component!!.className)
        // Delivers the result as if VideoActivity had finished; its path extra reaches the page as
        // result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("path", "/data/v.mp4"))
        assertEquals("/data/v.mp4", (Page.answer(activity, callback) as JSONObject).getString("result"))
    }

    @Test
    fun videoActivityRecordsIntoItsOwnFileAndReturnsThePath() {
        // setup runs onCreate with no saved state, which starts the camera.
        val recorder = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        val capture = shadowOf(recorder).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.lorvebex.haimenlampblackMonitor.FileProvider", output.authority)
        // The camera answers with no data intent, and the returned path still comes from
        // VideoActivity's own file.
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).resultCode)
        assertEquals(File(recorder.externalCacheDir, "video.mp4").absolutePath, shadowOf(recorder).resultIntent.getStringExtra("path"))
        assertTrue(recorder.isFinishing)
    }

    /** A server answering once with [body], a started page, and confirmUpLoadVideo's argument for a small video. */
    private fun uploadSetup(body: String): Triple<MockWebServer, MainActivity, JSONObject> {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(body))
        val activity = Page.start()
        // The file needs only some bytes, which are looked for in the request body.
        val video = File(activity.cacheDir, "v.mp4").apply { writeText("video-bytes") }
        // The URL loses its trailing slash, since the app appends /Help/VideoUpLoad to it.
        return Triple(server, activity, JSONObject().put("url", server.url("/").toString().removeSuffix("/")).put("workId", "W42").put("path", video.path))
    }

    @Test
    fun confirmUpLoadVideoPostsTheFileAndAnswersSuccess() {
        val (server, activity, data) = uploadSetup("{\"ok\":true}")
        val callback = Page.call(activity, "confirmUpLoadVideo", data)
        // Lets the posted loading dialog show before the answer is awaited.
        Page.idle()
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("视频上传中...", shadowOf(loading as android.app.AlertDialog).message)
        assertEquals("success", (Page.answer(activity, callback) as JSONObject).getString("result"))
        // The loading dialog closes once the answer arrives.
        assertFalse(loading.isShowing)
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
        val sent = server.takeRequest()
        // The upload goes to /Help/VideoUpLoad under the given url.
        assertEquals("/Help/VideoUpLoad", sent.path)
        val body = sent.body.readUtf8()
        assertTrue(body.contains("name=\"WorkId\"") && body.contains("W42"))
        // The file part is sent as 1.mp4, although the local file is v.mp4.
        assertTrue(body.contains("name=\"FileStr\"; filename=\"1.mp4\"") && body.contains("video-bytes"))
        server.shutdown()
    }

    @Test
    fun failedUploadClosesTheDialogAndAnswersFail() {
        val (server, activity, data) = uploadSetup("")
        // First round: the server answers with an empty body, giving the first toast. The shutdown
        // at the end then makes the second round's connection fail, giving the second toast, so
        // the two failure kinds show different texts.
        for (toast in listOf("请求失败", "请求失败2")) {
            val callback = Page.call(activity, "confirmUpLoadVideo", data)
            assertEquals("fail", (Page.answer(activity, callback) as JSONObject).getString("result"))
            // After each failure the loading dialog is closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            server.shutdown()
        }
    }

    /**
     * The last value handed to the file chooser callback; it is set to an empty array first, so a
     * null proves the callback ran with null.
     */
    private var chosen: Array<Uri>? = null

    /** Opens the page's file input; returns the activity and the camera intent it started. */
    private fun chooseFile(): Pair<MainActivity, Intent> {
        val activity = Page.start(*media)
        // A file input accepting images with capture enabled, which leads the activity to start
        // the camera.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        chosen = arrayOf()
        // Called as WebView would be when the page's file input is tapped.
        shadowOf(activity.binding.webView).webChromeClient!!
            .onShowFileChooser(activity.binding.webView, { chosen = it }, params)
        return activity to shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun cameraPhotoIsCompressedAndHandedToThePage() {
        // Runs with no data intent and with an empty one; in both cases the activity falls back to
        // the photo file.
        for (result in listOf(null, Intent())) {
            val (activity, camera) = chooseFile()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.lorvebex.haimenlampblackMonitor.FileProvider", output.authority)
            val photo = File(activity.externalCacheDir, "output_image.jpg")
            // Writes a 2000 by 1500 JPEG at quality 100 where the camera would, at the path that
            // the activity's EXTRA_OUTPUT points to.
            photo.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, result)
            val compressed = File(chosen!!.single().path!!)
            assertEquals(activity.cacheDir, compressed.parentFile)
            // The copy handed to the page is in cacheDir and is smaller than the original, yet not
            // empty.
            assertTrue(compressed.length() in 1 until photo.length())
        }
    }

    @Test
    fun pickedFileIsHandedOnAndCancelGivesNull() {
        val (activity, camera) = chooseFile()
        // A data URI in the result means a picked file, handed on unchanged.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), chosen!!.toList())
        val (other, otherCamera) = chooseFile()
        // Cancelling answers the callback with null, which WebView needs before it will open a
        // chooser again.
        shadowOf(other).receiveResult(otherCamera, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }
}
