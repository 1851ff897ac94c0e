/*
 * The id is put into the script as a JSON string literal, so quotes or backslashes in it cannot
 * break the call: id t1 becomes mitazoCallback("t1"), evaluated on the WebView with no result
 * handler.
 */
package com.mitazo.cordova;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers one call of the page: success() runs the page's mitazoCallback for the call's id.
 */
public class CallbackContext {
    private final String callbackId;
    private final WebView webView;

    public CallbackContext(String callbackId, WebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success() {
        webView.evaluateJavascript("mitazoCallback(" + JSONObject.quote(callbackId) + ")", null);
    }
}
