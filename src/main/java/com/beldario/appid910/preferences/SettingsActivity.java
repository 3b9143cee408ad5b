/*
 * Runs the settings screen for the offline map and the database. onCreate wires the button, the
 * spinners and the radio groups, registers the unzip receiver, and on a first launch from the
 * notification starts a renewal. refreshView derives the map status and button state in a fixed
 * order: downloading, missing, outdated, up to date. It also compares the server's database date
 * with the local one. downloadMap asks for storage permission, registers a
 * MapForgeDownloadReceiver and starts download id 0. Its progress runs through ProgressManager,
 * which onPause stops and refreshView restarts while the download is still running.
 */
package com.beldario.appid910.preferences;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.AppBaseActivity;
import com.beldario.appid910.callbacks.ViewCallback;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyContextWrapper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.ProgressManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.helper.UnzipReceiver;
import com.beldario.appid910.helper.V4Helper;
import com.beldario.appid910.map_module.MapForgeDownloadReceiver;
import com.beldario.appid910.menu.DownloadButton;
import com.beldario.appid910.start.StartActivity;
import com.beldario.appid910.theme.BackgroundColorProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Renews the offline map (download id 0, unzipped by MapForgeDownloadReceiver) and the map
 * database (through StartActivity with "is_db_need_update"). Opened from NewMapOrDbService's
 * notification with "is_from_service", it starts the renewal the notification announced: the map
 * when it has an update, else the database. It also sets the app's language, the distance units,
 * the maps folder and the order of the favourites list.
 */
