/*
 * Declares route-point, marker, category and search callbacks; MainCallback declares each of them
 * with the same signature, so one class can implement both.
 */
package com.beldario.appid910.callbacks;

public interface VoiceListener {
    void pickRoutePoint(String latitude, String longitude, String name, boolean isStart) ;


    void showMarker(String serverId);

    void showCategoryName(boolean fromCatalog, String name);

    void hideCatalog();

    void centerOnSearchResult();

    void showCategory(String mapId);

    void clearSearch();

    void hideKeyboard();
}
