/*
 * Hands out one of three Bing Maps keys, chosen at random on each call.
 */
package com.beldario.appid910.helper;

import java.util.Random;

public class BingKeys {

    static String[] keys = new String[]{
            "YOUR_BING_MAPS_KEY_1",
            "YOUR_BING_MAPS_KEY_2",
            "YOUR_BING_MAPS_KEY_3"
    };
    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";


    public static String getKey() {
        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();
        // nextInt(max - min + 1) yields 0 to max - min, so randInt(0, 2) calls nextInt(3) and
        // returns 0, 1 or 2, each a valid index of keys.
        return rand.nextInt((max - min) + 1) + min;
    }
}
