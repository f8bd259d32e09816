package com.zenveren.transaction.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

@Suppress("DEPRECATION")
object StatusBarUtil {

    /**
     * Transparent status bar with the content drawn under it and dark icons (API 23+).
     */
    fun setTransparentForWindowAndDarkIcon(activity: Activity) {
        drawStatusBar(activity, Color.TRANSPARENT)
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or flags
    }

    /**
     * Dark status bar icons only; the bar's colour is left as it is.
     */
    fun setLightModeOnly(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * The status bar in color, darkened by alpha (0 leaves it as it is, 255 makes it black).
     */
    fun setColor(activity: Activity, color: Int, alpha: Int) {
        val keep = 1 - alpha / 255f
        drawStatusBar(
            activity,
            Color.rgb(
                (Color.red(color) * keep + 0.5).toInt(),
                (Color.green(color) * keep + 0.5).toInt(),
                (Color.blue(color) * keep + 0.5).toInt()
            )
        )
    }

    private fun drawStatusBar(activity: Activity, color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
