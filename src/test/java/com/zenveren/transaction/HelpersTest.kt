/*
 * Exercises the app's helper layer under Robolectric: the activity registry, the Gson wrappers,
 * the context, fragment and start extensions, the view and click utilities, BaseActivity's
 * status-bar setup and AppInfoHolder. Most tests build a resumed PureWebBrowser through browser(),
 * so the activity is already registered in ActivityStack and its window flags are set before the
 * assertions run. Delayed work is checked by advancing the main looper's clock with idle(), which
 * makes the order of posted callbacks observable. ActivityStack is process-wide state, so the test
 * that counts its entries clears it first.
 */
package com.zenveren.transaction

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zenveren.transaction.activity.BaseActivity
import com.zenveren.transaction.activity.MyWebActivity
import com.zenveren.transaction.activity.PureWebBrowser
import com.zenveren.transaction.ext.addFragmentToActivity
import com.zenveren.transaction.ext.coroutineExceptionHandler
import com.zenveren.transaction.ext.edit
import com.zenveren.transaction.ext.findActivityContext
import com.zenveren.transaction.ext.getSharedPreference
import com.zenveren.transaction.ext.isDefaultProcess
import com.zenveren.transaction.ext.replaceFragmentInActivity
import com.zenveren.transaction.ext.startActivity
import com.zenveren.transaction.gson.GsonUtils
import com.zenveren.transaction.utils.ScreenUtils
import com.zenveren.transaction.utils.addClickScale
import com.zenveren.transaction.utils.addTextWatcher
import com.zenveren.transaction.utils.getTextWithoutSpace
import com.zenveren.transaction.utils.hideSoftInput
import com.zenveren.transaction.utils.postDelay
import com.zenveren.transaction.utils.respondClickWithTrigger
import com.zenveren.transaction.utils.safePost
import com.zenveren.transaction.utils.setPaddingBottom
import com.zenveren.transaction.utils.setPaddingLeft
import com.zenveren.transaction.utils.setPaddingRight
import com.zenveren.transaction.utils.setPaddingTop
import com.zenveren.transaction.utils.setPaddingTopBy
import com.zenveren.transaction.utils.showSoftInput
import com.zenveren.transaction.utils.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.StringReader
import java.time.Duration

