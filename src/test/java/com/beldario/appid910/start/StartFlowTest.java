/*
 * Drives the app's start sequence under Robolectric. SplashActivity hands off to StartActivity,
 * which asks for storage and location permissions, reads the center menu and then either opens
 * SearchGlActivity on the installed map database or enqueues main.sqlite with DownloadManager. A
 * successful download starts CopyDatabaseService and unregisters StartDownloadReceiver. The copy
 * puts the file in place and records the new hash under sqlite_hash_910. setUp serves a menu
 * announcing hash h2 and a real map database, so each test picks a branch through the preferences
 * it presets. Waits go through TestData.waitFor because network and database work runs off the
 * main thread.
 */
package com.beldario.appid910.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.activities.SearchGlActivity;
import com.beldario.appid910.activities.SplashActivity;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.Settings;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The start flow: launcher -> start screen -> map database -> map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * The database URL StartActivity is expected to enqueue. setUp serves a map database built by
     * TestData.createMapDb there.
     */
    static final String SQLITE_URL = "http://mt.mapdata.example/files/sqliteForAll/910/main.sqlite";

    private Application app;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(app);
        TestData.registerFolders();
        TestData.startServer();
        // Default menu: server hash h2 and a size of 2048, small unlike the last test's, so free
        // space does not stop a download.
        serveMenu("h2", "2048");
        // The served bytes are a real SQLite file built in the cache folder, so the later copy
        // step has a database to open.
        TestData.serve(SQLITE_URL, Files.readAllBytes(TestData.createMapDb(new File(app.getCacheDir(), "server.sqlite")).toPath()));
    }

    @After
    public void tearDown() {
        TestData.stopServer();
    }

    /**
     * Serves the center menu JSON with the given hash and size and fixed build dates. It returns
     * the file TestData.serve hands back, and the offline case deletes that file to take the menu
     * away.
     */
    static File serveMenu(String hash, String size) throws Exception {
        return TestData.serve(Settings.getCenterMenuUrl("910"), "{\"sqlite_hash_server\":\"" + hash
                + "\",\"db_file_size_server\":\"" + size + "\",\"db_build_date_server\":\"1500000000\","
                + "\"map_build_date_v3_server\":\"1500000000000\"}");
    }

    private ShadowDownloadManager downloads() {
        // Robolectric's shadow records every enqueued request, so the tests can count requests and
        // inspect their URI and destination.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Starts StartActivity with its permissions held and waits until it opened the map or a download. */
    private StartActivity startWithPermissions() throws InterruptedException {
        // Granting both permissions first lets StartActivity go on to its work, unlike the first
        // test, which sees the request and answers it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Taking the count before startup lets the wait tell this run's download from ones
        // enqueued earlier in the same test.
        int before = downloads().getRequestCount();
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Ends on either outcome of the database decision: a new download was enqueued, or the map
        // activity was started.
        TestData.waitFor(() -> downloads().getRequestCount() > before || shadowOf(activity).peekNextStartedActivity() != null);
        // Clearing the started services means getNextStartedService later returns the one a test
        // checks, such as CopyDatabaseService.
        shadowOf(app).clearStartedServices(); // BinderService
        return activity;
    }

    private void finishDownload(int status) throws Exception {
        // StartActivity keeps the DownloadManager id under download_helper_enqueue_db.
        // TestData.finishDownload completes that request with the given status.
        TestData.finishDownload(prefs.loadLongPreferences("download_helper_enqueue_db"), status);
    }

    private boolean receiverRegistered() {
        // True while a StartDownloadReceiver is registered with the app, which the tests treat as
        // "waiting for the download".
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof StartDownloadReceiver);
    }

    @Test
    public void launcherOpensStartScreenWhichAsksPermissionsAndStartsWork() throws Exception {
        // The region config names the map "capital". That word is later looked for in
        // config2_910.json.
        TestData.serve("http://data.mapservice.example/api/GetDetailsJ?appId=910&v=2", "{\"offline_map_name\":\"capital\"}");
        File maps = new File(app.getCacheDir(), "maps");
        // Map storage points at a cache folder that does not exist yet. startWork is expected to
        // create it, as checked after the permission answer.
        prefs.saveStringPreferences("maps_storage", maps.getPath());

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The splash only hands off: it starts StartActivity and finishes itself.
        assertTrue(splash.isFinishing());

        // StartActivity is built from the splash's own intent, so it starts exactly as launched.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.start_text)).getText().toString());
        // Without granted permissions the activity asks for them. The request must include at
        // least storage and fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));

        // The user answers: startWork runs.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.start_begin_receive_data),
                ((TextView) activity.findViewById(R.id.start_status_text)).getText().toString());
        assertTrue(maps.isDirectory());

        // Android runs the BinderService it started: the region config lands in the files folder.
        Intent service = shadowOf(app).getNextStartedService();
        // create() followed by startCommand(0, 1) plays the system's part, with flags 0 and start
        // id 1.
        Robolectric.buildService(com.beldario.appid910.services.BinderService.class, service).create().startCommand(0, 1);
        File config = new File(app.getFilesDir(), "config2_910.json");
        TestData.waitFor(() -> config.length() > 0); // written whole in one write
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("capital"));
        // ...and receiveData goes on to the database.
        TestData.waitFor(() -> downloads().getRequestCount() > 0);
    }

    @Test
    public void missingDatabaseIsDownloadedCopiedAndTheMapOpens() throws Exception {
        // A favourite is saved in the user table before any download. The copy step must carry
        // favorite=1 for server_id 101 into the new map database.
        UserTable user = new UserTable(app);
        ContentValues favourite = new ContentValues();
        favourite.put("name", "Old Town Hall");
        favourite.put("latitude", 50.45);
        favourite.put("longitude", 30.52);
        favourite.put("server_id", 101);
        favourite.put("favorite", 1);
        user.insert(favourite);
        user.closeDatabase();

        startWithPermissions();
        long id = prefs.loadLongPreferences("download_helper_enqueue_db");
        DownloadManager.Request request = downloads().getRequest(id);
        // The request fetches SQLITE_URL into main.sqlite in the public Download folder.
        assertEquals(SQLITE_URL, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/main.sqlite"));
        assertTrue(receiverRegistered());

        finishDownload(DownloadManager.STATUS_SUCCESSFUL);
        Intent copy = shadowOf(app).getNextStartedService();
        assertEquals(CopyDatabaseService.class.getName(), copy.getComponent().getClassName());
        // newHash is the menu's h2. oldHash is empty because no sqlite_hash_910 was stored before
        // this download.
        assertEquals("h2", copy.getStringExtra("newHash"));
        assertEquals("", copy.getStringExtra("oldHash"));
        // The receiver unregisters itself once the download it waited for has been handled.
        assertFalse(receiverRegistered());

        // Calling onHandleIntent on the test thread means the copy has finished before the checks
        // below run.
        CopyDatabaseService service = Robolectric.buildService(CopyDatabaseService.class, copy).create().get();
        service.onHandleIntent(copy);
        assertEquals("h2", prefs.loadStringPreferences("sqlite_hash_910"));
        // The copied database is opened read-only to confirm the favourite flag survived the swap.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.dbFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT favorite FROM markers WHERE server_id=101", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
        // After the copy, the service itself opens the map.
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("is_new_from_start", false));
    }

    @Test
    public void copyDeletesOnlyTheDownloadedDatabaseFromDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File usersFile = new File(downloads, "notes.sqlite");
        Files.write(usersFile.toPath(), new byte[]{1});
        // The downloaded file carries the name the app enqueues, main.sqlite. notes.sqlite stands
        // for another file the user keeps in Downloads.
        File downloaded = TestData.createMapDb(new File(downloads, "main.sqlite"));
        Intent copy = new Intent(app, CopyDatabaseService.class).putExtra("newHash", "h2").putExtra("oldHash", "");
        Robolectric.buildService(CopyDatabaseService.class, copy).create().get().onHandleIntent(copy);
        assertTrue(TestData.dbFile().isFile());
        // Only the downloaded database is removed from Downloads. The neighbouring file must stay.
        assertFalse(downloaded.exists());
        assertTrue(usersFile.exists());
    }

    @Test
    public void failedCopyKeepsTheOldHashAndTheUpdateRequest() throws Exception {
        // An installed database is present, so a failed copy must leave it in use.
        TestData.installMapDb();
        // A folder named main.sqlite in Downloads: exists and readable, but the copy fails.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").mkdirs();
        // Old hash h1 and a pending update flag. A failed copy must leave both, so the next start
        // tries the download again.
        prefs.saveStringPreferences("sqlite_hash_910", "h1");
        prefs.saveIntPreferences("is_db_need_update", 1);
        Intent copy = new Intent(app, CopyDatabaseService.class).putExtra("newHash", "h2").putExtra("oldHash", "h1");
        Robolectric.buildService(CopyDatabaseService.class, copy).create().get().onHandleIntent(copy);
        // The hash stays h1 and does not move to h2, because the copy never completed.
        assertEquals("h1", prefs.loadStringPreferences("sqlite_hash_910"));
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void databaseWithTheServersHashOpensTheMapWithoutDownload() throws Exception {
        TestData.installMapDb();
        // The stored hash matches the served h2 and no update is pending, so the installed
        // database is used as it is.
        prefs.saveStringPreferences("sqlite_hash_910", "h2");
        StartActivity activity = startWithPermissions();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        // Zero requests shows that no download was even started.
        assertEquals(0, downloads().getRequestCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadTellsTheUserAndOffersARetry() throws Exception {
        StartActivity activity = startWithPermissions();
        finishDownload(DownloadManager.STATUS_FAILED);
        assertFalse(receiverRegistered());
        // A failed download starts no CopyDatabaseService.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(activity.getString(R.string.start_db_error),
                ((TextView) activity.findViewById(R.id.start_status_text)).getText().toString());
        // The retry offer is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button is the retry: it enqueues a second download and registers the
        // receiver again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.waitFor(() -> downloads().getRequestCount() > 1);
        assertTrue(receiverRegistered());
    }

    @Test
    public void databaseDecisionFollowsHashUpdateFlagAndFreeSpace() throws Exception {
        TestData.installMapDb();
        // The server's hash differs from the installed one: download.
        prefs.saveStringPreferences("sqlite_hash_910", "h1");
        startWithPermissions();
        // Request counts add up over the three starts in this test, so each download raises the
        // total by one.
        assertEquals(1, downloads().getRequestCount());

        // Same hash, but an update was asked for (SettingsActivity / CatalogFragment): download.
        prefs.saveStringPreferences("sqlite_hash_910", "h2");
        prefs.saveIntPreferences("is_db_need_update", 1);
        startWithPermissions();
        assertEquals(2, downloads().getRequestCount());

        // The server has no answer: the installed database is used.
        prefs.saveIntPreferences("is_db_need_update", 0);
        // Clearing the saved server hash and deleting the served menu leaves StartActivity with no
        // server hash to compare against.
        prefs.saveStringPreferences("sqlite_hash_server_910", "");
        serveMenu("h2", "0").delete();
        StartActivity offline = startWithPermissions();
        // The map opens and the count stays at 2, so the installed database was kept.
        assertNotNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void mainMenuKeysReachTheirReadersAndTooLittleSpaceIsAnError() throws Exception {
        // applyUpdate is given a menu object directly, to see which preference each key lands in.
        JSONObject menu = new JSONObject();
        menu.put("sqlite_hash_server", "h9");
        // 5,000,000,000,000,000 bytes is past the int range and larger than any disk.
        menu.put("db_file_size_server", 5000000000000000L);
        menu.put("db_build_date_server", 1500000000L);
        menu.put("map_build_date_v3_server", 1500000000000L);
        new MapUpdater(app, prefs, "910").applyUpdate(menu);
        assertEquals("h9", prefs.loadStringPreferences("sqlite_hash_server_910"));
        // The numeric date is stored as its decimal string.
        assertEquals("1500000000", prefs.loadStringPreferences("db_build_date_server_910"));
        assertEquals("1500000000000", Prefs.getMapDateFromServer("910"));
        // The size is read back intact as a long.
        assertEquals(5000000000000000L, new Helper(app).getDbSize(prefs));

        // No database and no room for the server's: nothing downloads, the user is told.
        serveMenu("h9", "5000000000000000");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        TextView status = activity.findViewById(R.id.start_status_text);
        // The wait is on the status text because this branch neither enqueues nor opens anything,
        // so startWithPermissions' wait would never end.
        TestData.waitFor(() -> activity.getString(R.string.start_db_error).equals(status.getText().toString()));
        assertEquals(0, downloads().getRequestCount());
        // No receiver is registered because no download was ever enqueued.
        assertFalse(receiverRegistered());
    }
}
