package com.beldario.appid910.callbacks;

/**
 * setTilted and isActive match NavigationCallback's signatures, so one implementing class
 * satisfies both.
 */
public interface CameraListener {
    void onPrepare();

    void loadStartDirection();

    void onTrack();

    void onLocationPicked(double lat, double lng, String name);

    void onQuit();

    void onViewChanged();

    boolean isActive();

    void setFollowing(boolean following);

    void setTilted(boolean tilted);

    void setCameraLocked(boolean locked);

    void setRotating(boolean rotating);


}
