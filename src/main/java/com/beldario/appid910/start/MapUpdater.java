/*
 * Copies values from server and config JSON into preferences. Its only state is the context, the
 * preferences store and the app id it was built with. loadMapData reads the saved config file and
 * returns it only when it parses to an object; updateMap copies the map keys from such an object,
 * and applyUpdate copies the main-menu values. Values are always stored as strings, and a key
 * missing from the JSON never erases what was stored before.
 */
package com.beldario.appid910.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a region's map data in the preferences.
 * <p>
 * The region's config JSON (config2_&lt;appId&gt;.json, written by BinderService and
 * ConfigService into the files folder) names its keys after the preferences it fills:
 * offline_map_url, offline_map_name, offline_map_file_size_v3, map_border_left,
 * map_border_bottom, map_border_right, map_border_top, latitude_center, longitude_center.
 * <p>
 * The main-menu JSON (Settings.getCenterMenuUrl) gives the server's state of the map and the
 * database: map_build_date_v3_server (the map's build date, milliseconds since 1970),
 * db_build_date_server (the database's build date, seconds), sqlite_hash_server (the database's
 * hash), db_file_size_server (the database's size in bytes). Each is stored under its key
 * followed by the app id, e.g. "db_build_date_server_910".
 */
public class MapUpdater {

    private static final String TAG = "MapUpdater";

    /**
     * Each JSON key is saved under the same preference name, with no app id added.
     */
    private static final String[] MAP_KEYS = {
            "offline_map_url",
            "offline_map_name",
            "offline_map_file_size_v3",
            "map_border_left",
            "map_border_bottom",
            "map_border_right",
            "map_border_top",
            "latitude_center",
            "longitude_center"
    };

    private static final String MAP_DATE_SERVER = "map_build_date_v3_server";
    private static final String DB_DATE_SERVER = "db_build_date_server";
    /**
     * Package-visible so that BaseActivity builds the same preference key for the server hash.
     */
    static final String DB_HASH_SERVER = "sqlite_hash_server";
    public static final String DB_SIZE_SERVER = "db_file_size_server";

    private final Context context;
    private final MyPreferencesManager preferences;
    private final String appId;

    public MapUpdater(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * The region's saved config JSON (a JSONObject), or null when there is none or it can't be
     * read.
     */
    public Object loadMapData() {
        File file = new File(context.getFilesDir(), "config2_" + appId + ".json");
        if (!file.exists()) {
            return null;
        }
        try {
            // The whole file is read into memory as UTF-8 text before parsing.
            Object data = new JSONParser().parse(FileUtils.readFileToString(file, "UTF-8"));
            // A file that parses to an array or a bare value gives null, as a missing or
            // unreadable file does.
            return data instanceof JSONObject ? data : null;
        } catch (IOException | ParseException e) {
            Log.e(TAG, "loadMapData " + file, e);
            return null;
        }
    }

    /**
     * Stores the map preferences the JSON holds; keys it lacks keep their values.
     */
    public void updateMap(JSONObject mapData) {
        for (String key : MAP_KEYS) {
            Object value = mapData.get(key);
            if (value != null) {
                // String.valueOf turns numbers into text; e.g. a JSON 12.5 is saved as "12.5" and
                // an integer 3 as "3".
                preferences.saveStringPreferences(key, String.valueOf(value));
            }
        }
    }

    /**
     * Stores the server's map date, database date, hash and size the main-menu JSON holds.
     */
    public void applyUpdate(JSONObject menuData) {
        Object mapDate = menuData.get(MAP_DATE_SERVER);
        if (mapDate != null) {
            // The map date is stored through Prefs, keyed by app id, rather than through the
            // preferences object used below.
            Prefs.setMapDateFromServer(appId, String.valueOf(mapDate));
        }
        String[] dbKeys = {DB_DATE_SERVER, DB_HASH_SERVER, DB_SIZE_SERVER};
        for (String key : dbKeys) {
            Object value = menuData.get(key);
            if (value != null) {
                // The app id is appended to the key. Example: with app id 910 and
                // db_file_size_server 1048576, "db_file_size_server_910" is set to "1048576".
                preferences.saveStringPreferences(key + "_" + appId, String.valueOf(value));
            }
        }
    }
}
