/*
 * Downloads the app's configuration JSON for the current app id and stores it as config2_<id>.json
 * in the private files directory, the same file that BinderService also writes. On Android O and
 * later, onCreate first promotes the service to the foreground with a notification, before
 * onHandleIntent runs. The request is asynchronous, so the file is written on OkHttp's callback
 * thread after onHandleIntent has already returned.
 */
package com.beldario.appid910.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.SplashActivity;
import com.beldario.appid910.helper.NotificationHelper;
import com.beldario.appid910.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {

    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("BinderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ConfigService", "onCreate");
        notificationHelper = new NotificationHelper(this);
        // On O and later the service is made foreground with notification id 2. The system
        // requires this shortly after a start through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent actionIntent = new Intent(this, SplashActivity.class);
            int notifyId = 2;
            // actionIntent targets SplashActivity and is handed to NotificationHelper along with
            // the channel id "channel_info" and the channel name "Info".
            Notification notification = notificationHelper
                    .getNotification(getString(R.string.app_name), "", actionIntent, "channel_info", "Info", 1);
            startForeground(notifyId, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");

        String id = new Settings().getAppId(this);

        String configUrl = "http://data.mapservice.example/api/GetDetailsJ?appId=" + id + "&v=2";
        downloadConfig(configUrl, "config2_" + id + ".json");
    }

    private void downloadConfig(final String url, final String filename) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // This timeout of 15 seconds is shorter than BinderService's 20 seconds for the same URL.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) { }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() buffers the whole body and closes it.
                    String res = response.body().string();
                    String path = getFilesDir().getAbsolutePath() + "/" + filename;
                    try {
                        FileUtils.writeStringToFile(new File(path), res);
                    } catch (IOException e) {
                        // The Toast is posted to the main looper because this callback runs on an
                        // OkHttp thread.
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show());
                    }
                } else {
                    // Closing the body of a failed response frees the connection, and no file is
                    // written.
                    response.body().close();
                }
            }

        });
    }
}
