/*
 * Enqueues a file with the system DownloadManager and stores the returned id in preferences under
 * one key per type. That id is used later to ask whether the download is still active or to cancel
 * it. A stored id of 0 means no download of that type. stopDownload writes 0 back, while a
 * finished or failed download keeps its id until then. Only one id per type is kept, so a new
 * download of a type replaces the tracked one.
 */
package com.beldario.appid910.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Starts and follows downloads through the system DownloadManager. Types: 0 the vector map, 1 the
 * raster map, anything else the map database. The download id of each type is stored under the
 * key ProgressManager reads. Maps go to the maps folder (Helper.getMobotexFolder), the database
 * to the public Downloads folder, where CopyDatabaseService takes it from.
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    private final Activity activity;
    private final MyPreferencesManager preferences;
    private final DownloadManager downloadManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        preferences = new MyPreferencesManager(activity);
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Enqueues url to fileName in the folder of its type. expectedSize is the size in bytes the
     * server gives (0 when unknown); when the storage has less free space, nothing starts and a
     * message is shown. external makes the download visible in the system's Downloads app.
     *
     * @return true when the download was enqueued
     */
    public boolean beginDownload(float expectedSize, String url, String fileName, int type, boolean external) {
        // Types 0 and 1 share the maps folder; any other value, negative ones included, goes to
        // Downloads.
        File folder = type == 0 || type == 1
                ? new File(new Helper(activity).getMobotexFolder())
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // An existing folder passes; otherwise mkdirs must succeed.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "can't create " + folder);
            return false;
        }
        // Compared in bytes, so an expectedSize of 0 always passes. The message shows whole
        // megabytes: 52428800 bytes free reads as 50 Mb.
        if (folder.getUsableSpace() < expectedSize) {
            Toast.makeText(activity, "Error. No free space. You have: " + folder.getUsableSpace() / 1024 / 1024
                    + " Mb. You need: " + (long) (expectedSize / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
            return false;
        }
        File target = new File(folder, fileName);
        // DownloadManager would write beside an existing file under another name.
        if (target.exists()) {
            target.delete();
        }

        DownloadManager.Request request;
        try {
            // Request rejects schemes other than http and https with IllegalArgumentException,
            // which ends the call here with false.
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad url " + url, e);
            return false;
        }
        request.setDestinationUri(Uri.fromFile(target));
        request.setTitle(fileName);
        request.setVisibleInDownloadsUi(external);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        long enqueue = downloadManager.enqueue(request);
        // Saved after the enqueue. It overwrites the id of any earlier download of this type
        // without cancelling that download.
        preferences.saveLongPreferences(getEnqueueKey(type), enqueue);
        Log.d(TAG, "enqueue " + enqueue + " " + url + " -> " + target);
        return true;
    }

    /**
     * True while the download of that type is pending, running or paused.
     */
    public boolean isDownloading(int type) {
        long enqueue = getEnqueue(type);
        // 0 is the stored value when no download is tracked.
        if (enqueue == 0) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueue);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            return false;
        }
        try {
            // A removed download has no row, which counts as not downloading.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                return status == DownloadManager.STATUS_PENDING
                        || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PAUSED;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Cancels the download of that type and forgets its id.
     */
    public void stopDownload(int type) {
        long enqueue = getEnqueue(type);
        if (enqueue != 0) {
            downloadManager.remove(enqueue);
            preferences.saveLongPreferences(getEnqueueKey(type), 0);
        }
    }

    public long getEnqueue(int type) {
        return preferences.loadLongPreferences(getEnqueueKey(type));
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    private static String getEnqueueKey(int type) {
        if (type == 0) {
            return "download_helper_enqueue_vector";
        } else if (type == 1) {
            return "download_helper_enqueue_raster";
        }
        // Every type other than 0 and 1 shares the database key.
        return "download_helper_enqueue_db";
    }
}
