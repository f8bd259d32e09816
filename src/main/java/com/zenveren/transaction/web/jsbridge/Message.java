package com.zenveren.transaction.web.jsbridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One bridge message as the page-side script writes and reads it: a call (handlerName, data and the
 * callbackId that waits for its answer) or an answer (responseId, responseData).
 */
class Message {
    String handlerName;
    String data;
    String callbackId;
    String responseId;
    String responseData;

    String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("handlerName", handlerName);
            json.put("data", data);
            json.put("callbackId", callbackId);
            json.put("responseId", responseId);
            json.put("responseData", responseData);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * The page's queue, a JSON array of messages; a malformed queue gives no message.
     */
    static List<Message> toList(String json) {
        List<Message> messages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Message message = new Message();
                message.handlerName = text(item, "handlerName");
                message.data = text(item, "data");
                message.callbackId = text(item, "callbackId");
                message.responseId = text(item, "responseId");
                message.responseData = text(item, "responseData");
                messages.add(message);
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return messages;
    }

    /**
     * A value that is an object or array on the page comes as its JSON text.
     */
    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
