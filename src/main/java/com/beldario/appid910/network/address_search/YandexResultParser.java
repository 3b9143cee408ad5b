/*
 * Parses a Yandex geocoder JSON string into AddressItem entries by walking
 * response.GeoObjectCollection.featureMember and reading each GeoObject's geocoder text and Point
 * position. Null, empty or unparseable input returns null, and JSON without that path returns an
 * empty list. Members whose point falls outside the map are left out. Members with no Point or no
 * pos are kept with only their address.
 */
package com.beldario.appid910.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid910.map_module.MapHelper;
import com.beldario.appid910.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {
    private static final String LOG_TAG = "YandexResultParser";
    
    public ArrayList<AddressItem> parseYandexAddress(String json) {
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
       
       JsonObject responseObject  = element.getAsJsonObject();
       if (responseObject == null)
           return resultList;
       
       Log.d(LOG_TAG, "json= " + responseObject);
       
       JsonObject responseElement = responseObject.getAsJsonObject("response");
       if (responseElement == null)
           return resultList;
       
       JsonObject geoObjectCollection  = responseElement.getAsJsonObject("GeoObjectCollection");
       if (geoObjectCollection == null)
           return resultList;
       
       JsonArray featureMember = geoObjectCollection.getAsJsonArray("featureMember");
       if (featureMember == null)
           return resultList;
       
       resultList = new ArrayList<AddressItem>();
       
       AddressItem item;
       JsonObject objectMember;
       for (int i = 0; i < featureMember.size(); i++) {
           // Members without a GeoObject are skipped before any item is created.
           objectMember = featureMember.get(i).getAsJsonObject();
           if (objectMember == null)
               continue;
           
           objectMember = objectMember.getAsJsonObject("GeoObject");
           if (objectMember == null)
               continue;
           
           item = new AddressItem();
        
           JsonObject metaDataProperty = objectMember.getAsJsonObject("metaDataProperty");
           // The address is set only when metaDataProperty.GeocoderMetaData.text exists; otherwise
           // no address is set on the item.
           if (metaDataProperty != null) {
               JsonObject geoCoderMetaData = metaDataProperty.getAsJsonObject("GeocoderMetaData");
               if (geoCoderMetaData != null && geoCoderMetaData.has("text"))
                   item.setAddress(geoCoderMetaData.get("text").getAsString());
           }
           
           JsonObject point = objectMember.getAsJsonObject("Point");
           if (point != null) {
               String pos = point.has("pos") ? point.get("pos").getAsString() : null;
               if (pos != null) {
                   String strLong = "";
                   String strLat = "";
                   boolean spaceIsFound = false;
                   // Splits pos at the space, because pos lists longitude first. Characters before
                   // the first space form the longitude, and every non-space character after it
                   // forms the latitude. For example, "37.62 55.75" gives strLong "37.62" and
                   // strLat "55.75".
                   for (int k = 0; k < pos.length(); k++) {
                       char currentSymbol = pos.charAt(k);
                       if (currentSymbol == ' ') {
                           spaceIsFound = true;
                       } else {
                           if (!spaceIsFound) {
                               strLong += currentSymbol;
                           } else {
                               strLat += currentSymbol;
                           }
                       }
                   }
                   Log.d(LOG_TAG, "longitudeString= " + strLong);
                   Log.d(LOG_TAG, "latitudeString= " + strLat);
                   
                   double latitude = 0;
                   // A part that fails to parse stays 0 instead of aborting the item. For example,
                   // when pos has no space, the latitude string is empty and stays 0.
                   try {
                       latitude = Double.parseDouble(strLat);
                   } catch(NumberFormatException e) {/*NOP*/}
                   double longitude = 0;
                   try {
                       longitude = Double.parseDouble(strLong);
                   } catch(NumberFormatException e) {/*NOP*/}
                   
                   // A point outside the map drops the whole member, so unlike a missing Point
                   // this item never reaches the list.
                   if (MapHelper.isPointInMap(latitude, longitude)) {
                       item.setLatitude(latitude);
                       item.setLongitude(longitude);
                   } else {                   
                       continue;
                   }
               }
           }    
           // Items keep the featureMember order.
           resultList.add(item);
       }
       
       return resultList;
    }
}
