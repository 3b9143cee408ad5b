/*
 * Decides from the app id and from files on disk whether a map uses the v4 format.
 */
package com.beldario.appid910.helper;

import java.io.File;

public class V4Helper {

    private static final int V4_ID_LIMIT = 250;

    /**
     * Any id parsing to at most 250 counts, e.g. "120" gives true and "910" false; non-numeric ids
     * become -1 and give false.
     */
    public static boolean isMapMustV4(String appId) {
        if (appIdStrToInt(appId) != -1 && appIdStrToInt(appId) <= V4_ID_LIMIT)
            return true;
        return false;
    }

    public static boolean isV4Map(String appId, String path) {
        File mapFileV4 = new File(path + "offlineMap" + appId + "-gh/turn_costs");
        if (mapFileV4.exists())
            return true;
        return false;
    }

    private static int appIdStrToInt(String appId) {
        try {
            return Integer.parseInt(appId);
        } catch (Exception e) {
        }
        return -1;

    }
}
