/*
 * Fetches the app's update description, applies it through MapUpdater, and then notifies the user
 * when an offline map or a newer database is available. onCreate promotes the service to the
 * foreground on Android O and later. onHandleIntent prepares preferences, the app id and
 * MapUpdater before the request. makeRequest moves on to checkForUpdates even after network or
 * parse errors, and that method chooses between the map and database notifications.
 */
package com.beldario.appid910.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.SplashActivity;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.NotificationHelper;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.preferences.SettingsActivity;
import com.beldario.appid910.start.MapUpdater;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {
    
    /**
     * Taken from the "show_notifications" extra, defaulting to true. When it is false, the service
     * still applies updates but posts no update notification.
     */
    boolean showNotifications = true;
    private String appId = "";
    private NotificationHelper notificationHelper;
    MyPreferencesManager preferences;
    
    MapUpdater mapUpdater;
    
    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }
    
    /**
     * On Android O and above, make the service foreground with a notification.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
        // Required because a service started with startForegroundService must call startForeground
        // soon after; the notification uses id 2 on the "channel_info" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.
                    getNotification(getString(R.string.app_name), "", intent,
                            "channel_info", "Info", 1);
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        showNotifications = intent.getBooleanExtra("show_notifications", true);
        
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        
        mapUpdater = new MapUpdater(this, preferences, appId);

        // With no connection nothing is fetched and checkForUpdates is not reached, so no update
        // notification appears on this run.
        if (new Helper(this).isInternetAvailable()) {
            makeRequest(Settings.getCenterMenuUrl(appId));
        }
    }
    
    /**
     * Get updated JSON object using the file url.
     * <p>
     * Make HTTP request using OkHttp request module and fetch the
     * JSON response for update file, then check for updates.
     * </p>
     * 
     * @param url url from 'Settings' to fetch JSON updates
     */

    private void makeRequest(String url) {
        JSONObject jsonObject = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            // execute blocks, which works here because onHandleIntent runs on the IntentService
            // worker thread.
            Response response = client.newCall(request).execute();
            // The body is read before isSuccessful is checked, and an unsuccessful response is
            // neither parsed nor applied.
            String responseBody = response.body().string();
            
            if (response.isSuccessful()) {
                jsonObject = (JSONObject) new JSONParser().parse(responseBody);

                if (jsonObject != null)
                    mapUpdater.applyUpdate(jsonObject);
            }
        } catch (IOException e) {
            // IO and parse failures are only reported to Flurry, and the method then continues to
            // checkForUpdates.
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }

        checkForUpdates();
    }

    private void checkForUpdates() {
        Helper helper = new Helper(this);
        
        // A pending map update takes precedence: its notification is shown and the database check
        // is skipped.
        if (helper.isMapHaveUpdate()) {

            if (showNotifications) {
                String message = getString(R.string.new_offline_map_is_available);
                showUpdateNotification(message);
            }
            return;
        }
        
        // The key is per app, so appId "x" reads "db_build_date_server_x". The database counts as
        // updated unless the stored server value equals the local seconds as text. For example,
        // "1500" against 1500 shows nothing, while "1600" against 1500 notifies.
        String prefsKeyDbVersionFromServer = "db_build_date_server_" + appId;
        String dateFromServer = preferences.loadStringPreferences(prefsKeyDbVersionFromServer);
        String currentDate = String.valueOf(helper.getDbUpdateSeconds());
        boolean dbUpdated = true;
        if (!currentDate.isEmpty() && dateFromServer.equals(currentDate))
            dbUpdated = false;
        
        if (dbUpdated && showNotifications) {
            String message = getString(R.string.new_version_db_is_available);
            showUpdateNotification(message);
        }
    }

    private void showUpdateNotification(String message) {
        log("needUpdateFromService");
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("is_from_service", true);

        // higher priority from Nougat on
        int priority = 0;
        // Priority is 0 before Nougat and 3 from Nougat on, and it is passed to
        // NotificationHelper. The title is the offline-map string for both map and database
        // messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            priority = 3;
        }

        notificationHelper.createNotification(message,
                getString(R.string.touch_to_renew),
                intent, "channel_new",
                getString(R.string.new_offline_map_is_available),
                priority);
    }

    private void log(String msg) {
        Log.d("NewMapOrDbService", msg);
    }
}
