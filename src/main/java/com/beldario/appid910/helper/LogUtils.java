/*
 * Passes a tag and message straight to Android's debug log.
 */
package com.beldario.appid910.helper;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
