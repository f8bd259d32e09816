package com.zenveren.transaction.web

/**
 * Android 传递到前端的（消息体为底，实际传递的数据在转换后的json数据的content里）
 *
 */
data class BaseAppToJSModel(
    //传递的类型
    val type: String = "",

    //BaseJSToAppContent的数据
    val content: String = ""
)
