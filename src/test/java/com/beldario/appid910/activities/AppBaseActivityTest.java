/*
 * Checks the interstitial count that an ordinary screen, here FavoriteListActivity, keeps in the
 * "ads_counter" preference. Each start stores the count plus one, except that a start which finds
 * 5 wraps it to 1. That start also requests an ad, but only when "is_show_ads" is "1". The request
 * is seen only through the FlurryUtil log line that SearchGlActivityTest.logged scans.
 */
package com.beldario.appid910.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.map_module.FavoriteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Every fifth start of an ordinary screen asks for an interstitial, which the stand-in never fills. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseActivityTest {

    /**
     * Built on the Robolectric application, which is fresh for each test, so preference values
     * never carry over between tests.
     */
    private final MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());

    /**
     * Seeds the count, then takes the activity through create, start and resume. It drains the
     * main looper so that any posted ad request and its log line come before the assertions.
     */
    private void startWithCounter(int adsCounter) {
        prefs.saveIntPreferences("ads_counter", adsCounter);
        Robolectric.setupActivity(FavoriteListActivity.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyFifthStartRequestsAnInterstitialAndLogsItsNoFill() {
        prefs.saveStringPreferences("is_show_ads", "1");
        startWithCounter(4);
        // A count of 4 is below the trigger: no request is logged, and the count simply advances
        // from 4 to 5.
        assertFalse(SearchGlActivityTest.logged("event errors"));
        assertEquals(5, prefs.loadIntPreferences("ads_counter"));
        startWithCounter(5);
        // A count of 5 triggers the request, whose log line names the screen and the app id 910.
        // The count wraps to 1 instead of going on to 6.
        assertTrue(SearchGlActivityTest.logged("event errors {ad main=910: 3}"));
        assertEquals(1, prefs.loadIntPreferences("ads_counter"));

        // With ads off the count still runs round, and nothing is asked for.
        ShadowLog.reset();
        prefs.saveStringPreferences("is_show_ads", "0");
        startWithCounter(5);
        assertFalse(SearchGlActivityTest.logged("event errors"));
        assertEquals(1, prefs.loadIntPreferences("ads_counter"));
    }
}
