/*
 * A subclass overrides execute and uses cordova, which stays null until the host assigns it; the
 * base class handles no action and returns false.
 */
package com.mitazo.cordova;

import org.json.JSONException;

/**
 * Base of the plugins that a page calls by service name; the host sets cordova.
 */
public class CordovaPlugin {
    public CordovaInterface cordova;

    /**
     * Runs an action of the page; returns whether the action was handled.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        return false;
    }
}
