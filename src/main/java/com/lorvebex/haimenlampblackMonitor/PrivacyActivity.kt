/*
 * Shows the user agreement or the privacy policy in a WebView, choosing the page by the "url"
 * string extra of the launching intent. It also sets the screen title to match the page, and the
 * back button closes the screen.
 */
package com.lorvebex.haimenlampblackMonitor

import android.os.Bundle
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import com.lorvebex.haimenlampblackMonitor.databinding.ActivityPrivacyBinding

class PrivacyActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding:ActivityPrivacyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        binding = ActivityPrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        var url=intent.getStringExtra("url");
        val mWebSettings=binding.webView.settings
        //设置与Js交互的权限
        mWebSettings.javaScriptEnabled = true
        mWebSettings.blockNetworkImage=false
        mWebSettings.mixedContentMode =  WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;

        // Only "1" and "2" load a page; any other value or a missing extra leaves the WebView
        // blank and the title unchanged.
        if (url=="1"){
            binding.title.text="用户协议";
            binding.webView.loadUrl("http://203.0.113.10:8200/qrcode/海门油烟监测用户协议.html")
        }else if(url=="2"){
            binding.title.text="隐私政策";
            binding.webView.loadUrl("http://203.0.113.10:8200/qrcode/海门油烟监测隐私政策.html");
        }
        // Finishing returns to whichever screen started this one.
        binding.back.setOnClickListener { finish() }
    }
}
