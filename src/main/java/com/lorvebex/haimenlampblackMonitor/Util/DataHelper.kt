/*
 * Stores and reads string settings in the private preferences file named "data", so any caller
 * using the same key reads what another caller stored.
 */
package com.lorvebex.haimenlampblackMonitor.Util

import android.content.Context

/**
 * The app's stored settings, kept in its SharedPreferences.
 */
object DataHelper {
    private const val PREFERENCES = "data"

    /**
     * A key that was never written reads as null.
     */
    fun getStringSF(context: Context, key: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

    fun setStringSF(context: Context, key: String, value: String) {
        // apply updates the in-memory values at once and writes the file later, so a getStringSF
        // right after this already sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