public class SettingsActivity extends AppBaseActivity implements ViewCallback,
        AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * "" is the system's language; the others are the languages NewBindActivity serves.
     */
    private static final String[] LANGUAGES = {"", "en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};

    /**
     * The map button; refreshView and showProgress set its type to start, cancel or delete.
     */
    public DownloadButton progressView;
    private ProgressBar progressBar;
    private TextView mapStatus;
    private TextView dbStatus;
    private Helper helper;
    private DownloadHelper downloadHelper;
    private ProgressManager progressManager;
    /**
     * Chooses the v3 or v4 map URL and suffixes the server database date key.
     */
    private String appId;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two must stay paired.
     */
    private UnzipReceiver unzipReceiver;
    /**
     * Spinner positions index this list; position 0 is the folder in use when the screen was
     * created.
     */
    private final List<String> mapsFolders = new ArrayList<>();

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }

    @Override
    public void setActionBarTitle() {
        setTitle(R.string.settings_title);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the wrapped locale applies to every resource the screen
        // loads; an empty code keeps the system language.
        String userLangsCode = new MyPreferencesManager(base).loadStringPreferences("user_lang_pref");
        if (!userLangsCode.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, userLangsCode));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);
        // Drives progressBar and progressView while download 0 runs.
        progressManager = new ProgressManager(this, myPreferencesManager);
        appId = new Settings().getAppId(this);

        mapStatus = findViewById(R.id.settings_map_status);
        dbStatus = findViewById(R.id.settings_db_status);
        progressBar = findViewById(R.id.settings_map_progress);
        progressView = findViewById(R.id.settings_map_button);
        progressView.setBackGround(new BackgroundColorProvider(this).getColor());
        progressView.setOnMapDownload(this);

        Button dbButton = findViewById(R.id.settings_db_button);
        dbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renewDatabase();
            }
        });

        String[] languageNames = new String[LANGUAGES.length];
        languageNames[0] = getString(R.string.language_system);
        for (int i = 1; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            // Each language is named in itself, e.g. "de" shows as "Deutsch"; position 0 uses the
            // localized system label.
            languageNames[i] = locale.getDisplayLanguage(locale);
        }
        String language = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // indexOf gives -1 for a code not in the list, and bindSpinner clamps it to 0, the system
        // language.
        bindSpinner(R.id.settings_language, languageNames, Arrays.asList(LANGUAGES).indexOf(language));
        // The folder in use first, then the app's other external files folders (an SD card).
        mapsFolders.add(helper.getMobotexFolder());
        // Entries can be null for unavailable storage; paths get a trailing separator so they
        // compare with getMobotexFolder and do not add the current folder twice.
        for (File folder : ContextCompat.getExternalFilesDirs(this, null)) {
            if (folder != null && !mapsFolders.contains(folder.getAbsolutePath() + File.separator)) {
                mapsFolders.add(folder.getAbsolutePath() + File.separator);
            }
        }
        bindSpinner(R.id.settings_maps_folder, mapsFolders.toArray(new String[0]), 0);
        bindRadioGroup(R.id.settings_units, Prefs.isMiles() ? R.id.settings_units_miles : R.id.settings_units_km);
        // A stored 1 means by name; any other value selects the default order.
        bindRadioGroup(R.id.settings_list_order, myPreferencesManager.loadIntPreferences("maplist_sort_type") == 1
                ? R.id.settings_order_name : R.id.settings_order_default);

        // The status line follows UnZipService's finished broadcast, as on the map screen.
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, new IntentFilter("com.beldario.supermap.downloadfinished"));

        // The map and database state is shown by onResume.
        // Only the first creation acts on the notification, not a recreation after rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra("is_from_service", false)) {
            // The map comes first; if download 0 is already running, nothing new is started.
            if (helper.isMapHaveUpdate()) {
                if (!downloadHelper.isDownloading(0)) {
                    downloadMap();
                }
            } else {
                renewDatabase();
            }
        }
    }

    private void bindSpinner(int id, String[] names, int selected) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // onItemSelected compares against the stored value, so the initial selection callback
        // saves nothing.
        spinner.setSelection(Math.max(0, selected));
        spinner.setOnItemSelectedListener(this);
    }

    private void bindRadioGroup(int id, int checkedId) {
        RadioGroup group = findViewById(id);
        // Checked before the listener is attached, so the initial check is not saved as a change.
        group.check(checkedId);
        group.setOnCheckedChangeListener(this);
    }

    /**
     * A new language shows the screen again in it; a maps folder is where maps go from now on.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only two spinners exist, so any other parent is the maps folder spinner.
        if (parent.getId() == R.id.settings_language) {
            // Only a real change saves and recreates; otherwise the recreated screen's initial
            // selection would recreate it again.
            if (!LANGUAGES[position].equals(myPreferencesManager.loadStringPreferences("user_lang_pref"))) {
                myPreferencesManager.saveStringPreferences("user_lang_pref", LANGUAGES[position]);
                if (LANGUAGES[position].isEmpty()) {
                    // MyContextWrapper made the chosen language the default; the system's is back.
                    Locale.setDefault(Resources.getSystem().getConfiguration().locale);
                }
                // Recreating runs attachBaseContext again with the new code.
                recreate();
            }
        } else if (!mapsFolders.get(position).equals(helper.getMobotexFolder())) {
            myPreferencesManager.saveStringPreferences("maps_storage", mapsFolders.get(position));
            refreshView();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.settings_units) {
            // Any id other than miles means kilometres.
            Prefs.setIsMiles(checkedId == R.id.settings_units_miles);
        } else {
            myPreferencesManager.saveIntPreferences("maplist_sort_type", checkedId == R.id.settings_order_name ? 1 : 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(unzipReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The download or the unzip may have ended while the screen was hidden, so the state is
        // read again.
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress polling stops while hidden; refreshView restarts it through showProgress if
        // download 0 is still running.
        progressManager.stopProgress();
    }

    /**
     * Shows the map and database state and sets the button to start, cancel or delete.
     */
    @Override
    public void refreshView() {
        // Hidden first; only the downloading branch shows it again, through showProgress.
        progressBar.setVisibility(View.GONE);
        // The order matters: a running download wins even over an existing map, and delete is
        // offered only when the map exists and has no update.
        if (downloadHelper.isDownloading(0)) {
            mapStatus.setText(R.string.map_downloading);
            showProgress();
        } else if (!mapFileExists()) {
            mapStatus.setText(R.string.map_not_downloaded);
            progressView.setType("startDownload", 0, false, false);
        } else if (helper.isMapHaveUpdate()) {
            mapStatus.setText(R.string.new_offline_map_is_available);
            progressView.setType("startDownload", 0, false, false);
        } else {
            mapStatus.setText(R.string.map_up_to_date);
            progressView.setType("delete", 100, false, false);
        }
        // Re-bound on every refresh so a delete removes "<maps folder><name>-gh/" under the
        // current folder and name, the same folder mapFileExists checks.
        progressView.setMyOnClickListener(this, new File(helper.getMobotexFolder() + getMapName() + "-gh/"));

        // Compared as NewMapOrDbService does: the server's build date against the local one.
        String dateFromServer = myPreferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        String currentDate = String.valueOf(helper.getDbUpdateSeconds());
        // A plain string comparison: any difference, not only a newer server date, shows the
        // update message.
        if (dateFromServer.equals(currentDate)) {
            dbStatus.setText(R.string.db_up_to_date);
        } else {
            dbStatus.setText(R.string.new_version_db_is_available);
        }
    }

    /**
     * Downloads the region's offline map zip into the maps folder; the receiver unzips it.
     */
    @Override
    public void downloadMap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The same request code is checked in onRequestPermissionsResult, which calls
            // downloadMap again once permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 544);
            return;
        }
        String fileName = getMapName();
        MapForgeDownloadReceiver downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, fileName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered on the application context, so the receiver can still unzip after this screen
        // closes; each call registers a new one.
        getApplicationContext().registerReceiver(downloadReceiver, filter);

        String url = myPreferencesManager.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            // Every ".zip" in the URL is replaced, e.g. "region.zip" becomes "region-v4.zip" here
            // or "region-v3.zip" below.
            url = url.replace(".zip", "-v4.zip");
        } else {
            url = url.replace(".zip", "-v3.zip");
        }
        // Stays 0 when the stored size is not a number.
        float expectedSize = 0;
        try {
            expectedSize = Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException ignored) {
        }
        // The screen switches to downloading only if beginDownload reports a start.
        if (downloadHelper.beginDownload(expectedSize, url, fileName + ".zip", 0, true)) {
            mapStatus.setText(R.string.map_downloading);
            showProgress();
        }
    }

    /**
     * Cancels the map download.
     */
    @Override
    public void cancelDownload() {
        // Polling stops before the download is removed, and refreshView then shows the start
        // state.
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
        refreshView();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Starts at 0% until ProgressManager updates the label.
        progressView.setType("cancel", 0, false, false);
        progressManager.startProgress(progressBar, null, progressView, 0);
    }

    /**
     * Called by MapForgeDownloadReceiver once the download succeeded, before the unzip starts.
     */
    public void dismissProgress() {
        progressManager.stopProgress();
        progressBar.setVisibility(View.GONE);
        mapStatus.setText(R.string.map_installing);
    }

    /**
     * The same path CatalogFragment's download button takes: StartActivity downloads the database
     * again when "is_db_need_update" is 1.
     */
    private void renewDatabase() {
        // Without enough space nothing is saved and the screen stays open; with it, finish keeps
        // this screen off the back stack.
        if (helper.isHaveFreeSpaceForDb(myPreferencesManager)) {
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
        }
    }

    private String getMapName() {
        // The stored name includes ".zip", e.g. "region.zip" gives "region".
        return myPreferencesManager.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    private boolean mapFileExists() {
        String name = getMapName();
        // For "region" this checks "<maps folder>region-gh/region.map".
        return new File(helper.getMobotexFolder() + name + "-gh/" + name + ".map").exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, so length is checked before
        // reading it.
        if (requestCode == 544 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadMap();
        }
    }
}
