/*
 * Downloads 204x204 preview pictures for the server ids in the "server_ids" extra into
 * pics/<appId>/ under Helper's folder. It makes one synchronous request per id on the
 * IntentService worker thread. Ids whose file already exists are skipped, so repeated runs only
 * fetch what is missing. An empty .nomedia file is placed in the folder first. Any exception
 * deletes the file in progress and abandons the remaining ids.
 */
package com.beldario.appid910.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadPicsService extends IntentService {

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");
        // Without an intent there is no id list, so the service does nothing.
        if (intent == null) return;

        ArrayList<String> serverIds = intent.getStringArrayListExtra("server_ids");

        OkHttpClient client = new OkHttpClient();

        String appId = new Settings().getAppId(this);
        File picFolder = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/");
        if (!picFolder.exists()) picFolder.mkdirs();
        // A .nomedia file tells media scanners to skip the folder, so these previews stay out of
        // gallery apps.
        createNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: " + serverIds.size());

        for (String id: serverIds) {
            File outFile = new File(picFolder, id + ".jpg");
            try {
                // Any existing file counts as complete; this check is why a partial file has to be
                // removed when an error occurs.
                if (outFile.exists()) {
                    continue;
                }
                String url = "http://data.mapservice.example/files/jsonsGuidePreview/" + appId + "/pics/" + id + "/" + "204x204.jpg";
                Request request = new Request.Builder().url(url).build();
                // execute() blocks, which is acceptable here because onHandleIntent runs on the
                // service's own worker thread.
                Response response = client.newCall(request).execute();
                // The body of a non-2xx response is closed to release the connection, and that id
                // is simply skipped, for example when a picture is missing on the server.
                if (!response.isSuccessful()) {
                    response.body().close();
                    continue;
                }
                // try-with-resources closes both the body and the file sink, even if writeAll
                // throws.
                try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(outFile))) {
                    sink.writeAll(body.source());
                }
            } catch (Exception e) {
                Log.d("DownloadPicsService", "" + e.getMessage());
                // The partial file is deleted so the check above does not treat it as complete
                // next time, and the return abandons all later ids in this batch.
                outFile.delete();
                return;
            }
        }

        Log.d("DownloadPicsService", "End download");
    }

    /**
     * Creates a zero-byte .nomedia file once. A write failure is only logged and does not stop the
     * downloads.
     */
    private void createNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        File nomediaFile = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/.nomedia");
        if (!nomediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            FileOutputStream writer;
            try {
                writer = new FileOutputStream(nomediaFile);
                writer.write(new byte[] {});
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }
}
