/*
 * Covers the rest of SearchGlActivity: search and its results, the catalog and its history, the
 * marker info window, the start-count popups, the interstitial request and the navigation drawer.
 * The package-private static helpers (start, searchField, infoWindow, catalogList, rowText,
 * logged, shown, child, row) are shared with the package's other tests, as AppBaseActivityTest
 * uses logged. Tests seed data through TestData and the app's tables, start the activity and drain
 * the main looper after each action. They then read the outcome from views, fragments found by
 * tag, preferences and tables.
 */
package com.beldario.appid910.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.binder_module.NewBindActivity;
import com.beldario.appid910.binder_module.RegionBindActivity;
import com.beldario.appid910.database.EasySearchHistoryTable;
import com.beldario.appid910.database.RoutePointsTable;
import com.beldario.appid910.database.RouteTable;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.fragment.InfoWindowFragment;
import com.beldario.appid910.fragment.InfoWindowPagerFragment;
import com.beldario.appid910.fragment.PicFragment;
import com.beldario.appid910.fragment.SetMarkFragment;
import com.beldario.appid910.fragment.SinglePopUpFragment;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.map_module.FavoriteListActivity;
import com.beldario.appid910.objects.Direction;
import com.beldario.appid910.preferences.SettingsActivity;
import com.beldario.appid910.services.DownloadPicsService;
import com.beldario.appid910.start.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The map screen's search, catalog, info window, popups, ads and drawer. */
@RunWith(RobolectricTestRunner.class)
public class SearchGlActivityTest {

