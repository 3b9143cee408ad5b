/*
 * Sends events to the info log and errors to the error log, both under the tag FlurryUtil.
 * Parameters print through Map.toString, and onError passes the Throwable to Log.e so its stack
 * trace is logged too.
 */
package com.beldario.appid910.helper;

import android.util.Log;

import java.util.Map;

/**
 * Event and error reporting. No analytics service is linked, so each event goes to the log.
 */
public class FlurryUtil {

    private static final String TAG = "FlurryUtil";

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.e(TAG, "error " + errorId + ": " + message, error);
    }
}
