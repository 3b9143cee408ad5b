package com.beldario.appid910.callbacks;

/**
 * useMyLocation and startRouting match NavigationCallback's signatures, so one implementing class
 * satisfies both.
 */
public interface CameraListener {
    void swapDirections();

    void loadStartDirection();

    void loadEndDirection();

    void setEndLocation(double lat, double lng, String name);

    void onDrawerHidden();

    void closeDirectionFragment();

    boolean startRouting();

    void searchOnMap(boolean isStart);

    void useMyLocation(boolean isStart);

    void openDirectionFragment(boolean loadHistory);

    void pickFavorite(boolean isStart);


}
