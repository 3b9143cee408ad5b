package com.beldario.appid910.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Shares setTilted and isActive with CameraListener, so one class can serve both.
 */
public interface NavigationCallback {
    void setTilted(boolean tilt);

    void onMessage(String message);

    boolean onLocation(Location event) ;

    void setMuted(boolean mute);

    void onWake();

    InstructionList getInstructions();

    Location getLastLocation();

    boolean isActive();


}
