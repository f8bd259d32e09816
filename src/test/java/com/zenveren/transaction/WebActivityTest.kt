/*
 * Drives MyWebActivity through WebScreen, which opens it the way the app does and exposes the
 * Robolectric shadow of its inner android WebView. The tests feed URLs to that web view's client
 * and check page loads, request headers, the user agent, external-app launches, pull-to-refresh,
 * back handling, the debug environment switch, container callbacks and the file chooser. The X5
 * web view runs here without its native core, so the callback test installs X5WebViewShadow to
 * keep the chrome extension the view receives. Where the activity delays work, the main looper's
 * clock is advanced explicitly.
 */
package com.zenveren.transaction

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.export.external.extension.interfaces.IX5WebChromeClientExtension
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.zenveren.transaction.ext.getSharedPreference
import com.zenveren.transaction.web.widget.MyWebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The Robolectric runner provides shadows such as ShadowWebView, ShadowDialog and ShadowToast that
 * record what the activity did.
 */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * The full header map sent with every loadUrl call; tests compare whole maps, so any added or
     * missing header fails them.
     */
    private val headers = mapOf(
        "ver" to "1.0.4", "os" to Build.VERSION.SDK_INT.toString(), "platform" to "android", "caller" to "app"
    )

    @Test
    fun opensUrlWithExtraHeadersAndUserAgentSuffix() {
        // The URL given to WebScreen is loaded together with the headers, and "
        // mgcplay/<versionName>" is appended to the existing user agent.
        val screen = WebScreen("https://m.sample-store.example/list")
        assertEquals("https://m.sample-store.example/list", screen.page.lastLoadedUrl)
        assertEquals(headers, screen.page.lastAdditionalHttpHeaders)
        assertTrue(screen.view.settings.userAgentString.endsWith(" mgcplay/1.0.4"))
    }

    @Test
    fun paymentLinksGoToTheirAppsOtherLinksLoadInPlace() {
        val screen = WebScreen()
        // A link with the alipays: scheme is handled by starting an activity for that URI and
        // returning true, instead of loading it in the page.
        assertTrue(screen.navigate("alipays://platformapi/startapp?appId=1"))
        assertEquals("alipays://platformapi/startapp?appId=1", nextStarted()!!.data.toString())

        // checkActivities(true) makes intents that no installed activity can handle fail. In that
        // case the alipays: link shows a dialog and the weixin: link shows a toast.
        shadowOf(app).checkActivities(true)
        screen.navigate("alipays://platformapi/startapp?appId=1")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        screen.navigate("weixin://wap/pay?prepayid=1")
        assertEquals("未检测到微信客户端，请安装后重试", ShadowToast.getTextOfLatestToast())

        // http(s) links also return true but load in the same web view with the headers. A bare
        // '%' not followed by hex digits reaches loadUrl unchanged.
        assertTrue(screen.navigate("https://m.sample-store.example/detail?id=1"))
        assertEquals("https://m.sample-store.example/detail?id=1", screen.page.lastLoadedUrl)
        assertEquals(headers, screen.page.lastAdditionalHttpHeaders)
        assertTrue(screen.navigate("https://m.sample-store.example/search?q=100%"))
        assertEquals("https://m.sample-store.example/search?q=100%", screen.page.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshOnlyAtTopReloadsThePageShown() {
        val screen = WebScreen()
        val refreshLayout = screen.activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        screen.navigate("https://m.sample-store.example/detail")
        screen.view.scrollTo(0, 300)
        // Refresh is refused while the web view is scrolled down and allowed only at scroll
        // position 0.
        assertFalse(refreshLayout.autoRefresh())
        screen.view.scrollTo(0, 0)
        // Clearing the shadow's recorded URL means the check below passes only if the refresh
        // itself loaded again, and it must load the page shown (detail), not the first one.
        ReflectionHelpers.setField(screen.page, "lastUrl", null)
        assertTrue(refreshLayout.autoRefresh())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("https://m.sample-store.example/detail", screen.page.lastLoadedUrl)
    }

    @Test
    fun backWalksHistoryThenClosesTheScreen() {
        val screen = WebScreen("https://m.sample-store.example/a")
        screen.page.pushEntryToHistory("https://m.sample-store.example/a")
        screen.page.pushEntryToHistory("https://m.sample-store.example/b")
        // Each back press sends both DOWN and UP, so the behaviour holds whichever event the
        // activity acts on.
        fun back() {
            screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // With one step of history the first press calls goBack; with none left the second press
        // finishes the screen.
        back()
        assertEquals(1, screen.page.goBackInvocations)
        assertFalse(screen.activity.isFinishing)
        back()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun longPressOnDebugLabelSwitchesEnvironmentAndCloses() {
        // A long press flips Constant.KEY_IS_DEBUG in shared preferences, shows a toast and
        // finishes the screen only after a delay of at most one second.
        val screen = WebScreen()
        val label = screen.activity.findViewById<TextView>(R.id.debug)
        label.performLongClick()
        assertTrue(app.getSharedPreference().getBoolean(Constant.KEY_IS_DEBUG, false))
        assertEquals("切换测试环境", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.activity.isFinishing)

        // The second long press turns the stored true back to false. Reading it with default true
        // shows the key is stored as false, not removed.
        WebScreen().activity.findViewById<TextView>(R.id.debug).performLongClick()
        assertFalse(app.getSharedPreference().getBoolean(Constant.KEY_IS_DEBUG, true))
        assertEquals("切换正式环境", ShadowToast.getTextOfLatestToast())
    }

    /** Keeps the extension that the X5 web view, with no X5 core here, would drop. */
    @Implements(com.tencent.smtt.sdk.WebView::class)
    class X5WebViewShadow : ShadowViewGroup() {
        /**
         * The extension most recently handed to the X5 web view, so the test can fire its
         * callbacks directly.
         */
        var chromeExtension: IX5WebChromeClientExtension? = null

        /**
         * Replaces the real method, so the extension is stored here instead of going to the
         * missing X5 core.
         */
        @Implementation
        fun setWebChromeClientExtension(extension: IX5WebChromeClientExtension?) {
            chromeExtension = extension
        }
    }

    @Test
    @Config(instrumentedPackages = ["com.tencent.smtt.sdk"], shadows = [X5WebViewShadow::class])
    fun containerCallbacksReceiveWebViewEvents() {
        val screen = WebScreen()
        val events = mutableListOf<String>()
        // Each hook is wired to its web view event. The expected list shows that each fires once
        // per event, in call order, and that onShowCustomView passes the same view through (tag
        // "video").
        screen.container.onPageFinishedCallback = { events.add("finished") }
        screen.container.setShowCustomViewCallback { view, _ -> events.add("show ${view?.tag}") }
        screen.container.setHideCustomViewCallback { events.add("hide") }
        screen.container.onReceivedTitleCallback = { events.add("title $it") }
        screen.container.onBackforwardFinishedCallback = { events.add("backforward") }

        screen.finished()
        // The chrome client stored on the inner WebView's shadow, through which the show, hide and
        // title events reach the container.
        val chrome = screen.page.webChromeClient
        chrome.onShowCustomView(View(app).apply { tag = "video" }, null)
        chrome.onHideCustomView()
        chrome.onReceivedTitle(screen.view, "Store")
        Shadow.extract<X5WebViewShadow>(screen.container.webView).chromeExtension!!.onBackforwardFinished(-1)

        assertEquals(listOf("finished", "show video", "hide", "title Store", "backforward"), events)
    }

    @Test
    fun fileChooserAsksPermissionThenHandsPickedFilesToThePage() {
        val screen = WebScreen()
        // A separate MyWebChromeClient bound to the activity. Without READ_EXTERNAL_STORAGE,
        // onShowFileChooser returns false and only requests that permission.
        val chrome = MyWebChromeClient(screen.activity)
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val shadow = shadowOf(screen.activity)

        assertFalse(chrome.onShowFileChooser(null, callback, params))
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // Once the permission is granted, each chooser call returns true and starts a picker for
        // result with request code 0x110. The result is delivered back to the activity, which
        // passes the picked URIs to callback.
        fun choose(resultCode: Int, data: Intent?) {
            assertTrue(chrome.onShowFileChooser(null, callback, params))
            val request = shadow.nextStartedActivityForResult
            assertEquals(0x110, request.requestCode)
            shadow.receiveResult(request.intent, resultCode, data)
        }
        choose(Activity.RESULT_OK, Intent().setData(one))
        choose(Activity.RESULT_OK, Intent().apply {
            // The intent carries no data URI, only clipData with two items, and both reach the
            // page in item order.
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        })
        // A cancel delivers an empty array, not null. After each delivery the activity's
        // mUploadMessage5 is cleared, so the next chooser starts with no pending callback.
        choose(Activity.RESULT_CANCELED, null)

        assertArrayEquals(arrayOf(one), picked[0])
        assertArrayEquals(arrayOf(one, two), picked[1])
        assertArrayEquals(arrayOf<Uri>(), picked[2])
        assertNull(screen.activity.mUploadMessage5)
    }
}
