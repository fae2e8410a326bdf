/*
 * Gives the app's package name, which VideoActivity puts in front of ".FileProvider" to form its
 * authority.
 */
package com.lorvebex.haimenlampblackMonitor.Util

import android.content.Context

object Tools {
    fun getAppPackageName(context: Context): String = context.packageName
}
