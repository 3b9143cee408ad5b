/*
 * Runs on the IntentService worker thread, one intent at a time. It extracts every entry of the
 * map archive next to the archive and publishes progress and outcome through the static entryName.
 * On success it removes the archive and broadcasts the finished action. On any I/O or runtime
 * failure it keeps the archive, sends nothing and leaves the error message in entryName.
 */
package com.beldario.appid910.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid910.helper.Helper;

import com.beldario.appid910.helper.UnZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded offline map (the archive "<mapFileName>.zip" in the maps folder, extra
 * "mapFileName") into the maps folder, then deletes the archive and broadcasts
 * "com.beldario.supermap.downloadfinished". While it works, entryName holds the entry being
 * extracted (DownloadGlActivity.monitorUnzip shows it); it is "" when done and the no-free-space
 * message when extraction failed.
 */
public class UnZipService extends IntentService {

    private static final String NO_FREE_SPACE = "Unzip error. No free space.";
    /**
     * Volatile because the worker thread writes it while another thread reads it.
     */
    public static volatile String entryName = "";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mapFileName = intent.getStringExtra("mapFileName");
        // Without the extra nothing happens and entryName keeps its previous value.
        if (mapFileName == null) {
            return;
        }
        // Plain concatenation, so getMobotexFolder must end with a separator.
        File zip = new File(new Helper(this).getMobotexFolder() + mapFileName + ".zip");

        try {
            unzip(zip);
        } catch (IOException | RuntimeException e) {
            Log.e("UnZipService", "Unzip failed", e);
            // The archive is not deleted on failure and no broadcast is sent, so listeners only
            // see the message.
            entryName = NO_FREE_SPACE;
            return;
        }

        zip.delete();
        // Cleared before the broadcast, so a receiver reading entryName sees "" rather than the
        // last entry.
        entryName = "";
        sendBroadcast(new Intent("com.beldario.supermap.downloadfinished"));
    }

    private void unzip(File zip) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Set before extraction, so it names the entry in progress; each entry goes into
                // the archive's own folder.
                entryName = entry.getName();
                UnZipHelper.unzipEntry(zipFile, entry, zip.getParent());
            }
        } finally {
            // Closed in finally so a failed entry does not leave the archive open.
            zipFile.close();
        }
    }
}
