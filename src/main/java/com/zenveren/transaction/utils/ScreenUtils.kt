package com.zenveren.transaction.utils

import android.app.Activity
import android.util.DisplayMetrics

/**
 * Screen metrics, taken from the first activity that BaseActivity creates.
 */
object ScreenUtils {
    var displayMetrics: DisplayMetrics? = null
        private set

    fun init(activity: Activity) {
        displayMetrics = activity.resources.displayMetrics
    }
}
