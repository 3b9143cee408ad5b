/*
 * Declares callbacks for categories, search results, route points, load status, URL building,
 * tokens and analytics. It repeats every method of VoiceListener with the same signature, so one
 * class can implement both, and its sendEvent matches EventSink's.
 */
package com.beldario.appid910.callbacks;

public interface MainCallback {
    void onNotify(String category);

    void setCount(int count);

    boolean isOnline();

    void onHelp();

    void onSave();

    void showCategory(String mapId);

    void onJump(String category);

    void pickRoutePoint(String latitude, String longitude, String name, boolean isStart);

    void showMarker(String serverId);

    void showCategoryName(boolean fromCatalog, String name);

    void onStatus(boolean load, String error);

    void hideCatalog();

    void centerOnSearchResult();

    void clearSearch();

    String buildUrl(String category, String jump, String select, String device, String active);

    void sendEvent(String category, String action, String label);

    String getToken();

    void hideKeyboard();
}
