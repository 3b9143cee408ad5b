package com.beldario.appid910.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.helper.DownloadHelper;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** The settings screen, as the update notification opens it: it renews the offline map or the database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theUpdateNotificationRenewsTheMapWhenItHasAnUpdateElseTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        TestData.registerFolders();
        TestData.installMapDb();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.saveStringPreferences("offline_map_name", "city");
        prefs.saveStringPreferences("offline_map_url", "http://mt.mapdata.example/maps/city.zip");
        TestData.writeMapFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), 1600000000000L);
        prefs.saveStringPreferences("map_build_date_v3_server_910", "1700000000000");
        Intent notification = new Intent(app, SettingsActivity.class).putExtra("is_from_service", true);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, which the app reads as "none"; a real id never is.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://mt.mapdata.example/other")));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, notification).create();
        SettingsActivity settings = controller.get();
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(2, downloads.getRequestCount());
        long id = new DownloadHelper(settings).getEnqueue(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertTrue(request.getUri().toString().matches(".*/maps/city-v[34]\\.zip"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        controller.start().postCreate(null).resume();
        assertTrue(settings.progressView.getText().toString().startsWith(settings.getString(R.string.download_button_cancel)));
        assertFalse(settings.isFinishing());
        // Its progress view cancels the download.
        settings.progressView.performClick();
        assertFalse(new DownloadHelper(settings).isDownloading(0));
        assertEquals(settings.getString(R.string.new_offline_map_is_available),
                ((TextView) settings.findViewById(R.id.settings_map_status)).getText().toString());

        prefs.saveStringPreferences("map_build_date_v3_server_910", "1500000000000");
        settings = Robolectric.buildActivity(SettingsActivity.class, notification).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
    }
}
