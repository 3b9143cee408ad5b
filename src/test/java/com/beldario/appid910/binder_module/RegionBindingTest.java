/*
 * Exercises the region picker and BindHelper's two lookups. The first test seeds a map database
 * row, a per-region config file and a saved click set. It then taps the first row and checks the
 * stored preferences and the intent to StartActivity. The second test feeds findRegionAt a JSON
 * file of boxes and collects the results through the listener. The third saves border strings and
 * calls isInsideBorders. Every BindHelper reads and writes through the shared prefs instance.
 */
package com.beldario.appid910.binder_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldario.appid910.TestData;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.start.StartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The region picker (RegionBindActivity, BindHelper.openRegion), the region lookup and the border test. */
@RunWith(RobolectricTestRunner.class)
public class RegionBindingTest {

    private final MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());

    @Test
    public void tappedRegionIsRecordedItsMapDataAppliedAndTheMapOpened() throws Exception {
        TestData.registerFolders();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.installMapDb().getPath(), null, 0);
        // The inserted region 911 'Bay' becomes the first list row, ahead of the app's own region.
        db.execSQL("INSERT INTO regions VALUES ('911', 'Bay', NULL, NULL)");
        db.close();
        // The file name carries the region id. After the tap its keys are copied into preferences,
        // so the number 12.5 is read back as the string "12.5".
        FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config2_911.json"),
                "{\"offline_map_name\":\"bay\",\"map_border_left\":12.5}", "UTF-8");
        // An earlier click is already saved, so the tap must add to the set rather than replace
        // it, giving {900, 911}.
        prefs.saveStringSet("region_click_id", Set.of("900"));

        RegionBindActivity activity = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        // The list is reached by its position in the view tree: the first child of the content
        // root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bay", list.getAdapter().getItem(0).toString());
        assertEquals("Capital \u2713", list.getAdapter().getItem(1).toString()); // the app's own region
        shadowOf(list).performItemClick(0);

        // The tap must log an event under this tag whose text carries the tapped id 911.
        assertTrue(ShadowLog.getLogsForTag("FlurryUtil").stream()
                .anyMatch(log -> log.msg.equals("event region {item click=ID = 911}")));
        // APP_ID switches to the tapped region, and the region's name is stored under a key ending
        // with that id.
        assertEquals("911", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Bay", prefs.loadStringPreferences("region_bind_activity_name_911"));
        assertEquals(Set.of("900", "911"), prefs.loadStringSet("region_click_id"));
        assertEquals("bay", prefs.loadStringPreferences("offline_map_name"));
        assertEquals("12.5", prefs.loadStringPreferences("map_border_left"));
        // The next activity is StartActivity, with both flags true so that it opens the map and
        // refreshes it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        assertTrue(next.getBooleanExtra("refresh_map", false));
    }

    @Test
    public void findRegionAtNamesTheFirstBoxHoldingThePoint() throws Exception {
        // Downloaded data; coordinate_1/3: left/right longitude, coordinate_2/4: bottom/top latitude.
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "relations2.json");
        // Alpha spans longitude 10..20 and latitude 40..50, and Wide spans 0..30 and 0..60. The
        // third box has string coordinates and no name.
        FileUtils.writeStringToFile(data, "[{\"coordinate_1\":10,\"coordinate_2\":40,\"coordinate_3\":20,"
                + "\"coordinate_4\":50,\"name\":\"Alpha\",\"id\":\"101\"},{\"coordinate_1\":0,\"coordinate_2\":0,"
                + "\"coordinate_3\":30,\"coordinate_4\":60,\"name\":\"Wide\",\"id\":\"102\"},{\"coordinate_1\":\"-30\","
                + "\"coordinate_2\":\"-30\",\"coordinate_3\":\"-20\",\"coordinate_4\":\"-20\",\"id\":\"103\"}]", "UTF-8");
        List<String> found = new ArrayList<>();
        BindHelper helper = new BindHelper(prefs);
        helper.setEventListener((name, id) -> found.add(name + "/" + id));
        // Arguments are latitude then longitude: 45 lies in 40..50 and 15 in 10..20. Wide also
        // holds the point, but only Alpha/101 is reported.
        helper.findRegionAt(45, 15, data.getPath());
        helper.findRegionAt(40, 15, data.getPath()); // on Alpha's bottom edge: the next box
        helper.findRegionAt(-25, -25, data.getPath()); // a box without a name: nothing
        // The point (70, 70) lies outside every box, and the next call names a file that does not
        // exist. Neither adds a result or lets an exception out.
        helper.findRegionAt(70, 70, data.getPath());
        helper.findRegionAt(45, 15, data.getPath() + ".missing");
        // Exactly two callbacks arrive from the five calls, in call order.
        assertEquals("[Alpha/101, Wide/102]", found.toString());
    }

    @Test
    public void isInsideBordersUsesTheSavedBordersStrictly() {
        assertFalse(new BindHelper(prefs).isInsideBorders(0.0001, 0.0001)); // no borders saved: all 0
        prefs.saveStringPreferences("map_border_left", "10");
        prefs.saveStringPreferences("map_border_right", "20");
        prefs.saveStringPreferences("map_border_bottom", "40");
        prefs.saveStringPreferences("map_border_top", "fifty");
        assertFalse(new BindHelper(prefs).isInsideBorders(45, 15)); // an unreadable top counts as 0
        prefs.saveStringPreferences("map_border_top", "50");
        BindHelper helper = new BindHelper(prefs);
        // The point lies in 40..50 latitude and 10..20 longitude, strictly inside every border.
        assertTrue(helper.isInsideBorders(45, 15));
        // A latitude of 40 equals the bottom border and a longitude of 20 equals the right one, so
        // points on an edge count as outside.
        assertFalse(helper.isInsideBorders(40, 15));
        assertFalse(helper.isInsideBorders(45, 20));
    }
}
