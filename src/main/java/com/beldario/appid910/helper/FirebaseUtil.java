package com.beldario.appid910.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid910.MyApplication;

/**
 * Event reporting over the application's context. No analytics service is linked, so each event
 * goes to the log.
 */
public class FirebaseUtil {

    private static final String TAG = "FirebaseUtil";

    private final Context context;

    public FirebaseUtil() {
        context = MyApplication.getAppContext();
    }

    public void logEvent(String eventName, Bundle params) {
        Log.i(TAG, "event " + eventName + " " + params
                + (context != null ? " (" + context.getPackageName() + ")" : ""));
    }
}
