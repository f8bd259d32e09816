/*
 * Registers the submitFromWeb handler on a BridgeWebView so JS can push messages to the app. Each
 * incoming string is logged, parsed with GsonUtils into a BaseJSToAppModel and handed to the
 * caller's action, and the private helper then answers JS through the bridge callback.
 */
package com.zenveren.transaction.web

import com.zenveren.transaction.MyLog
import com.zenveren.transaction.gson.GsonUtils
import com.zenveren.transaction.web.jsbridge.BridgeHandler
import com.zenveren.transaction.web.jsbridge.BridgeWebView

const val JS_TO_APP_SUBMITFROMWEB = "submitFromWeb"     //js传递给Android

const val MESSAGE_TYPE_OPEN_NEW_WEB = "openNewWeb"          //打开用户指定的web界面
const val MESSAGE_TYPE_CLOSE_WEB_PAGE = "closeWebPage"      //关闭用户指定的web界面
const val MESSAGE_TYPE_SHARE = "share"                      //用户分享功能
const val MESSAGE_TYPE_DOWNLOAD_IMAGE = "downloadImage"     //用户下载图片功能
const val MESSAGE_TYPE_IS_IMMERSIVE_STATUS_BAR = "isImmersiveStatusBar"     //是否需要沉浸式状态栏（浸入到状态栏）
const val MESSAGE_TYPE_IS_REFRESH = "isRefresh"             //h5列表下拉刷新是否需要（当下拉刷新在顶部后继续下拉需要webview的相应舍弃返回原先的）
const val MESSAGE_TYPE_LOGOUT = "logout"                    //当token过期后或者无效后，发送的js退登的消息


/**
 * 注册 submitFromWeb 供 js 调用，js 传来的json解析成 BaseJSToAppModel 后交给 action 处理
 */
fun BridgeWebView?.registerHandlerSubmitFromWeb(action: ((BaseJSToAppModel) -> Unit)? = null) {
    jsToAppMethodRegisterHandler(JS_TO_APP_SUBMITFROMWEB, action = { str: String ->

        MyLog.e("js调用Android方法", "in submitFromWeb, data is $str")

        val model = GsonUtils.fromJson(str, BaseJSToAppModel::class.java)
        if (model != null) {
            // When GsonUtils returns null the action is skipped, but JS still receives its reply.
            action?.run {
                this(model)
            }
        }
    })
}

private fun BridgeWebView?.jsToAppMethodRegisterHandler(
    handlerName: String,
    action: ((String) -> Unit)? = null
) {
    // On a null web view no handler is registered, so JS calls to this name get no answer from the
    // app.
    this?.registerHandler(handlerName, BridgeHandler { data, function ->    //被JS调用
        action?.run {
            this(data)
        }
        // The raw data is echoed back to JS as the response, only after the action has run and
        // whether or not parsing succeeded.
        function.onCallBack(data)    //js的回调
    })
}
