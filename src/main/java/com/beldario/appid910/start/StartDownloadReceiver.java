/*
 * Watches DownloadManager broadcasts for the database download stored in DownloadHelper under 2.
 * On success it starts CopyDatabaseService with the hashes given through setNewHash and
 * setOldHash. onReceive relies on the activity, downloadHelper, preferencesManager and
 * firebaseUtil from the four-argument constructor, and it unregisters itself from that activity
 * after a success or a reported error. On failure it logs the status and device details to Flurry
 * and calls onDbInstallationError when the activity is a StartActivity.
 */
package com.beldario.appid910.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {

    final String tag = "StartDownloadReceiver";
    Activity activity;
    DownloadHelper downloadHelper;
    MyPreferencesManager preferencesManager;
    private FirebaseUtil firebaseUtil;
    private String oldHash;
    String newHash = "";

    public StartDownloadReceiver() {
        oldHash = "";
    }

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferencesManager, FirebaseUtil firebaseUtil) {
        oldHash = "";
        this.downloadHelper = downloadHelper;
        this.preferencesManager = preferencesManager;
        this.activity = activity;
        this.firebaseUtil = firebaseUtil;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            firebaseUtil.logEvent("new_user_db_download_complete", new Bundle());
            // The query is filtered to the single download id, so at most one row is expected.
            Cursor cursor = queryDownloadCursor();
            // moveToFirst is false when the download has no row, for example after it was removed.
            // This case is logged as "cursor is null".
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    Log.d(tag, "Все успешно скачали");
                    String storagePath = preferencesManager.loadStringPreferences("maps_storage");
                    // A storage path that is set and lies outside primary external storage
                    // indicates an SD card, so the activity shows a copying status.
                    if (!storagePath.isEmpty() && !storagePath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        StatusActivity statusActivity = (StatusActivity) activity;
                        statusActivity.showStatus("Copying to SD card");
                    }
                    // The receiver unregisters right after starting the copy, so later completion
                    // broadcasts cannot start a second copy.
                    startCopyService();
                    // Останавливаем работу ресивера
                    activity.unregisterReceiver(this);
                } else {
                    handleDownloadError(cursor, columnIndex);
                }
            } else {
                logEvent("start", "db updater", "cursor is null");
            }
            // The cursor is closed on every path through the completed-download branch.
            cursor.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    private Cursor queryDownloadCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(2));
        return downloadHelper.getDownloadManager().query(query);
    }

    private void startCopyService() {
        firebaseUtil.logEvent("new_user_db_startCopyService", new Bundle());
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", newHash);
        intent.putExtra("oldHash", oldHash);
        activity.startService(intent);
    }

    /**
     * The error is logged first, then the status details, then the activity is notified, so the
     * events are recorded even if the notification throws.
     */
    private void handleDownloadError(Cursor cursor, int columnIndex) {
        logEvent("start", "db updater", "finish download with error");
        sendErrorDetails(cursor, columnIndex);
        notifyInstallationError();
    }

    /**
     * Only a StartActivity receives the error callback and unregisters the receiver; with any
     * other activity the receiver stays registered. An exception from either call is logged
     * instead of propagating.
     */
    private void notifyInstallationError() {
        // Сообщаем об ошибке
        try {
            if (activity instanceof StartActivity) {
                StartActivity startActivity = (StartActivity) activity;
                startActivity.onDbInstallationError();
                // Останавливаем работу ресивера
                activity.unregisterReceiver(this);
            }
        } catch (Exception ex) {
            logEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    private void sendErrorDetails(Cursor cursor, int columnIndex) {
        try {
            // The status column value is reported together with the device model, manufacturer and
            // product.
            logEvent("start", "db updater", "finish download with error=" + cursor.getInt(columnIndex) + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")");
        } catch (Exception ex) {
            logEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    /**
     * A null or empty detail becomes "load" before the single-parameter event is sent to Flurry.
     */
    public void logEvent(String eventName, String param, String detail) {
        if (detail == null || detail.isEmpty()) {
            detail = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(param, detail);
        FlurryUtil.logEvent(eventName, params);
    }
}
