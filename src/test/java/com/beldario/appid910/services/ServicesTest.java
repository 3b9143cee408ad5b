/*
 * Runs ConfigService, BinderService and DownloadPicsService by calling onHandleIntent directly
 * against the TestData server, then checks the files they leave behind. setUp registers the
 * folders, starts the server and serves the region config, which both the config and binder tests
 * expect in config2_910.json. tearDown stops the server. The downloads finish on other threads, so
 * results are awaited through TestData.waitFor and never read at once.
 */
package com.beldario.appid910.services;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid910.TestData;
import com.beldario.appid910.helper.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The background downloads: relations and config JSON into the files folder, photos into pics/. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Base of the data host's URLs in these tests. Each full URL gets its own body through
     * TestData.serve.
     */
    private static final String DATA = "http://data.mapservice.example";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.registerFolders();
        TestData.startServer();
        // Served for every test because BinderService also saves this config next to its
        // relations, as the binder test checks.
        TestData.serve(DATA + "/api/GetDetailsJ?appId=910&v=2", "{\"offline_map_name\":\"city\"}");
    }

    @After
    public void tearDown() {
        TestData.stopServer();
    }

    @Test
    public void configServiceSavesTheConfig() throws Exception {
        Robolectric.buildService(ConfigService.class).create().get().onHandleIntent(new Intent());
        assertEquals("{\"offline_map_name\":\"city\"}", awaitFile("config2_910.json"));
    }

    @Test
    public void binderServiceSavesRelationsAndConfig() throws Exception {
        // The two relation lists come from two hosts. The bodies [1] and [2] show which URL was
        // saved to relations.json and which to relations2.json.
        TestData.serve(DATA + "/appsRelations/api/getList/module/35561/v/1/?lang=en", "[1]");
        TestData.serve("http://api.data.mapservice.example/api.php?action=getRelation&relationVersion=3&lang=en", "[2]");
        Robolectric.buildService(BinderService.class).create().get().onHandleIntent(new Intent());
        assertEquals("[1]", awaitFile("relations.json"));
        assertEquals("[2]", awaitFile("relations2.json"));
        assertEquals("{\"offline_map_name\":\"city\"}", awaitFile("config2_910.json"));
    }

    @Test
    public void configAndBinderServicesToastAFailedWrite() throws Exception {
        // A directory at the config file's own path makes the write fail. Each service then shows
        // the toast checked below.
        assertTrue(new File(app.getFilesDir(), "config2_910.json").mkdirs());
        Robolectric.buildService(ConfigService.class).create().get().onHandleIntent(new Intent());
        // Waiting is needed because the toast follows a download that finishes on another thread.
        TestData.waitFor(() -> ShadowToast.showedToast("Can't write to files directory"));
        Robolectric.buildService(BinderService.class).create().get().onHandleIntent(new Intent());
        // A count of 2 shows that BinderService also toasted, since its write hits the same
        // directory.
        TestData.waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void downloadPicsServiceSavesMissingPhotosBesideANomediaFile() throws Exception {
        TestData.serve(DATA + "/files/jsonsGuidePreview/910/pics/101/204x204.jpg", "photo 101");
        TestData.serve(DATA + "/files/jsonsGuidePreview/910/pics/102/204x204.jpg", "photo 102");
        // Photos go to pics/910 under the helper's folder. 102.jpg is written first to show that
        // an existing photo is not fetched again.
        File pics = new File(new Helper(app).getMobotexFolder() + "pics/910");
        FileUtils.writeStringToFile(new File(pics, "102.jpg"), "kept", "UTF-8");
        // server_ids lists the photos to fetch. 101 is missing and gets downloaded, while 102
        // exists and keeps its "kept" text.
        Intent intent = new Intent().putStringArrayListExtra("server_ids", new ArrayList<>(List.of("101", "102")));
        Robolectric.buildService(DownloadPicsService.class).create().get().onHandleIntent(intent);
        assertEquals("photo 101", FileUtils.readFileToString(new File(pics, "101.jpg"), "UTF-8"));
        assertEquals("kept", FileUtils.readFileToString(new File(pics, "102.jpg"), "UTF-8"));
        assertTrue(new File(pics, ".nomedia").isFile());
    }

    /** The services write from OkHttp's own threads: wait for the file. */
    private String awaitFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // length() > 0 is used, not exists(), so a file that has been created but not yet written
        // is not read as empty.
        TestData.waitFor(() -> file.length() > 0);
        return FileUtils.readFileToString(file, "UTF-8");
    }
}
