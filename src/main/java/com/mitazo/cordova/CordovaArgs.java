/*
 * Reads positional values straight from the wrapped array: for ["hello",1], getString(0) gives
 * hello and getInt(1) gives 1, while an index past the end throws JSONException.
 */
package com.mitazo.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The arguments of a page's call, a JSON array read by index.
 */
public class CordovaArgs {
    private final JSONArray baseArgs;

    public CordovaArgs(JSONArray args) {
        this.baseArgs = args;
    }

    public String getString(int index) throws JSONException {
        return baseArgs.getString(index);
    }

    public int getInt(int index) throws JSONException {
        return baseArgs.getInt(index);
    }
}
