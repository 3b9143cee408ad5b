/*
 * Keeps the user's last position, either from live GPS and network updates or, until the first
 * update, from the providers' last known fixes. startPeriodicUpdates registers this object as the
 * listener, and onLocationChanged stores each fix in the shared location field. getLocation reads
 * that field. Callers pair startPeriodicUpdates with stopPeriodicUpdates or disconnectClient, and
 * every call asks for permission first.
 */
package com.beldario.appid910.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * The user's position from the GPS and network providers: the latest fix, or the last known one
 * until an update arrives. Without location permission it has no position.
 */
public class MyLocationManager implements LocationListener {

    private final Activity activity;
    private final String tag;
    private final LocationManager locationManager;
    /**
     * Cached fix, written by onLocationChanged or by getLocation's fallback. Once it is non-null,
     * getLocation stops querying the last known fixes.
     */
    private Location location;

    /**
     * tag names the caller in the log.
     */
    public MyLocationManager(Activity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough; with neither, getLocation returns the cached
        // value (null if none) and startPeriodicUpdates does nothing.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public Location getLocation() {
        if (location == null && hasPermission()) {
            // GPS is tried before network; if both are null the method returns null, and the next
            // call tries again.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }

    public void startPeriodicUpdates() {
        if (!hasPermission()) {
            return;
        }
        // Removing first means repeated calls leave one registration per provider instead of
        // stacking listeners.
        locationManager.removeUpdates(this);
        // Only enabled providers are listed, and of those only GPS and network are used, so other
        // providers are skipped.
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                Log.d("MyLocationManager", tag + " requestLocationUpdates: " + provider);
                // At most one update per 1000 ms and only after a move of 5 metres.
                locationManager.requestLocationUpdates(provider, 1000, 5, this);
            }
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Leaves the location service when the screen stops; startPeriodicUpdates joins it again.
     */
    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces the cache, with no accuracy comparison against the previous one.
        this.location = location;
    }

    /**
     * Provider changes are ignored; a disabled provider leaves the last fix in place.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
