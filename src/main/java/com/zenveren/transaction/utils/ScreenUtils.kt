package com.zenveren.transaction.utils

import android.app.Activity
import android.util.DisplayMetrics

/**
 * Screen metrics, taken again from each activity that BaseActivity creates.
 */
object ScreenUtils {
    var displayMetrics: DisplayMetrics? = null
        private set

    fun init(activity: Activity) {
        displayMetrics = activity.resources.displayMetrics
    }
}
