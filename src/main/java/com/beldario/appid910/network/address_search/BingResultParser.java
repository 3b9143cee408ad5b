/*
 * Parses a Bing location search JSON string into AddressItem entries by following
 * resourceSets[0].resources and taking each resource's name and first geocode point. Input that is
 * null, empty or not valid JSON returns null. Valid JSON without that structure returns an empty
 * list. Results whose coordinates fall outside the map are dropped, while results with no usable
 * coordinates are kept as address-only items.
 */
package com.beldario.appid910.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.map_module.MapHelper;
import com.beldario.appid910.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {
    private static final String LOG_TAG = "BingRequestListener";
    
    public ArrayList<AddressItem> parseBingAddress(String json) {
        if (json == null || json.equals(""))
            return null;
                
        ArrayList<AddressItem> resultList = new ArrayList<AddressItem>();
        
       JsonParser parser = new JsonParser();
       JsonElement element = null;
       try {
           element = parser.parse(json);
       } catch(JsonSyntaxException e) {
           element = null;
       }
       if (element == null)
           return null;
       
       JsonObject jsonObject  = element.getAsJsonObject();
       if (jsonObject == null)
           return resultList;
       Log.d(LOG_TAG, "json= " + jsonObject);
       
       JsonArray resourceSets = jsonObject.getAsJsonArray("resourceSets");
       if (resourceSets == null || resourceSets.size() <= 0)
           return resultList;
       
       // Only the first resource set is read; any further sets are ignored.
       JsonObject resourceSet  = resourceSets.get(0).getAsJsonObject();
       if (resourceSet == null)
           return resultList;
       
       JsonArray resources = resourceSet.getAsJsonArray("resources");
       if (resources == null || resources.size() <= 0)
           return resultList;
       
       resultList = new ArrayList<AddressItem>();
       
       AddressItem item;
       JsonObject resourcesItem;
       // Results keep the order of the resources array.
       for (int i = 0; i < resources.size(); i++) {
           item = new AddressItem();
           resourcesItem = resources.get(i).getAsJsonObject();
           LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);
           
           item.setAddress(resourcesItem.get("name").getAsString());
           
           JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");
           // A resource without geocode points is still kept, as an item with only an address.
           if (geocodePoints == null || geocodePoints.size() == 0) {
               resultList.add(item);
               continue;
           }
              
           JsonObject geocodePoint = geocodePoints.get(0).getAsJsonObject();
           JsonArray coordinates = geocodePoint.getAsJsonArray("coordinates");
           LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);
           
           // The coordinates array is read as [latitude, longitude]. If it has fewer than two
           // values, the item is kept without coordinates.
           if (coordinates != null && coordinates.size() > 1) {
               double latitude = coordinates.get(0).getAsDouble();
               double longitude = coordinates.get(1).getAsDouble();
               // If MapHelper.isPointInMap returns false, the whole item is skipped. A missing
               // point, by contrast, keeps the item.
               if (MapHelper.isPointInMap(latitude, longitude)) {
                   LogUtils.debug(LOG_TAG, "Point on map");
                   item.setLatitude(latitude);
                   item.setLongitude(longitude);
               } else {                   
                   continue;
               }
           }
           
           resultList.add(item);
       }
       
       return resultList;
    }
}
