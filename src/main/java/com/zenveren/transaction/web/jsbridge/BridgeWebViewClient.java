/*
 * Runs each time a page finishes loading. It reads the bridge script from assets in full,
 * evaluates it in the bridge web view, and then releases the messages held since startup. A
 * missing or unreadable asset raises IllegalStateException instead of leaving a page without a
 * bridge.
 */
package com.zenveren.transaction.web.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Injects the page-side script from assets when a page finishes, then delivers the messages that
 * waited for the page.
 */
public class BridgeWebViewClient extends WebViewClient {

    static final String SCRIPT = "WebViewJavascriptBridge.js";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try (InputStream in = webView.getContext().getAssets().open(SCRIPT)) {
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                script.write(buffer, 0, n);
            }
            webView.evaluateJavascript(script.toString("UTF-8"), null);
        } catch (IOException e) {
            throw new IllegalStateException("Missing asset " + SCRIPT, e);
        }
        // This comes after the script so the queued calls find its entry point. On later pages
        // nothing is left to send, because the first call cleared the queue.
        webView.dispatchStartupMessages();
    }
}
