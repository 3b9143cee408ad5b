package com.beldario.appid910.preferences;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.AppBaseActivity;
import com.beldario.appid910.callbacks.ViewCallback;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.ProgressManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.helper.V4Helper;
import com.beldario.appid910.map_module.MapForgeDownloadReceiver;
import com.beldario.appid910.menu.DownloadButton;
import com.beldario.appid910.start.StartActivity;
import com.beldario.appid910.theme.BackgroundColorProvider;

import java.io.File;

/**
 * Renews the offline map (download id 0, unzipped by MapForgeDownloadReceiver) and the map
 * database (through StartActivity with "is_db_need_update"). Opened from NewMapOrDbService's
 * notification with "is_from_service", it starts the renewal the notification announced: the map
 * when it has an update, else the database.
 */
public class SettingsActivity extends AppBaseActivity implements ViewCallback {

    public DownloadButton progressView;
    private ProgressBar progressBar;
    private TextView mapStatus;
    private TextView dbStatus;
    private Helper helper;
    private DownloadHelper downloadHelper;
    private ProgressManager progressManager;
    private String appId;

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }

    @Override
    public void setActionBarTitle() {
        setTitle(R.string.chain2_settings_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);
        progressManager = new ProgressManager(this, myPreferencesManager);
        appId = new Settings().getAppId(this);

        mapStatus = (TextView) findViewById(R.id.settings_map_status);
        dbStatus = (TextView) findViewById(R.id.settings_db_status);
        progressBar = (ProgressBar) findViewById(R.id.settings_map_progress);
        progressView = (DownloadButton) findViewById(R.id.settings_map_button);
        progressView.setBackGround(new BackgroundColorProvider(this).getColor());
        progressView.setOnMapDownload(this);

        Button dbButton = (Button) findViewById(R.id.settings_db_button);
        dbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renewDatabase();
            }
        });

        // The map and database state is shown by onResume.
        // Only the first creation acts on the notification, not a recreation after rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra("is_from_service", false)) {
            if (helper.isMapHaveUpdate()) {
                if (!downloadHelper.isDownloading(0)) {
                    showView();
                }
            } else {
                renewDatabase();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    /**
     * Shows the map and database state and sets the button to start, cancel or delete.
     */
    @Override
    public void refreshView() {
        progressBar.setVisibility(View.GONE);
        if (downloadHelper.isDownloading(0)) {
            mapStatus.setText(R.string.chain2_map_downloading);
            showProgress();
        } else if (!mapFileExists()) {
            mapStatus.setText(R.string.chain2_map_not_downloaded);
            progressView.setType("startDownload", 0, false, false);
        } else if (helper.isMapHaveUpdate()) {
            mapStatus.setText(R.string.new_offline_map_is_available);
            progressView.setType("startDownload", 0, false, false);
        } else {
            mapStatus.setText(R.string.chain2_map_up_to_date);
            progressView.setType("delete", 100, false, false);
        }
        progressView.setMyOnClickListener(this, new File(helper.getMobotexFolder() + getMapName() + "-gh/"));

        // Compared as NewMapOrDbService does: the server's build date against the local one.
        String dateFromServer = myPreferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        String currentDate = String.valueOf(helper.getDbUpdateSeconds());
        if (dateFromServer.equals(currentDate)) {
            dbStatus.setText(R.string.chain2_db_up_to_date);
        } else {
            dbStatus.setText(R.string.new_version_db_is_available);
        }
    }

    /**
     * Downloads the region's offline map zip into the maps folder; the receiver unzips it.
     */
    @Override
    public void showView() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 544);
            return;
        }
        String fileName = getMapName();
        MapForgeDownloadReceiver downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, fileName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(downloadReceiver, filter);

        String url = myPreferencesManager.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            url = url.replace(".zip", "-v4.zip");
        } else {
            url = url.replace(".zip", "-v3.zip");
        }
        float expectedSize = 0;
        try {
            expectedSize = Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException ignored) {
        }
        if (downloadHelper.beginDownload(expectedSize, url, fileName + ".zip", 0, true)) {
            mapStatus.setText(R.string.chain2_map_downloading);
            showProgress();
        }
    }

    /**
     * Cancels the map download.
     */
    @Override
    public void hideView() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
        refreshView();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressView.setType("cancel", 0, false, false);
        progressManager.startProgress(progressBar, null, progressView, 0);
    }

    /**
     * Called by MapForgeDownloadReceiver once the download succeeded, before the unzip starts.
     */
    public void dismissProgress() {
        progressManager.stopProgress();
        progressBar.setVisibility(View.GONE);
        mapStatus.setText(R.string.chain2_map_installing);
    }

    /**
     * The same path CatalogFragment's download button takes: StartActivity downloads the database
     * again when "is_db_need_update" is 1.
     */
    private void renewDatabase() {
        if (helper.isHaveFreeSpaceForDb(myPreferencesManager)) {
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
        }
    }

    private String getMapName() {
        return myPreferencesManager.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    private boolean mapFileExists() {
        String name = getMapName();
        return new File(helper.getMobotexFolder() + name + "-gh/" + name + ".map").exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 544 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showView();
        }
    }
}
