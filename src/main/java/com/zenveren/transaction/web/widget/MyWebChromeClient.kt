/*
 * Passes full-screen custom view show and hide events and page titles to optional callbacks, and,
 * when hosted by MyWebActivity, serves HTML file inputs through that activity. The file chooser
 * stores the page's ValueCallback in the activity's mUploadMessage5 and launches the chooser
 * intent with FILECHOOSER_RESULTCODE, so the activity's result handling must deliver the chosen
 * Uris to that callback. Storage read permission is requested before any chooser opens.
 */
package com.zenveren.transaction.web.widget

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenveren.transaction.activity.MyWebActivity
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * 自定义视图的显示/隐藏、接收到标题交给回调处理，在 MyWebActivity 中处理文件选择
 */
class MyWebChromeClient(
    val activity: AppCompatActivity,
    val onShowCustomViewCallback: ((view: View?, callback: IX5WebChromeClient.CustomViewCallback?) -> Unit)? = null,
    val onHideCustomViewCallback: (() -> Unit)? = null,
    val onReceivedTitleCallback: ((title: String?) -> Unit)? = null
) : WebChromeClient() {

    /**
     * The callback runs before the default handling, so the host sees the view first.
     */
    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        onShowCustomViewCallback?.run {
            this(view, callback)
        }
        super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        onHideCustomViewCallback?.run {
            this()
        }
        super.onHideCustomView()
    }

    override fun onReceivedTitle(webView: WebView?, title: String?) {
        super.onReceivedTitle(webView, title)
        onReceivedTitleCallback?.run {
            this(title)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        if (activity is MyWebActivity) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), activity.STORAGE_REQUEST_CODE)
                // Returning false means the callback was not taken, so this click gets no file and
                // the input must be used again once permission is granted.
                return false

            } else {

                // A chooser that is still waiting is answered with null, so its page callback is
                // completed before being replaced.
                if (activity.mUploadMessage5 != null) {
                    activity.mUploadMessage5?.onReceiveValue(null)
                    activity.mUploadMessage5 = null
                }
                activity.mUploadMessage5 = filePathCallback

                val intent = fileChooserParams!!.createIntent()
                try {

                    activity.startActivityForResult(intent, activity.FILECHOOSER_RESULTCODE)
                } catch (e: ActivityNotFoundException) {
                    // No app can handle the intent, so the stored callback is cleared and false
                    // tells the WebView it was not taken.
                    activity.mUploadMessage5 = null
                    return false
                }

                return true
            }
        }

        // Other hosts fall back to the default behaviour.
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }
}
