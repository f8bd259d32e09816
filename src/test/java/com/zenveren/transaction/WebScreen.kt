package com.zenveren.transaction

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.zenveren.transaction.activity.PureWebBrowser
import com.zenveren.transaction.activity.MyWebActivity
import com.zenveren.transaction.web.widget.MyWebViewProgressContainerLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.net.URLEncoder

val app: Application get() = RuntimeEnvironment.getApplication()

/** The activity that the app asked to start last, or null. */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

/** Opens the PureWebBrowser that intent asks for; gives its page. */
fun pureBrowserPage(intent: Intent?): ShadowWebView {
    val browser = Robolectric.buildActivity(PureWebBrowser::class.java, intent).setup().get()
    val content = browser.findViewById<ViewGroup>(android.R.id.content)
    return shadowOf((content.getChildAt(0) as com.tencent.smtt.sdk.WebView).view as WebView)
}

/**
 * The web page screen as the app opens it, with the page's side played by the test: Robolectric runs
 * no JavaScript, so the test gives the web view client the yy:// URLs that the page-side script makes.
 */
class WebScreen(url: String = "https://m.sample-store.example/list") {
    val activity: MyWebActivity
    val container: MyWebViewProgressContainerLayout
    val view: WebView

    init {
        MyWebActivity.openNewWebActivity(app, url)
        activity = Robolectric.buildActivity(MyWebActivity::class.java, nextStarted()).setup().get()
        container = activity.findViewById(R.id.webViewContainer)
        view = container.webView!!.view as WebView
    }

    val page get() = shadowOf(view)

    fun finished(url: String = view.url) = page.webViewClient.onPageFinished(view, url)

    @Suppress("DEPRECATION")
    fun navigate(url: String) = page.webViewClient.shouldOverrideUrlLoading(view, url)

    /** The page queues [messages] (a JSON array) and the app fetches them. */
    fun pageSends(messages: String) {
        navigate("yy://__QUEUE_MESSAGE__/")
        navigate("yy://return/_fetchQueue/" + URLEncoder.encode(messages, "UTF-8").replace("+", "%20"))
    }
}

private class ExitIntercepted : SecurityException()

/** Runs block and tells whether it tried to end the process; the exit itself is refused. */
@Suppress("DEPRECATION", "removal")
fun exitsProcess(block: () -> Unit): Boolean {
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) = throw ExitIntercepted()
    })
    return try {
        block()
        false
    } catch (e: ExitIntercepted) {
        true
    } finally {
        System.setSecurityManager(previous)
    }
}
