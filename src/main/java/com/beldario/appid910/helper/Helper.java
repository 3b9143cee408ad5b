/*
 * Gathers small device and storage queries the app needs. It resolves the offline maps folder and
 * measures free space there, checks connectivity and converts dp to pixels. It also compares map
 * and database dates. Values come from the default preferences (through MyPreferencesManager and
 * Prefs), from the installed map file's header and from the local database's version table. Every
 * method reads fresh state on each call; the only field is the context.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import com.beldario.appid910.database.VersionTable;
import com.beldario.appid910.start.MapUpdater;

import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

import java.io.File;
import java.util.HashMap;

/**
 * Files, network and space checks of the app.
 */
public class Helper {

    private static final String TAG = "Helper";

    /** Preference key of a maps folder the user has chosen. */
    private static final String MAPS_STORAGE_PREF = "maps_storage";
    /** Column of the map database's version table that holds its build date in seconds. */
    private static final String VERSION_BUILD_DATE_COLUMN = "build_date";

    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The folder of the offline maps, ending with a separator: the "maps_storage" preference when
     * set, else the app's folder on external storage.
     */
    public String getMobotexFolder() {
        // loadStringPreferences returns "" for an unset key, so an empty string means the user has
        // chosen no folder.
        String folder = new MyPreferencesManager(context).loadStringPreferences(MAPS_STORAGE_PREF);
        if (folder.isEmpty()) {
            File external = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable; the internal
            // files folder is used instead.
            if (external == null) {
                external = context.getFilesDir();
            }
            folder = external.getAbsolutePath();
        }
        // The separator is added so callers can append names directly, e.g. "/data/maps" becomes
        // "/data/maps/" and then "/data/maps/city-gh/city.map".
        if (!folder.endsWith(File.separator)) {
            folder = folder + File.separator;
        }
        return folder;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The language the user chose ("user_lang_pref"), else the locale's language.
     */
    public String getPersistLang() {
        return new LangHelper(new MyPreferencesManager(context)).getLanguage();
    }

    /**
     * Scales by the display density, e.g. 16 dp on a density-2.0 screen gives 32 px.
     */
    public float dipToPixel(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The comparison is strict. An unknown size reads as 0, so any free space at all passes.
     */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        return getFreeSpaceOnStorage() > getDbSize(preferences);
    }

    /**
     * The size of the server's database in bytes, 0 when unknown.
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // The key is the server size key plus "_" and this app's id, so each app id keeps its own
        // size. Blank or non-numeric text gives 0.
        String size = preferences.loadStringPreferences(MapUpdater.DB_SIZE_SERVER + "_" + getAppId());
        try {
            return size.isEmpty() ? 0 : Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The free bytes on the storage that holds the maps folder.
     */
    public long getFreeSpaceOnStorage() {
        File folder = new File(getMobotexFolder());
        // getUsableSpace returns 0 for a path that does not exist, so the walk climbs to the
        // nearest existing ancestor on the same storage before asking.
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        return folder == null ? 0 : folder.getUsableSpace();
    }

    /**
     * True when the installed offline map is older than the one the server has. The server date
     * (Prefs.getMapDateFromServer, milliseconds since 1970 like the date in a map file's header) is
     * compared with the date in the installed map file's header. No installed map, no server date
     * or an unreadable one gives false.
     */
    public boolean isMapHaveUpdate() {
        String serverDate = Prefs.getMapDateFromServer(getAppId());
        if (serverDate.isEmpty()) {
            return false;
        }
        long serverMillis;
        try {
            serverMillis = Long.parseLong(serverDate.trim());
        } catch (NumberFormatException e) {
            Log.d(TAG, "server map date is not a number: " + serverDate);
            return false;
        }
        // Without ".zip", as ControlGlActivity.getOfflineMapName names the map's folder and file.
        String name = Prefs.getOfflineMapName().replaceAll(".zip", "");
        if (name.isEmpty()) {
            return false;
        }
        File mapFile = new File(getMobotexFolder() + name + "-gh/" + name + ".map");
        if (!mapFile.exists()) {
            return false;
        }
        // The tile source only opens the file to read its header date; no tiles are drawn.
        MapFileTileSource tileSource = new MapFileTileSource();
        if (!tileSource.setMapFile(mapFile.getAbsolutePath())) {
            return false;
        }
        TileSource.OpenResult result = tileSource.open();
        if (!result.isSuccess()) {
            return false;
        }
        MapInfo info = tileSource.getMapInfo();
        // MapInfo is read before closing. close runs only when open succeeded, since every earlier
        // exit returns first.
        tileSource.close();
        // Example: a server date of 2000 against a header date of 1000 gives true; equal dates
        // give false.
        return info != null && serverMillis > info.mapDate;
    }

    /**
     * The build date (seconds) of the local map database, from its version table; 0 when there is
     * no database.
     */
    public long getDbUpdateSeconds() {
        String dbPath = new Settings().getDbFileName(context, TAG);
        if (dbPath.isEmpty()) {
            return 0;
        }
        VersionTable versionTable = new VersionTable(context, dbPath);
        SparseArray<HashMap<String, String>> rows = versionTable.select(new String[]{VERSION_BUILD_DATE_COLUMN});
        // The database is closed right after the select; the rows are already held in the returned
        // SparseArray.
        versionTable.closeDatabase();
        if (rows == null || rows.size() == 0) {
            return 0;
        }
        // valueAt(0) takes the first row by position, whatever its key; other rows are ignored.
        String value = rows.valueAt(0).get(VERSION_BUILD_DATE_COLUMN);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getAppId() {
        return new Settings().getAppId(context);
    }
}
