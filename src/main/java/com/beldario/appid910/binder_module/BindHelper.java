/*
 * Maps geographic positions to regions and opens a chosen region in the main map screen.
 * loadBorders runs from the constructor and reads one stored bounding box, which isInsideBorders
 * tests points against. findRegionAt scans a JSON file of region boxes for the first one
 * containing a point and reports its name and id to the listener set by setEventListener.
 * openRegion logs the selection, records the region id in preferences, applies cached map data
 * through MapUpdater and starts StartActivity.
 */
package com.beldario.appid910.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid910.callbacks.EventSink;
import com.beldario.appid910.callbacks.PairListener;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.objects.MyGeoPoint;
import com.beldario.appid910.start.MapUpdater;
import com.beldario.appid910.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BindHelper {
    /**
     * When non-null, loadRegionData returns this instead of reading the file.
     */
    Object cachedData = null;
    private MyPreferencesManager preferences;
    /**
     * Bounding box of the current map. Left and right are compared with longitude, bottom and top
     * with latitude; each stays 0 until a stored value parses.
     */
    private double leftBorder = 0d;
    private double bottomBorder = 0d;
    private double rightBorder = 0d;
    private double topBorder = 0d;

    private PairListener eventListener;

    public BindHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
        loadBorders();
    }

    /**
     * A null or empty stored string leaves the matching border at its current value, while an
     * unparsable string resets it to 0. Calling this again re-reads all four keys.
     */
    public void loadBorders() {
        String leftBorderStr = preferences.loadStringPreferences("map_border_left");
        String bottomBorderStr = preferences.loadStringPreferences("map_border_bottom");
        String rightBorderStr = preferences.loadStringPreferences("map_border_right");
        String topBorderStr = preferences.loadStringPreferences("map_border_top");

        if (leftBorderStr != null && !leftBorderStr.equals("")) {
            try {
                leftBorder = Double.parseDouble(leftBorderStr);
            } catch (NumberFormatException nfe) {
                leftBorder = 0d;
            }
        }

        if (bottomBorderStr != null && !bottomBorderStr.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottomBorderStr);
            } catch (NumberFormatException nfe) {
                bottomBorder = 0d;
            }
        }

        if (rightBorderStr != null && !rightBorderStr.equals("")) {
            try {
                rightBorder = Double.parseDouble(rightBorderStr);
            } catch (NumberFormatException nfe) {
                rightBorder = 0d;
            }
        }

        if (topBorderStr != null && !topBorderStr.equals("")) {
            try {
                topBorder = Double.parseDouble(topBorderStr);
            } catch (NumberFormatException nfe) {
                topBorder = 0d;
            }
        }
    }

    public void openRegion(EventSink eventSink, Activity activity, String regionAppId, String regionName, MyGeoPoint myGeoPoint, BindSource source) {
        String screenParam;
        // Each BindSource maps to one analytics label; Drawer, as the only remaining value, yields
        // "drawer click".
        if(source.equals(BindSource.BinderModule)){
            screenParam = "item click";
        }
        else if(source.equals(BindSource.MapBinding)){
            screenParam = "map click";
        }
        else if(source.equals(BindSource.Scheme)){
            screenParam = "scheme click";
        }
        else {
            screenParam = "drawer click";
        }

        // For example, a BinderModule click on id "abc" sends ("region", "item click", "ID =
        // abc").
        eventSink.sendEvent("region", screenParam, "ID = " + regionAppId);

        // The display name is stored per region id, and only when one is given, so a null name
        // keeps any name saved earlier.
        if (regionName != null) {
            preferences.saveStringPreferences("region_bind_activity_name_" + regionAppId, regionName);
        }
        preferences.saveStringPreferences("APP_ID", regionAppId);

        // Because this is a set, re-opening a region already recorded adds nothing; only new ids
        // grow it.
        Set<String> idSet = preferences.loadStringSet("region_click_id");
        if (idSet == null) {
            idSet = new HashSet<>();
        }
        idSet.add(regionAppId);
        preferences.saveStringSet("region_click_id", idSet);

        Intent i = new Intent(activity, StartActivity.class);
        i.putExtra("is_need_easymap_activity", true);
        i.putExtra("refresh_map", true);
        if(myGeoPoint!=null){
            i.putExtra("my_geo_point",myGeoPoint);
        }

        // Cached map data, when present, is applied before StartActivity starts; the cast requires
        // loadMapData to return a JSONObject.
        MapUpdater mapUpdater = new MapUpdater(activity, preferences, regionAppId);
        Object cachedMap = mapUpdater.loadMapData();
        if (cachedMap != null) {
            mapUpdater.updateMap((JSONObject) cachedMap);
        }
        activity.startActivity(i);
    }

    public void setEventListener(PairListener listener){
        this.eventListener = listener;
    }

    /**
     * Only the first box whose open interval contains the point counts. If it lacks a name or id,
     * the search stops without a callback, and later overlapping boxes are never checked.
     */
    public void findRegionAt(double lat, double lng, String dataFilePath) {


        Object data = loadRegionData(dataFilePath);

        if (data == null) {
            return;
        }

        // The file must hold a top-level JSON array of objects. Coordinates may be numbers or
        // numeric strings, since both go through toString and Double.valueOf; a non-numeric value
        // throws NumberFormatException out of this method.
        JSONArray arr = (JSONArray) data;

        int count = arr.size();
        for (int i = 0; i < count; i++) {
            JSONObject box = (JSONObject) arr.get(i);

            if (box == null) {
                continue;
            }
            Object leftValue = box.get("coordinate_1");
            Object bottomValue = box.get("coordinate_2");
            Object rightValue = box.get("coordinate_3");
            Object topValue = box.get("coordinate_4");

            if (leftValue == null || bottomValue == null || rightValue == null || topValue == null) {
                continue;
            }

            double leftBorder = Double.valueOf(leftValue.toString());
            double bottomBorder = Double.valueOf(bottomValue.toString());
            double rightBorder = Double.valueOf(rightValue.toString());
            double topBorder = Double.valueOf(topValue.toString());

            // Bounds are exclusive. With coordinate_1=10, coordinate_2=40, coordinate_3=20 and
            // coordinate_4=50, the point lat 45, lng 15 matches, but lng 10 on the edge does not.
            if (leftBorder < lng && rightBorder > lng && bottomBorder < lat && topBorder > lat) {
                Object nameTmp = box.get("name");
                if (nameTmp == null) {
                    return;
                }
                String name = nameTmp.toString();

                Object idTmp = box.get("id");
                if (idTmp == null) {
                    return;
                }
                String id = idTmp.toString();

                // Without a listener, a match is still found but reported to nobody.
                if(eventListener!=null){
                    eventListener.onPairReceived(name,id);
                }

                return;
            }
        }
    }

    private Object loadRegionData(String dataFilePath) {
        if (cachedData != null) {
            return cachedData;
        }

        String content = "";
        try {
            // The whole file is read into memory with the platform default charset. A read error
            // is logged and yields null, as does a parse error below.
            content = FileUtils.readFileToString(new File(dataFilePath));
        } catch (IOException e) {
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }

        JSONParser parser = new JSONParser();
        try {
            return parser.parse(content);
        } catch (ParseException pe) {
        }

        return null;
    }

    /**
     * Comparisons are strict, so a point on any edge is outside. While all four borders are still
     * 0, no point can be inside, since 0 < longitude < 0 never holds.
     */
    public boolean isInsideBorders(double latitude, double longitude) {
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);
        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);
        LogUtils.debug("BindHelper", "longitude: " + longitude);
        LogUtils.debug("BindHelper", "latitude: " + latitude);
        if (leftBorder < longitude && longitude < rightBorder && latitude > bottomBorder && latitude < topBorder) {
            return true;
        }
        return false;
    }

    public enum BindSource {
        BinderModule,
        MapBinding,
        Drawer,
        Scheme
    }
}
