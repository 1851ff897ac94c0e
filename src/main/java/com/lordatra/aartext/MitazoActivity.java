/*
 * onCreate works in a fixed order. It registers a Toast plugin under "Toast" with this activity as
 * its host, enables JavaScript and adds the bridge. It then makes the WebView the whole screen and
 * only after that loads the page. Each bridge call parses its argument text into a JSONArray and
 * gives the plugin a CallbackContext bound to the call's id and this WebView, which is how results
 * reach the page.
 */
package com.lordatra.aartext;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mitazo.Logger;
import com.mitazo.cordova.CallbackContext;
import com.mitazo.cordova.CordovaArgs;
import com.mitazo.cordova.CordovaInterface;
import com.mitazo.cordova.CordovaPlugin;
import com.mitazo.plugins.toast.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page of the "url" extra in a WebView and lets it call the plugins by service name
 * through the JavaScript interface "mitazo": exec(service, action, argsJson, callbackId).
 */
public class MitazoActivity extends Activity implements CordovaInterface {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    private final Map<String, CordovaPlugin> mPlugins = new HashMap<String, CordovaPlugin>();
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast toast = new Toast();
        toast.cordova = this;
        mPlugins.put("Toast", toast);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl so the object is present when the page is first loaded.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String service, String action, String argsJson, String callbackId) {
                // WebView runs @JavascriptInterface methods on a background thread, so the plugin
                // call is moved to the UI thread, where views, toasts and dialogs must be handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mPlugins.get(service).execute(action, new CordovaArgs(new JSONArray(argsJson)),
                                    new CallbackContext(callbackId, mWebView));
                        } catch (JSONException e) {
                            Logger.e(TAG, "exec " + service + "." + action + ": " + e);
                        }
                    }
                });
            }
        }, "mitazo");
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
