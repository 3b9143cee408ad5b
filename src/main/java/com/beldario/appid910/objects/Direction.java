/*
 * A serializable route endpoint with a name, coordinates and a flag for the user's own position.
 */
package com.beldario.appid910.objects;

import java.io.Serializable;

/**
 * A start or end point of a route. myPosition marks a point taken from the user's location.
 */
public class Direction implements Serializable {

    /**
     * Fixed so that serialized objects can still be read after the class changes.
     */
    private static final long serialVersionUID = 1L;

    private String name = "";
    private double latitude;
    private double longitude;
    /**
     * False by default, so a point counts as the user's own position only after
     * setMyPosition(true).
     */
    private boolean myPosition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }
}
