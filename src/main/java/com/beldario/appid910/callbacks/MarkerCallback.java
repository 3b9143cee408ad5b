/*
 * Declares callbacks for editing, selecting and removing markers, info windows, zoom and routes,
 * plus state queries such as isReady and isLocked.
 */
package com.beldario.appid910.callbacks;

import android.util.SparseArray;

import com.beldario.appid910.objects.Marker;

import java.util.HashMap;

public interface MarkerCallback {

    boolean isUpdating();

    boolean isInitialized();

    void editMarker(Marker marker);

    void removeMarker(Marker marker);

    boolean showMarkerName(String name);

    void showSearch();

    void refresh();

    void updateView();

    void hideInfoWindow();

    void selectMarker(Marker marker);

    void setZoom(int zoom);

    void afterZoom();

    boolean isReady();

    /**
     * A single route is a String-to-String map; saveRoutes and loadRoutes take several of them in
     * a SparseArray keyed by int.
     */
    void showRoute(HashMap<String, String> route);

    void showNoConnection();

    void abortRoute();

    void clearInfoWindow();

    boolean saveRoutes(SparseArray<HashMap<String, String>> foundRoute);

    boolean isLocked();

    boolean loadRoutes(SparseArray<HashMap<String, String>> routes);

    boolean exists(String title);

    boolean showDescription(String description);


}
