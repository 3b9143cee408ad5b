/*
 * Exercises the app's daily alarm through Robolectric's shadows. The alarm the application arms at
 * start-up is fired by hand and must re-arm itself for tomorrow afternoon, as must a boot
 * broadcast, and each run logs a GPS status event under the Tracker tag. AlarmReceiver starts the
 * update services only on a weekday tied to the default language. NewMapOrDbService compares
 * server dates from a locally served menu with the installed map and database to choose its
 * notification. The default locale and the local server are global, so tearDown restores both.
 */
package com.beldario.appid910.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.beldario.appid910.TestData;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.services.ConfigService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The daily alarm: re-armed for tomorrow afternoon, the GPS status hit, the weekly update check. */
@RunWith(RobolectricTestRunner.class)
public class DailyAlarmTest {

    /**
     * Default locale captured before the tests change it.
     */
    private final Locale locale = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TestData.stopServer();
    }

    @Test
    public void alarmAndBootSetTomorrowsAlarmAndSendTheGpsStatus() throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so the queue is empty right after.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm(); // armed by the application
        assertNull(alarms.peekNextScheduledAlarm());
        // Firing the pending intent reaches the receiver once the main looper is idled.
        first.operation.send();
        ShadowLooper.idleMainLooper();
        assertTomorrowAfternoon(alarms.getNextScheduledAlarm().getTriggerAtMs());
        // The boot run has fine location granted; the alarm run did not.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTomorrowAfternoon(alarms.getNextScheduledAlarm().getTriggerAtMs());
        // There are two GPS events in order, false for the alarm run and true after the grant, and
        // only the status words after action= are compared.
        assertEquals("[status: false, status: true]", ShadowLog.getLogsForTag("Tracker").stream()
                .filter(log -> log.msg.contains("category=Gps") && log.msg.contains("label=910"))
                .map(log -> log.msg.replaceAll(".*action=(status: \\w+).*", "$1")).toList().toString());
    }

    /** Run on any day: the services start for the one language whose weekday is today, if any. */
    @Test
    public void updateServicesStartOnlyOnTheLanguagesWeekday() {
        // Calendar numbers SUNDAY as 1 and MONDAY as 2, so language i is tied to MONDAY + i.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String[] languages = {"en", "ru", "de"}; // Monday, Tuesday, Wednesday
        for (int i = 0; i < languages.length; i++) {
            Locale.setDefault(new Locale(languages[i]));
            // Called directly with the alarm action; any services it starts queue on the shadow
            // application.
            new AlarmReceiver().onReceive(app, new Intent(AlarmHelper.alarmAction));
            List<String> started = new ArrayList<>();
            // Drains every started service, so the next language starts from an empty queue.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(service.getComponent().getClassName());
            }
            // For the matching language, NewMapOrDbService and then ConfigService must start; for
            // every other language, none.
            assertEquals(languages[i], today == Calendar.MONDAY + i
                    ? List.of(NewMapOrDbService.class.getName(), ConfigService.class.getName()) : List.of(), started);
        }
    }

    /**
     * The lower bound is tomorrow at 14:00:00.000 in the default time zone. The upper bound is 226
     * minutes later (17:46, allowing up to a minute of drawn seconds) plus 999 ms.
     */
    private static void assertTomorrowAfternoon(long at) {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, 1);
        from.set(Calendar.HOUR_OF_DAY, 14);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        // 14:00 to 17:45, plus the drawn seconds (0 to 60) and the current milliseconds
        assertTrue(at >= from.getTimeInMillis() && at <= from.getTimeInMillis() + (3 * 60 + 46) * 60_000L + 999);
    }

    @Test
    public void notifiesANewerMapElseAnotherDatabaseDate() throws Exception {
        TestData.registerFolders();
        TestData.installMapDb(); // build_date 1500000000
        TestData.startServer();
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "city");
        // The installed map is written with date 1600000000000, the value the server's map date is
        // compared with.
        TestData.writeMapFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), 1600000000000L);

        // The server map date is newer than the file's, so the map notice wins even though the
        // database date is newer too, and the server database date is stored for 910 meanwhile.
        assertEquals("A new offline map is available", check(1700000000000L, 1600000000));
        assertEquals("1600000000", new MyPreferencesManager(app).loadStringPreferences("db_build_date_server_910"));
        // Equal map dates and a database date newer than the installed 1500000000 give the
        // database notice.
        assertEquals("A new version of the database is available", check(1600000000000L, 1600000000));
        // Nothing newer means nothing is posted.
        assertNull(check(1600000000000L, 1500000000));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network nothing is posted, even though the server map is newer.
        assertNull(check(1700000000000L, 1600000000));
    }

    /** Serves the main menu with these dates, runs the service and returns the notified title. */
    private String check(long mapDate, long dbDate) throws Exception {
        // The menu URL for app 910 answers with the map date as a JSON number and the database
        // date as a JSON string.
        TestData.serve(Settings.getCenterMenuUrl("910"),
                "{\"map_build_date_v3_server\":" + mapDate + ",\"db_build_date_server\":\"" + dbDate + "\"}");
        // Cleared so a notification from the previous call can't be read as this one's.
        notifications.cancelAll();
        // onHandleIntent is called directly on the created service, so its work runs on this
        // thread before the check.
        Robolectric.buildService(NewMapOrDbService.class).create().get().onHandleIntent(new Intent());
        // Both notices are read from id 1, and a null title means nothing was posted.
        Notification shown = shadowOf(notifications).getNotification(1);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }
}
