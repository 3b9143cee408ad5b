/*
 * Writes each reported event to Android's info log under the tag FirebaseUtil, with the Bundle
 * printed through its own toString; an instance holds no state.
 */
package com.beldario.appid910.helper;

import android.os.Bundle;
import android.util.Log;

/**
 * Event reporting. No analytics service is linked, so each event goes to the log.
 */
public class FirebaseUtil {

    private static final String TAG = "FirebaseUtil";

    public void logEvent(String eventName, Bundle params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }
}
