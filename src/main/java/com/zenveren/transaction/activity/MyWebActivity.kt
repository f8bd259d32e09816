/*
 * Shows a web page in a bridged WebView inside a pull-to-refresh layout and lets the page control
 * native behaviour through bridge messages. initViews finds the views, wires the WebView and
 * listeners, then loads the URL passed in the extras. Each load registers the bridge handler
 * again. That handler can close the page, open another instance, switch refresh or the immersive
 * status bar, or save an image after a storage permission check. The isPageNeedRefresh flag is
 * shared by the bridge handler and the scroll listener, so refresh is offered only at the top of
 * pages that allow it.
 */
package com.zenveren.transaction.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.zenveren.transaction.Constant.KEY_IS_DEBUG
import com.zenveren.transaction.MyLog
import com.zenveren.transaction.R
import com.zenveren.transaction.ext.getSharedPreference
import com.zenveren.transaction.gson.GsonUtils
import com.zenveren.transaction.utils.MediaStoreUtils
import com.zenveren.transaction.utils.postDelay
import com.zenveren.transaction.web.MESSAGE_TYPE_CLOSE_WEB_PAGE
import com.zenveren.transaction.web.MESSAGE_TYPE_DOWNLOAD_IMAGE
import com.zenveren.transaction.web.MESSAGE_TYPE_IS_IMMERSIVE_STATUS_BAR
import com.zenveren.transaction.web.MESSAGE_TYPE_IS_REFRESH
import com.zenveren.transaction.web.MESSAGE_TYPE_OPEN_NEW_WEB
import com.zenveren.transaction.web.MESSAGE_TYPE_SHARE
import com.zenveren.transaction.web.jsbridge.BridgeWebView
import com.zenveren.transaction.web.registerHandlerSubmitFromWeb
import com.zenveren.transaction.web.widget.MyWebViewProgressContainerLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.tencent.smtt.sdk.ValueCallback
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyWebActivity : BaseActivity() {

    private lateinit var webViewContainer: MyWebViewProgressContainerLayout
    private lateinit var refreshLayout: RefreshLayout

    /**
     * Holds the start URL, or an empty string when none was passed. getCurrentUrl falls back to it
     * when the WebView has no URL.
     */
    private var defaultUrl = ""

    /**
     * AndroidX requires these launchers to be registered before the activity reaches STARTED, so
     * initEvent must stay on the creation path. The save launcher only reports a denial; granting
     * does not retry the save, so the page has to send its request again.
     */
    private lateinit var saveRequestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before super.onCreate, so the views that initViews looks up already
        // exist.
        setContentView(R.layout.activity_web)
        super.onCreate(savedInstanceState)
    }

    override fun initParams(bundle: Bundle?) {
        // A missing bundle or a missing url key both give an empty string.
        defaultUrl = bundle?.getString(KEY_URL) ?: ""
    }

    override fun initViews(isRestore: Boolean) {
        // The page starts non-immersive until it sends an immersive-status-bar message.
        isImmersionStatusBar(false)

        webViewContainer = findViewById(R.id.webViewContainer)
        refreshLayout = findViewById(R.id.refreshLayout)

        setupWeb()
        initEvent()

        loadUrl(defaultUrl)
    }

    /**
     * true draws the page under a transparent status bar. false makes the layout fit the system
     * windows under a colorPrimary bar. Both use dark status bar text.
     */
    private fun isImmersionStatusBar(isImmersion: Boolean) {
        if (isImmersion) {
            ImmersionBar.with(this)
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .transparentStatusBar()
                .init()
        } else {
            ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.colorPrimary)
                .init()
        }
    }

    //是否可以刷新
    private fun isEnableRefresh(isEnable: Boolean) {
        if (isEnable) {
            refreshLayout.setEnableRefresh(true)
        } else {
            refreshLayout.setEnableRefresh(false)
        }
    }

    /**
     * Looks up the debug TextView on every call and replaces its text, so only the latest bridge
     * event is shown.
     */
    private fun debug(content: String) {
        val debug = findViewById<TextView>(R.id.debug)
        debug.text = "js调试-- $content"
    }

    private fun initEvent() {

        saveRequestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    ToastUtils.show("保存失败，请去设置页打开存储权限")
                }
            }

        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    ToastUtils.show("请去设置页打开电话权限")
                }
            }

        //下拉刷新
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {

            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner is closed at once instead of waiting for the page. Reloading goes
                // through loadUrl, so the bridge handler is registered again.
                refreshLayout.finishRefresh()
                loadUrl(getCurrentUrl())
            }
        })

        //debug 开发模式进入调试模式
        val debug = findViewById<TextView>(R.id.debug)
        debug.setOnLongClickListener(object : View.OnLongClickListener {

            override fun onLongClick(v: View): Boolean {
                // A long press flips KEY_IS_DEBUG in shared preferences and closes this screen
                // after 1000 ms. Returning false leaves the long press unconsumed.
                val isDebug = this@MyWebActivity.getSharedPreference().getBoolean(KEY_IS_DEBUG, false)
                if (isDebug) {
                    this@MyWebActivity.getSharedPreference().edit().putBoolean(KEY_IS_DEBUG, false)
                        .apply()
                    ToastUtils.show("切换正式环境")
                } else {
                    this@MyWebActivity.getSharedPreference().edit().putBoolean(KEY_IS_DEBUG, true)
                        .apply()
                    ToastUtils.show("切换测试环境")
                }
                v.postDelayed({
                    this@MyWebActivity.finish()
                }, 1000)
                return false
            }
        })
    }


    /**
     * 分享弹窗
     */
    private fun showShareDialog() {
        ToastUtils.show("敬请期待")
    }


    private fun setupWeb() {
        // setUpWebView must run before webViewContainer.webView is read below.
        webViewContainer.setUpWebView(this)
        webViewContainer.onPageFinishedCallback = { }
        webViewContainer.onBackforwardFinishedCallback = { }

        val webView = webViewContainer.webView
        webView?.setOnScrollListener(object : BridgeWebView.IScrollListener {

            // Pull-to-refresh is allowed only at the very top (currentY == 0), so a downward drag
            // inside a scrolled page scrolls it back up instead, and only while the page has not
            // turned it off with "isRefresh".
            override fun onScrollChanged(currentY: Int) {
                if (currentY == 0 && isPageNeedRefresh) {
                    isEnableRefresh(true)
                } else {
                    isEnableRefresh(false)
                }
            }
        })

    }


    /**
     * Called for the first load and for each pull-to-refresh, so registerHandler runs once per
     * load.
     */
    private fun loadUrl(url: String) {
        webViewContainer.tryLoadUrl(url)
        logData("-打开地址----KEY_URL$url")
        registerHandler()
    }

    /**
     * Routes each message from the page by its type. Types not listed here are ignored.
     */
    private fun registerHandler() {
        //用于js调用android方法
        webViewContainer.webView.registerHandlerSubmitFromWeb { data ->
            when (data.type) {
                MESSAGE_TYPE_CLOSE_WEB_PAGE -> finish()
                MESSAGE_TYPE_OPEN_NEW_WEB -> {
                    debug("打开新的网页${data.content}")
                    // A null content is dropped. Otherwise the new page opens in a separate
                    // MyWebActivity, and this one stays on the back stack.
                    data.content?.let { openNewWebActivity(this, it) }
                }

                MESSAGE_TYPE_IS_REFRESH -> {
                    // Only the exact string "Y" turns refresh on. Any other value, including null,
                    // turns it off. The flag is stored so that later scroll events respect it.
                    if (data.content == "Y") {
                        isPageNeedRefresh = true
                        debug("开启下拉刷新")
                        isEnableRefresh(true)
                    } else {
                        debug("关闭下拉刷新")
                        isPageNeedRefresh = false
                        isEnableRefresh(false)
                    }
                }

                MESSAGE_TYPE_IS_IMMERSIVE_STATUS_BAR -> {
                    // Same rule as refresh: "Y" makes the status bar immersive, and anything else
                    // restores the fitted, coloured bar.
                    if (data.content == "Y") {
                        debug("开启沉浸式")
                        isImmersionStatusBar(true)
                    } else {
                        debug("关闭沉浸式")
                        isImmersionStatusBar(false)
                    }
                }

                MESSAGE_TYPE_DOWNLOAD_IMAGE -> {
                    // content is treated as the image URL; null is ignored.
                    data.content?.let { saveImage(it) }
                }

                MESSAGE_TYPE_SHARE -> {
                    // Share messages are only logged as JSON and never reach showShareDialog.
                    logData("js调用Android方法>>>设置分享信息：content is ${GsonUtils.toJson(data.content ?: "")}")
                }

            }
        }

        // Sends "hello" to the page once the handler is in place.
        webViewContainer.webView?.send("hello")
    }


    private fun getCurrentUrl(): String {
        // Uses defaultUrl if the WebView is null or has no URL yet, so refresh still reloads the
        // start page.
        val url = webViewContainer.webView?.url ?: defaultUrl
        Log.d(TAG, "getCurrentUrl: $url")
        return url
    }


    private fun logData(msg: String) {
        MyLog.e(TAG, msg)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val webView = webViewContainer.webView
        // Back steps through the web history first. Only when there is nothing to go back to does
        // the default behaviour run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    private var isBackToExit = false

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The first call shows a hint, returns false and arms the flag. A second call within 2000 ms
     * returns true. After that the posted reset disarms it, so a later press starts over.
     */
    private fun checkBackToExit(): Boolean {
        if (isBackToExit) return true
        isBackToExit = true
        ToastUtils.show("再按一次返回键退出")
        handler.postDelay(2000) { isBackToExit = false }
        return false
    }


    /**
     * 保存图片到系统相册
     * @param picUrl String
     */
    private fun saveImage(picUrl: String) {
        // With permission already granted the image is saved at once; otherwise the request goes
        // to saveRequestPermissionLauncher.
        val permission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (permission == PackageManager.PERMISSION_GRANTED) {

            lifecycleScope.launch {
                try {
                    // saveFile runs on the IO dispatcher. The toasts run back on the lifecycle
                    // scope's main thread, and the coroutine is cancelled when the activity is
                    // destroyed.
                    withContext(Dispatchers.IO) {
                        MediaStoreUtils.saveFile(this@MyWebActivity, picUrl, "image/*")
                    }
                    ToastUtils.show("已保存到系统相册")
                } catch (e: UnknownHostException) {
                    ToastUtils.show("保存图片失败，网络异常")
                    e.printStackTrace()
                } catch (e: SocketTimeoutException) {
                    ToastUtils.show("保存图片失败，网络超时")
                    e.printStackTrace()
                } catch (e: IOException) {
                    ToastUtils.show("保存图片失败")
                    e.printStackTrace()
                }
            }
        } else {
            saveRequestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * file chooser request code
     */
    val FILECHOOSER_RESULTCODE = 0x110


    /**
     * Pending file-chooser callback. onActivityResult answers it and clears it.
     */
    var mUploadMessage5: ValueCallback<Array<Uri>>? = null

    val STORAGE_REQUEST_CODE = 0x111 // 申请访问存储位置权限

    //是否需要网页刷新
    private var isPageNeedRefresh = true


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)


        when (requestCode) {
            FILECHOOSER_RESULTCODE -> {
                // Without a pending callback there is nobody to answer, so the result is dropped.
                if (null == mUploadMessage5) {
                    return
                }

                var results: Array<Uri>? = null
                if (resultCode == Activity.RESULT_OK) {
                    //这里是针对从选择文件返回的，intent获取的返回结果也不一样
                    val clipData = intent?.clipData
                    val dataUri = intent?.data
                    // clipData is checked first because multi-selection returns its items there.
                    // Null item URIs are skipped, so three picked items with one missing URI give
                    // an array of two.
                    if (clipData != null) {
                        val uris = ArrayList<Uri>()
                        for (i in 0 until clipData.itemCount) {
                            val uri = clipData.getItemAt(i)?.uri
                            if (uri != null) {
                                uris.add(uri)
                            }
                        }
                        results = uris.toTypedArray()
                    } else if (dataUri != null) {
                        results = arrayOf(dataUri)
                    }
                }

                // A cancel or an empty result still answers with an empty array, so the chooser
                // request is always closed. Clearing the field stops a second result from reaching
                // the same callback.
                mUploadMessage5?.onReceiveValue(results ?: arrayOf())
                mUploadMessage5 = null
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //退出和销毁时必须销毁 webview
        webViewContainer.removeWebView()
        webViewContainer.webView?.apply {
            stopLoading()
            settings?.javaScriptEnabled = false
            clearHistory()
            clearView()
            removeAllViews()
            destroy()
        }
    }


    companion object {
        private const val KEY_URL = "url"
        private const val TAG = "MyWebActivity"

        @JvmStatic
        fun openNewWebActivity(context: Context, url: String?) {
            context.startActivity(
                Intent(
                    context, MyWebActivity::class.java
                ).putExtras(Bundle().apply {
                    putString(KEY_URL, url)
                }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

}
