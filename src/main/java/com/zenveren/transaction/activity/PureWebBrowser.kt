/*
 * Shows one URL in an X5 web view with JavaScript on. startWebView puts the URL into the intent
 * extras, and initParams reads it back. initViews then builds the view and loads the stored URL,
 * so it depends on initParams having run first. The back key walks the page history before it
 * leaves the screen.
 */
package com.zenveren.transaction.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * A plain page screen: the URL in an X5 web view, with no bridge and no extra headers.
 */
class PureWebBrowser : BaseActivity() {

    private var url = ""
    private lateinit var webView: WebView

    override fun initParams(extras: Bundle?) {
        url = extras?.getString(KEY_URL) ?: ""
    }

    override fun initViews(restore: Boolean) {
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A bare client keeps the links the page follows inside this view.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(url)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the page's history first. Once no history is left, the key falls
        // through to the activity's usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This frees the view that initViews created, after the activity's own teardown has run.
        webView.destroy()
    }

    companion object {
        private const val KEY_URL = "url"

        @JvmStatic
        fun startWebView(context: Context, url: String) {
            // FLAG_ACTIVITY_NEW_TASK because context may not be an Activity.
            context.startActivity(
                Intent(context, PureWebBrowser::class.java).putExtra(KEY_URL, url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
