/*
 * Inflates activity_main, whose root view is itself the DWebView, so root and webView are one and
 * the same object.
 */
package com.lorvebex.haimenlampblackMonitor.databinding

import android.view.LayoutInflater
import com.lorvebex.haimenlampblackMonitor.R
import com.lorvebex.haimenlampblackMonitor.dsbridge.DWebView

/**
 * View binding of layout/activity_main.xml, written by hand: no build step here generates them.
 */
class ActivityMainBinding private constructor(val root: DWebView, val webView: DWebView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // A null parent with attachToRoot false leaves attaching to the caller; the cast
            // throws if the layout's root is not a DWebView.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DWebView
            return ActivityMainBinding(root, root)
        }
    }
}
