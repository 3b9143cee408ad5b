/*
 * Checks MapHelper.sortData, which turns a SparseArray of marker rows into a MarkersSorted array.
 * Recommended rows come first, and the rest follow by distance from a location or, when
 * maplist_sort_type is 1, by name. It also checks MapHelper.isPointInMap against borders kept in
 * preferences, and MarkerIconHelper choosing an attraction icon from a cached file, then its URL,
 * then a default pin. The icon test starts a local server through TestData, which tearDown stops
 * after every test.
 */
package com.beldario.appid910.map_module;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.SparseArray;

import com.beldario.appid910.TestData;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.PrefsIoUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MapHelper's marker sorting and map border test; MarkerIconHelper's icon sources. */
@RunWith(RobolectricTestRunner.class)
public class MapHelpersTest {

    /**
     * Base of the icon URLs; only 102.jpg under it is registered with TestData.serve below.
     */
    private static final String URL = "http://icons.mapdata.example/";

    @After
    public void tearDown() {
        TestData.stopServer();
    }

    @Test
    public void sortDataPutsRecommendedFirstThenNearestOrByName() {
        // alpha is lower case yet sorts before Delta by name, so the name order does not follow
        // plain character codes.
        String[] names = {"Bravo", "Delta", "Charlie", "alpha"};
        String[] longitudes = {"0.02", "0.05", "0.01", "0.03"};
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", names[i]);
            row.put("latitude", "0");
            row.put("longitude", longitudes[i]);
            // Rows 1 and 3 (Delta and alpha) are recommended.
            row.put("recommended", i == 1 || i == 3 ? "1" : "0");
            rows.put(i, row);
        }
        MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        MapHelper helper = new MapHelper(prefs);
        // A fresh Location sits at 0,0, so on the equator each distance follows from the longitude
        // alone.
        MarkersSorted[] byDistance = helper.sortData(new Location("test"), rows);
        // Recommended rows come first (alpha at 0.03 before Delta at 0.05), then the rest by
        // distance (Charlie at 0.01, Bravo at 0.02).
        assertEquals("alpha Delta Charlie Bravo", names(byDistance));
        // Charlie is 0.01 degree of longitude from 0,0 on the equator, which comes to about 1.11.
        assertEquals(1.11, byDistance[2].distance, 0.01); // kilometres
        prefs.saveIntPreferences("maplist_sort_type", 1);
        // With sort type 1 the location may be null; recommended rows still lead, and each group
        // is now ordered by name.
        assertEquals("alpha Delta Bravo Charlie", names(helper.sortData(null, rows)));
        // Null rows give null rather than an empty array.
        assertNull(helper.sortData(null, null));
    }

    @Test
    public void isPointInMapNeedsAPointStrictlyInsideTheSavedBorders() {
        assertFalse(MapHelper.isPointInMap(0.0001, 0.0001)); // no borders saved
        PrefsIoUtil.setString("map_border_left", "10");
        PrefsIoUtil.setString("map_border_right", "20");
        PrefsIoUtil.setString("map_border_bottom", "40");
        PrefsIoUtil.setString("map_border_top", "50");
        // Arguments are latitude then longitude: 45 lies in 40..50 and 15 in 10..20.
        assertTrue(MapHelper.isPointInMap(45, 15));
        // A point on the left border counts as outside.
        assertFalse(MapHelper.isPointInMap(45, 10));
        assertFalse(MapHelper.isPointInMap(15, 45)); // latitude and longitude swapped
    }

    private static String names(MarkersSorted[] sorted) {
        // Joins the item names in sorted order with spaces, for a one-line comparison.
        return Arrays.stream(sorted).map(m -> m.item.get("name")).collect(Collectors.joining(" "));
    }

    @Test
    public void iconComesFromTheCachedFileThenTheUrlThenTheDefaultPin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestData.registerFolders();
        TestData.startServer();
        // Cached icons sit under pics/<app id>/<server id>.jpg in the app folder, and only 101
        // gets one.
        File cached = new File(new Helper(context).getMobotexFolder() + "pics/910/101.jpg");
        cached.getParentFile().mkdirs();
        // The source is 16 by 16, so the widths asserted below come from scaling, not from the
        // image.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", cached);
        // The same bytes are served for 102, which has no cached file.
        TestData.serve(URL + "102.jpg", java.nio.file.Files.readAllBytes(cached.toPath()));
        MarkerIconHelper helper = new MarkerIconHelper(context, "910");
        // Picasso's get() refuses the main thread.
        Bitmap[] icons = Executors.newSingleThreadExecutor().submit(() -> new Bitmap[] {
            helper.getBitmapIconForAttractions(row("101", URL + "101.jpg"), true), // URL not served
            helper.getBitmapIconForAttractions(row("102", URL + "102.jpg"), true),
            helper.getBitmapIconForAttractions(row("102", URL + "102.jpg"), false),
            helper.getBitmapIconForAttractions(row("101", ""), true),
            helper.getBitmapIconForAttractions(row("103", URL + "103.jpg"), true),
        }).get(60, TimeUnit.SECONDS);
        // Widths are in pixels: 68 dp for a loaded icon, 24 dp for the default pin.
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals((int) (68 * density), icons[0].getWidth()); // the cached file
        assertEquals((int) (68 * density), icons[1].getWidth()); // the URL
        // Index 2 passes false for the served URL and gets the pin. Index 3 has an empty URL and
        // gets the pin although 101 is cached. Index 4 has neither a cached file nor a served URL.
        for (int i = 2; i < icons.length; i++) {
            assertEquals((int) (24 * density), icons[i].getWidth()); // the default pin
        }
    }

    /**
     * Builds a row holding just a server id and an icon URL.
     */
    private static HashMap<String, String> row(String serverId, String iconUrl) {
        HashMap<String, String> row = new HashMap<>();
        row.put("server_id", serverId);
        row.put("icon_url", iconUrl);
        return row;
    }
}
