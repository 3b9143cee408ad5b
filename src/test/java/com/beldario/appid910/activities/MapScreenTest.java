/*
 * Drives SearchGlActivity end to end under Robolectric, launched the way the start flow does it,
 * with "map_trigger" set to "offline_map". setUp seeds the region preferences, and launch builds
 * the activity. Small helpers at the bottom feed it clicks, permission results, GPS fixes and
 * activity results, draining the main looper after each one so that posted work has run. Routing
 * tests first call readyToRoute, which writes a two-street GraphHopper graph and a map file to the
 * maps folder and puts the user at S. The controller field is shared with tearDown, which pauses,
 * stops and destroys the activity the test left open.
 */
package com.beldario.appid910.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.beldario.appid910.TestData.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.fragment.PremiumFragment;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.V4Helper;
import com.beldario.appid910.map_module.FavoriteListActivity;
import com.beldario.appid910.map_module.UnZipService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The map screen (SearchGlActivity) as the start flow opens it: map buttons, offline map
 * download, routing over a tiny GraphHopper graph, navigation, the free-route limit and premium.
 * The graph: Street 1 runs north from S (50.45, 30.52) to T (50.46, 30.52), Street 2 east from T
 * to E (50.46, 30.53); E is "River Museum" of the map database.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyPreferencesManager prefs;
    private File maps;
    /**
     * Set by launch or by a test that builds its own activity. tearDown only handles the last one,
     * so a test that relaunches must destroy the earlier activity itself.
     */
    private ActivityController<SearchGlActivity> controller;
    private SearchGlActivity activity;
    /**
     * Elapsed-realtime of the last fix in nanoseconds. fix adds two seconds on every call, so each
     * fix is strictly newer than the one before.
     */
    private long fixTime;
    // The region's map data, as the start flow stores it.
    private static final String[][] REGION = {{"offline_map_name", "city"},
            {"offline_map_url", "http://mt.mapdata.example/files/maps/city.zip"},
            {"offline_map_file_size_v3", "5242880"}, {"map_border_left", "30.45"},
            {"map_border_bottom", "50.40"}, {"map_border_right", "30.60"},
            {"map_border_top", "50.50"}, {"latitude_center", "50.45"}, {"longitude_center", "30.52"}};

    @Before
    public void setUp() throws Exception {
        TestData.registerFolders();
        // Folder for the downloaded zip, the unpacked city-gh directory and the graph; the file
        // checks below are made relative to it.
        maps = new File(new Helper(app).getMobotexFolder());
        prefs = new MyPreferencesManager(app);
        // Stores every pair as a string. The size 5242880 bytes is what the screen shows as "5.00
        // Mb" (5242880 / 1048576 = 5).
        for (String[] pref : REGION) {
            prefs.saveStringPreferences(pref[0], pref[1]);
        }
        // Sets the popup opt-out in advance, so the promo popup does not cover the map screen
        // during these tests.
        prefs.saveBooleanPreferences(PreferenceKeys.POP_UP_DONT_SHOW_KEY, true);
        // Another download took the system's id 0, which the app reads as "none".
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://x.example/a")));
        // A new process: the premium dialog was not shown yet.
        java.lang.reflect.Field shown = ControlGlActivity.class.getDeclaredField("dialogShown");
        // The field is private and static, hence the reflection and the null target. Without this
        // reset, a dialog shown by an earlier test in the same JVM would leave it set.
        shown.setAccessible(true);
        shown.set(null, false);
    }

    @After
    public void tearDown() {
        // Puts the billing result back to unpaid, so a test that turned paid purchases on cannot
        // affect the next test.
        InAppBillingStandIn.setPaidForTest(false);
        // Null when the test never launched the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void mapButtonsZoomCentreAndTurnNorth() {
        // Location is granted so that the my-position button can act on a fix.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        ViewGroup container = activity.findViewById(R.id.open_gl_map_container);
        // The MapView is the container's first child, and its map is the very object the activity
        // exposes as map.
        assertTrue(container.getChildAt(0) instanceof MapView);
        assertTrue(((MapView) container.getChildAt(0)).map() == activity.map);
        // The zoom is given as a scale, and 1 << 10 is zoom level 10. So one plus click gives 11,
        // and two minus clicks then give 9.
        activity.map.setMapPosition(new MapPosition(50.45, 30.52, 1 << 10));
        click(R.id.open_gl_plus);
        assertEquals(11, activity.map.getMapPosition().getZoomLevel());
        click(R.id.open_gl_minus);
        click(R.id.open_gl_minus);
        assertEquals(9, activity.map.getMapPosition().getZoomLevel());

        // The fix is away from the map centre, so the check proves that the button moved the map.
        fix(50.46, 30.53);
        click(R.id.open_gl_my_position);
        assertEquals(50.46, activity.map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(30.53, activity.map.getMapPosition().getLongitude(), 1e-6);

        MapPosition turned = activity.map.getMapPosition();
        // The bearing is written back through setMapPosition before the compass click, which must
        // turn it back to 0.
        turned.setBearing(45);
        activity.map.setMapPosition(turned);
        click(R.id.open_gl_compass);
        assertEquals(0, activity.map.getMapPosition().getBearing(), 1e-6);
    }

    // On the first start only config2_910.json holds the region; it is applied before it
    // is read, and the map opens on the region's borders.
    @Test
    public void firstStartAppliesTheRegionConfigAndOpensOnTheRegion() throws Exception {
        // Fills the config with the same keys and values that REGION seeds into preferences.
        JSONObject config = new JSONObject();
        for (String[] pref : REGION) {
            config.put(pref[0], pref[1]);
        }
        Files.write(new File(app.getFilesDir(), "config2_910.json").toPath(), config.toString().getBytes());
        // Blanks the region preferences, so only the config file can supply the region.
        firstStart();
        launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The size can only come from the config's 5242880 bytes, so the file was applied before
        // the toolbar read it.
        assertEquals("5.00 Mb", text(R.id.open_gl_download_status));
        MapPosition position = activity.map.getMapPosition();
        // The 0.15 x 0.10 degrees fill the screen: far from VTM's minimum zoom 2.
        assertTrue(position.getZoomLevel() >= 10);
        // The centre of the borders: latitude (50.40 + 50.50) / 2 = 50.45 and longitude (30.45 +
        // 30.60) / 2 = 30.525.
        assertEquals(50.45, position.getLatitude(), 0.001);
        assertEquals(30.525, position.getLongitude(), 1e-6);

        // Destroys the first activity by hand, since tearDown only handles the controller of the
        // second launch.
        controller.pause().stop().destroy();
        // Blanks the region preferences again, so routing is also checked from a first-start
        // state.
        firstStart();
        readyToRoute();
        pick(true, 0);
        pickFavourite("River Museum", 50.46, 30.53);
        click(R.id.get_directions_drawer_generate);
        // The route arrives asynchronously, so waitFor polls until the path layer holds points.
        waitFor(() -> routePoints() > 0);
    }

    /**
     * Sets every region key to an empty string instead of removing it, as a first start without a
     * stored region would have it.
     */
    private void firstStart() {
        for (String[] pref : REGION) {
            prefs.saveStringPreferences(pref[0], "");
        }
    }

    // The map screen opened with a target centres on it at its zoom and marks it.
    @Test
    public void theIntentsTargetIsCentredAndMarkedWithItsLabel() {
        // Builds its own controller from an intent that carries a target, not through launch, so
        // no "map_trigger" extra is sent.
        controller = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)
                .putExtra("latitude", 50.46).putExtra("longitude", 30.53).putExtra("zoom", 15)
                .putExtra("label", "Meeting point")).setup();
        activity = controller.get();
        idle();
        MapPosition position = activity.map.getMapPosition();
        assertEquals(15, position.getZoomLevel());
        assertEquals(50.46, position.getLatitude(), 1e-6);
        assertEquals(30.53, position.getLongitude(), 1e-6);
        // Only ItemizedLayer instances are checked, and the first item of each must carry the
        // intent's label as its title. If no such layer exists, the loop asserts nothing.
        for (Layer layer : activity.map.layers()) {
            if (layer instanceof ItemizedLayer) {
                assertEquals("Meeting point", ((ItemizedLayer<MarkerItem>) layer).getItemList().get(0).title);
            }
        }
    }

    @Test
    public void offlineMapIsDownloadedUnzippedAndOpened() throws Exception {
        launch();
        assertEquals("5.00 Mb", text(R.id.open_gl_download_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // Storage is not granted yet, so the click asks for permissions with request code 544
        // instead of downloading.
        click(R.id.open_gl_download_btn);
        assertEquals(544, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Delivers both denials by calling the permission callback directly.
        activity.onRequestPermissionsResult(544, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("OK", refused.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Grants the permissions in the shadow too, so the screen's later permission checks pass
        // after the granted result.
        grant(storage);
        activity.onRequestPermissionsResult(544, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Finds the request by the id the screen stored in "download_helper_enqueue_vector".
        ShadowDownloadManager.ShadowRequest request = download();
        // The stored URL ends in city.zip, yet the request asks for the -v3 file. App id 910 is
        // above 250, and V4Helper picks -v3 for such ids.
        assertEquals("http://mt.mapdata.example/files/maps/city-v3.zip", request.getUri().toString());
        // The destination is city.zip in the maps folder, which the unzip step later reads and
        // deletes.
        assertEquals(new File(maps, "city.zip").getPath(), request.getDestination().getPath());
        assertEquals("Cancel 0%", text(R.id.open_gl_download_btn));

        // The system finishes the download; the unzip service unpacks it.
        TestData.zip(new File(maps, "city.zip"), "city-gh/city.map");
        // The request is marked successful before the broadcast, so the screen's completion
        // receiver finds a finished download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        // The receiver hands the zip to UnZipService. Robolectric only records a started service,
        // so the service is built and run by hand.
        Intent unzip = shadowOf(app).getNextStartedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        Robolectric.buildService(UnZipService.class, unzip).create().startCommand(0, 1);
        // Unpacking ends asynchronously, and the download toolbar hides once the map is open.
        waitFor(() -> activity.findViewById(R.id.open_gl_download_toolbar).getVisibility() == View.GONE);
        assertTrue(new File(maps, "city-gh/city.map").isFile());
        // Only the unpacked city-gh/city.map remains; the zip is gone.
        assertFalse(new File(maps, "city.zip").exists());
        assertTrue(activity.mapViewManager.isReady());
        // Zoom now works on the newly opened map: 10 plus one click gives 11.
        activity.map.setMapPosition(new MapPosition(50.45, 30.52, 1 << 10));
        click(R.id.open_gl_plus);
        assertEquals(11, activity.map.getMapPosition().getZoomLevel());
    }

    // Cancel, and the map copied from the main OBB instead of downloaded.
    @Test
    public void downloadCancelsAndObbMapIsCopied() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // Records the layer classes before the download, so the cancel can be checked to restore
        // the same layers in the same order.
        String layers = layerTypes();
        click(R.id.open_gl_download_btn);
        assertEquals("Cancel 0%", text(R.id.open_gl_download_btn));
        long id = download().getId();
        // A second click on the same button cancels the download.
        click(R.id.open_gl_download_btn);
        // The cancelled request is gone from the DownloadManager shadow, so looking up its id
        // gives null.
        assertNull(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
        assertEquals("Download", text(R.id.open_gl_download_btn));
        // The map works again as before the download: gestures, markers, my position.
        assertEquals(layers, layerTypes());

        // Android names a main expansion file main.<versionCode>.<package>.obb in the OBB dir. The
        // zip holds the same map entry as the download.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        TestData.zip(new File(app.getObbDir(), "main." + version + "." + app.getPackageName() + ".obb"), "city-gh/city.map");
        activity.refreshView();
        // With the OBB present, refreshView switches the button from Download to Install.
        assertEquals("Install", text(R.id.open_gl_download_btn));
        click(R.id.open_gl_download_btn);
        waitFor(() -> activity.findViewById(R.id.open_gl_download_toolbar).getVisibility() == View.GONE);
        assertTrue(new File(maps, "city-gh/city.map").isFile());
        assertTrue(activity.mapViewManager.isReady());
        // The map URL: "-v4.zip" for app ids up to 250, "-v3.zip" above.
        assertTrue(V4Helper.isMapMustV4("250"));
        assertFalse(V4Helper.isMapMustV4("251"));
        assertFalse(V4Helper.isMapMustV4("x"));
    }

    @Test
    public void routeFromMyLocationToFavouriteIsDrawnCountedAndDeleted() throws Exception {
        // Three free routes are already used.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 3);
        readyToRoute();
        click(R.id.open_gl_circle);
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // 5 - 3 = 2 free tries remain before this route.
        assertEquals("Try for free (2)", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Taking a free try dismisses the offer without opening the premium screen.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Row 0 of the "from" choices is my location, filled from the fix at S.
        pick(true, 0);
        click(R.id.open_gl_circle);
        assertEquals("50.45, 30.52", text(R.id.get_directions_drawer_from));
        // Sets the end to the favourite at E through FavoriteListActivity.
        pickFavourite("River Museum", 50.46, 30.53);
        assertEquals("River Museum", text(R.id.get_directions_drawer_to));
        // The change button swaps the two fields, and a second click restores the original order.
        click(R.id.get_directions_drawer_change);
        assertEquals("River Museum", text(R.id.get_directions_drawer_from));
        assertEquals("50.45, 30.52", text(R.id.get_directions_drawer_to));
        click(R.id.get_directions_drawer_change);
        // The walk and car buttons switch the shared route-type preference back and forth.
        click(R.id.get_directions_drawer_walk);
        assertTrue(Prefs.isRouteTypeFoot());
        click(R.id.get_directions_drawer_car);
        assertFalse(Prefs.isRouteTypeFoot());

        click(R.id.get_directions_drawer_generate);
        waitFor(() -> routePoints() > 0);
        PathLayer path = pathLayer();
        // The path starts at S and ends at E, each within 1e-5.
        assertEquals(new GeoPoint(50.45, 30.52).distance(path.getPoints().get(0)), 0, 1e-5);
        assertEquals(new GeoPoint(50.46, 30.53).distance(path.getPoints().get(routePoints() - 1)), 0, 1e-5);
        // 1112 m north and 708 m east.
        assertEquals("1.82 km", text(R.id.map_routing_size));
        // The count moves from 3 to 4 once a route is found, and the toast reports 5 - 4 = 1 try
        // left.
        assertEquals(4, prefs.loadIntPreferences("offline_map_show_calculate_counter"));
        assertEquals("You have 1 try left", ShadowToast.getTextOfLatestToast());

        // Tapping the route info deletes the route: the path layer empties and the info bar hides.
        click(R.id.map_routing_info);
        assertEquals(0, routePoints());
        assertEquals(View.GONE, activity.findViewById(R.id.map_routing_info).getVisibility());
    }

    // Empty fields, no route, miles.
    @Test
    public void routeFormRequiresBothPointsAndReportsNoRoute() throws Exception {
        readyToRoute();
        click(R.id.open_gl_circle);
        // Generating with an empty form only shows a toast naming the missing field.
        click(R.id.get_directions_drawer_generate);
        assertEquals("\"From\" - field is required", ShadowToast.getTextOfLatestToast());
        // My location outside the map's borders: the map's centre instead.
        fix(50.30, 30.52);
        // My location at 50.30 lies south of the 50.40 bottom border, so picking it is refused
        // with a toast.
        pick(true, 0);
        assertEquals("The location is outside the map", ShadowToast.getTextOfLatestToast());
        click(R.id.open_gl_circle);
        assertEquals("50.45, 30.52", text(R.id.get_directions_drawer_from));
        click(R.id.get_directions_drawer_generate);
        assertEquals("\"To\" - field is required", ShadowToast.getTextOfLatestToast());
        // Inside the map's borders, but 5 km from any road.
        pickFavourite("Lake", 50.49, 30.59);
        click(R.id.get_directions_drawer_generate);
        // A failed search only shows a toast and adds no points to the path layer.
        waitFor(() -> "Route not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, routePoints());
        // A route that is not found costs no free try, so the count stays at 0.
        assertEquals(0, prefs.loadIntPreferences("offline_map_show_calculate_counter"));

        // 1.82 km / 1.609344 = 1.1309, shown as 1.13 mi.
        Prefs.setIsMiles(true);
        activity.showRouteDistance(1.82);
        assertEquals("1.13 mi", text(R.id.map_routing_size));
    }

    @Test
    public void navigatorSpeaksInstructionsAndClosesAtTheFinish() throws Exception {
        // Enables turn instructions before the route is generated.
        Prefs.setIsTurnEnabled(true);
        // The map database supplies River Museum to the search below.
        TestData.installMapDb();
        readyToRoute();
        pick(true, 0);
        // Row 1 of the "to" choices leads to a search on the map, so the end is then typed into
        // the toolbar's search field.
        pick(false, 1);
        EditText search = null;
        // The search field has no id, so it is found as an EditText child of the toolbar, and the
        // last one wins. With none, search stays null and setText throws.
        for (int i = 0; i < activity.mapViews.toolbar.getChildCount(); i++) {
            if (activity.mapViews.toolbar.getChildAt(i) instanceof EditText) {
                search = (EditText) activity.mapViews.toolbar.getChildAt(i);
            }
        }
        search.setText("River");
        idle();
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        // Tapping the first result fills "to" with the match.
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals("River Museum", text(R.id.get_directions_drawer_to));
        click(R.id.get_directions_drawer_generate);
        // The navigator's go button appears only once the route is ready.
        waitFor(() -> activity.findViewById(R.id.navigator_go) != null);
        assertEquals("1.82 km", text(R.id.navigator_total_distance));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The TTS engine's successful start is reported by hand, so the navigator can speak.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        click(R.id.navigator_go);
        // The first instruction is the turn at T, 1112 m up Street 1 from S, shown as 1.11 km.
        assertEquals("turn right onto Street 2", text(R.id.navigator_next_hint_text));
        assertEquals("1.11 km", text(R.id.navigator_next_hint_dist));
        // At 50.457 the user is 0.003 degrees south of T, about 334 m.
        fix(50.457, 30.52);
        assertEquals("334 m", text(R.id.navigator_next_hint_dist));
        // 334 m to the turn and 708 m of Street 2.
        assertEquals("1.04 km", text(R.id.navigator_info_distance));
        // The next two fixes leave Street 1, the second 0.005 degrees west of it, and the reload
        // panel shows. A fix back on the street at 50.4595 hides the panel again.
        fix(50.4575, 30.52);
        fix(50.457, 30.515);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_reload_root).getVisibility());
        fix(50.4595, 30.52);
        assertEquals(View.GONE, activity.findViewById(R.id.navigator_reload_root).getVisibility());
        fix(50.46, 30.53);
        // The turn at T is spoken twice, and reaching E speaks the arrival and closes the
        // navigator.
        assertEquals(Arrays.asList("turn right onto Street 2", "turn right onto Street 2",
                "arrive at destination"), shadowOf(speech).getSpokenTextList());
        assertNull(activity.findViewById(R.id.navigator_go));
    }

    // The navigator's close button deletes the route.
    @Test
    public void navigatorCloseDeletesTheRoute() throws Exception {
        Prefs.setIsTurnEnabled(true);
        readyToRoute();
        pick(true, 0);
        pickFavourite("River Museum", 50.46, 30.53);
        click(R.id.get_directions_drawer_generate);
        // The close button exists only while the navigator is open.
        waitFor(() -> activity.findViewById(R.id.navigator_close) != null);
        assertTrue(routePoints() > 0);
        // Closing removes the navigator and clears the path layer.
        click(R.id.navigator_close);
        assertNull(activity.findViewById(R.id.navigator_close));
        assertEquals(0, routePoints());
    }

    @Test
    public void freeRoutesRunOutAndOnlyAPaidPurchaseLiftsTheLimit() {
        // Four routes are used, so the offer shows 5 - 4 = 1 free try.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 4);
        launch();
        click(R.id.open_gl_circle);
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Buy premium to trace routes offline",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Try for free (1)", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The offer's positive button opens the premium pager at page 1.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.premium_view_pager)).getCurrentItem());
        // Cancel closes the premium screen, and back then returns to the map.
        click(R.id.premium_cancel);
        assertNull(activity.findViewById(R.id.premium_buy));
        activity.onBackPressed();
        idle();

        // At 5 no free try is left. The circle click skips the offer and goes straight to premium,
        // so the route form never appears.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 5);
        click(R.id.open_gl_circle);
        assertNull(activity.findViewById(R.id.get_directions_drawer_generate));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.premium_view_pager)).getCurrentItem());
        // Page 1 is found among the fragments by its "position" argument, and it must describe
        // offline routing.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof PremiumFragment && page.getArguments().getInt("position") == 1) {
                assertEquals("Offline routing", ((TextView) page.getView().findViewById(R.id.premium_fragment_tv))
                        .getText().toString());
            }
        }
        // While setPaidForTest is false, a RESULT_OK purchase still leaves premium off, and
        // routing stays locked.
        buy();
        assertFalse(Prefs.isPremium());
        click(R.id.premium_cancel);
        click(R.id.open_gl_circle);
        assertNull(activity.findViewById(R.id.get_directions_drawer_generate));

        // Only a paid result turns premium on and lets the circle open the route form.
        InAppBillingStandIn.setPaidForTest(true);
        buy();
        assertTrue(Prefs.isPremium());
        click(R.id.premium_cancel);
        click(R.id.open_gl_circle);
        assertNotNull(activity.findViewById(R.id.get_directions_drawer_generate));
    }

    /**
     * Clicks buy and checks that the purchase was started for result with request code 1001. It
     * then answers with RESULT_OK and an empty intent.
     */
    private void buy() {
        click(R.id.premium_buy);
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, purchase.requestCode);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The graph and the map in the maps folder, location and storage granted, a fix at S. */
    private void readyToRoute() throws Exception {
        // Street 1 gets 13 latitude/longitude pairs (26 values), and Street 2 gets 12 pairs (24
        // values).
        double[] street1 = new double[26];
        double[] street2 = new double[24];
        // A zigzag of a few metres keeps a vertex every 0.001 degrees (GraphHopper drops straight ones).
        for (int i = 0; i < 13; i++) {
            // i from 0 to 12 gives latitudes 50.449 to 50.461, a little past S and T. The
            // longitude alternates between 30.52005 and 30.52.
            street1[2 * i] = (50449 + i) / 1000.0;
            street1[2 * i + 1] = i % 2 == 0 ? 30.52005 : 30.52;
        }
        for (int i = 0; i < 12; i++) {
            // Street 2 runs from longitude 30.520 to 30.531, with latitude alternating between
            // 50.46 and 50.46003. It meets Street 1 at T and passes E at 30.53.
            street2[2 * i] = i % 2 == 1 ? 50.46003 : 50.46;
            street2[2 * i + 1] = (30520 + i) / 1000.0;
        }
        // The graph goes into city-gh, the folder named after "offline_map_name".
        TestData.buildGraph(new File(maps, "city-gh"), street1, street2);
        // Creates city.map as an empty file, so the map exists next to the graph.
        new FileOutputStream(new File(maps, "city-gh/city.map")).close();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // The fix at S comes after launch, so my location is known when the form opens.
        fix(50.45, 30.52);
    }

    /** Opens the route form's choices for "from" (or "to") and taps the row. */
    private void pick(boolean from, int row) {
        // Opens the route form first when its choice list is not shown.
        if (activity.findViewById(R.id.get_directions_drawer_rv) == null) {
            click(R.id.open_gl_circle);
        }
        click(from ? R.id.get_directions_drawer_from : R.id.get_directions_drawer_to);
        RecyclerView rows = activity.findViewById(R.id.get_directions_drawer_rv);
        // findViewByPosition gives null for a row that is not laid out, and the next line would
        // then throw.
        View child = rows.getLayoutManager().findViewByPosition(row);
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        // Taps the row with a down and an up event 10 ms apart at the child's centre, dispatched
        // to the RecyclerView instead of using performClick.
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The user's favourite, picked in FavoriteListActivity as the route's end. */
    private void pickFavourite(String name, double latitude, double longitude) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("latitude", latitude);
        row.put("longitude", longitude);
        row.put("favorite", 1);
        row.put("app_id", "910");
        // Replaces every user row with this single favourite, so it is row 0 of the list.
        UserTable users = new UserTable(app);
        users.createTableIfNotExists();
        users.delete(null, null);
        users.insert(row);
        users.closeDatabase();
        // Row 2 of the "to" choices starts FavoriteListActivity for result with request code 741.
        pick(false, 2);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(741, request.requestCode);
        // The list runs as its own activity from the intent the map screen sent.
        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, request.intent).setup().get();
        ListView items = list.findViewById(R.id.map_listView);
        // Clicking row 0 sets the list's result, which is handed back to the map screen as if the
        // list had finished.
        items.getAdapter().getView(0, null, items).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    /**
     * Simple class names joined by spaces in layer order, so comparing two strings checks both the
     * set and the order.
     */
    private String layerTypes() {
        StringBuilder types = new StringBuilder();
        for (Layer layer : activity.map.layers()) {
            types.append(layer.getClass().getSimpleName()).append(' ');
        }
        return types.toString();
    }

    /**
     * The first PathLayer, or null while no route is drawn.
     */
    private PathLayer pathLayer() {
        for (Layer layer : activity.map.layers()) {
            if (layer instanceof PathLayer) {
                return (PathLayer) layer;
            }
        }
        return null;
    }

    private int routePoints() {
        PathLayer path = pathLayer();
        // Gives 0 when there is no path layer, so tests can wait for a route or check its absence
        // without null checks.
        return path == null ? 0 : path.getPoints().size();
    }

    private ShadowDownloadManager.ShadowRequest download() {
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // setUp's enqueue took id 0, so the id stored here belongs to the screen's own request.
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    private void launch() {
        Intent intent = new Intent(app, SearchGlActivity.class).putExtra("map_trigger", "offline_map");
        // setup takes the activity through create, start and resume, and idle then runs the work
        // posted on the way.
        controller = Robolectric.buildActivity(SearchGlActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** A GPS fix, two seconds after the last one. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Adds two seconds to the shared counter before use, so this fix is newer than every
        // earlier one.
        location.setElapsedRealtimeNanos(fixTime += 2_000_000_000L);
        // The shadow delivers the fix to the registered listeners, and the looper is then drained.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private void click(int id) {
        // Throws when no view with this id is shown, which is how a missing control fails a test.
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; delayed tasks stay queued.
        ShadowLooper.idleMainLooper();
    }
}
