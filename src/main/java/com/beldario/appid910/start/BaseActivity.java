/*
 * Runs the start screen's check-then-open sequence. onCreate reads the installed hash and listens
 * again for a download that is still running; the subclass then calls receiveData to start the
 * rest. A background thread refreshes the server values in preferences, then checkDatabase runs on
 * the UI thread, compares those values with the installed state, and either starts the database
 * download or opens the map. The download path registers a StartDownloadReceiver holding both
 * hashes and falls back to onDbInstallationError when the download can't start. The receiver field
 * is the only shared state: each registration replaces it and onDestroy releases it.
 */
package com.beldario.appid910.start;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.SearchGlActivity;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.concurrent.TimeUnit;

/**
 * The start screen: shows the app name and a status line, makes sure the map database is
 * installed and up to date, then opens the map (SearchGlActivity).
 * <p>
 * receiveData() asks the server for the main menu (which MapUpdater stores, with the database
 * hash under "sqlite_hash_server_&lt;appId&gt;"). The database is downloaded (DownloadHelper type 2,
 * into Downloads as main.sqlite; StartDownloadReceiver then starts CopyDatabaseService, which
 * opens the map) when it is missing, when "is_db_need_update" is 1, or when the server's hash
 * differs from the installed one ("sqlite_hash_&lt;appId&gt;"). Otherwise the map opens at once.
 */
public abstract class BaseActivity extends AppCompatActivity implements StatusActivity {

    private static final String TAG = "StartBaseActivity";
    /**
     * Download type passed to DownloadHelper for the database; the same value is used to ask
     * whether that download is still running.
     */
    private static final int DB_DOWNLOAD_TYPE = 2;

    /** Set in the subclass's attachBaseContext (StartActivity applies the user's language there). */
    protected MyPreferencesManager preferencesManager;
    protected DownloadHelper downloadHelper;
    /** The hash of the installed database, "" when none was installed. */
    protected String savedHash;
    protected FirebaseUtil firebaseUtil;
    protected TextView statusText;
    private String appId;

