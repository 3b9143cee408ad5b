/*
 * Reacts to DownloadManager broadcasts for a map file download. On completion it looks up the
 * download's status; on success it starts UnZipService with the map file name, and on failure it
 * shows a message and lets a DownloadGlActivity cancel and refresh. The activity, download helper
 * and file name come from the three-argument constructor and must be set before a broadcast
 * arrives. Each outcome is reported to Flurry under the map event.
 */
package com.beldario.appid910.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.DownloadGlActivity;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {

    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;

    final String LOG_TAG = "MapForgeReceiver";

    public MapForgeDownloadReceiver(){

    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName){
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");

            DownloadManager.Query query = new DownloadManager.Query();
            // The id for the query filter comes from the helper's getEnqueue(0), so the cursor
            // holds at most that one download.
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(LOG_TAG, "enqueue= " + enqueue);
            query.setFilterById(enqueue);
            Cursor c = downloadHelper.getDownloadManager().query(query);

            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);

                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    sendEvent("end download success");
                    new Settings().getAppId(context);
                    if(activity instanceof SettingsActivity){
                        SettingsActivity settingsActivity = (SettingsActivity)activity;
                        // The progress view is closed only for a SettingsActivity host that still
                        // has one.
                        if(settingsActivity.progressView != null) {
                            settingsActivity.progressView.setType("delete", 100, false, false);
                            settingsActivity.dismissProgress();
                        }
                    }

                    sendEvent("start unzip through service");
                    Log.d("Test", "Start -1");

                    // The unzip monitor on a DownloadGlActivity starts before the service is
                    // launched.
                    if(activity instanceof DownloadGlActivity){
                        Log.d("Test", "Start 0");
                        ((DownloadGlActivity) activity).monitorUnzip();
                    }

                    // The service receives the file name under the key mapFileName. The activity
                    // is the intent's context, so it must be set here.
                    Intent intentService = new Intent(activity, UnZipService.class);
                    intentService.putExtra("mapFileName", mapFileName);
                    activity.startService(intentService);

                    // unregister the receiver
                    activity.getApplicationContext().unregisterReceiver(this);
                } else {
                    // Every status other than STATUS_SUCCESSFUL lands here and is shown as a
                    // no-free-disk-space message. The receiver then unregisters through the
                    // application context, just as on success; unregisterReceiver throws if it was
                    // not registered there.
                    sendEvent("end download with error");

                    Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();

                    // error download file
                    if(activity instanceof DownloadGlActivity){
                        ((DownloadGlActivity) activity).cancelDownload();
                        ((DownloadGlActivity) activity).refreshView();
                    }
                    // unregister the receiver
                    activity.getApplicationContext().unregisterReceiver(this);
                }
            } else {
                // When the cursor has no row, nothing happens besides the event, and the receiver
                // stays registered.
                sendEvent("end download, cursor is null");
            }
            // The cursor is closed on both branches.
            c.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * Logs a Flurry event named map with the message under the key vector.
     */
    private void sendEvent(String message) {
        // Flurry analytics
        Map<String, String> params = new HashMap<String, String>();
        params.put("vector", message);
        FlurryUtil.logEvent("map", params);
    }
}
