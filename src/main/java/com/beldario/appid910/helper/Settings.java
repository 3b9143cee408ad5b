/*
 * Holds app-wide constants, namely analytics and ad keys, purchase product ids, feature switches,
 * the local database version and server base addresses, plus helpers that build download URLs and
 * database file names from the fixed app id. Static methods need no instance; the instance methods
 * take a Context, but getAppId ignores it and always returns the same constant.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid910.expansion.MapFileManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {
    private final static String TAG = "Settings";
    public final static String ADMOB_FOR_MAP = "YOUR_ADMOB_AD_UNIT_ID";
    public final static String FLURRY_GUIDE = "YOUR_FLURRY_API_KEY_GUIDE";
    public final static String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_API_KEY_GUIDE_SEPARATE";
	public final static String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_API_KEY_OFFLINE_MAPS";
	public final static String FLURRY_OFFLINE_MAPS_ALONE = "YOUR_FLURRY_API_KEY_OFFLINE_MAPS_ALONE";
	
    public final static String ANALYTICS_FOR_EASYMAP = "YOUR_ANALYTICS_ID_EASYMAP";
    public final static String ANALYTICS_FOR_SERVICES = "YOUR_ANALYTICS_ID_SERVICES";
    public final static String ANALYTICS_FOR_REMINDERS = "YOUR_ANALYTICS_ID_REMINDERS";
    public final static String ANALYTICS_FOR_GUIDE = "YOUR_ANALYTICS_ID_GUIDE";
    public final static String ANALYTICS_FOR_SHOW_COMPANY_INFO = "YOUR_ANALYTICS_ID_SHOW_COMPANY_INFO";
    public final static String ANALYTICS_FOR_TOURISTS = "YOUR_ANALYTICS_ID_TOURISTS";
    public final static String ANALYTICS_FOR_RESIDENTS = "YOUR_ANALYTICS_ID_RESIDENTS";
    public final static String ANALYTICS_FOR_TOURISTS_WITH_DATE = "YOUR_ANALYTICS_ID_TOURISTS_WITH_DATE";
    public final static String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "YOUR_ANALYTICS_ID_REMINDERS_CITY_GUIDES";
    public final static String ANALYTICS_FOR_SEPARATE_GUIDE = "YOUR_ANALYTICS_ID_SEPARATE_GUIDE";

    public final static String MAP_SKU = "offline_map_access910";
    public final static String MAP_SKU_SALE = "offline_map_access_sale";

    public final static boolean isUserCanChangeId = false;
    public final static int USER_DB_VERSION = 5;
    public final static boolean isEasyMap = true;
    public final static boolean SHOW_OFFLINE_MAP = true;
    public final static boolean isLoadImagesFromWeb = true;

    public final static String MAIN_URL = "http://mt.mapdata.example";

    public final static String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
    public final static String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";

    private final static String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";

    private final static String ID = "910";
    
    public final static String MAIN_URL2 = "http://api.mt.mapdata.example";

    /**
     * Appends the device's current language code and the given id, so the menu request follows the
     * system locale, e.g. an English device gives lang=en.
     */
    public static String getCenterMenuUrl(final String id) {
        return MAIN_URL2 + CENTER_MENU + Locale.getDefault().getLanguage() + "&appId=" + id;
    }

    /**
     * Built on MAIN_URL, not MAIN_URL2, with the app id as a path segment before main.sqlite.
     */
    public String getSqliteUrl(Context context) {
        return Settings.MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";
    }

    /**
     * Builds a throwaway MapFileManager with an empty zip-status callback only to ask it for the
     * "patch" expansion file name.
     */
    public String getDbFileName(Context context, String appName) {
        MapFileManager mapFileManager = new MapFileManager(context, getAppId(context), new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String path) {

            }
        };
        return mapFileManager.getAPKExpansionFiles("patch");
    }

    /**
     * Returns false when the text starts with main, one or more digits, one more character and
     * sqlite, e.g. "main910.sqlite" gives false and "patch.obb" gives true; ^ anchors only the
     * start, so text after sqlite still gives false.
     */
    public static boolean isDbPath(String path) {
        Pattern pattern = Pattern.compile("^main[0-9]+.sqlite");
        Matcher matcher = pattern.matcher(path);
        return !matcher.find();
    }

    /**
     * Gives "main910.sqlite" for the current id, a name for which isDbPath returns false.
     */
    public String getDbFileNameIfDbNotExisting(Context context) {
        return "main" + getAppId(context) + ".sqlite";
    }


    /**
     * The id is the constant, and each call logs it.
     */
    public String getAppId(Context context) {
        Log.d(TAG, "ID: " + ID);
    	return ID;
    }
}
