/*
 * Runs the map screen's loading work for an activity that, when it implements MarkerCallback,
 * receives results. load runs on the calling thread. It applies saved map data and positions the
 * map. requestRoutes and requestDescription queue database reads on one worker thread, which runs
 * them in call order. deliver posts each result back to the UI thread. The volatile released flag
 * is shared by both threads: once release sets it, nothing new is queued and nothing pending
 * reaches the activity. loadOffline and registerUser only report events through FirebaseUtil.
 */
package com.beldario.appid910.loader;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid910.callbacks.MarkerCallback;
import com.beldario.appid910.database.MarkersTable;
import com.beldario.appid910.database.RoutePointsTable;
import com.beldario.appid910.database.RouteTable;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.start.MapUpdater;
import com.beldario.appid910.views.MapViewManager;

import org.json.simple.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the map screen's data: the region's map settings, and for an opened marker the user's
 * routes that hold it and its description. Database reads run on one background thread; their
 * results reach the host (a MarkerCallback) on the UI thread.
 */
public class MapLoader {

    private static final String TAG = "MapLoader";
    private static final int STREET_ZOOM = 16;

    private final Activity activity;
    private final MapViewManager mapViewManager;
    /**
     * One thread means route and description reads never overlap and finish in the order they were
     * requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so the worker thread and the UI thread see release at once.
     */
    private volatile boolean released = false;

    public MapLoader(Activity activity, MapViewManager mapViewManager) {
        this.activity = activity;
        this.mapViewManager = mapViewManager;
    }

    /**
     * Applies the region's saved map data (offline map url, name, size, borders, centre) and opens
     * the map on the region: its borders fill the view, or without borders its centre is shown at
     * street level.
     */
    public void load(String appId) {
        MyPreferencesManager preferences = new MyPreferencesManager(activity);
        MapUpdater mapUpdater = new MapUpdater(activity, preferences, appId);
        Object mapData = mapUpdater.loadMapData();
        // Only a JSONObject result is applied; any other result leaves the preferences as they are
        // before the position is read.
        if (mapData instanceof JSONObject) {
            mapUpdater.updateMap((JSONObject) mapData);
        }

        Map map = mapViewManager.getMapView().map();
        MapPosition position = map.getMapPosition();
        try {
            // BoundingBox takes bottom, left, top, right, i.e. min latitude, min longitude, max
            // latitude, max longitude.
            BoundingBox borders = new BoundingBox(readDouble(preferences, "map_border_bottom"),
                    readDouble(preferences, "map_border_left"), readDouble(preferences, "map_border_top"),
                    readDouble(preferences, "map_border_right"));
            // Before its first layout the map view has no size yet; it fills the screen.
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            position.setByBoundingBox(borders, map.getWidth() > 0 ? map.getWidth() : screen.widthPixels,
                    map.getHeight() > 0 ? map.getHeight() : screen.heightPixels);
        } catch (IllegalArgumentException noBorders) {
            try {
                position.setPosition(readDouble(preferences, "latitude_center"),
                        readDouble(preferences, "longitude_center"));
                position.setZoomLevel(STREET_ZOOM);
            } catch (NumberFormatException e) {
                Log.e(TAG, "No map borders or centre");
                // With neither borders nor a centre the map keeps its current position.
                return;
            }
        }
        map.setMapPosition(position);
        map.updateMap(true);
    }

    private static double readDouble(MyPreferencesManager preferences, String key) {
        // An unset key reads as "", which parseDouble rejects with NumberFormatException; callers
        // rely on that.
        return Double.parseDouble(preferences.loadStringPreferences(key));
    }

    /**
     * Reports that the premium screen was opened at the given page.
     */
    public void loadOffline(int page, String appId) {
        Bundle params = new Bundle();
        params.putInt("page", page);
        params.putString("app_id", appId);
        new FirebaseUtil().logEvent("premium_open", params);
    }

    /**
     * Reports a new user (the first start that creates the user's id) of this app.
     */
    public void registerUser(String appId) {
        Bundle params = new Bundle();
        params.putString("app_id", appId);
        new FirebaseUtil().logEvent("register_user", params);
    }

