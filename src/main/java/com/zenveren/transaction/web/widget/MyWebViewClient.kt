package com.zenveren.transaction.web.widget

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.hjq.toast.ToastUtils
import com.zenveren.transaction.web.jsbridge.BridgeWebView
import com.zenveren.transaction.web.jsbridge.BridgeWebViewClient
import com.tencent.smtt.sdk.WebView
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class MyWebViewClient(
    private val webView: BridgeWebView,
    private val extraHeader: HashMap<String, String>,
    private val onPageFinishedCallback: ((title: String) -> Unit)? = null
) : BridgeWebViewClient(webView) {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinishedCallback?.run {
            this(view?.title ?: "")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var newUrl = url ?: ""
        try {
            // Decoding happens before the prefix checks so that percent-encoded text still
            // matches; on bad encoding the raw url is kept.
            newUrl = URLDecoder.decode(newUrl, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        Log.e("test-web", "url = $newUrl}")

        if (newUrl.startsWith("yy://return/")) { // 如果是返回数据
            Log.e("test-web", "return data")
            webView.handlerReturnData(newUrl)
            return true
        } else if (newUrl.startsWith("yy://")) { // yy://开头的，处理js调用java方法
            Log.e("test-web", "yy")
            webView.flushMessageQueue()
            return true
        }
        var isPaymentLink = false
        var key = 0
        val keyAlipay = 1
        val keyWeixin = 2

        // 支付宝、微信的链接交给对应客户端打开
        if (newUrl.startsWith("alipays:") || newUrl.startsWith("alipay")) {
            key = keyAlipay
            isPaymentLink = true
        }
        // Each URL matches at most one of the two checks, because the prefixes already differ at
        // their first letter.
        if (newUrl.startsWith("weixin:") || newUrl.startsWith("weixin")) {
            key = keyWeixin
            isPaymentLink = true
        }
        if (isPaymentLink) {
            when (key) {
                keyAlipay ->                 //支付宝相关
                    try {
                        // The intent is built from the original url, not the decoded newUrl.
                        webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (ex: Exception) {
                        // When no app can open the link, a dialog offers to open the download page
                        // in a browser instead.
                        val builder = AlertDialog.Builder(webView.context)
                        builder.setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装") { dialog: DialogInterface?, which: Int ->
                                val alipayUrl = Uri.parse("https://d.alipay.com")
                                webView.context.startActivity(Intent(Intent.ACTION_VIEW, alipayUrl))
                            }
                        builder.setNegativeButton("取消", null)
                        builder.show()
                    }
                keyWeixin ->                    //微信
                    try {
                        webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        ToastUtils.show("未检测到微信客户端，请安装后重试")
                    }
                else -> {
                }
            }
            // Payment links are always consumed, whether or not an app opened them.
            return true
        }
        // Loading the URL here and returning true stops the WebView from loading it on its own, so
        // each navigation carries extraHeader.
        webView.loadUrl(url, extraHeader)

        return true
    }

}
