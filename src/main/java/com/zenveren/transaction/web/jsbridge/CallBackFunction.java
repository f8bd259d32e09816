package com.zenveren.transaction.web.jsbridge;

/**
 * Receives an answer: the page's answer to the app, or a handler's answer to the page.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
