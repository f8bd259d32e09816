/*
 * Writes error-level lines to the Android log, under the tag MyLog or under a tag the caller
 * gives.
 */
package com.zenveren.transaction

import android.util.Log

object MyLog {
    private const val TAG = "MyLog"

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
