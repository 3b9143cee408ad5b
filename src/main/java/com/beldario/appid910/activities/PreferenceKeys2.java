package com.beldario.appid910.activities;

import android.os.Bundle;

/**
 * Holds only preference key names; onCreate adds nothing to the superclass.
 */
abstract public class PreferenceKeys2 extends InterstitialBaseActivity {
    public static String SAVED_PATH_JSON_KEY = "saved_path_json";
    public static String IS_TLKIT_ON_KEY = "is_tlkit_on";
    public static String IS_TRACKER_NEW_AB_CHECKED_KEY = "is_tracker_new_ab_checked";
    public static String IS_TRACKER_FIRST_ON_KEY = "is_tracker_first_on";
    public static String TRACKER_ACTIVE = "tracker_active";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
