package com.zenveren.transaction.web.jsbridge;

/**
 * Handles the page's messages that name no handler: it answers the page with the data received.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(data);
        }
    }
}