    /**
     * Stops the background reads; results still pending are dropped.
     */
    public void release() {
        released = true;
        // shutdownNow interrupts a running read and drops queued ones. execute after this would be
        // rejected, which is why the request methods check released first.
        executor.shutdownNow();
    }

    /**
     * Finds the user's routes that hold the marker and hands them (id, name) to the host's
     * loadRoutes.
     */
    public void requestRoutes(final String serverId) {
        if (released) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> routes = selectRoutes(serverId);
                // The database read above runs on the worker thread; only the delivery goes to the
                // UI thread.
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        ((MarkerCallback) activity).loadRoutes(routes);
                    }
                });
            }
        });
    }

    /**
     * Reads the marker's description in the given language from the map database and hands it
     * to the host's showDescription ("" when there is none).
     */
    public void requestDescription(final String serverId, final String lang) {
        if (released) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String description = selectDescription(serverId, lang);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        ((MarkerCallback) activity).showDescription(description);
                    }
                });
            }
        });
    }

    private void deliver(final Runnable result) {
        // A host that is not a MarkerCallback gets nothing, and the read's result is dropped.
        if (released || !(activity instanceof MarkerCallback)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because release or finishing may happen between
                // posting and running.
                if (!released && !activity.isFinishing()) {
                    result.run();
                }
            }
        });
    }

    /**
     * Works in two steps: route point rows give the route ids that hold the marker, and those ids
     * select the routes. The result is empty when serverId is null, the marker is in no route, or
     * a table is missing.
     */
    private SparseArray<HashMap<String, String>> selectRoutes(String serverId) {
        SparseArray<HashMap<String, String>> routes = new SparseArray<>();
        if (serverId == null) {
            return routes;
        }

        RoutePointsTable pointsTable = new RoutePointsTable(activity);
        List<String> routeIds = new ArrayList<>();
        if (pointsTable.isTableExists()) {
            SparseArray<HashMap<String, String>> points = pointsTable.select(
                    new String[]{"route_id"}, "server_id=?", new String[]{serverId});
            for (int i = 0; i < points.size(); i++) {
                String routeId = points.valueAt(i).get("route_id");
                // A marker can appear several times in one route, so ids are kept once each.
                if (routeId != null && !routeIds.contains(routeId)) {
                    routeIds.add(routeId);
                }
            }
        }
        // Closed whether or not the table existed.
        pointsTable.closeDatabase();
        if (routeIds.isEmpty()) {
            return routes;
        }

        StringBuilder where = new StringBuilder("id IN (");
        // One placeholder per id, e.g. three ids give "id IN (?,?,?)", bound to routeIds in the
        // same order.
        for (int i = 0; i < routeIds.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");

        RouteTable routeTable = new RouteTable(activity);
        if (routeTable.isTableExists()) {
            routes = routeTable.select(new String[]{"id", "name"}, where.toString(),
                    routeIds.toArray(new String[routeIds.size()]), "id ASC");
        }
        routeTable.closeDatabase();
        return routes;
    }

    private String selectDescription(String serverId, String lang) {
        String dbPath = new Settings().getDbFileName(activity, TAG);
        if (serverId == null || dbPath.isEmpty()) {
            return "";
        }
        MarkersTable markersTable;
        try {
            markersTable = new MarkersTable(activity, dbPath);
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't open " + dbPath + ": " + e.getMessage());
            return "";
        }
        String[] columns = {"description"};
        // The row in the user's language first, else the marker's row whatever its language.
        SparseArray<HashMap<String, String>> rows = markersTable.select(columns,
                "server_id=? AND lang=?", new String[]{serverId, lang});
        // Example: lang "de" with only an "en" row finds nothing first, so the second query
        // returns the "en" description.
        if (rows.size() == 0 || rows.get(0).get("description") == null) {
            rows = markersTable.select(columns, "server_id=?", new String[]{serverId});
        }
        markersTable.closeDatabase();

        // rows.get(0) looks up key 0 of the SparseArray, not the first position.
        if (rows.size() == 0 || rows.get(0).get("description") == null) {
            return "";
        }
        return rows.get(0).get("description");
    }
}
