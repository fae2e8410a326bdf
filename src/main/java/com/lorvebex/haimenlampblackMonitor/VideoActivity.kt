/*
 * Wraps the system camera's video capture in an activity of its own. onCreate points the camera
 * app at a fixed cache file through a FileProvider URI, and onActivityResult turns the camera's
 * answer into this activity's result and then finishes it.
 */
package com.lorvebex.haimenlampblackMonitor

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.lorvebex.haimenlampblackMonitor.Util.Tools
import java.io.File

/**
 * Records a video with the camera app into a file of the app's own and finishes with its absolute
 * path in the extra "path"; a cancelled recording finishes RESULT_CANCELED.
 */
class VideoActivity : AppCompatActivity() {
    private val REQUEST_CAPTURE = 1
    /**
     * Recomputed on every read but always the same path, so onCreate and onActivityResult refer to
     * one file, and every recording targets it.
     */
    private val videoFile: File
        get() = File(externalCacheDir, "video.mp4")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after a recreation the capture request is still pending, and
        // starting it again would open the camera a second time.
        if (savedInstanceState == null) {
            // The authority must match a provider declared as the package name plus
            // ".FileProvider"; MediaTest expects
            // "com.lorvebex.haimenlampblackMonitor.FileProvider".
            val uri = FileProvider.getUriForFile(this, Tools.getAppPackageName(this) + ".FileProvider", videoFile)
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // The path comes from videoFile rather than from data, which the camera may leave
                // null, as MediaTest's capture does.
                setResult(RESULT_OK, Intent().putExtra("path", videoFile.absolutePath))
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }
}