/**
 * The Robolectric runner supplies Android framework classes, shadows and a main looper inside
 * plain JVM tests.
 */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * setup() drives create, start, postCreate, resume and visible, so the activity is in the same
     * state as one on screen.
     */
    private fun browser(): PureWebBrowser = Robolectric.buildActivity(PureWebBrowser::class.java).setup().get()

    /**
     * Advances the main looper's clock by millis and runs only the tasks that fall due within that
     * window; later tasks stay queued.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun pureWebBrowserOpensUrlAndWalksHistoryOnBack() {
        PureWebBrowser.startWebView(app, "https://m.sample-store.example/help")
        val intent = nextStarted()!!
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The activity is built from the captured intent; lastLoadedUrl on the returned shadow
        // records what loadUrl received.
        val page = pureBrowserPage(intent)
        assertEquals("https://m.sample-store.example/help", page.lastLoadedUrl)
        // With two history entries canGoBack is true, so the back key must call goBack rather than
        // finish, and goBackInvocations counts that call.
        page.pushEntryToHistory("https://m.sample-store.example/help")
        page.pushEntryToHistory("https://m.sample-store.example/help/2")
        val activity = ActivityStack.getTopActivity()!!
        // A true return means the activity consumed the back key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, page.goBackInvocations)
    }

    @Test
    fun activityStackFindsAndFinishes() {
        // Clearing the registry leaves only the three activities built below, pushed in the order
        // browser, MyWebActivity, browser.
        ActivityStack.activitys.clear()
        val first = browser()
        val web = WebScreen().activity
        val last = browser()
        // A lookup by simple class name returns the oldest match, not the top one; a name that is
        // not registered gives null.
        assertSame(first, ActivityStack.getActivity("PureWebBrowser"))
        assertSame(web, ActivityStack.getActivity(MyWebActivity::class.java))
        assertNull(ActivityStack.getActivity("SplashActivity"))
        assertSame(last, ActivityStack.getTopActivity())

        // Only the first matching instance is finished, which is why last stays alive.
        ActivityStack.finishActivity(PureWebBrowser::class.java)
        assertTrue(first.isFinishing)
        assertFalse(last.isFinishing)
        // Every activity whose class differs from the one given is finished and dropped from
        // activitys, so only web remains.
        ActivityStack.finishAllActivity(MyWebActivity::class.java)
        assertTrue(last.isFinishing)
        assertEquals(listOf(web), ActivityStack.activitys)
        // Once everything is finished the registry is empty, and getTopActivity gives null.
        ActivityStack.finishAll()
        assertTrue(web.isFinishing)
        assertNull(ActivityStack.getTopActivity())
    }

    data class Item(val name: String = "", val count: Int = 0)

    @Test
    fun gsonUtilsConvertsAndGivesNullOnFailure() {
        assertEquals("{\"name\":\"\\u003cb\\u003e\",\"count\":1}", GsonUtils.toJson(Item("<b>", 1)))
        assertEquals("{\"name\":\"<b>\",\"count\":1}", GsonUtils.toHtmlEscapingJson(Item("<b>", 1)))
        assertEquals("null", GsonUtils.toJsonOrNull(null))
        /**
         * Unquoted keys and single-quoted strings are accepted. A type mismatch, such as count
         * given as 'x', yields null instead of throwing.
         */
        assertEquals(Item("a", 2), GsonUtils.fromJson("{name:'a',count:2}", Item::class.java))
        assertNull(GsonUtils.fromJson("{count:'x'}", Item::class.java))
        /**
         * TypeToken captures the generic List<Item> type. An object where an array is expected
         * gives null, and the Reader overload behaves the same way, with [1] failing because a
         * number cannot become an Item.
         */
        val listType = object : TypeToken<List<Item>>() {}.type
        assertEquals(listOf(Item("a")), GsonUtils.fromJson<List<Item>>("[{\"name\":\"a\"}]", listType))
        assertNull(GsonUtils.fromJson<List<Item>>("{\"name\":\"a\"}", listType))
        assertEquals(listOf(Item("r")), GsonUtils.fromJson<List<Item>>(StringReader("[{\"name\":\"r\"}]"), listType))
        assertNull(GsonUtils.fromJson<List<Item>>(StringReader("[1]"), listType))
    }

    @Test
    fun webParamsKeepWholeNumbersAndNesting() {
        // Integral numbers come back as Long and fractional ones as Double. 9007199254740993 is
        // 2^53 + 1, which a Double would round to ...992, so the exact Long proves the value never
        // passed through a double. A JSON null stays as a key with a null value, and nested
        // objects and arrays become maps and lists.
        val params = GsonUtils.parseWebSupportedParams("{\"id\":12,\"price\":1.5,\"big\":9007199254740993," +
                "\"ok\":true,\"none\":null,\"shop\":{\"tags\":[1,\"a\",{\"x\":2}]}}")!!
        assertEquals(12L, params["id"])
        assertEquals(1.5, params["price"])
        assertEquals(9007199254740993L, params["big"])
        assertEquals(true, params["ok"])
        assertTrue(params.containsKey("none"))
        assertEquals(mapOf("tags" to listOf(1L, "a", mapOf("x" to 2L))), params["shop"])
        // A null input gives null, but truncated JSON throws JsonSyntaxException, unlike fromJson,
        // which returns null.
        assertNull(GsonUtils.parseWebSupportedParams(null))
        assertTrue(runCatching { GsonUtils.parseWebSupportedParams("{\"id\":") }.exceptionOrNull() is JsonSyntaxException)
    }

    @Test
    fun contextHelpers() {
        // edit runs the block on an editor and saves it, so the value can be read back straight
        // away.
        app.getSharedPreference().edit { putString("k", "v") }
        assertEquals("v", app.getSharedPreference().getString("k", null))

        val activity = browser()
        val replaced = Fragment()
        // replaceFragmentInActivity takes the fragment first and the container second, while
        // addFragmentToActivity takes the container first and also a tag.
        activity.replaceFragmentInActivity(replaced, android.R.id.content)
        assertSame(replaced, activity.supportFragmentManager.findFragmentById(android.R.id.content))
        val added = Fragment()
        activity.addFragmentToActivity(android.R.id.content, added, "added")
        assertSame(added, activity.supportFragmentManager.findFragmentByTag("added"))

        // Walks the wrapper chain down to the activity. The Application has no activity beneath
        // it, so the result is null.
        assertSame(activity, ContextThemeWrapper(activity, 0).findActivityContext())
        assertNull(app.findActivityContext())

        activity.startActivity<MyWebActivity>(Bundle().apply { putString("url", "u") })
        val fromActivity = nextStarted()!!
        assertEquals("u", fromActivity.getStringExtra("url"))
        assertEquals(0, fromActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity<MyWebActivity>()
        assertTrue(nextStarted()!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(isDefaultProcess(app))

        runBlocking { CoroutineScope(coroutineExceptionHandler).launch { error("boom") }.join() }
        assertTrue(ShadowLog.getLogsForTag("MyLog").any { it.msg.contains("Crash in coroutine") })
    }

    @Test
    fun viewHelpers() {
        val activity = browser()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val view = View(activity)
        content.addView(view)
        val ran = mutableListOf<String>()
        // The two postDelay tasks are due at 100 ms and the two safePost tasks at the next looper
        // turn. So after 50 ms only the posts have run, in the order they were posted, and after
        // another 50 ms all four have run.
        view.postDelay(100) { ran.add("view delay") }
        view.safePost { ran.add("view post") }
        Handler(Looper.getMainLooper()).postDelay(100) { ran.add("handler delay") }
        Handler(Looper.getMainLooper()).safePost { ran.add("handler post") }
        idle(50)
        assertEquals(listOf("view post", "handler post"), ran)
        idle(50)
        assertEquals(4, ran.size)

        val edit = EditText(activity)
        // Only the callbacks named in the block are registered. setText fires beforeTextChanged
        // with the old text (empty) and afterTextChanged with the new text, "a b".
        edit.addTextWatcher {
            beforeTextChanged { s, _, _, _ -> ran.add("before $s") }
            afterTextChanged { ran.add("after $it") }
        }
        edit.setText("a b")
        assertEquals(listOf("before ", "after a b"), ran.drop(4))
        // Only ' ' characters are removed, so the tab stays. A null input gives null.
        assertEquals("ab\tc", getTextWithoutSpace("a b\tc"))
        assertNull(getTextWithoutSpace(null))

        // A view that has not been laid out has zero size and gives null. After layout the bitmap
        // matches the view's 20×10 bounds, is RGB_565 by default, and is ARGB_8888 when needAlpha
        // is true.
        assertNull(View(activity).toBitmap())
        view.layout(0, 0, 20, 10)
        val bitmap = view.toBitmap()!!
        assertEquals(listOf(20, 10, Bitmap.Config.RGB_565), listOf(bitmap.width, bitmap.height, bitmap.config))
        assertEquals(Bitmap.Config.ARGB_8888, view.toBitmap(needAlpha = true)!!.config)

        // Each setter replaces one side and keeps the rest, while setPaddingTopBy adds to the
        // current top: 2 becomes 5, and then 5 + 3 gives 8. Left, right and bottom go from 1, 3
        // and 4 to 6, 7 and 9.
        view.setPadding(1, 2, 3, 4)
        view.setPaddingTop(5)
        view.setPaddingTopBy(3)
        view.setPaddingLeft(6)
        view.setPaddingRight(7)
        view.setPaddingBottom(9)
        assertEquals(listOf(6, 8, 7, 9), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }

    @Test
    fun clickHelpers() {
        val activity = browser()
        val button = View(activity)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(button)
        var responded = 0
        // The first call runs. Calls that follow within the default delay are refused: with
        // toastText null no toast appears, and with the default text a toast is shown. delay = 0
        // removes the wait, so the fourth call runs and responded reaches 2.
        button.respondClickWithTrigger { responded++ }
        button.respondClickWithTrigger(toastText = null) { responded++ }
        assertNull(ShadowToast.getTextOfLatestToast())
        button.respondClickWithTrigger { responded++ }
        assertEquals("点击太快了，请休息一下", ShadowToast.getTextOfLatestToast())
        button.respondClickWithTrigger(delay = 0) { responded++ }
        assertEquals(2, responded)

        var clicked = false
        button.setOnClickListener { clicked = true }
        // addClickScale animates the scale to 0.9 on ACTION_DOWN and back to 1 on ACTION_UP, and
        // still lets the existing click listener run. The idle calls give the animations time to
        // finish.
        button.addClickScale()
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle(200)
        assertEquals(0.9f, button.scaleX)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle(400)
        assertEquals(1f, button.scaleX)
        assertTrue(clicked)

        val edit = EditText(activity)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(edit)
        // The shadow InputMethodManager tracks soft-input visibility, so showSoftInput and
        // hideSoftInput can be checked through it.
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        showSoftInput(activity, edit)
        assertTrue(imm.isSoftInputVisible)
        hideSoftInput(activity, edit)
        assertFalse(imm.isSoftInputVisible)
    }

    /**
     * A minimal BaseActivity whose isTransparentPage returns true, which selects the transparent
     * status-bar path; the empty hooks leave it without params or views.
     */
    class TransparentPage : BaseActivity() {
        override fun isTransparentPage() = true
        override fun initParams(extras: Bundle?) {}
        override fun initViews(restore: Boolean) {}
    }

    @Test
    fun statusBarFollowsThePageKind() {
        val normal = browser()
        // ScreenUtils hands out the very DisplayMetrics object of the activity's resources, not a
        // copy. A normal page gets dark status-bar icons and no LAYOUT_FULLSCREEN, so its content
        // starts below the bar.
        assertSame(normal.resources.displayMetrics, ScreenUtils.displayMetrics)
        val normalFlags = normal.window.decorView.systemUiVisibility
        assertTrue(normalFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertEquals(0, normalFlags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        val transparent = Robolectric.buildActivity(TransparentPage::class.java).setup().get()
        val flags = transparent.window.decorView.systemUiVisibility
        // A transparent page also uses LAYOUT_FULLSCREEN and a transparent bar color, so its
        // content draws beneath the status bar.
        assertTrue(flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertTrue(flags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        assertEquals(Color.TRANSPARENT, transparent.window.statusBarColor)
    }

    @Test
    fun appInfoHolderKeepsWhatInitGives() {
        AppInfoHolder.init(app, 104, "1.0.4")
        assertEquals(listOf<Any?>(104, "1.0.4", app), listOf(AppInfoHolder.getVersionCode(), AppInfoHolder.getVersionName(), AppInfoHolder.getApplication()))
        AppInfoHolder.init(app, null, null)
        assertNull(AppInfoHolder.getVersionCode())
        // setIsLogin writes straight into the public mIsLogin field.
        AppInfoHolder.setIsLogin(true)
        assertTrue(AppInfoHolder.mIsLogin)
    }
}
