/*
 * A plugin reaches its Activity through getActivity; MitazoActivity returns itself.
 */
package com.mitazo.cordova;

import android.app.Activity;

/**
 * The host that plugins run in.
 */
public interface CordovaInterface {

    Activity getActivity();
}
