package com.zenveren.transaction.web.jsbridge;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An X5 web view that exchanges messages with the page-side script in assets. The page queues its
 * messages and signals yy:// URLs, which the web view client hands to flushMessageQueue and
 * handlerReturnData; the app reaches the page by evaluating the script's entry points.
 */
public class BridgeWebView extends WebView {

    private static final String RETURN_DATA = "yy://return/";
    private static final String FETCH_QUEUE = "_fetchQueue";

    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    /** Messages sent before the first page finished; null once they were delivered. */
    private List<Message> startupMessages = new ArrayList<>();
    private long uniqueId = 0;
    private IScrollListener scrollListener;

    public interface IScrollListener {
        void onScrollChanged(int currentY);
    }

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeHandler getDefaultHandler() {
        return defaultHandler;
    }

    /**
     * Handles the page's messages that name no handler.
     */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void setOnScrollListener(IScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /**
     * Calls the handler that the page registered under handlerName; its answer goes to callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        doSend(handlerName, data, callBack);
    }

    /**
     * Sends data to the page's default handler.
     */
    public void send(String data) {
        doSend(null, data, null);
    }

    private void doSend(String handlerName, String data, CallBackFunction callBack) {
        Message message = new Message();
        message.handlerName = handlerName;
        message.data = data;
        if (callBack != null) {
            String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
            responseCallbacks.put(callbackId, callBack);
            message.callbackId = callbackId;
        }
        queueMessage(message);
    }

    private void queueMessage(Message message) {
        if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(Message message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message.toJson() + ");", null);
    }

    /**
     * Called by the web view client once the page's script is in: delivers what waited for it.
     */
    void dispatchStartupMessages() {
        List<Message> messages = startupMessages;
        startupMessages = null;
        if (messages != null) {
            for (Message message : messages) {
                dispatchMessage(message);
            }
        }
    }

    /**
     * Fetches the page's queue; each message goes to its handler (or the default one), whose answer
     * is sent back, and each answer goes to the callback waiting for it.
     */
    public void flushMessageQueue() {
        responseCallbacks.put(FETCH_QUEUE, data -> {
            for (Message message : Message.toList(data)) {
                if (message.responseId != null) {
                    CallBackFunction callBack = responseCallbacks.remove(message.responseId);
                    if (callBack != null) {
                        callBack.onCallBack(message.responseData);
                    }
                    continue;
                }
                String callbackId = message.callbackId;
                CallBackFunction answer = callbackId == null ? answerData -> { } : answerData -> {
                    Message response = new Message();
                    response.responseId = callbackId;
                    response.responseData = answerData;
                    queueMessage(response);
                };
                BridgeHandler handler = message.handlerName == null
                        ? defaultHandler : messageHandlers.get(message.handlerName);
                if (handler != null) {
                    handler.handler(message.data, answer);
                }
            }
        });
        evaluateJavascript("WebViewJavascriptBridge." + FETCH_QUEUE + "();", null);
    }

    /**
     * For yy://return/&lt;function&gt;/&lt;data&gt;: gives data to the callback waiting for that function.
     */
    public void handlerReturnData(String url) {
        String rest = url.substring(RETURN_DATA.length());
        int slash = rest.indexOf('/');
        String functionName = slash < 0 ? rest : rest.substring(0, slash);
        CallBackFunction callBack = responseCallbacks.remove(functionName);
        if (callBack != null) {
            callBack.onCallBack(slash < 0 ? "" : rest.substring(slash + 1));
        }
    }
}
