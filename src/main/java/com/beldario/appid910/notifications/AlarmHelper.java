package com.beldario.appid910.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

/**
 * Schedules the single daily wake-up that AlarmReceiver handles.
 */
public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";

    private final String logTag = "AlarmHelper";
    private final int requestCode = 146;

    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context) {
        log("Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent buildPendingIntent() {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(alarmAction);
        // The same request code and action always yield one PendingIntent, and FLAG_UPDATE_CURRENT
        // reuses it. Setting the alarm again therefore replaces the previous one instead of adding
        // another.
        return PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Return an instance of calendar for next day with random time
     * between 14:00 and 17:45
     *
     * @return Tomorrow's calendar instance with random time
     */

    private Calendar getNextDayCalendar() {

        Calendar calendar        = Calendar.getInstance();

        // set it to a random value
        int randomHour           = randomInRange(14, 17);
        int randomMins          = randomInRange(0, 45);
        int randomSeconds       = randomInRange(0, 60);

        calendar.set(Calendar.HOUR_OF_DAY, randomHour);
        calendar.set(Calendar.MINUTE, randomMins);
        calendar.set(Calendar.SECOND, randomSeconds);
        // The day is added after the time is set, so the alarm always falls tomorrow. Run today at
        // 15:00 with 16:10 drawn, it fires tomorrow at 16:10, never later today.
        calendar.add(Calendar.DAY_OF_WEEK, 1);

        // return calendar
        return calendar;
    }

    /**
     * Call this method to set the alarm for next day
     *
     * @see AlarmHelper#setExactAlarm
     */

    public void scheduleNextDayTask() {
        log("setNextDayTask call");

        // get calendar instance for next day to set the alarm
        Calendar calendar = getNextDayCalendar();
        // build pending intent for alarm
        PendingIntent pendingIntent = buildPendingIntent();

        // setExact call for versions >= KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat a plain set may be deferred and batched by the system, so setExact keeps
            // the drawn time.
            long timeInMillis = calendar.getTimeInMillis();
            setExactAlarm(alarmManager, timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        // log the alarm time
        log("Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) +
                ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Set exact alarm time for Kitkat versions or higher
     *
     * @param alarmManager AlarmManager instance
     * @param timeInMillis time of the alarm
     * @param pendingIntent pending intent attached to alarm receiver
     */

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long timeInMillis, PendingIntent pendingIntent) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    /**
     * Get a random value between the lower and upper limit, both inclusive
     *
     * @param min - lower limit
     * @param max - upper limit
     *
     * @return value between min and max
     */

    private int randomInRange(int min, int max) {
        // A new Random is made per call. Both bounds are inclusive, so (14, 17) yields 14, 15, 16
        // or 17.
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    private void log(String msg) {
        Log.d(logTag, msg);
    }

}
