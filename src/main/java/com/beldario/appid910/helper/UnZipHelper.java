/*
 * Extracts a zip archive on a background AsyncTask into the directory that holds the archive,
 * reporting progress to an optional bar and label. Each entry goes through unzipEntry, which
 * checks via resolveEntryFile that the target stays inside that directory and creates parent
 * folders first. After full success the archive is deleted, an event is logged and a
 * DownloadGlActivity host refreshes its view, state and controls; on any error the task returns
 * null and none of that happens.
 */
package com.beldario.appid910.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid910.activities.DownloadGlActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

    static final String LOG_TAG = "UnZipHelper";

    public void unzipFile(final Activity activity, File file, final ProgressBar progressBar, final TextView textProgress) {
        AsyncTask<File, Integer, Integer> asyncTask = new AsyncTask<File, Integer, Integer>() {


            @Override
            protected Integer doInBackground(File... zip) {
                Log.d(LOG_TAG, "Start unzip");
                // try-with-resources closes the ZipFile even when an entry fails midway.
                try (ZipFile zipFile = new ZipFile(zip[0])) {
                    int size = zipFile.size();
                    // An empty archive skips the loop, so the percent division by a size of 0
                    // never runs.
                    Enumeration entries = zipFile.entries();
                    int unzippedEntries = 0;
                    while (entries.hasMoreElements()) {
                        unzipEntry(zipFile, (ZipEntry) entries.nextElement(), zip[0].getParent());
                        // Progress is the share of entries done: 3 entries give 33, 66 and 100.
                        unzippedEntries++;
                        publishProgress(unzippedEntries * 100 / size);
                    }

                } catch (IOException e) {
                    Log.d(LOG_TAG, "IOException", e);
                    // null marks failure: onPostExecute then skips its work and the archive is
                    // kept, with entries already written left in place.
                    return null;
                } catch (Exception e) {
                    // Also catches the RuntimeException that createDir throws when a folder cannot
                    // be made.
                    Log.d(LOG_TAG, "Exception", e);
                    return null;
                }
                // Reached only after every entry was written.
                zip[0].delete();
                return 1;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Both views must be present, or no update is shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(values[0]);
                    textProgress.setText(values[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(Integer success) {
                Log.d(LOG_TAG, "Finished unzip");
                if (success == null)
                    return;
                HashMap<String, String> extra = new HashMap<>();
                extra.put("vector", "unzip through activity finished");
                FlurryUtil.logEvent("map", extra);
                if (activity instanceof DownloadGlActivity) {
                    ((DownloadGlActivity) activity).refreshView();
                    ((DownloadGlActivity) activity).applyState(((DownloadGlActivity) activity).getState());
                    ((DownloadGlActivity) activity).updateControls();
                }
            }
        };
        // Runs on the shared thread pool so it is not queued behind other AsyncTasks on the serial
        // default executor; older versions have only execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            asyncTask.execute(file);
        }
    }

    public static void unzipEntry(ZipFile zipfile, ZipEntry entry, final String outputDir) throws IOException {

        if (entry.isDirectory()) {
            final File file = resolveEntryFile(outputDir, entry.getName());
            // An existing directory is left as is, since mkdirs returns false when nothing is
            // created and createDir would throw.
            if (!file.exists()) {
                createDir(file);
            }
            return;
        }

        final File outputFile = resolveEntryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        // A file already at the target path is overwritten.
        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    private static File resolveEntryFile(final String outputDir, String name) throws IOException {
        final File file = new File(outputDir, name);
        // Canonical paths resolve .. and symbolic links, so an entry named ../x throws IOException
        // instead of writing outside outputDir.
        String basePath = new File(outputDir == null ? "" : outputDir).getCanonicalPath();
        // The trailing separator stops a sibling such as /maps2 from passing a prefix check
        // against /maps.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
