/*
 * Fetches three JSON documents and saves each one to the app's private files directory under a
 * fixed name. onHandleIntent builds two URLs tagged with the device language and a third with the
 * app id from Settings, then passes each to downloadFile. downloadFile queues an asynchronous
 * OkHttp call, so the files are written later on OkHttp's callback thread. As a result,
 * onHandleIntent returns, and the IntentService may stop, before any download has finished.
 */
package com.beldario.appid910.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid910.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String relationsUrl = "http://data.mapservice.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage();
        downloadFile(relationsUrl, "relations.json");

        String relationsUrl2 = "http://api.data.mapservice.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault().getLanguage();
        downloadFile(relationsUrl2, "relations2.json");

        String id = new Settings().getAppId(this);
        String configUrl = "http://data.mapservice.example/api/GetDetailsJ?appId=" + id + "&v=2";
        // Putting the app id in the file name keeps configs for different app ids from overwriting
        // each other.
        downloadFile(configUrl, "config2_" + id + ".json");
    }

    private void downloadFile(final String url, final String filename) {
        Log.d("BinderService", "url: " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        // enqueue returns at once, so the three downloads run concurrently and finish in no fixed
        // order.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {
                Log.e("BinderService", "Can't download file");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so this branch
                    // needs no separate close.
                    String res = response.body().string();
                    String path = getFilesDir().getAbsolutePath() + "/" + filename;
                    try {
                        FileUtils.writeStringToFile(new File(path), res);
                    } catch (IOException e) {
                        // A Toast must be shown from the main thread, and this callback runs on an
                        // OkHttp thread, so the Toast is posted through a main-looper Handler.
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show());
                    }
                } else {
                    // The body of an unsuccessful response is discarded, and closing it releases
                    // the connection; nothing is written, so any earlier copy of the file stays in
                    // place.
                    response.body().close();
                }
            }

        });
    }
}