    private Application app;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(app);
        TestData.registerFolders();
        // Storage is granted up front so the map screen can use the maps folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that never started a server.
        TestData.stopServer();
    }

    /**
     * Builds and resumes the activity with no intent extras, then drains the looper so that work
     * posted during resume has run.
     */
    static SearchGlActivity start() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The search field has no id, so it is found as the toolbar's first EditText child; if there
     * is none, the test fails.
     */
    static EditText searchField(SearchGlActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.open_gl_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof EditText) {
                return (EditText) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no search field");
    }

    static InfoWindowFragment infoWindow(SearchGlActivity activity) {
        // Finds the info window by its fragment tag; null while none is added.
        return (InfoWindowFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
    }

    static ListView catalogList(SearchGlActivity activity) {
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment");
        // The catalog fragment must exist before its view is used.
        assertNotNull(catalog);
        return catalog.getView().findViewById(R.id.catalog_fragment_listView);
    }

    static String rowText(ListView list, int position) {
        // Builds the row's view straight from the adapter, so it works for rows that are not laid
        // out. The row must contain android.R.id.text1.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private void openSearch(SearchGlActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchFindsMarkersAndAddressesAndAPickOpensItsInfoWindow() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.installMapDb().getPath(), null, 0);
        // The database is opened with flags 0 (read-write) to add a marker in German, which the
        // language filter must skip.
        db.execSQL("INSERT INTO markers (name, latitude, longitude, server_id, lang) VALUES ('Altes Rathaus', 50.45, 30.52, 101, 'de')");
        db.close();
        SearchGlActivity activity = start();
        openSearch(activity);
        EditText field = searchField(activity);
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        View noResult = activity.findViewById(R.id.open_gl_no_search_result);

        // Typing searches at once: "main str" matches exactly one row.
        field.setText("main str");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Main Street 1", rowText(results, 0));

        // Only the markers in the app's language (en) are found.
        for (String text : new String[]{"nowhere", "altes"}) {
            // Neither text matches, so the results list hides and the no-result view shows.
            field.setText(text);
            assertEquals(View.GONE, results.getVisibility());
            assertEquals(View.VISIBLE, noResult.getVisibility());
        }

        field.setText("old to");
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        ShadowLooper.idleMainLooper();

        InfoWindowFragment info = infoWindow(activity);
        // The pick leaves the window in state 3, the same state the history pick below gives.
        assertEquals(3, info.getState());
        assertEquals("Old Town Hall", info.getMarker().getName());
        // A pick is written to the search history with its server id: one row, id 101.
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        SparseArray<HashMap<String, String>> rows = history.select(new String[]{"server_id", "name"});
        history.closeDatabase();
        assertEquals(1, rows.size());
        assertEquals("101", rows.get(0).get("server_id"));
    }

    @Test
    public void searchOnMapFromTheRouteFormFillsTheRoutePoint() throws Exception {
        TestData.installMapDb();
        SearchGlActivity activity = start();
        // Opens the route form, and searchOnMap(true) then searches for the route's start.
        activity.findViewById(R.id.open_gl_circle).performClick();
        ShadowLooper.idleMainLooper();
        activity.searchOnMap(true);
        ShadowLooper.idleMainLooper();
        searchField(activity).setText("river");
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        shadowOf(results).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The pick is stored as a serialized Direction under "from_direction_saved910", and the
        // catalog closes.
        Direction start = prefs.loadSerializable("from_direction_saved910", Direction.class);
        assertEquals("River Museum", start.getName());
        assertEquals(50.46, start.getLatitude(), 1e-9);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }

    @Test
    public void catalogGoesDownAndUpShowsHistoryNewestFirstAndOpensPicks() throws Exception {
        TestData.installMapDb();
        // Two history rows are inserted oldest first, so the newest-first list puts River Museum
        // above Old Town Hall.
        for (String[] row : new String[][]{{"101", "Old Town Hall", "50.45"}, {"102", "River Museum", "50.46"}}) {
            TestData.insert(new EasySearchHistoryTable(app), "server_id", row[0], "name", row[1], "address", "",
                    "latitude", row[2], "longitude", "30.5", "map_id", "");
        }

        SearchGlActivity activity = start();
        openSearch(activity);
        ListView list = catalogList(activity);
        assertEquals("Sights", rowText(list, 0));
        // A category with children goes down a level, and the up button shows.
        shadowOf(list).performItemClick(0);
        assertEquals("Museums", rowText(list, 0));
        View up = activity.findViewById(R.id.catalog_fragment_up_button_layout);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        assertEquals("Sights", rowText(list, 0));

        Switch historySwitch = activity.findViewById(R.id.catalog_fragment_switch);
        // Checking the switch lists history instead of categories.
        historySwitch.setChecked(true);
        assertEquals("River Museum", rowText(list, 0));
        assertEquals("Old Town Hall", rowText(list, 1));
        // Row 1 is Old Town Hall, the older entry.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Old Town Hall", infoWindow(activity).getMarker().getName());
        assertEquals(3, infoWindow(activity).getState());

        activity.hideInfoWindow();
        openSearch(activity);
        list = catalogList(activity);
        // The two clicks open Sights, then its first child Museums. The catalog closes, Museums' 2
        // markers become the search results, and the category name becomes the search text.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
        assertEquals(2, activity.searchResults.size());
        assertEquals("Museums", activity.searchText);

        // The opened category is the newest history entry and opens again from there.
        activity.clearSearch();
        // Empties the search text, so the catalog opens fresh.
        activity.setSearchText("");
        openSearch(activity);
        list = catalogList(activity);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        assertEquals("Museums", rowText(list, 0));
        // Opening the history entry runs the category search again.
        shadowOf(list).performItemClick(0);
        assertEquals(2, activity.searchResults.size());
        assertEquals("Museums", activity.searchText);

        // The route form's restricted catalog: the history's point hands its point back.
        activity.findViewById(R.id.open_gl_circle).performClick();
        ShadowLooper.idleMainLooper();
        // searchOnMap(false) opens the catalog for the route's end, and it has no history switch.
        activity.searchOnMap(false);
        ShadowLooper.idleMainLooper();
        list = catalogList(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.catalog_fragment_switch).getVisibility());
        // Row 1 is the older history point. It is stored as the end Direction under
        // "to_direction_saved910".
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Direction end = prefs.loadSerializable("to_direction_saved910", Direction.class);
        assertEquals("Old Town Hall", end.getName());
        assertEquals(50.45, end.getLatitude(), 1e-9);
    }

    @Test
    public void withoutTheDatabaseTheCatalogOffersItsDownload() {
        SearchGlActivity activity = start();
        openSearch(activity);
        ListView list = catalogList(activity);
        // With no map database the list carries one footer, the download button, as the adapter's
        // last item.
        assertEquals(1, list.getFooterViewsCount());
        View button = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.download_data_btn);

        // With a server size of Long.MAX_VALUE, the click starts nothing and leaves the update
        // flag at 0.
        prefs.saveStringPreferences("db_file_size_server_910", String.valueOf(Long.MAX_VALUE));
        button.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));

        // With 2048 the click sets the update flag to 1 and starts StartActivity.
        prefs.saveStringPreferences("db_file_size_server_910", "2048");
        button.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void aMarkerShowsNameDescriptionRoutesPhotoAndItsLicenceAndBackHidesIt() throws Exception {
        TestData.installMapDb();
        // The server answers the preview of marker 101 with the string "jpg", three bytes long.
        TestData.startServer();
        TestData.serve("http://data.mapservice.example/files/jsonsGuidePreview/910/pics/101/204x204.jpg", "jpg");
        // A route named Walk with Old Town Hall among its points, so the info window lists Walk
        // among its routes.
        long routeId = TestData.insert(new RouteTable(app), "name", "Walk", "type", "", "app_id", 910);
        TestData.insert(new RoutePointsTable(app), "name", "Old Town Hall", "latitude", 50.45, "longitude", 30.52,
                "server_id", 101, "route_id", routeId);

        SearchGlActivity activity = start();
        // The map screen has the photos of the map database's markers downloaded.
        Intent pics = shadowOf(app).getNextStartedService();
        // The service receives the server ids of the database's two markers and is then run by
        // hand.
        assertEquals(Arrays.asList("101", "102"), pics.getStringArrayListExtra("server_ids"));
        Robolectric.buildService(DownloadPicsService.class, pics).create().startCommand(0, 1);
        File pic = new File(new Helper(app).getMobotexFolder() + "pics/910/101.jpg");
        // The download is asynchronous, and the file lands under pics/910 with the 3 bytes served.
        TestData.waitFor(() -> pic.length() == 3);
        // row builds the smallest map showMarkerFromData is fed: server id, name and coordinates.
        activity.showMarkerFromData(row("101", "Old Town Hall", "50.45", "30.52"));
        InfoWindowFragment info = infoWindow(activity);
        TextView routesText = info.getView().findViewById(R.id.info_window_routes);
        // The routes line and the pager child load asynchronously, so the test waits for both.
        TestData.waitFor(() -> routesText.getVisibility() == View.VISIBLE
                && child(info, InfoWindowPagerFragment.class) != null);
        assertTrue(routesText.getText().toString().endsWith("Walk"));
        View pagerView = child(info, InfoWindowPagerFragment.class).getView();
        TextView description = pagerView.findViewById(R.id.infowindow_fragment_pager_tv);
        assertEquals("A hall of 1800.", description.getText().toString());
        // "More" (premium) lifts this cap.
        assertEquals(4, description.getMaxLines());
        // A marker of the map database has no user row to keep an edit; the star makes one.
        assertEquals(View.GONE, info.getView().findViewById(R.id.info_window_edit).getVisibility());
        // The star adds a favourite user row, and FavoriteListActivity then lists one item.
        info.getView().findViewById(R.id.info_window_favorite).performClick();
        assertEquals(1, favouritesListed());
        // Reopening the marker finds that row, so edit shows; a second star click removes the
        // favourite.
        activity.showMarkerFromData(row("101", "Old Town Hall", "50.45", "30.52"));
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.info_window_edit).getVisibility());
        info.getView().findViewById(R.id.info_window_favorite).performClick();
        assertEquals(0, favouritesListed());

        // The photo's owner line opens a dialog whose message names the author and the licence.
        child(info, PicFragment.class).getView().findViewById(R.id.pic_fragment_owner).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String licence = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(licence, licence.contains("Jane Doe") && licence.contains("CC BY-SA"));
        dialog.dismiss();

        // Not premium: "get full version" opens the premium screen at page 0.
        pagerView.findViewById(R.id.infowindow_fragment_pager_unblock).performClick();
        ShadowLooper.idleMainLooper();
        Fragment pro = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        assertEquals(0, pro.getArguments().getInt("position"));

        // Back closes the premium screen and leaves the info window in state 5.
        activity.onBackPressed();
        assertEquals(5, info.getState());

        // A tap on the route's name shows its points.
        ((Spanned) routesText.getText()).getSpans(0, routesText.length(), ClickableSpan.class)[0].onClick(routesText);
        assertEquals("Walk", activity.searchText);
        assertEquals("Old Town Hall", activity.searchResults.get(0).get("name"));
    }

    /**
     * Builds a fresh list activity on each call, so it reads the table as it is now; a null
     * adapter counts as zero.
     */
    private int favouritesListed() {
        ListView items = Robolectric.buildActivity(FavoriteListActivity.class).setup().get().findViewById(R.id.map_listView);
        return items.getAdapter() == null ? 0 : items.getAdapter().getCount();
    }

    @Test
    public void aUserPointIsSavedAndItsEditedNameStored() throws Exception {
        SearchGlActivity activity = start();
        View myPosition = activity.findViewById(R.id.open_gl_my_position);
        // Without a fix the long click saves no user point.
        myPosition.performLongClick();
        assertEquals(0, new UserTable(app).select(new String[]{"name"}, "user_point=?", new String[]{"1"}).size());
        Location fix = new Location("gps");
        fix.setLatitude(50.4);
        fix.setLongitude(30.6);
        fix.setAccuracy(5);
        // Feeds the fix straight into the activity's listener method.
        activity.onLocationChanged(fix);
        // Now the long click saves a point at the fix and opens its info window. Its server id
        // finds the row below.
        myPosition.performLongClick();
        ShadowLooper.idleMainLooper();
        String id = infoWindow(activity).getMarker().getServerId();

        infoWindow(activity).getView().findViewById(R.id.info_window_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor runs as its own activity from the intent. Saving finishes it, and its result
        // is handed back to the map screen.
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_point_name)).setText("Home");
        editor.findViewById(R.id.edit_point_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        UserTable users = new UserTable(app);
        SparseArray<HashMap<String, String>> rows = users.select(new String[]{"name", "user_point"},
                "server_id=?", new String[]{id});
        users.closeDatabase();
        // The row keeps user_point 1 and takes the new name, and the open info window shows that
        // name.
        assertEquals("Home", rows.get(0).get("name"));
        assertEquals("1", rows.get(0).get("user_point"));
        assertEquals("Home", ((TextView) infoWindow(activity).getView().findViewById(R.id.info_window_name)).getText().toString());
    }

    private void installMap() throws Exception {
        // The popup tests run with this map installed; the second argument goes to
        // TestData.writeMapFile as it is.
        prefs.saveStringPreferences("offline_map_name", "city");
        TestData.writeMapFile(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"), 1600000000000L);
    }

    /** Starts the map screen as its nth start and waits for its popup check (500 ms after resume). */
    private SearchGlActivity startAs(int nth) {
        // The count holds the number of earlier starts, nth - 1, and this start adds one.
        prefs.saveIntPreferences("sub_activity_counter", nth - 1);
        SearchGlActivity activity = start();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * The first fragment of the type that is still added; a fragment that was listed but removed
     * is skipped.
     */
    static <T extends Fragment> T shown(SearchGlActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void everySeventhStartAsksForARating() throws Exception {
        installMap();
        // The 7th start shows the rating request and not the promo.
        SearchGlActivity activity = startAs(7);
        assertNotNull(shown(activity, SetMarkFragment.class));
        assertNull(shown(activity, SinglePopUpFragment.class));
        // "Later" hides the request but keeps asking: the flag stays 0.
        activity.findViewById(R.id.set_mark_later).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shown(activity, SetMarkFragment.class));
        assertEquals(0, prefs.loadIntPreferences("is_need_ask_rate_app"));

        // 8 is not a multiple of 7, so there is no request.
        assertNull(shown(startAs(8), SetMarkFragment.class));

        // 14 is a multiple of 7. A 4-star tap opens the store page and sets the flag to 1.
        activity = startAs(14);
        activity.findViewById(R.id.set_mark_4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.beldario.appid910",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shown(activity, SetMarkFragment.class));
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));

        prefs.saveIntPreferences("is_need_ask_rate_app", 0);
        activity = startAs(7);
        // A 2-star tap opens nothing but still sets the flag to 1.
        activity.findViewById(R.id.set_mark_2).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));
        // Never asked again: the seventh start shows the promo instead.
        activity = startAs(7);
        assertNull(shown(activity, SetMarkFragment.class));
        assertNotNull(shown(activity, SinglePopUpFragment.class));
    }

    @Test
    public void thePromoPopupShowsOnceWhenOnlineNotOptedOutAndNotPremium() throws Exception {
        installMap();
        // Built without start so the same activity can be paused and resumed.
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        SearchGlActivity activity = controller.get();
        assertNotNull(shown(activity, SinglePopUpFragment.class));
        // Each promo item in its own colour (AppPromoHelper).
        int color = ((TextView) activity.findViewById(R.id.single_pop_up_title)).getCurrentTextColor();
        assertTrue(Arrays.asList(0xff064cff, 0xfff4574b, 0xff006756).contains(color));
        // A second resume of the same activity does not show the promo again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(shown(activity, SinglePopUpFragment.class));

        // Checking "don't show" before closing stores the opt-out, so the next start shows no
        // promo.
        activity = startAs(2);
        ((CheckBox) activity.findViewById(R.id.single_pop_up_dont_show)).setChecked(true);
        activity.findViewById(R.id.single_pop_up_close).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shown(activity, SinglePopUpFragment.class));
        assertNull(shown(startAs(3), SinglePopUpFragment.class));

        // With the opt-out cleared, premium still blocks the promo. Once premium is off, having no
        // active network blocks it too.
        prefs.saveBooleanPreferences(PreferenceKeys.POP_UP_DONT_SHOW_KEY, false);
        Prefs.setPremium(1);
        assertNull(shown(startAs(4), SinglePopUpFragment.class));
        Prefs.setPremium(0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(shown(startAs(5), SinglePopUpFragment.class));

        // The connectivity receiver: the map download is offered only online while the map is missing.
        new File(new Helper(app).getMobotexFolder() + "city-gh/city.map").delete();
        View download = activity.findViewById(R.id.open_gl_download_toolbar);
        // The broadcast reaches the screen's connectivity receiver. While offline with the map
        // deleted, the download toolbar stays hidden, and back online it shows.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, download.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, download.getVisibility());
    }

    @Test
    public void theMapScreensInterstitialIsAskedForAndItsNoFillLogged() {
        prefs.saveStringPreferences("is_show_ads", "1");
        // A premium user causes no request; the same start without premium logs the request with
        // the map screen's tag.
        Prefs.setPremium(1);
        start();
        assertFalse(logged("event errors"));
        Prefs.setPremium(0);
        start();
        assertTrue(logged("event errors {ad map=910: 3}"));
    }

    /**
     * Matches FlurryUtil lines by prefix, so a message with more text after it still counts. Lines
     * stay until ShadowLog.reset, so later checks also see earlier starts.
     */
    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryUtil")) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDrawerOpensTheScreensNothingElseOpens() {
        TestData.installMapDb();
        // One favourite, server id 102, so the list opened from the drawer has a row 0.
        TestData.insert(new UserTable(app), "name", "River Museum", "latitude", 50.46, "longitude", 30.53,
                "server_id", 102, "favorite", 1, "app_id", 910);
        SearchGlActivity activity = start();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Advances a second so that the drawer's posted opening steps run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The drawer slides in as frames are drawn.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isDrawerOpen());
        NavigationView drawer = activity.findViewById(R.id.drawer_nav_view);
        // The drawer's menu ids are 1 to 4 in this order, and each must start its screen for
        // result.
        Class<?>[] screens = {RegionBindActivity.class, NewBindActivity.class, FavoriteListActivity.class,
                SettingsActivity.class};
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < screens.length; i++) {
            drawer.getMenu().performIdentifierAction(i + 1, 0);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            // Keeps the third request, the favourites list, to answer it below.
            request = i == 2 ? started : request;
        }

        // A favourite picked in the list is shown on the map, its info window open.
        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, request.intent).setup().get();
        ListView items = list.findViewById(R.id.map_listView);
        items.getAdapter().getView(0, null, items).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The favourite's result moves the map to its latitude and opens its info window.
        assertEquals(50.46, activity.map.getMapPosition().getLatitude(), 1e-6);
        assertEquals("River Museum", infoWindow(activity).getMarker().getName());
    }

    /**
     * Holds only these four keys; any other key a reader asks for is absent.
     */
    static HashMap<String, String> row(String serverId, String name, String lat, String lng) {
        HashMap<String, String> row = new HashMap<>();
        row.put("server_id", serverId);
        row.put("name", name);
        row.put("latitude", lat);
        row.put("longitude", lng);
        return row;
    }

    /**
     * Searches the parent's child fragments and skips those without a view, so a caller can use
     * getView at once; null when none matches.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
