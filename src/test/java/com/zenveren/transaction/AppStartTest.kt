/*
 * Robolectric tests for the splash screen's consent flow. On a first launch a privacy dialog
 * appears. Agreeing stores consent and opens the home page, and declining ends the app. The
 * dialog's links open their pages in the plain browser. A launch with stored consent skips the
 * dialog and opens the home page, or the test home page when the stored debug flag is set, after a
 * delay.
 */
package com.zenveren.transaction

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenveren.transaction.activity.MyWebActivity
import com.zenveren.transaction.activity.PureWebBrowser
import com.zenveren.transaction.activity.SplashActivity
import com.zenveren.transaction.ext.getSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Builds the splash from the package's own launch intent, so its extras and flags match a real
     * start.
     */
    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** A later launch: consent stored before the application starts, as on a phone. */
    private fun launchWithConsent(debug: Boolean): SplashActivity {
        app.getSharedPreference().edit().putBoolean(Constant.KEY_IS_AGREE, true)
            .putBoolean(Constant.KEY_IS_DEBUG, debug).commit()
        // Preferences are committed synchronously before the application's onCreate runs again, so
        // that run can see them.
        app.onCreate()
        return launch()
    }

    /**
     * Buttons are looked up in the most recent dialog, which is the privacy dialog shown by the
     * splash.
     */
    private fun privacyButton(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun firstLaunchAgreeStoresConsentAndOpensHomePage() {
        val splash = launch()
        assertFalse(AppInfoHolder.mIsAgree)
        assertTrue(ActivityStack.activitys.contains(splash))
        assertNotNull(splash.findViewById<ImageView>(R.id.ivSplash).drawable)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        privacyButton(R.id.rightButton).performClick()

        assertTrue(app.getSharedPreference().getBoolean(Constant.KEY_IS_AGREE, false))
        assertTrue(AppInfoHolder.mIsAgree)
        // Agreeing starts the web screen with the home page URL as its extra, and the splash
        // finishes.
        val next = nextStarted()!!
        assertEquals(MyWebActivity::class.java.name, next.component!!.className)
        assertEquals(Constant.homePageUrl, next.getStringExtra("url"))
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun secondTapWithinHalfSecondIsRefused() {
        launch()
        val agree = privacyButton(R.id.rightButton)
        agree.performClick()
        // The first tap's start is taken here. The later null therefore shows that the second,
        // too-fast tap started nothing and only produced the refusal toast.
        nextStarted()
        agree.performClick()
        assertEquals("点击太快了，请休息一下", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
    }

    @Test
    fun declineEndsTheApp() {
        val splash = launch()
        // The decline is expected to end the process. Before that, the splash finishes, the
        // activity stack empties and consent stays unstored.
        assertTrue(exitsProcess { privacyButton(R.id.leftButton).performClick() })
        assertTrue(splash.isFinishing)
        assertTrue(ActivityStack.activitys.isEmpty())
        assertFalse(app.getSharedPreference().getBoolean(Constant.KEY_IS_AGREE, false))
    }

    @Test
    fun privacyLinksOpenTheirPages() {
        launch()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvSubTitle)
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        // Each clickable span is clicked in text order. The service page is expected before the
        // privacy page, each opened in the plain browser.
        val pages = spans.map { span ->
            span.onClick(text)
            val intent = nextStarted()!!
            assertEquals(PureWebBrowser::class.java.name, intent.component!!.className)
            pureBrowserPage(intent).lastLoadedUrl
        }
        assertEquals(listOf("https://agreement.example/service.html", "https://agreement.example/privacy.html"), pages)
    }

    @Test
    fun laterLaunchOpensHomePageAfterOneSecond() {
        val splash = launchWithConsent(debug = false)
        assertTrue(AppInfoHolder.mIsAgree)
        assertNull(ShadowDialog.getLatestDialog())
        // After 900 ms nothing has started, and the start happens by 1000 ms. The delay therefore
        // lies in between, so the wait reaches one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Constant.homePageUrl, nextStarted()!!.getStringExtra("url"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedDebugFlagOpensTestHomePage() {
        launchWithConsent(debug = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A stored debug flag of true switches the start to the test home page instead of the
        // regular one.
        assertEquals(Constant.homePageUrlTest, nextStarted()!!.getStringExtra("url"))
    }
}
