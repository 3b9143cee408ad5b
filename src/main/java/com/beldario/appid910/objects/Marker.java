/*
 * A serializable map point that is built from a database row or filled in by setters.
 */
package com.beldario.appid910.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * A point on the map: a row of the markers table or a point the user placed.
 */
public class Marker implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    /**
     * Stays "" for the no-arg constructor until generateRandomId runs; there is no setter.
     */
    private String serverId = "";
    private double latitude;
    private double longitude;

    public Marker() {
    }

    /**
     * Takes a row of the markers table (name, server_id, latitude, longitude). A missing value
     * throws NullPointerException, as does null data.
     */
    public Marker(HashMap<String, String> data) {
        name = require(data, "name");
        serverId = require(data, "server_id");
        // Besides a missing value, a non-numeric one throws NumberFormatException from
        // parseDouble.
        latitude = Double.parseDouble(require(data, "latitude"));
        longitude = Double.parseDouble(require(data, "longitude"));
    }

    /**
     * Turns a missing column into an exception naming that column, so the constructor can never
     * leave a field null.
     */
    private static String require(HashMap<String, String> data, String column) {
        String value = data.get(column);
        if (value == null) {
            throw new NullPointerException("marker has no " + column);
        }
        return value;
    }

    /**
     * Gives the marker a random id, the way MarkerSaveActivity ids user points.
     */
    public void generateRandomId() {
        // Any int can come out, including negatives such as "-1534"; nothing checks it against
        // existing ids.
        serverId = String.valueOf(new Random().nextInt());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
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
}
