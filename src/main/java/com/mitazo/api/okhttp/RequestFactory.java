/*
 * Hands out the shared OkHttpRequestManager instance as the IRequestManager implementation.
 */
package com.mitazo.api.okhttp;

import com.mitazo.api.IRequestManager;

public class RequestFactory {

    public static IRequestManager getRequestManager() {
        return OkHttpRequestManager.getInstance();
    }
}
