package com.zenveren.transaction.web

/**
 * js 传递到 Android的（消息体为底，实际传递的数据在转换后的json数据的content里）
 *
 */
data class BaseJSToAppModel(
    //传递的类型
    val type: String = "",

    //BaseJSToAppContent的数据
    val content: String = ""
)
