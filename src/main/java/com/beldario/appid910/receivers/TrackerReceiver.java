/*
 * Listens for broadcasts and, when the intent's action is exactly "stop", records in preferences
 * that the tracker is no longer active.
 */
package com.beldario.appid910.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid910.activities.PreferenceKeys;
import com.beldario.appid910.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("stop")) {
                // Saving false under TRACKER_ACTIVE is the receiver's only effect; every other
                // action is ignored.
                new MyPreferencesManager(context).saveBooleanPreferences(PreferenceKeys.TRACKER_ACTIVE, false);
            }
        }
    }
}
