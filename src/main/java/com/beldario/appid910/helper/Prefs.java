/*
 * Gives typed, named access to the app's stored settings: purchase and premium state, price,
 * device id, units, routing mode, map style, map borders, per-app map dates and consent flags.
 * Each method maps one fixed key to a single read or write through PrefsIoUtil's string-key
 * methods, so every value lands in the same default preferences store. Getters return a fixed
 * default when the key was never written, and a getter sees a setter's value only when both use
 * the same key constant.
 */
package com.beldario.appid910.helper;

public class Prefs {

    private final static String UUID_PREF = "uuid_pref";
    /**
     * The paid flag is stored as a string, unlike the premium flag below, which is stored as an
     * int.
     */
    private final static String IS_APP_PAID = "is_offline_map_paid";
    private final static String IS_PREMIUM_PREF = "offline_map_access";
    private static final String PRICE_PREF = "price_pref";

    private static final String OFFLINE_MAP_NAME_PREF = "offline_map_name";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";

    private static final String IS_MILES = "is_miles";
    private static final String ROUTE_TYPE_PREF = "route_type";


    private static final String ADMOB_BANNER_PREF = "admob_number_banner";

    /**
     * Prefix for one key per app id: for appId "910" the key is the prefix followed by 910, so
     * dates for different ids never overwrite each other.
     */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";

    private static final String STYLE_FROM_WEB_REF = "style_level";
    private static final String STYLE_SAVED_LEVEL_REF = "saved_map_style_level";

    private static final String IS_TURN_ENABLED = "is_turn_enabled";
    private static String IS_POWER_DEVICE_PREF = "is_power_device";

    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";

    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";

    public static void setMapDateFromServer(String appId, String date) {
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX + appId, date);
    }

    public static String getMapDateFromServer(String appId) {
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX + appId, "");
    }

    public static String getOfflineMapName() {
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME_PREF, "");
    }

    public static void setDevicePower(boolean isPowerDevice) {
        PrefsIoUtil.setBoolean(IS_POWER_DEVICE_PREF, isPowerDevice);
    }

    /**
     * Defaults to true, so a device counts as powerful until setDevicePower(false) is stored.
     */
    public static boolean isDevicePower() {
        return PrefsIoUtil.getBoolean(IS_POWER_DEVICE_PREF, true);
    }

    /**
     * Reads a different key from setMapStyle and getSavedMapStyle, so saving a style never changes
     * this value; 0 when unset.
     */
    public static int getMapStyleFromWeb() {
        return PrefsIoUtil.getInt(STYLE_FROM_WEB_REF, 0);
    }

    public static void setMapStyle(int style) {
        PrefsIoUtil.setInt(STYLE_SAVED_LEVEL_REF, style);
    }

    public static int getSavedMapStyle() {
        return PrefsIoUtil.getInt(STYLE_SAVED_LEVEL_REF, 0);
    }

    /**
     * Raw stored value: "0" both when unset and when "0" was stored explicitly.
     */
    public static String isAppPaidString() {
        return PrefsIoUtil.getString(IS_APP_PAID, "0");
    }

    /**
     * Any stored string other than "0" counts as paid, e.g. "1" gives true, while an unset key
     * falls back to "0" and gives false.
     */
    public static boolean isAppPaid() {
        return !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    /**
     * true stores the foot route type; false, also the default, stands for the other type.
     */
    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    public static boolean isRouteTypeFoot() {
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(IS_MILES, false);
    }

    public static void setIsMiles(boolean isMiles) {
        PrefsIoUtil.setBoolean(IS_MILES, isMiles);
    }

    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getAdmobBanner() {
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }

    /**
     * Boxed return type, but never null, because the primitive read falls back to false.
     */
    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean isEnabled) {
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, isEnabled);
    }

    /**
     * Borders are kept as strings with an empty default, so callers must parse them and handle ""
     * before use.
     */
    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }

    public static void setPremium(int access) {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, access);
    }

    /**
     * Only the exact value 1 counts as premium: setPremium(0), setPremium(2) or an unset key all
     * give false.
     */
    public static boolean isPremium() {
        return PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0) == 1;
    }

    /**
     * The permission flag and the consent status below use separate keys and are not kept in step
     * here; a caller that changes one must set the other itself.
     */
    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean send) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, send);
    }

    public static int getAnalyticsConsentStatus() {
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }

    public static void setAnalyticsConsentStatus(int value) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, value);
    }

    public static void setTailorAdsStatus(int value) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, value);
    }

    public static int getTailorAdsStatus() {
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean value) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, value);
    }
}
