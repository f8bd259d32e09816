/*
 * Extension helpers that let the app call a handler registered on the JS side of a BridgeWebView;
 * the public wrapper fixes the handler name to functionJS and forwards the JS reply to an optional
 * action.
 */
package com.zenveren.transaction.web

import com.zenveren.transaction.web.jsbridge.BridgeWebView
import com.zenveren.transaction.web.jsbridge.CallBackFunction

/**
 * 调用 js 中注册的 functionJS 方法，js 返回的结果交给 action 处理
 */
fun BridgeWebView?.callHandlerFunctionInJS(
    data: String,
    action: ((String) -> Unit)? = null
) =
    appToJSCallHandler("functionJS", data, action = { str: String ->
        action?.run {
            this(str)
        }
    })

private fun BridgeWebView?.appToJSCallHandler(
    handlerName: String,
    data: String,
    action: ((String) -> Unit)? = null
) {
    // On a null web view nothing is sent and the action never runs.
    this?.callHandler(handlerName, data, CallBackFunction { json ->  //java的回调
        action?.run {
            this(json)
        }
    })
}
