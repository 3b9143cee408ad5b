package com.beldario.appid910.callbacks;

import android.util.SparseArray;

import com.beldario.appid910.objects.Marker;

import java.util.HashMap;

public interface MarkerCallback {

    boolean isUpdating();

    boolean isInitialized();

    void addMarker(Marker marker);

    void removeMarker(Marker marker);

    boolean isValid(String json);

    void findToken();

    void refresh();

    void updateView();

    void onPaused();

    void selectMarker(Marker marker);

    void setZoom(int zoom);

    void afterZoom();

    boolean isReady();

    void showRoute(HashMap<String, String> route);

    void onOpen();

    void abortRoute();

    void clearMarkers();

    /**
     * Routes are keyed by int in a SparseArray, each one a string-to-string map, and the call
     * returns a boolean.
     */
    boolean saveRoutes(SparseArray<HashMap<String, String>> foundRoute);

    boolean isLocked();

    /**
     * Takes the same SparseArray shape that saveRoutes accepts.
     */
    boolean loadRoutes(SparseArray<HashMap<String, String>> routes);

    boolean exists(String title);

    boolean containsKey(String key);


}
