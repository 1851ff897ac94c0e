/*
 * e and d pass the tag and message unchanged to Log.e and Log.d.
 */
package com.mitazo;

import android.util.Log;

/**
 * Writes the library's and the app's messages to Android's log.
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
