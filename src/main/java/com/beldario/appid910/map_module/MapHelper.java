/*
 * Turns database rows of markers into sorted MarkersSorted arrays, reads coordinates from rows,
 * and tests whether a point lies inside map borders kept in Prefs. sortData sets the static
 * MarkersSorted.sortType before sorting. The saved sort preference therefore applies to every
 * comparison made afterwards, by any caller.
 */
package com.beldario.appid910.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {

    private final int LIMIT_GOOGLE = 100;
    MyPreferencesManager myPreferencesManager;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager preferencesManager) {
        this.myPreferencesManager = preferencesManager;
    }

    public MarkersSorted[] sortData(Location currentLocation, SparseArray<HashMap<String, String>> dbSearchResult) {
        // Sort type 0 is used when no preference manager was given.
        int sortType = 0;
        if (myPreferencesManager != null) {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + sortType);
        }
        if (dbSearchResult == null)
            return null;


        // Rows are read by key 0 to size-1, so the result is expected to be keyed consecutively
        // from 0.
        int markersCount = dbSearchResult.size();
        if (dbSearchResult.size() < 300) {
            markersCount = dbSearchResult.size();
        }
        // Each slot is filled below, then sorted with Collections.reverseOrder over compareTo.
        // This puts recommended markers first, then names A to Z in mode 1 or nearest first.
        // Arrays.sort on objects is stable, so equal markers keep their row order.
        MarkersSorted[] markersUnSortedArray = new MarkersSorted[markersCount];
        MarkersSorted.sortType = sortType;

        for (int key = 0; key < markersCount; key++) {
            HashMap<String, String> item = dbSearchResult.get(key);
            // calculate the distance
            Location itemLocation = new Location("itemLocation");
            itemLocation.setLatitude(getLatitudeFromHashMap(item));
            itemLocation.setLongitude(getLongitudeFromHashMap(item));
            float distance = 0;
            if (currentLocation != null) {
                // distanceTo returns meters, and dividing by 1000 stores kilometers: 2500 m
                // becomes 2.5.
                distance = currentLocation.distanceTo(itemLocation) / 1000;
            }
            // filter recommended elements
            String recRaw = item.get("recommended");
            boolean isRec = false;
            if (recRaw != null) {
                // Only the exact string 1 marks a recommended row; a missing column means not
                // recommended.
                isRec = recRaw.equals("1");
            }

            markersUnSortedArray[key] = new MarkersSorted(item, distance, isRec);
        }

        // sort the array
        Arrays.sort(markersUnSortedArray, Collections.reverseOrder());
        Log.d("MapHelper", "markersUnSortedArray = " + markersUnSortedArray.length);
        return markersUnSortedArray;
    }

    /**
     * Returns the latitude column as a double, or 0 for a null map, a missing value or text that
     * does not parse.
     */
    public static double getLatitudeFromHashMap(HashMap<String, String> data) {
        double result = 0;
        if (data != null) {
            String resultRaw = data.get("latitude");
            if (resultRaw != null) {
                try {
                    result = Double.parseDouble(resultRaw);
                } catch (NumberFormatException e) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Works like the latitude reader, for the longitude column.
     */
    public static double getLongitudeFromHashMap(HashMap<String, String> data) {
        double result = 0;
        if (data != null) {
            String resultRaw = data.get("longitude");
            if (resultRaw != null) {
                try {
                    result = Double.parseDouble(resultRaw);
                } catch (NumberFormatException e) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when the point lies strictly inside the borders: left < longitude < right
     * and bottom < latitude < top. Each empty or unparsable border counts as 0. Example: borders
     * left 10, right 20, bottom 40, top 50 accept (45, 15) but reject (40, 15), because a point on
     * an edge fails the strict test. With all borders empty, every border is 0 and every point is
     * rejected.
     */
    public static boolean isPointInMap (double centerLat, double centerLong) {
        double leftLong = 0, bottomLat = 0, rightLong = 0, topLat = 0;
        String leftLongStr = Prefs.getLeftBorder();
        String bottomLatStr = Prefs.getBottomBorder();
        String rightLongStr = Prefs.getRightBorder();
        String topLatStr = Prefs.getTopBorder();
        if (!leftLongStr.equals("")) {
            try {
                leftLong = Double.parseDouble(leftLongStr);
            } catch (NumberFormatException e) {
                leftLong = 0;
            }
        }

        if (!bottomLatStr.equals("")) {
            try {
                bottomLat = Double.parseDouble(bottomLatStr);
            } catch (NumberFormatException e) {
                bottomLat = 0;
            }
        }

        if (!rightLongStr.equals("")) {
            try {
                rightLong = Double.parseDouble(rightLongStr);
            } catch (NumberFormatException e) {
                rightLong = 0;
            }
        }

        if (!topLatStr.equals("")) {
            try {
                topLat = Double.parseDouble(topLatStr);
            } catch (NumberFormatException e) {
                topLat = 0;
            }
        }

        if (leftLong < centerLong && centerLong < rightLong) {
            if (bottomLat < centerLat && centerLat < topLat) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
