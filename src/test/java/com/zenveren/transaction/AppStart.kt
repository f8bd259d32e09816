package com.zenveren.transaction

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenveren.transaction.web.widget.MyWebViewProgressContainerLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Starts the app as a phone does, with Robolectric as the host; the test command does not run it.
 * README: mvn -q test -Dtest=AppStart -Dtaps=rightButton
 * It starts the manifest's launcher activity, follows the activities that the app starts, taps the
 * views named in -Dtaps (id names, comma-separated), runs the app's delays, and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        var activity = follow(null, app.packageManager.getLaunchIntentForPackage(app.packageName))
        show(activity)
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            val id = app.resources.getIdentifier(tap, "id", app.packageName)
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val view = dialog?.findViewById<View>(id) ?: activity.findViewById<View>(id)
            println("== tap $tap")
            if (view == null) println("no view $tap on the screen") else view.performClick()
            activity = follow(activity, nextStarted())
            show(activity)
        }
    }

    /** Runs the app's delays and starts each activity that it asks for, as the system would. */
    private fun follow(current: Activity?, first: Intent?): Activity {
        var activity = current
        var intent = first
        while (true) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, intent).setup().get()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            intent = nextStarted() ?: return activity!!
        }
    }

    private fun show(activity: Activity) {
        println("activity: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("last toast: $it") }
        activity.findViewById<MyWebViewProgressContainerLayout>(R.id.webViewContainer)?.let {
            println("web view URL: ${it.webView?.url}")
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
