/*
 * Drives SettingsActivity with Robolectric, including the way the update notification opens it
 * with is_from_service set. When the server's map date is newer than the installed map file, the
 * screen queues a map download as soon as it is created and shows its progress, which cancels on
 * click. Otherwise the activity marks the database for update, starts StartActivity and finishes.
 * The second test changes units, list order, maps folder and language on the screen and follows
 * each to where it is read: the download destination, the unzip status, the favourites order and
 * the route distance text.
 */
package com.beldario.appid910.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.activities.SearchGlActivity;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.map_module.FavoriteListActivity;
import com.beldario.appid910.map_module.UnZipService;
import com.beldario.appid910.start.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Locale;

/** The settings screen, as the update notification opens it: it renews the offline map or the database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Captured so the language switch can be undone after each test.
     */
    private final Locale locale = Locale.getDefault();

    @Test
    public void theUpdateNotificationRenewsTheMapWhenItHasAnUpdateElseTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        TestData.registerFolders();
        TestData.installMapDb();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.saveStringPreferences("offline_map_name", "city");
        prefs.saveStringPreferences("offline_map_url", "http://mt.mapdata.example/maps/city.zip");
        // The installed map is dated 1600000000000 and the server value set next is 1700000000000,
        // so a map update exists.
        TestData.writeMapFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), 1600000000000L);
        prefs.saveStringPreferences("map_build_date_v3_server_910", "1700000000000");
        // The same intent serves both launches below; only the server date changes between them.
        Intent notification = new Intent(app, SettingsActivity.class).putExtra("is_from_service", true);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, which the app reads as "none"; a real id never is.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://mt.mapdata.example/other")));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, notification).create();
        SettingsActivity settings = controller.get();
        ShadowDownloadManager downloads = shadowOf(manager);
        // One request from the line above, plus the map download queued during create.
        assertEquals(2, downloads.getRequestCount());
        // Slot 0 of DownloadHelper holds the id of the map download queued during create.
        long id = new DownloadHelper(settings).getEnqueue(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // The queued file gets a -v3 or -v4 suffix in place of the plain city.zip from
        // offline_map_url.
        assertTrue(request.getUri().toString().matches(".*/maps/city-v[34]\\.zip"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Marked running before resume, so the progress view shows the cancel text.
        controller.start().postCreate(null).resume();
        assertTrue(settings.progressView.getText().toString().startsWith(settings.getString(R.string.download_button_cancel)));
        // While a download runs, the screen stays open.
        assertFalse(settings.isFinishing());
        // Its progress view cancels the download.
        settings.progressView.performClick();
        assertFalse(new DownloadHelper(settings).isDownloading(0));
        // After cancelling, the status falls back to saying a new map is available.
        assertEquals(settings.getString(R.string.new_offline_map_is_available),
                ((TextView) settings.findViewById(R.id.settings_map_status)).getText().toString());

        // The server date is now older than the installed map, so there is no map update and the
        // database branch is taken.
        prefs.saveStringPreferences("map_build_date_v3_server_910", "1500000000000");
        settings = Robolectric.buildActivity(SettingsActivity.class, notification).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The database branch leaves is_db_need_update at 1.
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
    }

    // A setting that nothing else writes, each seen where the app reads it.
    @Test
    public void languageUnitsMapsFolderAndListOrderAreSetAndUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        TestData.registerFolders();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.saveStringPreferences("offline_map_name", "city");
        prefs.saveStringPreferences("offline_map_url", "http://mt.mapdata.example/maps/city.zip");
        for (String name : new String[]{"Zoo", "Airport"}) {
            TestData.insert(new UserTable(app), "name", name, "latitude", 50.4, "longitude", 30.5,
                    "server_id", name, "favorite", 1, "app_id", 910);
        }
        // Maps were kept on an SD card; the app's external files folder is offered beside it.
        prefs.saveStringPreferences("maps_storage", java.nio.file.Files.createTempDirectory("sdcard").toString());
        // This enqueue takes Robolectric's id 0, so the app's own download gets a non-zero id.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://x.example/a")));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Miles and by-name order are chosen here and checked later on the map and favourites
        // screens.
        settings.findViewById(R.id.settings_units_miles).performClick();
        settings.findViewById(R.id.settings_order_name).performClick();

        // The offline map goes to the folder chosen, and the status follows its unzip.
        Spinner folders = settings.findViewById(R.id.settings_maps_folder);
        // Item 1 is the second folder offered; it ends in a separator, since city.zip is appended
        // to it directly below.
        String folder = (String) folders.getAdapter().getItem(1);
        folders.setSelection(1);
        // Lets the selection listener run before the download starts.
        ShadowLooper.idleMainLooper();
        // With no download running, clicking the progress view starts the map download.
        settings.progressView.performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(app.getSystemService(DownloadManager.class))
                .getRequest(new DownloadHelper(settings).getEnqueue(0)));
        assertEquals(folder + "city.zip", request.getDestination().getPath());
        // A real zip is written where the download says it went, so the unzip has something to
        // open.
        TestData.zip(new File(folder, "city.zip"), "city-gh/city.map");
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marked successful and announced with the completion broadcast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        TextView status = settings.findViewById(R.id.settings_map_status);
        // On completion the status shows installing and UnZipService is started; that service is
        // run by hand on the next line.
        assertEquals(settings.getString(R.string.map_installing), status.getText().toString());
        // startCommand(0, 1) means no flags and start id 1.
        Robolectric.buildService(UnZipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The status is polled until it shows up to date after the unzip.
        TestData.waitFor(() -> status.getText().toString().equals(settings.getString(R.string.map_up_to_date)));

        // Russian: the screen is shown again in it, and so are the favourites and the map screen.
        ((Spinner) settings.findViewById(R.id.settings_language)).setSelection(9);
        ShadowLooper.idleMainLooper();
        // controller.get() is read again after the screen is shown again in the new language.
        assertEquals("ru", controller.get().getResources().getConfiguration().locale.getLanguage());
        Activity favourites = Robolectric.setupActivity(FavoriteListActivity.class);
        assertEquals("ru", favourites.getResources().getConfiguration().locale.getLanguage());
        ListView list = favourites.findViewById(R.id.map_listView);
        // By-name order from the setting above puts Airport before Zoo.
        assertEquals("Airport", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.contacts_listview_title)).getText().toString());
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // 1.82 km is 1.13 miles, shown with the unit chosen above.
        map.showRouteDistance(1.82);
        // Miles, with the Russian decimal comma.
        assertEquals("1,13 mi", ((TextView) map.findViewById(R.id.map_routing_size)).getText().toString());
        // Back to the system's language.
        ((Spinner) controller.get().findViewById(R.id.settings_language)).setSelection(0);
        ShadowLooper.idleMainLooper();
        // Position 0 follows the system language, which here is English.
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @After
    public void restoreLocale() {
        // Language switches change the JVM default locale, which outlives the test.
        Locale.setDefault(locale);
    }
}
