/*
 * An immutable, serializable coordinate pair; both values are fixed at construction.
 */
package com.beldario.appid910.objects;

import java.io.Serializable;

/**
 * A latitude/longitude pair that can be put in a Bundle or an Intent.
 */
public class MyGeoPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;

    public MyGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