    /**
     * At most one receiver is registered at a time; null when this activity has none registered.
     */
    private StartDownloadReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_base_activity);

        appId = new Settings().getAppId(this);
        // preferencesManager must already be set when onCreate runs, or this line throws.
        // savedHash is read only here, so a hash stored later is not seen until the activity is
        // created again.
        savedHash = preferencesManager.loadStringPreferences("sqlite_hash_" + appId);
        firebaseUtil = new FirebaseUtil();
        downloadHelper = new DownloadHelper(this);
        statusText = findViewById(R.id.start_status_text);

        // Recreated while the database downloads: listen for its end again.
        if (downloadHelper.isDownloading(DB_DOWNLOAD_TYPE)) {
            // Uses the server hash already stored in preferences, since no new menu is fetched at
            // this point.
            registerDownloadReceiver(getServerHash());
        }
    }

    /**
     * Refreshes the server's data on a background thread, then downloads the database or opens
     * the map on the UI thread.
     */
    protected void receiveData() {
        // The network request runs off the main thread because Android forbids network calls on
        // it; only checkDatabase goes back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMainMenu();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while the request ran; in that case no
                        // download is started and the map is not opened.
                        if (!isFinishing()) {
                            checkDatabase();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the server's main menu (map and database dates, hash, sizes) through MapUpdater.
     * Without internet or on any failure the values stored earlier are kept.
     */
    private void loadMainMenu() {
        // Offline, no request is made and checkDatabase works from the values stored earlier.
        if (!new Helper(this).isInternetAvailable()) {
            return;
        }
        try {
            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is set; reads wait for the client's default time.
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            Request request = new Request.Builder().url(Settings.getCenterMenuUrl(appId)).build();
            Response response = client.newCall(request).execute();
            // The body is read before the status check, so it is consumed on every response.
            String body = response.body().string();
            if (response.isSuccessful()) {
                Object json = new JSONParser().parse(body);
                // Only a top-level JSON object is applied; an array or a bare value is ignored.
                if (json instanceof JSONObject) {
                    new MapUpdater(this, preferencesManager, appId).applyUpdate((JSONObject) json);
                }
            }
        } catch (Exception e) {
            // Any failure, a parse error included, is reported and swallowed, so the sequence
            // still goes on to checkDatabase.
            FlurryUtil.onError("StartActivity", "loadMainMenu", e);
        }
    }

    private void checkDatabase() {
        String serverHash = getServerHash();
        boolean dbMissing = getDbPath().isEmpty();
        boolean updateRequested = preferencesManager.loadIntPreferences("is_db_need_update") == 1;
        // The hash comparison is made only when a server hash was stored. Example: saved "a1" and
        // server "b2" give true; saved "a1" and server "a1" give false.
        boolean hashChanged = !serverHash.isEmpty() && !serverHash.equals(savedHash);
        Log.d(TAG, "dbMissing = " + dbMissing + ", updateRequested = " + updateRequested
                + ", hashChanged = " + hashChanged);

        // Any one of the three conditions leads to a download. Example: an installed database,
        // update flag 0 and matching hashes open the map directly.
        if (dbMissing || updateRequested || hashChanged) {
            downloadDatabase(serverHash);
        } else {
            openSearchMap();
        }
    }

    private void downloadDatabase(String serverHash) {
        firebaseUtil.logEvent("start_download_db", new Bundle());
        // The receiver is registered before the download is queued so that its completion
        // broadcast cannot be missed.
        registerDownloadReceiver(serverHash);
        float expectedSize = new Helper(this).getDbSize(preferencesManager);
        String url = new Settings().getSqliteUrl(this);
        boolean started = downloadHelper.beginDownload(expectedSize, url, "main.sqlite", DB_DOWNLOAD_TYPE, true);
        if (started) {
            showStatus(getString(R.string.start_downloading_data));
        } else {
            // If the download could not be queued, the receiver is dropped again before falling
            // back.
            unregisterDownloadReceiver();
            onDbInstallationError();
        }
    }

    private void registerDownloadReceiver(String serverHash) {
        // Dropping any earlier receiver first keeps to a single registration, so repeated calls do
        // not leave old receivers behind.
        unregisterDownloadReceiver();
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferencesManager, firebaseUtil);
        downloadReceiver.setNewHash(serverHash);
        // The receiver gets both hashes as they are now; savedHash is the value read in onCreate.
        downloadReceiver.setOldHash(savedHash);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Clicks on the download notification reach the same receiver as the completion broadcast.
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // StartDownloadReceiver unregisters itself once the download ends.
            }
            // Cleared in every case so that later calls do nothing.
            downloadReceiver = null;
        }
    }

    /**
     * The database could not be downloaded: says so, and opens the map with the installed
     * database when there is one, else offers to try again.
     */
    public void onDbInstallationError() {
        firebaseUtil.logEvent("start_db_error", new Bundle());
        showStatus(getString(R.string.start_db_error));
        // With an installed database, the failure only costs the update and the map still opens.
        if (!getDbPath().isEmpty()) {
            openSearchMap();
        } else if (!isFinishing()) {
            // The dialog can't be cancelled, so the only way on is to try again, which repeats the
            // whole menu fetch and check.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.start_db_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.start_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showStatus(getString(R.string.start_begin_receive_data));
                            receiveData();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showStatus(String status) {
        // statusText stays null until onCreate has found it, so status sent by an earlier caller
        // is dropped.
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /** Opens the map screen, passing on this screen's extras (e.g. BindHelper's). */
    private void openSearchMap() {
        Intent intent = new Intent(this, SearchGlActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Set after the extras are copied, so it overrides any map_trigger they carried.
        intent.putExtra("map_trigger", "offline_map");
        startActivity(intent);
        // The start screen is closed so that back from the map does not return here.
        finish();
    }

    private String getServerHash() {
        // Same key that MapUpdater.applyUpdate writes, e.g. "sqlite_hash_server_910" for app id
        // 910.
        return preferencesManager.loadStringPreferences(MapUpdater.DB_HASH_SERVER + "_" + appId);
    }

    /** The installed map database's path, "" when there is none. */
    private String getDbPath() {
        return new Settings().getDbFileName(this, TAG);
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver so it does not outlive the activity; if the receiver already
        // unregistered itself, the exception is absorbed.
        unregisterDownloadReceiver();
        super.onDestroy();
    }
}
