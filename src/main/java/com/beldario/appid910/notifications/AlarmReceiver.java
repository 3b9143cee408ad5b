/*
 * Each qualifying broadcast first reschedules through AlarmHelper, which keeps the chain of daily
 * alarms going. It then sends an analytics event with the location permission state. Finally, it
 * compares today's DAY_OF_WEEK with a language-based update day before starting NewMapOrDbService
 * and ConfigService through startServiceCompat.
 */
package com.beldario.appid910.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.NotificationHelper;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

/**
 * Wake up at a particular time, set the alarm for the next day,
 * report the location permission status and on a set weekday
 * run the update services.
 * <p>
 * This receiver also listens for boot, reboot and package
 * replacement actions to set the alarm again and run the same task.
 * </p>
 *
 * @see AlarmHelper
 */

public class AlarmReceiver extends BroadcastReceiver {
    
    static private String channelUpdateId = "channel_update";
    final String LogTag = "AlarmReceiver";
    final int requestCode = 45323;
    final int requestSubCode = 3444;
    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        log("action: " + action);
        // Only the alarm action and these boot and package-replacement actions trigger work; any
        // other action does nothing.
        if (AlarmHelper.alarmAction.equals(action) ||
                action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                action.equals("android.intent.action.REBOOT") ||
                action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            // A new AlarmHelper is built on every broadcast, so the field holds only the latest
            // one.
            alarmHelper = new AlarmHelper(context);

            // set next day's alarm
            alarmHelper.scheduleNextDayTask();

            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-XXXXXXXX-X");
            Settings settings = new Settings();
            String appId = settings.getAppId(context);

            // The event action reads "status: true" or "status: false" and is labeled with the app
            // id, so permission state can be grouped per app.
            tracker.send(new HitBuilders.EventBuilder().
                    setCategory("Gps").
                    setAction("status: " + isLocationPermitted(context)).
                    setLabel(appId).
                    build());

            log("Point");

            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int updateDay;
            // Update day by language: English runs on Monday, Russian on Tuesday, and every other
            // language on Wednesday. For example, a "ru" device receiving the broadcast on a
            // Tuesday starts both services, and on any other day starts none.
            if (Locale.getDefault().getLanguage().equals("en")) {
                updateDay = Calendar.MONDAY;
            } else if (Locale.getDefault().getLanguage().equals("ru")) {
                updateDay = Calendar.TUESDAY;
            } else {
                updateDay = Calendar.WEDNESDAY;
            }
            new MyPreferencesManager(context);
            new NotificationHelper(context);

            // Because the alarm fires about once a day, the services usually start on one day per
            // week. A boot broadcast on the update day also starts them.
            if (dayOfWeek == updateDay) {

                // launch update services
                startServiceCompat(context, NewMapOrDbService.class);
                startServiceCompat(context, ConfigService.class);
            }
        }
    }

    private void startServiceCompat(Context context, Class<?> serviceClass) {
        // From Android O, this must use startForegroundService, and each started service must then
        // call startForeground, as NewMapOrDbService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, serviceClass)); } else {
            context.startService(new Intent(context, serviceClass));
        }
    }

    private boolean isLocationPermitted(Context context) {
        // Below Android M, location permission is granted at install time, so it is reported as
        // permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    private void log(String msg) {
        Log.d(LogTag, msg);
    }
}
