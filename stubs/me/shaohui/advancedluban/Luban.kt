// Stand-in for Luban (me.shaohui.advancedluban is not served here): decodes the image, scales its
// longer side down to at most 1280 px and writes it again as a JPEG into the cache dir.
package me.shaohui.advancedluban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File)
    fun onError(e: Throwable)
}

class Luban private constructor(private val context: Context, private val file: File) {
    private var gear = THIRD_GEAR

    fun putGear(gear: Int): Luban {
        this.gear = gear
        return this
    }

    /**
     * Compresses on the caller's thread and calls the listener before returning, whereas Luban's
     * launch runs in the background.
     */
    fun launch(listener: OnCompressListener) {
        listener.onStart()
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1280) sampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: throw IOException("can't decode " + file)
            val output = File(context.cacheDir, "luban_" + System.currentTimeMillis() + ".jpg")
            // A higher gear compresses harder.
            output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - 15 * gear, it) }
            listener.onSuccess(output)
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    companion object {
        const val THIRD_GEAR = 3

        @JvmStatic
        fun compress(context: Context, file: File): Luban = Luban(context, file)
    }
}
