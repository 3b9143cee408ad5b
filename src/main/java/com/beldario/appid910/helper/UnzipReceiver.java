/*
 * Broadcast receiver that, on the download-finished action, tells the activity it was built with
 * to redraw itself.
 */
package com.beldario.appid910.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid910.activities.DownloadGlActivity;
import com.beldario.appid910.preferences.SettingsActivity;

public class UnzipReceiver extends BroadcastReceiver {

    /**
     * Stays null with the no-argument constructor, so neither instanceof check matches and a
     * broadcast is only logged.
     */
    Activity activity;
    final static String TAG = "UnzipReceiver";
    public UnzipReceiver(){

    }
    /**
     * The receiver keeps this activity reachable for as long as the receiver itself is referenced.
     */
    public UnzipReceiver(Activity activity){
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        // Refreshes only for this exact action and only when bound to a DownloadGlActivity or
        // SettingsActivity.
        if (action.equals("com.beldario.supermap.downloadfinished") && activity instanceof DownloadGlActivity){
            ((DownloadGlActivity) activity).refreshView();
            ((DownloadGlActivity) activity).applyState(((DownloadGlActivity) activity).getState());
            ((DownloadGlActivity) activity).updateControls();

        } else if (action.equals("com.beldario.supermap.downloadfinished") && activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).refreshView();
        }
    }
}
