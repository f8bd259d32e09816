/*
 * Wraps one lazily created BridgeWebView in a FrameLayout and routes its events back out through
 * nullable callback properties. Nothing exists until setUpWebView receives an activity; that
 * stores the activity, adds a full-size web view and configures its settings, clients and bridge
 * handler. The clients read the callback properties when each event fires, so callbacks may be
 * assigned before or after setup. Every load through tryLoadUrl sends the header map built once in
 * init.
 */
package com.zenveren.transaction.web.widget

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.zenveren.transaction.Constant
import com.zenveren.transaction.MyLog
import com.zenveren.transaction.activity.BaseActivity
import com.zenveren.transaction.web.jsbridge.BridgeWebView
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.WebSettings

import java.util.HashMap

/**
 * 继承自FrameLayout，用于包装WebView以方便使用。
 * 使用关系为 ParentView == MyWebViewProgressContainerLayout > BridgeWebView
 */
class MyWebViewProgressContainerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Stays null until setUpWebView runs, so webView returns null and tryLoadUrl does nothing
     * before setup.
     */
    private var mWebView: BridgeWebView? = null
    private lateinit var mActivity: AppCompatActivity

    /**
     * Built once per instance and shared by reference with MyWebViewClient and every loadUrl call;
     * on API level 30, for example, "os" holds "30".
     */
    private val extraHeaders: HashMap<String, String> = hashMapOf()

    init {
        extraHeaders["ver"] = this.getVersionCode()
        extraHeaders["os"] = Build.VERSION.SDK_INT.toString()
        extraHeaders["platform"] = "android"
        extraHeaders["caller"] = "app"
    }

    val webView: BridgeWebView? get() = mWebView

    fun setUpWebView(activity: BaseActivity) {
        // Must be assigned before configWebView, because the chrome client reads this lateinit
        // field there and would throw if it were still unset.
        this.mActivity = activity
        MyLog.e("创建Web", "context is Activity:${activity.componentName}")

        // Each call builds and adds a new view and points mWebView at it.
        val web = BridgeWebView(activity)
        mWebView = web

        web.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(web)

        configWebView(mWebView)
    }

    private fun configWebView(webView: BridgeWebView?) {
        webView?.let { webView ->
            webView.x5WebViewExtension?.let {
                // Sent only when the X5 extension is non-null, so these video options are skipped
                // on a plain system web view.
                val param = Bundle().apply {
                    putBoolean("standardFullScreen", false)
                    putBoolean("supportLiteWnd", false)
                    putInt("DefaultVideoScreen", 1)
                }
                it.invokeMiscMethod("setVideoParams", param)
            }

            webView.settings?.let { settings ->
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.defaultTextEncodingName = "utf-8"
                settings.allowFileAccess = true
                settings.setSupportZoom(false)
                settings.textZoom = 100
                settings.builtInZoomControls = false
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.defaultZoom = WebSettings.ZoomDensity.FAR
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
                settings.setBlockNetworkImage(false)
                settings.setAppCacheMaxSize(Long.MAX_VALUE)
                settings.setAppCacheEnabled(false)
                settings.setMediaPlaybackRequiresUserGesture(false)
                settings.setMixedContentMode(0)
                settings.javaScriptCanOpenWindowsAutomatically = true

                // Settings apply in call order, so the later block wins: app cache ends enabled,
                // and pages load with LOAD_NO_CACHE.
                settings.databasePath = context.cacheDir.absolutePath
                settings.setAppCachePath(context.cacheDir.absolutePath)
                settings.setDatabaseEnabled(true)
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
                settings.setAppCacheEnabled(true)
                settings.domStorageEnabled = true


                // AppVersion
                val appVersion = this.getVersionCode()
                val baseUserAgent = settings.userAgentString

                /**
                 * 设置 webview 混合使用 http 和 https
                 */
                settings.mixedContentMode = 0;
                settings.setAllowUniversalAccessFromFileURLs(false);

                // Appends to the engine's own agent rather than replacing it; a base "Agent" with
                // version "1.2" becomes "Agent mgcplay/1.2".
                settings.userAgentString = "$baseUserAgent mgcplay/$appVersion"
            }

            // Applied only when the settings extension is non-null.
            webView.settingsExtension?.let {
                //设置页面是否保存到缓存
                it.setContentCacheEnable(true)
            }

            // The lambda reads onPageFinishedCallback at call time, so a later reassignment of the
            // property still takes effect.
            webView.webViewClient = MyWebViewClient(webView, extraHeaders) {
                onPageFinishedCallback?.invoke(it)
            }
            webView.defaultHandler = MyBridgeHandler()

            // Receives the activity stored by setUpWebView; each lambda forwards to whichever
            // callback property is current, and a null property makes the event a no-op.
            webView.webChromeClient = MyWebChromeClient(
                mActivity, onShowCustomViewCallback = { view, callback ->
                    onShowCustomViewCallback?.invoke(view, callback)
                }, onHideCustomViewCallback = {
                    onHideCustomViewCallback?.invoke()
                }, onReceivedTitleCallback = {
                    onReceivedTitleCallback?.invoke(it)
                }
            )

            // Calls super first, then notifies the listener after the back or forward step
            // completes.
            webView.webChromeClientExtension = object : ProxyWebChromeClientExtension() {
                override fun onBackforwardFinished(step: Int) {
                    super.onBackforwardFinished(step)
                    onBackforwardFinishedCallback?.invoke()
                }
            }
        }
    }

    fun tryLoadUrl(url: String) {
        mWebView?.loadUrl(url, extraHeaders)
    }

    /**
     * Only detaches the view; mWebView keeps its reference, so webView still returns it
     * afterwards.
     */
    fun removeWebView() {
        removeView(mWebView)
    }

    /**
     * The setters below only assign these properties, which can also be set directly.
     */
    var onShowCustomViewCallback: ((view: View?, customViewCallback: IX5WebChromeClient.CustomViewCallback?) -> Unit)? = null
    var onHideCustomViewCallback: (() -> Unit)? = null
    var onPageFinishedCallback: ((title: String?) -> Unit)? = null
    var onReceivedTitleCallback: ((title: String?) -> Unit)? = null
    var onBackforwardFinishedCallback: (() -> Unit)? = null

    fun setShowCustomViewCallback(callback: (view: View?, customViewCallback: IX5WebChromeClient.CustomViewCallback?) -> Unit) {
        this.onShowCustomViewCallback = callback
    }

    fun setHideCustomViewCallback(callback: () -> Unit) {
        this.onHideCustomViewCallback = callback
    }

    private fun getVersionCode(): String {
        return Constant.APP_VERSION
    }
}
