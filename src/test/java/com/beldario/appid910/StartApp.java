/*
 * Runs the app's start flow end to end under Robolectric and prints each screen it reaches.
 * TestData supplies the folders, the local data server and the map database, and the server is
 * stopped in finally. The method plays Android step by step: it opens each activity the app
 * starts, grants requested permissions, runs the services the app starts, and completes the
 * DownloadManager download when the flow waits on one. printScreen dumps the visible texts of each
 * screen.
 */
package com.beldario.appid910;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid910.activities.SplashActivity;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (not part of the test run): starts the app under Robolectric from its
 * launcher with the data server stand-in, follows the start flow to the map screen and prints each
 * screen it reaches.
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Storage must be mounted before the app touches external folders, and the server must be
        // running before any URL below is registered.
        TestData.registerFolders();
        TestData.startServer();
        try {
            // The app id is read from Settings so that the served URLs match the ones the app
            // builds.
            String id = new Settings().getAppId(app);
            // The database is built in the cache folder, and its bytes are then served at the URL
            // the app downloads from.
            File db = TestData.createMapDb(new File(app.getCacheDir(), "server.sqlite"));
            TestData.serve(new Settings().getSqliteUrl(app), Files.readAllBytes(db.toPath()));
            // The reported file size is db.length(), so it matches the served bytes; the hash and
            // build date are fixed strings.
            TestData.serve(Settings.getCenterMenuUrl(id), "{\"sqlite_hash_server\":\"h1\",\"db_file_size_server\":\""
                    + db.length() + "\",\"db_build_date_server\":\"1500000000\"}");
            // This URL is written out literally here rather than taken from Settings.
            TestData.serve("http://data.mapservice.example/api/GetDetailsJ?appId=" + id + "&v=2",
                    "{\"offline_map_name\":\"capital\",\"latitude_center\":\"50.45\",\"longitude_center\":\"30.52\"}");

            // The splash screen is the launcher entry; whatever it starts is taken next by
            // openNext.
            show(Robolectric.buildActivity(SplashActivity.class).setup());
            Activity start = openNext();
            // Null when the opened activity asked for no permission, in which case the grant step
            // is skipped.
            ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("  asks for " + String.join(", ", asked.requestedPermissions) + ": granted");
                // Every requested permission is answered with PERMISSION_GRANTED, one entry per
                // requested name.
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Delivering the result by hand stands for the user tapping allow in the dialog.
                start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                // Requesting permissions also records a started activity; it is consumed and
                // dropped here so openNext does not open it.
                shadowOf(app).getNextStartedActivity(); // the system's permission dialog
            }
            printScreen(start);
            // Runs the services the start screen launched, such as the database copy, before
            // waiting for their effects.
            runStartedServices(app);

            MyPreferencesManager prefs = new MyPreferencesManager(app);
            DownloadManager manager = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            // The flow either enqueues a database download or moves straight to the next screen;
            // the loop waits for whichever happens first.
            TestData.waitFor(() -> shadowOf(manager).getRequestCount() > 0
                    || shadowOf(app).peekNextStartedActivity() != null);
            // An already queued activity means no download is needed, so the download branch is
            // skipped.
            if (shadowOf(app).peekNextStartedActivity() == null) {
                printScreen(start);
                System.out.println("  (DownloadManager) main.sqlite downloaded");
                // The download id is the one the app stored under download_helper_enqueue_db; a
                // successful status makes finishDownload fetch main.sqlite from the server first.
                TestData.finishDownload(prefs.loadLongPreferences("download_helper_enqueue_db"),
                        DownloadManager.STATUS_SUCCESSFUL);
                // Finishing the download can start further services, which must run before the
                // next screen appears.
                runStartedServices(app);
                TestData.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            }
            // Opens and prints the screen that ends the start flow.
            openNext();
        } finally {
            // Clearing the proxy and stopping the server in finally keeps a failed run from
            // leaving them set for later tests in the same JVM.
            TestData.stopServer();
        }
    }

    /** Plays Android: opens the activity the app started last. */
    private static Activity openNext() throws Exception {
        // getNextStartedActivity removes the intent it returns; if nothing was started, the
        // dereference below throws NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is built with the app's own intent, so its extras reach onCreate as they
        // would on a device.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(type, intent).setup());
    }

    /** Plays Android: runs the services the app started (BinderService, CopyDatabaseService). */
    private static void runStartedServices(android.app.Application app) throws Exception {
        Intent intent;
        // Loops until the queue is empty, including any services started by the ones run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            System.out.println("  (Android) runs " + type.getSimpleName());
            // The service is created and given one start command but never destroyed.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * setup() has already run create, start and resume, so the printed texts are those of the
     * resumed screen.
     */
    private static <T extends Activity> T show(ActivityController<T> controller) {
        T activity = controller.get();
        printScreen(activity);
        return activity;
    }

    /**
     * Prints the class name followed by the texts, one per line.
     */
    private static void printScreen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + activity.getClass().getName() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view skips its whole subtree, so texts of gone or invisible containers are not
        // printed.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty TextViews, buttons included since they are TextViews, are printed, tagged
        // with their simple class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText());
        }
        // The walk is depth-first, in child order, so texts appear in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
