/*
 * Installs a downloaded map database and then opens SearchGlActivity. It copies main.sqlite from
 * the public Downloads folder to the path given by MapFileManager, deletes the source, stores
 * newHash under sqlite_hash_<appId> and clears is_db_need_update. It then re-marks the user's
 * favorites in the new database. The hashes arrive as extras from StartDownloadReceiver, and an
 * empty oldHash marks a first install, which changes both the Firebase event and the flag passed
 * to SearchGlActivity. If the source is missing or unreadable, the reason is logged to Flurry and
 * the map opens on the existing database.
 */
package com.beldario.appid910.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid910.activities.SearchGlActivity;
import com.beldario.appid910.database.MarkersTable;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.expansion.MapFileManager;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {

    String dbFileNameIfNotExisting;
    /**
     * Resolved once before the copy and again after it, because Settings gives a different answer
     * once the file exists.
     */
    String dbFileName;
    final String tag = "CopyDatabaseService";
    /**
     * An empty string means first install. A null value, which is what a missing extra produces,
     * is treated as an existing user.
     */
    private String oldHash;
    String newHash = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
        oldHash = "";
        dbFileNameIfNotExisting = "";
        dbFileName = "";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onStartCommand");

        // Without an intent both hashes keep their "" defaults. The run then counts as a first
        // install, and no hash is saved afterwards.
        if(null != intent) {
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }
        MyPreferencesManager mpm = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();

        String appId = new Settings().getAppId(this);
        dbFileNameIfNotExisting = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, tag);

        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/main.sqlite");
        // закрываем пользовательскую БД перед копированием
        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();

        // The anonymous subclass stubs out updateZipStatus; the instance is used only to obtain
        // the OBB database path.
        MapFileManager mapFileManager = new MapFileManager(this, appId, mpm) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        File to = new File(mapFileManager.getObbDBPath());

        Log.d(tag, "to = " + to.getAbsolutePath());
        Log.d(tag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(tag, "from.exists() = " + from.exists());
        Log.d(tag, "from.canRead() = " + from.canRead());

        boolean copied = false;
        // The copy is attempted only when the source both exists and is readable; every other case
        // goes to the fallback branch.
        if (from.exists() && from.canRead()) {
            copied = copyFile(from, to);
            if (copied) {
                // A success event is sent only for first installs.
                if(oldHash != null && oldHash.isEmpty()) {
                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }
                Log.d(tag, "Копирование выполнено");
            } else {
                Log.d(tag, "Ошибка копирования");
                logStartEvent("start", "db updater", "service copy file error");
            }
        } else {
            Log.d(tag, "Копирование скаченной БД невозможно");
            logStartEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            if (!from.exists()){
                logStartEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if(!from.canRead()){
                logStartEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if(!to.canWrite()) {
                logStartEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }


            // Whatever the table check finds, the map opens on the existing database; the check
            // only decides which event is logged.
            MarkersTable markersTable = new MarkersTable(this, dbFileName);
            if (markersTable.isTableExists()) {
                logStartEvent("start", "db updater", "service copy impossible, table exist");
                openSearchMap();
            } else {
                if (markersTable.isTableExists()) {
                    logStartEvent("start", "db updater", "service copy impossible, copied");
                    markersTable.closeDatabase();
                    openSearchMap();
                    return;
                } else {
                    logStartEvent("start", "db updater", "service copy impossible, table isn't exist");
                }
                openSearchMap();
            }
            markersTable.closeDatabase();
            // This early return skips source deletion, hash saving and favorite syncing.
            return;
        }

        // Удаление файлов
        if (copied) {
            // The Downloads listing is scanned and every entry named like the source (main.sqlite)
            // is deleted, so the download is not copied again on a later start.
            File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File[] files = downloadsFolder.listFiles();
            if(files != null && files.length > 0) {
                for(File downloaded : files) {
                    if(downloaded.getName().equals(from.getName())){
                        downloaded.delete();
                    }
                }
            }
        }
        Log.d(tag, "Выполнили удаление старых файлов");
        Log.d(tag, "newHash: " + newHash);
        // The hash is saved only after a successful copy with a non-empty newHash. After a failed
        // copy, is_db_need_update keeps its old value, yet the favorite sync and map opening below
        // still run.
        if (copied && null != newHash && !newHash.equals("")) {
            mpm.saveStringPreferences("sqlite_hash_" + appId, newHash);
            mpm.saveIntPreferences("is_db_need_update", 0);
        }
        // The path is "" until the database exists, so it is looked up again after the copy.
        dbFileName = new Settings().getDbFileName(this, tag);
        syncFavoriteMarkers();
        mpm.saveIntPreferences("map_setting_type_user", 2);
        Log.d(tag, "Запустили MainActivity");
        openSearchMap();
    }

    /**
     * Reads the server_id of every favorite from the user table and sets favorite=1 on the markers
     * with the same server_id in the new database. For example, if the favorites are 12 and 40 but
     * the new database holds only 12, then only 12 is updated.
     */
    private void syncFavoriteMarkers() {
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> favorites = userTable.select(new String[]{"server_id"}, "favorite=?", new String[] {"1"});
        userTable.closeDatabase();
        MarkersTable markersTable = new MarkersTable(this, dbFileName);
        for(int i=0; i<favorites.size(); i++) {
            HashMap<String, String> favorite = favorites.get(i);
            String serverId = favorite.get("server_id");
            SparseArray<HashMap<String, String>> matches = markersTable.select(new String[]{"id"}, "server_id=?", new String[] {serverId});
            if(matches.size() > 0) {
                Log.d(tag, "Обновили точку "+serverId);
                ContentValues cv = new ContentValues();
                cv.put("favorite", "1");
                markersTable.update(cv, "server_id=?", new String[]{serverId});
            }
        }
        markersTable.closeDatabase();
    }

    /**
     * An empty oldHash sends is_new_from_start, and anything else, including null, sends
     * is_old_from_start. NEW_TASK is required because the activity is started from a service
     * context, and CLEAR_TASK removes the start screens underneath it.
     */
    private void openSearchMap() {

        Intent intent = new Intent(this, SearchGlActivity.class);
        if (oldHash != null && oldHash.isEmpty()) {
            intent.putExtra("is_new_from_start", true);
        } else {
            intent.putExtra("is_old_from_start", true);
        }
        intent.putExtra("map_trigger", "offline_map");
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the destination's parent folders and overwrites the destination in 1 KB chunks until
     * read reports end of stream. On an IOException it returns false, and the partly written
     * destination is left in place.
     */
    private boolean copyFile(File src, File dst) {
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException ex) {
            Log.e(tag, ex.getMessage());
            return false;
        }
    }

    /**
     * A null or empty detail is replaced by "load". The event goes to Flurry with a single
     * parameter.
     */
    public void logStartEvent(String eventName, String param, String detail) {
        if (detail == null || detail.isEmpty()) {
            detail = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(param, detail);
        FlurryUtil.logEvent(eventName, params);
    }
}
