/*
 * Logs an analytics event with the caller's source, then starts NewBindActivity from the
 * application context.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.content.Intent;

import com.beldario.appid910.MyApplication;
import com.beldario.appid910.binder_module.NewBindActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app store of offline maps: the region catalog, which sends a region to its store page.
 */
public class AllInOne {

    /**
     * Opens the catalog; source names the place the user came from and is logged.
     */
    public static void openInAppStore(String source) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        FlurryUtil.logEvent("in app store", params);

        Context context = MyApplication.getAppContext();
        Intent intent = new Intent(context, NewBindActivity.class);
        // NEW_TASK is required because the start comes from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
