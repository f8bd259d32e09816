/*
 * Robolectric tests for the bridge on the web screen. The page's messages are fed in as JSON
 * queues, and the JavaScript the view evaluates next is checked. They cover the app handler, the
 * default handler and answers to the app's own calls. They also test messages held until the page
 * finishes, and image saving with and without storage permission, against a local HTTP server.
 */
package com.zenveren.transaction

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.sun.net.httpserver.HttpServer
import com.zenveren.transaction.activity.MyWebActivity
import com.zenveren.transaction.web.callHandlerFunctionInJS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /** The page calls the app's "submitFromWeb" handler with {type, content} and waits for the answer. */
    private fun WebScreen.submit(type: String, content: String, callbackId: String = "cb_$type") =
        submitRaw("{\"type\":\"$type\",\"content\":\"$content\"}", callbackId)

    /**
     * The data is placed unquoted into the queue, so the page sends a JSON value, not a string.
     * The assertion then requires that an answer carrying the same callbackId as responseId was
     * evaluated.
     */
    private fun WebScreen.submitRaw(data: String, callbackId: String) {
        pageSends("[{\"handlerName\":\"submitFromWeb\",\"data\":$data,\"callbackId\":\"$callbackId\"}]")
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("\"responseId\":\"$callbackId\""))
    }

    private fun WebScreen.debugText() = activity.findViewById<TextView>(R.id.debug).text.toString()

    @Test
    fun pageMessagesAreHandledAndAnswered() {
        val screen = WebScreen()
        screen.finished()
        val refreshLayout = screen.activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)

        // The value "N" turns pull-to-refresh off and "Y" turns it back on, as autoRefresh's
        // result shows. The debug line reports the last change.
        screen.submit("isRefresh", "N")
        assertEquals("js调试-- 关闭下拉刷新", screen.debugText())
        assertFalse(refreshLayout.autoRefresh())
        screen.submit("isRefresh", "Y")
        assertTrue(refreshLayout.autoRefresh())

        // "Y" makes the status bar transparent. "N" turns that off, reports it on the debug line
        // and leaves a white bar.
        screen.submit("isImmersiveStatusBar", "Y")
        assertEquals(Color.TRANSPARENT, screen.activity.window.statusBarColor)
        screen.submit("isImmersiveStatusBar", "N")
        assertEquals("js调试-- 关闭沉浸式", screen.debugText())
        assertEquals(Color.WHITE, screen.activity.window.statusBarColor)

        screen.submit("share", "title")
        // A JSON string whose text is not an object still gets an answer, so a malformed payload
        // does not stall the page's callback.
        screen.submitRaw("\"{not json\"", "cb_malformed")

        screen.submit("openNewWeb", "https://m.sample-store.example/new")
        val next = nextStarted()!!
        assertEquals(MyWebActivity::class.java.name, next.component!!.className)
        assertEquals("https://m.sample-store.example/new", next.getStringExtra("url"))

        assertFalse(screen.activity.isFinishing)
        // closeWebPage finishes the screen that received it.
        screen.submit("closeWebPage", "")
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun appCallsReachThePageOnceItIsReady() {
        val screen = WebScreen()
        screen.finished()
        // "hello" was sent before the page finished, so it waited in the startup list. It is
        // evaluated after the script. Message.toJson drops null fields, because JSONObject.put
        // with null removes the key, which leaves only data.
        assertEquals("WebViewJavascriptBridge._handleMessageFromNative({\"data\":\"hello\"});", screen.page.lastEvaluatedJavascript)

        var answer: String? = null
        screen.container.webView.callHandlerFunctionInJS("{\"id\":1}") { answer = it }
        val call = screen.page.lastEvaluatedJavascript
        assertTrue(call, call.contains("\"handlerName\":\"functionJS\""))
        // Callback ids take the form JAVA_CB_<counter>_<millis>, which this pattern picks out of
        // the evaluated call.
        val callbackId = Regex("JAVA_CB_[0-9_]+").find(call)!!.value
        // An answer whose responseId matches removes the waiting callback and hands it "done".
        screen.pageSends("[{\"responseId\":\"$callbackId\",\"responseData\":\"done\"}]")
        assertEquals("done", answer)

        // With no handlerName, the message goes to the view's default handler. Its answer carries
        // cb_9 as responseId and the received data as responseData.
        screen.pageSends("[{\"data\":\"ping\",\"callbackId\":\"cb_9\"}]")
        assertEquals("bridge handler:ping", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.page.lastEvaluatedJavascript.contains("{\"responseId\":\"cb_9\",\"responseData\":\"ping\"}"))

        // A second finish injects the script again. The startup list is already cleared, so the
        // script is the last thing evaluated.
        screen.finished()
        assertTrue(screen.page.lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge = {"))
    }

    /**
     * The save can complete after submit returns. This polls up to 200 times, 25 ms apart (about
     * five seconds), and runs the main looper each time so a posted toast can show.
     */
    private fun waitForToast(): String {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no toast")
    }

    @Test
    fun downloadImageSavesToGalleryOrToastsTheFailure() {
        val image = byteArrayOf(1, 2, 3, 4, 5)
        // Port 0 lets the system choose a free port. The server serves five bytes labelled
        // image/png.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            // Granting storage permission first lets the handler save at once instead of asking.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val screen = WebScreen()
            screen.finished()

            screen.submit("downloadImage", "http://127.0.0.1:${server.address.port}/a.png")
            assertEquals("已保存到系统相册", waitForToast())
            val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // The gallery row must hold the served MIME type and exactly the five bytes sent.
            app.contentResolver.query(gallery, null, null, null, null)!!.use { row ->
                assertTrue(row.moveToFirst())
                assertEquals("image/png", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)))
                val uri = ContentUris.withAppendedId(gallery, row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
                assertArrayEquals(image, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
            }

            ShadowToast.reset()
            // A host that cannot resolve is expected to give the network-failure toast.
            screen.submit("downloadImage", "http://-/a.png")
            assertEquals("保存图片失败，网络异常", waitForToast())

            ShadowToast.reset()
            server.stop(0)
            // With the server stopped, the connection fails, and the expected toast is the general
            // failure one.
            screen.submit("downloadImage", "http://127.0.0.1:${server.address.port}/a.png")
            assertEquals("保存图片失败", waitForToast())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadImageWithoutPermissionRequestsItAndToastsRefusal() {
        val screen = WebScreen()
        screen.finished()
        // Without the permission, the handler asks for storage access. A denied result leads to a
        // toast that points the user to the settings.
        screen.submit("downloadImage", "https://m.sample-store.example/a.png")
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        screen.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("保存失败，请去设置页打开存储权限", ShadowToast.getTextOfLatestToast())
    }
}
