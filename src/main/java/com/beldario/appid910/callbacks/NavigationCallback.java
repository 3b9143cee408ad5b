package com.beldario.appid910.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Shares useMyLocation and startRouting with CameraListener, so one class can serve both.
 */
public interface NavigationCallback {
    void useMyLocation(boolean isStart);

    void speak(String message);

    boolean isNearRoute(Location location) ;

    void deleteRoute(boolean resetSearch);

    void closeNavigatorFragment();

    InstructionList getInstructions();

    Location getLastLocation();

    boolean startRouting();


}
