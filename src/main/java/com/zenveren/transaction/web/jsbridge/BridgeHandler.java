package com.zenveren.transaction.web.jsbridge;

/**
 * Handles a message from the page; its answer goes back through function.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
