/*
 * Adds the offline map download flow on top of the map screen. A toolbar with a download button
 * and progress bar is shown whenever the extracted map file is missing. Tapping the button opens
 * an existing file, copies an OBB map, or starts a system download. ProgressManager polls progress
 * between onResume and onPause, and a receiver registered in onCreate and unregistered in
 * onDestroy reports finished unzips. On resume, a fully downloaded zip is unpacked when the
 * download state and map presence agree. Storage permission uses request code 544, and a grant
 * retries the download.
 */
package com.beldario.appid910.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid910.callbacks.ViewCallback;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.ProgressManager;
import com.beldario.appid910.helper.UnZipHelper;
import com.beldario.appid910.helper.UnzipReceiver;
import com.beldario.appid910.helper.V4Helper;
import com.beldario.appid910.map_module.MapForgeDownloadReceiver;
import com.beldario.appid910.map_module.UnZipService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadGlActivity extends BaseActivity implements ViewCallback {

    private LinearLayout downloadToolbar;

    private MapForgeDownloadReceiver downloadReceiver;
    private UnzipReceiver unzipReceiver;

    protected DownloadHelper downloadHelper;

    private ProgressBar progressBar;

    private ProgressManager progressManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadToolbar = findViewById(com.beldario.appid910.R.id.open_gl_download_toolbar);
        // The button is an inherited field; it gets the screen colour and this activity as its
        // download callback.
        downloadButton = findViewById(com.beldario.appid910.R.id.open_gl_download_btn);
        progressBar = findViewById(com.beldario.appid910.R.id.open_gl_download_pb);
        downloadButton.setBackGround(screenColor);
        downloadButton.setOnMapDownload(this);
        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);

        // The receiver listens for the action named here and is unregistered in onDestroy.
        IntentFilter unzipCompletedFilter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, unzipCompletedFilter);
        // Runs once the views are found, so the toolbar matches whether the map file already
        // exists.
        refreshView();

    }

    /**
     * Resets the button to its start state with whether an OBB map and an existing map were found,
     * zeroes the progress bar and points the click handler at name-gh/ in the map folder.
     */
    public void prepareDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + mapFileManager.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + mapFileManager.checkIsMapExists());
        downloadButton.setType("startDownload", 0, mapFileManager.isObbMapExist(), mapFileManager.checkIsMapExists());
        progressBar.setProgress(0);

        String name = getOfflineMapName();
        File downloadDirectory = new File(helper.getMobotexFolder() + name + "-gh/");
        downloadButton.setMyOnClickListener(this, downloadDirectory);
    }

    @Override
    public void refreshView() {
        Log.d("DownloadGlActivity", "checkBtn");
        if (hasStoragePermission()) {
            if (mapFileExists()) {
                Log.d("DownloadGlActivity", "Offline map exist");
                downloadToolbar.setVisibility(View.GONE);
            } else {
                Log.d("DownloadGlActivity", "Offline map NOT exist");
                showMapSize();
                downloadToolbar.setVisibility(View.VISIBLE);
                prepareDownloadButton();
            }
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            prepareDownloadButton();
        }
    }

    /**
     * Polls the static UnZipService.entryName on a new thread: after a one second start delay it
     * posts the current entry to statusText about once a second. It stops when the name is empty
     * or equals the no-free-space message. Any exception, including an interrupt, ends the loop
     * and is logged.
     */
    public void monitorUnzip() {
        Log.d("Test", "Start 1");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000);

                    while (true) {
                        if (!UnZipService.entryName.equals("")) {
                            Log.d("Test", "entryName: " + UnZipService.entryName);

                            Thread.sleep(1000);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusText != null) {
                                        statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                    }
                                }
                            }); // UI call end
                            // The no-free-space message ends polling even though entryName is not
                            // empty.
                            if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                                break;

                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("DownloadGlActivity", ex.getMessage());
                }

            }
        });
        t.start();
    }

    /**
     * Shows the stored byte count in megabytes with two decimals; for example, 52428800 becomes
     * 50.00 Mb. A value that fails to parse shows a toast and falls back to 0.00 Mb.
     */
    private void showMapSize() {
        String fileSizeString = preferences.loadStringPreferences("offline_map_file_size_v3");
        float fileSize = 0f;

        try {
            fileSize = Float.parseFloat(fileSizeString);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }

        String megabytes = String.format("%.2f", fileSize / (1024 * 1024)) + " Mb";

        if (statusText != null) {
            statusText.setText(megabytes);
        }
    }

    /**
     * Frees the map view cache, then clears and destroys the map, before any of downloadMap's
     * three branches runs.
     */
    private void clearMapViews() {
        if (mapView != null) {
            mapView.destroyDrawingCache();
        }

        if (map != null) {
            map.layers().clear();
            map.destroy();
        }
    }

    @Override
    public void downloadMap() {
        Log.d("DownloadGlActivity", "startDownload");
        boolean permissionResult = checkPermission(544);

        if (!permissionResult) {
            return;
        }

        clearMapViews();

        if (mapFileExists()) {
            openMapFile(getMapFilePath());
            refreshView();
        } else if (mapFileManager.isObbMapExist()) {
            copyOfflineMap();
        } else {
            String fileName = getOfflineMapName();

            downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, fileName);
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            // Registered on the application context, so the receiver is tied to the application
            // rather than to this activity.
            getApplicationContext().registerReceiver(downloadReceiver, filter);

            String url = getDownloadUrl();
            Log.d("DownloadGlActivity", "url: " + url);
            // Comes from the same preference showMapSize reads; 0 when unset or unparseable.
            float expectedSize = getExpectedFileSize();
            // Id 0 is the same id cancelDownload passes to stopDownload.
            int downloadId = 0;
            boolean useExternal = true;
            final boolean started = downloadHelper.beginDownload(
                    expectedSize, url, fileName + ".zip", downloadId, useExternal);

            // When the download did not start, restoreMap brings the map back after clearMapViews
            // emptied it.
            if (started) {
                showDownloadProgress();
            } else {
                restoreMap();
            }
        }
    }

    /**
     * Copies the OBB map on a pool thread so the UI is not blocked, then opens the copied file and
     * refreshes the toolbar on the UI thread in onPostExecute.
     */
    private void copyOfflineMap() {
        Log.d("DownloadGlActivity", "copyMapAsync");

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mapFileManager.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                openMapFile(getMapFilePath());
                refreshView();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Picks the v4 or v3 archive by replacing .zip in the stored URL; for example, maps/region.zip
     * becomes maps/region-v4.zip when appId needs v4. replace is literal and changes every .zip in
     * the URL.
     */
    private String getDownloadUrl() {
        String url = preferences.loadStringPreferences("offline_map_url");

        if (V4Helper.isMapMustV4(appId)) {
            return url.replace(".zip", "-v4.zip");
        } else {
            return url.replace(".zip", "-v3.zip");
        }
    }

    /**
     * Stops the progress polling and the download started with id 0; the map works again.
     */
    @Override
    public void cancelDownload() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
        restoreMap();
    }

    /**
     * Starts polling with id 0, the id used when the download began, and turns the button into a
     * cancel button.
     */
    public void showDownloadProgress() {
        progressManager.startProgress(progressBar, null, downloadButton, 0);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        refreshView();

        progressManager.startProgress(progressBar, null, downloadButton, 0);
        unzipIfReady();
    }

    /**
     * Unzips only when three checks hold. The downloading flag must equal mapFileExists (both
     * false or both true), the zip must be present, and its length must equal the expected size
     * exactly, for example a 1048576 byte file with a stored size of 1048576.
     */
    private void unzipIfReady() {
        String name = getOfflineMapName();

        File downloadedMapFile = new File(helper.getMobotexFolder() + name + ".zip");

        boolean downloadingMatchesMap = !progressManager.downloading == !mapFileExists();
        boolean fileExists = downloadedMapFile.exists();
        boolean isLoadingFinished = downloadedMapFile.length() == getExpectedFileSize();

        if (downloadingMatchesMap && fileExists && isLoadingFinished) {
            UnZipHelper unZipHelper = new UnZipHelper();
            unZipHelper.unzipFile(this, downloadedMapFile, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unzipReceiver != null) {
            unregisterReceiver(unzipReceiver);
        }
    }

    /**
     * Reads the size preference; null, empty or unparseable values give 0.
     */
    private float getExpectedFileSize() {
        String fileSizeString = preferences.loadStringPreferences("offline_map_file_size_v3");
        float expectedSize = 0;

        if (fileSizeString != null && !fileSizeString.equals("")) {
            try {
                expectedSize = Float.parseFloat(fileSizeString);
            } catch (NumberFormatException ignored) {
            }
        }

        return expectedSize;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 544) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
                downloadMap();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No permission to read external storage.");

                DialogInterface.OnClickListener onClickHelp = (dialog, which) -> {
                    String faqLinkRu = "http://maps-support.example/ru/site/faq";
                    String faqLinkEn = "http://maps-support.example/en/site/faq";

                    String language = Locale.getDefault().getLanguage();

                    if (language.equals("ru")) {
                        BrowserHelper.openUrl(this, faqLinkRu);
                    } else {
                        BrowserHelper.openUrl(this, faqLinkEn);
                    }
                };

                builder.setPositiveButton("Help", onClickHelp);
                builder.setNegativeButton("OK", (dialog, which) -> {
                });
                builder.setCancelable(false);

                builder.show();
            }
        }
    }

    @Override
    SparseArray<HashMap<String, String>> getDownloadMap() {
        return null;
    }
}
