package com.zenveren.transaction

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.zenveren.transaction.activity.MyWebActivity
import com.zenveren.transaction.activity.SplashActivity
import com.zenveren.transaction.ext.getSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun firstLaunchAgreeStoresConsentAndOpensHomePage() {
        val splash = launch()
        assertTrue(ActivityStack.activitys.contains(splash))
        assertNotNull(splash.findViewById<ImageView>(R.id.ivSplash).drawable)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.rightButton).performClick()

        assertTrue(app.getSharedPreference().getBoolean(Constant.KEY_IS_AGREE, false))
        assertTrue(AppInfoHolder.mIsAgree)
        val next = nextStarted()!!
        assertEquals(MyWebActivity::class.java.name, next.component!!.className)
        assertEquals(Constant.homePageUrl, next.getStringExtra("url"))
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
    }
}
