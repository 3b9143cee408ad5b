package com.beldario.appid910.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.helper.PrefsIoUtil;

/**
 * Decides when a popup (rating prompt or promo) may cover the map. isPopUpShown stays true once
 * one was shown or an overlay was open on resume, so at most one popup opens per screen.
 */
public abstract class BasePopUpActivity extends InterstitialBaseActivity {
    protected boolean isPopUpShown = false;

    /**
     * The same default shared preferences that MyPreferencesManager uses; a missing key gives 0.
     */
    public static int loadIntPreferences(String key) {
        return PrefsIoUtil.getInt(key, 0);
    }

    public static void saveIntPreferences(String key, int value) {
        PrefsIoUtil.setInt(key, value);
    }

    public static boolean loadBooleanPreferences(String key) {
        return PrefsIoUtil.getBoolean(key, false);
    }

    /**
     * An overlay is a fragment added over the map with a back stack entry (direction form,
     * navigator, catalog, premium screen), or the open drawer.
     */
    protected boolean isOverlayOpen() {
        return fragmentManager.getBackStackEntryCount() > 0 || isDrawerOpen();
    }

    /**
     * No popup while the screen is closing or routing is under way (the route form opened or a
     * route shown).
     */
    protected boolean canShowPopUp() {
        return !isFinishing() && !routeActive;
    }

    protected boolean isMapReady() {
        return mapViewManager.isReady();
    }

    /**
     * Runs when the connection changes and when a popup is hidden: the map controls leave popup
     * mode, and the download control is offered only online while the offline map is missing.
     */
    protected void updateConnectionState() {
        mapViewManager.setPopUpMode(false);
        mapViewManager.setDownloadVisible(helper.isInternetAvailable() && !mapFileExists());
    }

    /**
     * The rating prompt's low marks: the user is thanked and not asked again.
     */
    public void onLowRating() {
        firebase.logEvent("set_mark_low", new Bundle());
        Toast.makeText(this, getString(R.string.thanks_for_rating), Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the popup; true when the user closed it (logged as popup_close).
     */
    public abstract void closePopUp(boolean closedByUser);

    public abstract void onInfoWindowHidden();
}
