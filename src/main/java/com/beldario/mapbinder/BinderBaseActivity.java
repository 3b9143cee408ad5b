/*
 * Shows a list activity of regions read from an SQLite file, which the host subclass points at
 * with setDatabaseFile and drives through abstract hooks. onCreate builds the list, empty view and
 * adapter once. onResume calls loadRegions, which refills the shared regions list from the
 * database, reorders it by distance when getCurrentLocation is known, and then notifies the
 * adapter. The adapter asks isRegionEnabled for every row, both to dim it and to decide whether it
 * can be tapped. A tap on an enabled row logs an event and calls openRegion with that row's app id
 * and name.
 */
package com.beldario.mapbinder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Region picker: lists the regions of the binder database and hands a tapped region to
 * openRegion(appId, name).
 * <p>
 * The binder database is an SQLite file (setDatabaseFile) holding one table:
 * <pre>
 * CREATE TABLE regions (
 *     app_id    TEXT NOT NULL,  -- the region's app id, passed to openRegion and isRegionEnabled
 *     name      TEXT NOT NULL,  -- the name shown in the list
 *     latitude  REAL,           -- the region's centre; NULL when unknown
 *     longitude REAL
 * )
 * </pre>
 * Regions are listed by name; once the host knows the user's location (getCurrentLocation), the
 * ones with a centre are listed nearest first. The host's own region (getAppId) is marked. A
 * missing file or table gives an empty list. Regions that isRegionEnabled refuses are shown
 * disabled and ignore taps.
 */
public abstract class BinderBaseActivity extends AppCompatActivity {

    private static final String TAG = "BinderBaseActivity";

    /** The list's background; 0 keeps the theme's. */
    protected int backgroundColor;

    /**
     * Null until setDatabaseFile is called; while it is null or the file does not exist,
     * loadRegions leaves the list empty.
     */
    private File databaseFile;

    /**
     * Created in onCreate and backed by regions, so loadRegions only has to change that list and
     * call notifyDataSetChanged.
     */
    private ArrayAdapter<Region> adapter;
    /**
     * Final because the adapter holds this same list; replacing the reference would detach the
     * list from the adapter.
     */
    private final List<Region> regions = new ArrayList<>();

    /**
     * Compared with each row's app_id to mark the host's own region; a null result marks no row.
     */
    public abstract String getAppId();

    public abstract void openRegion(String appId, String regionName);

    /**
     * Read on every onResume; null keeps the name order from the query.
     */
    protected abstract Location getCurrentLocation();

    protected abstract void logFlurryEvent(String eventName, String screenParam, String label);

    protected abstract void logFirebaseEvent(String name);

    /**
     * Called from three places: by isEnabled, by getView for dimming, and again by the click
     * listener, so all three stay consistent as long as the answer does not change.
     */
    protected boolean isRegionEnabled(String appId) {
        return true;
    }

    /**
     * Only takes effect at the next loadRegions, which runs in onResume.
     */
    public void setDatabaseFile(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    /** The app's maps folder, ending with a separator; the region list does not need it. */
    public void setMobotexFolder(String mobotexFolder) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        // backgroundColor is read only here, so a subclass must assign it before calling
        // super.onCreate for it to apply.
        if (backgroundColor != 0) {
            root.setBackgroundColor(backgroundColor);
        }
        ListView listView = new ListView(this);
        TextView emptyView = new TextView(this);
        emptyView.setText("No regions");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(emptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The empty view sits on top of the list in the FrameLayout, and the ListView toggles
        // between them, so "No regions" shows only while the adapter has no rows.
        listView.setEmptyView(emptyView);
        setContentView(root);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // simple_list_item_1 shows each row by calling Region.toString, which is where the
        // current-region mark comes from.
        adapter = new ArrayAdapter<Region>(this, android.R.layout.simple_list_item_1, regions) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the ListView ask isEnabled for each position instead of
                // treating every row as tappable.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return isRegionEnabled(getItem(position).appId);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Disabled rows are drawn at 40% opacity. The alpha is set on every call because
                // convertView may be a recycled row that held the other state.
                view.setAlpha(isEnabled(position) ? 1f : 0.4f);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Region region = adapter.getItem(position);
                // The enabled check is repeated here so a disabled row never opens, whatever the
                // ListView does with isEnabled.
                if (region != null && isRegionEnabled(region.appId)) {
                    logFirebaseEvent("binder_region_click");
                    openRegion(region.appId, region.name);
                }
            }
        });

        // Logged once per creation, not on every resume.
        logFlurryEvent("binder", "screen", "open");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded here, because the host's location may have become known since.
        loadRegions();
    }

    private void loadRegions() {
        // Cleared first so that each resume rebuilds the list instead of appending duplicates;
        // every failure path below therefore ends with whatever rows were read before it.
        regions.clear();
        String currentAppId = getAppId();
        // A null or missing file skips the query, but the location sort and adapter notification
        // below still run on the empty list.
        if (databaseFile != null && databaseFile.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // Opened read-only and closed in finally on every call, so no connection is kept
                // between resumes.
                db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // ORDER BY name gives the base order; the distance sort below keeps it for ties
                // because it is stable.
                cursor = db.rawQuery("SELECT app_id, name, latitude, longitude FROM regions ORDER BY name", null);
                while (cursor.moveToNext()) {
                    Region region = new Region();
                    region.appId = cursor.getString(0);
                    region.name = cursor.getString(1);
                    // Both coordinates must be non-NULL; otherwise the doubles read below are
                    // never used, since only hasCentre rows get a distance.
                    region.hasCentre = !cursor.isNull(2) && !cursor.isNull(3);
                    region.latitude = cursor.getDouble(2);
                    region.longitude = cursor.getDouble(3);
                    // Example: with getAppId "910", the row ('910', 'Capital', …) gets current =
                    // true and is shown as "Capital ✓".
                    region.current = region.appId != null && region.appId.equals(currentAppId);
                    regions.add(region);
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "Can't read regions: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        // Sorting runs only when a location is known; otherwise the list stays in name order.
        final Location location = getCurrentLocation();
        if (location != null) {
            for (Region region : regions) {
                if (region.hasCentre) {
                    float[] result = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            region.latitude, region.longitude, result);
                    // The distance is in metres from Location.distanceBetween. Example: a location
                    // at 50.45, 30.52 and the 'Capital' centre at 50.45, 30.52 give 0, which puts
                    // that row first.
                    region.distance = result[0];
                }
            }
            // Stable: regions without a centre keep their name order after the others.
            Collections.sort(regions, new Comparator<Region>() {
                @Override
                public int compare(Region a, Region b) {
                    // Rows without a centre keep Float.MAX_VALUE, so they compare as farthest and
                    // sort after every measured row.
                    return Float.compare(a.distance, b.distance);
                }
            });
        }
        // The adapter exists only once onCreate has run, which is always before onResume.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A mutable row built only by loadRegions; the fields are package-private and are set
     * directly.
     */
    private static class Region {
        String appId;
        String name;
        boolean hasCentre;
        double latitude;
        double longitude;
        /**
         * The default, Float.MAX_VALUE, is what sends rows without a centre, or loaded before any
         * location is known, to the end of the sort.
         */
        float distance = Float.MAX_VALUE;
        boolean current;

        @Override
        public String toString() {
            // Appends a check mark to the host's own region; the name is otherwise shown
            // unchanged, including a null name, which prints as "null".
            return current ? name + " \u2713" : name;
        }
    }
}
