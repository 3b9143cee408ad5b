/*
 * Checks the catalog screen against a stubbed server. The screen fetches the catalog for the
 * default locale's language and shows it as an expandable list of countries with their cities.
 * Tapping a city starts a view intent for that city's store page. The helper open() builds the
 * activity and waits until its progress view is gone, so every assertion runs after the fetch has
 * ended. tearDown restores the locale and stops the server that each test may start.
 */
package com.beldario.appid910.binder_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.stubs.DataServer;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The region catalog: countries and cities for the device language; a city opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class NewBindActivityTest {

    private static final String CATALOG = "http://api.maps-catalog.example/appsRelations/api/getlist/lang/";
    private static final String PAGE = "details?id=com.example.milan"
            + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list";
    /**
     * Captured at construction so tearDown can undo a test's Locale.setDefault; without that,
     * later tests would request a different language path.
     */
    private final Locale locale = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TestData.stopServer();
    }

    @Test
    public void listsTheCatalogAndOpensTheStorePageOfATappedCity() throws Exception {
        TestData.startServer();
        Locale.setDefault(Locale.GERMAN);
        // The served path ends in "de", the language of Locale.GERMAN, so the stub only matches
        // because the locale is set before open() runs.
        TestData.serve(CATALOG + "de/module/5868/v/2", "[{\"country_name\":\"Italien\",\"country_array\":["
                + "{\"name\":\"Rom\",\"package\":\"com.example.rome\"},{\"name\":\"Mailand\",\"package\":\"com.example.milan\"}]},"
                + "{\"country_name\":\"Spanien\",\"country_array\":[{\"name\":\"Madrid\",\"package\":\"com.example.madrid\"}]}]");
        ExpandableListView list = open().findViewById(R.id.new_binder_listview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Child 1 of group 0 is the second city of the first country, which makes the expected
        // text Mailand.
        TextView city = (TextView) list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Mailand", city.getText().toString());
        // Once the group is expanded, its children count as flat rows, so position 2 lands on
        // Mailand rather than on the next group.
        list.expandGroup(0);
        list.performItemClick(null, 2, 0); // Italien, Rom, Mailand
        // The first click starts an intent with the market scheme, the city's package and the
        // referrer query.
        assertEquals("market://" + PAGE, shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities on, the shadow only lets an intent start if some activity resolves
        // it. Only the web form is registered below, so the second click must start the browser
        // address.
        shadowOf(app).checkActivities(true); // no store app: only a browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        String web = "http://play.google.com/store/apps/" + PAGE;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        list.performItemClick(null, 2, 0);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void badJsonAndNetworkFailuresAreReported() throws Exception {
        DataServer server = TestData.startServer();
        // The locale has not been changed in this test, so the path uses "en", the runtime's
        // default language.
        TestData.serve(CATALOG + "en/module/5868/v/2", "{not json");
        open();
        assertEquals("Json error", ShadowToast.getTextOfLatestToast());
        server.stop(); // the proxy stays set: a closed port
        // With the server stopped the request cannot connect, so the toast now reports a network
        // error instead of a JSON error.
        open();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }

    private static NewBindActivity open() throws InterruptedException {
        NewBindActivity activity = Robolectric.buildActivity(NewBindActivity.class).setup().get();
        View progress = activity.findViewById(R.id.new_binder_progress);
        // Polls until the loader hides the progress view; returning sooner would leave the list
        // empty or the toast not yet shown.
        TestData.waitFor(() -> progress.getVisibility() == View.GONE);
        return activity;
    }
}
