package com.beldario.appid910.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable {
    public float distance = 0;
    public HashMap<String, String> item;
    private boolean isRecommended = false;
    public static int sortType;
    final String LOG_TAG = "MarkersSorted";

    public MarkersSorted(HashMap<String, String> item, float distance, boolean isRecommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    /**
     * A recommended marker compares greater than one that is not. Otherwise name mode orders Z to
     * A and the other modes order the larger distance first. Callers sort in reverse to get
     * recommended, A to Z, or nearest first.
     */
    @Override
    public int compareTo(Object other) {
        MarkersSorted otherMarker = (MarkersSorted)other;
        if (isRecommended != otherMarker.isRecommended) {
            return isRecommended ? 1 : -1;
        } else {
            // sort type 1 sorts by name
            if (sortType == 1 && otherMarker.item.get("name") != null && item.get("name") != null) {
                return otherMarker.item.get("name").compareToIgnoreCase(item.get("name"));
            } else {
                return Float.compare(otherMarker.distance, this.distance);
            }
        }
    }
}
