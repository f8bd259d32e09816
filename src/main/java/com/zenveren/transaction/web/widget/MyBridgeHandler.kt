/*
 * Lets DefaultHandler handle a bridge call first, then shows a toast with the raw data received.
 */
package com.zenveren.transaction.web.widget

import com.hjq.toast.ToastUtils
import com.zenveren.transaction.web.jsbridge.CallBackFunction
import com.zenveren.transaction.web.jsbridge.DefaultHandler

class MyBridgeHandler : DefaultHandler() {
    override fun handler(data: String?, function: CallBackFunction?) {
        super.handler(data, function)
        ToastUtils.show("bridge handler:$data")
    }
}
