/*
 * Inflates activity_privacy once and looks up its title, back and webView children, so callers
 * reach them as typed fields instead of repeating findViewById.
 */
package com.lorvebex.haimenlampblackMonitor.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvebex.haimenlampblackMonitor.R

/**
 * View binding of layout/activity_privacy.xml, written by hand: no build step here generates them.
 */
class ActivityPrivacyBinding private constructor(
    val root: LinearLayout,
    val title: TextView,
    val back: TextView,
    val webView: WebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPrivacyBinding {
            val root = inflater.inflate(R.layout.activity_privacy, null, false) as LinearLayout
            // Each id must be present in the layout with the declared view type; a view of another
            // type fails with ClassCastException here, at inflation.
            return ActivityPrivacyBinding(
                root,
                root.findViewById(R.id.title),
                root.findViewById(R.id.back),
                root.findViewById(R.id.webView)
            )
        }
    }
}
