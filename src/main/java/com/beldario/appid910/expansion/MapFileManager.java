/*
 * Builds the expansion file paths from the installed versionCode and package name, then checks
 * whether the unpacked offline map and its routing graph are present. The map's name comes from
 * the "offline_map_name" preference and selects the "<maps folder><name>-gh/" folder that both
 * checks look in. copyMap unpacks the main file entry by entry into the maps folder given by
 * Helper.getMobotexFolder, reports each step through updateZipStatus and closes the zip on every
 * path.
 */
package com.beldario.appid910.expansion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.UnZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's expansion (OBB) files and the offline map files. The "main" expansion file is a zip
 * holding the offline map folder (&lt;name&gt;-gh/ with the .map file and the routing graph); the
 * "patch" expansion file is the map database. Both follow the Play naming
 * &lt;main|patch&gt;.&lt;versionCode&gt;.&lt;package&gt;.obb in the app's OBB folder.
 * Subclasses show the progress of copyMap in updateZipStatus. The files are the app's own, so
 * the app id is not part of their names.
 */
public abstract class MapFileManager {

    private static final String TAG = "MapFileManager";

    /** The files GraphHopper writes into a graph folder. */
    private static final String[] GRAPH_FILES = {"edges", "geometry", "location_index", "names", "nodes", "properties"};

    private final Context context;
    private final MyPreferencesManager preferences;

    public MapFileManager(Context context, String appId, MyPreferencesManager preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Called with a status text while copyMap runs, possibly off the UI thread.
     */
    public abstract void updateZipStatus(String status);

    /**
     * The path of the "main" or "patch" expansion file, "" when it does not exist.
     */
    public String getAPKExpansionFiles(String type) {
        File file = getExpansionFile(type);
        // A file that cannot be named (no OBB folder or no package info) also gives "", so callers
        // test isEmpty() rather than null.
        return file != null && file.isFile() ? file.getAbsolutePath() : "";
    }

    /**
     * Where the map database lives: the "patch" expansion file, whether or not it exists yet.
     */
    public String getObbDBPath() {
        File file = getExpansionFile("patch");
        if (file == null) {
            return "";
        }
        // The folder is created here, so the returned path's parent exists even before the
        // database file does.
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory()) {
            folder.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public boolean isObbMapExist() {
        return !getAPKExpansionFiles("main").isEmpty();
    }

    /**
     * True when the offline map file is in the maps folder.
     */
    public boolean checkIsMapExists() {
        String name = getMapName();
        // With no stored map name there is nothing to look for, so the check returns false without
        // touching the disk.
        return !name.isEmpty() && new File(getMapFolder(name), name + ".map").isFile();
    }

    /**
     * True when the map file and every file of the routing graph are in the "-gh" folder.
     */
    public boolean checkIsMapFilesValid() {
        // The graph files are checked only after the map file is found, so a missing map returns
        // false at once.
        if (!checkIsMapExists()) {
            return false;
        }
        File folder = getMapFolder(getMapName());
        for (String graphFile : GRAPH_FILES) {
            if (!new File(folder, graphFile).isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unzips the main expansion file into the maps folder, reporting the progress in percent.
     */
    public void copyMap() {
        String obbPath = getAPKExpansionFiles("main");
        if (obbPath.isEmpty()) {
            return;
        }
        String mapsFolder = new Helper(context).getMobotexFolder();
        ZipFile zip = null;
        try {
            zip = new ZipFile(obbPath);
            // Progress counts entries, not bytes; an empty zip never enters the loop, so a total
            // of 0 is never used as a divisor.
            int total = zip.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                UnZipHelper.unzipEntry(zip, entries.nextElement(), mapsFolder);
                done++;
                // Multiplying before dividing keeps the integer result exact enough: with 8
                // entries, the third step reports 3*100/8 = "37%" and the last step reports
                // exactly "100%".
                updateZipStatus((done * 100 / total) + "%");
            }
        } catch (IOException | RuntimeException e) {
            // unzipEntry throws a RuntimeException when it can't create a folder.
            Log.e(TAG, "copyMap", e);
            // Entries already unpacked stay on disk; the caller sees this text in place of a
            // percentage.
            updateZipStatus("Unzip error");
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The map's name without ".zip", as ControlGlActivity.getOfflineMapName gives it. */
    private String getMapName() {
        // The preference keeps the archive name; the stripped name is used for both the "-gh"
        // folder and the ".map" file.
        return preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    private File getMapFolder(String name) {
        return new File(new Helper(context).getMobotexFolder() + name + "-gh/");
    }

    private File getExpansionFile(String type) {
        File obbDir = context.getObbDir();
        if (obbDir == null) {
            // A null OBB folder or an unknown package makes this return null, which
            // getAPKExpansionFiles and getObbDBPath both turn into "".
            return null;
        }
        int versionCode;
        try {
            // The name follows the installed versionCode, so after an update a file named for an
            // older version is no longer found.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new File(obbDir, type + "." + versionCode + "." + context.getPackageName() + ".obb");
    }
}
