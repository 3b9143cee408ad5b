/*
 * Drives FavoriteListActivity against rows written straight into the user table. Only rows with
 * favorite 1 and app id 910 are listed, in the order set by the maplist_sort_type preference, and
 * an empty list shows the no-markers tip. The star button flips a row's favorite flag in the
 * database, and tapping a row finishes the activity with that point's name and coordinates as its
 * result. It also checks that MarkersAdapter rebinds a recycled view that is not a row, and fills
 * an ad slot with a house promo.
 */
package com.beldario.appid910.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.TestData;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites list: this app's favourites from the user table, picked for the route form. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the coordinates from serverId, so server id 2 lies at 50.2, 30.2; these are the
     * numbers the picked result is checked against.
     */
    private static void addPoint(String name, String appId, int favorite, String serverId) {
        TestData.insert(new UserTable(RuntimeEnvironment.getApplication()), "name", name,
                "latitude", "50." + serverId, "longitude", "30." + serverId, "server_id", serverId,
                "favorite", favorite, "app_id", appId);
    }

    /**
     * Builds the row at position without a recycled view and reads its title text.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contacts_listview_title)).getText().toString();
    }

    /**
     * Reads the stored favorite flag for one server id as a string, closing the table afterwards.
     */
    private static String favorite(String serverId) {
        UserTable users = new UserTable(RuntimeEnvironment.getApplication());
        String value = users.select(new String[]{"favorite"}, "server_id=?", new String[]{serverId}).get(0).get("favorite");
        users.closeDatabase();
        return value;
    }

    @Test
    public void listsThisAppsFavouritesSortedAndHandsThePickBack() {
        Activity empty = Robolectric.setupActivity(FavoriteListActivity.class);
        // With no points, the tip saying there are no markers is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.map_listView_no_user_markers_tip).getVisibility());

        addPoint("Zoo", "910", 1, "1");
        addPoint("Airport", "910", 1, "2");
        // A favourite, but for another app, so it is left out.
        addPoint("Elsewhere", "999", 1, "3");
        // Same app, but not a favourite, so it is left out.
        addPoint("Plain", "910", 0, "4");

        ListView list = Robolectric.setupActivity(FavoriteListActivity.class).findViewById(R.id.map_listView);
        // Only Zoo and Airport remain, and in the default order Zoo comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zoo", title(list, 0));
        // Sort type 1 orders by name; a new activity is set up so the list is built with it.
        new MyPreferencesManager(app).saveIntPreferences("maplist_sort_type", 1);
        Activity activity = Robolectric.setupActivity(FavoriteListActivity.class);
        list = activity.findViewById(R.id.map_listView);
        // With favourites present, the tip is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.map_listView_no_user_markers_tip).getVisibility());
        assertEquals("Airport", title(list, 0));
        assertEquals("Zoo", title(list, 1));
        // A recycled ad fallback (a plain TextView) is not bound as a marker row.
        View row = list.getAdapter().getView(0, new TextView(activity), list);
        assertEquals("Airport", ((TextView) row.findViewById(R.id.contacts_listview_title)).getText().toString());

        // The star takes a favourite out and puts it back (FavoriteHelper).
        View star = list.getAdapter().getView(1, null, list).findViewById(R.id.contacts_listview_favorite_button);
        // The first click clears the flag in the table and the second sets it back.
        star.performClick();
        assertEquals("0", favorite("1"));
        star.performClick();
        assertEquals("1", favorite("1"));

        // Clicking row 0 picks Airport, server id 2.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        // The pick is returned as RESULT_OK with name, latitude and longitude extras: 50.2 and
        // 30.2 as stored by addPoint.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Airport", result.getStringExtra("name"));
        assertEquals(50.2, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(30.2, result.getDoubleExtra("longitude", 0), 1e-9);

        // An ad slot without a stored ad unit shows a house promo.
        View ad = new MarkersAdapter(activity, new MarkersSorted[]{new MarkersSorted(null, 0, false)}, null, null)
                .getView(0, null, list);
        // The only entry has a null item, and its view is the promo layout with a non-empty title.
        TextView promo = ad.findViewById(R.id.ads_my_native_title);
        assertNotNull(promo);
        assertFalse(promo.getText().toString().isEmpty());
    }
}
