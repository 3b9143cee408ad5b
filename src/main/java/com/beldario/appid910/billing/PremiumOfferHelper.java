/*
 * Decides whether the free offline-routing limit applies and whether it is used up, reading the
 * paid and premium flags from Prefs and the try counter from MyPreferencesManager. shouldShowOffer
 * does more than answer: when its context is a ControlGlActivity, it opens the premium screen's
 * routing page itself before returning true.
 */
package com.beldario.appid910.billing;

import android.content.Context;

import com.beldario.appid910.activities.ControlGlActivity;
import com.beldario.appid910.helper.LangHelper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;

/**
 * The limit of free offline routing tries and the premium offer shown when they are used up.
 */
public class PremiumOfferHelper {

    /** The number of free tries (ControlGlActivity counts them). */
    private static final int FREE_TRIES = 5;
    /** The premium screen's page of offline routing. */
    private static final int ROUTING_PAGE = 1;

    /**
     * The try limit holds unless the app itself (Prefs.isAppPaid) or premium (Prefs.isPremium) was
     * bought; ControlGlActivity.checkOfflineLimit opens the premium screen for everyone the limit
     * holds for once the tries are used up. It is the same for every language.
     */
    public boolean isLimitActive(LangHelper langHelper) {
        return !Prefs.isAppPaid() && !Prefs.isPremium();
    }

    public boolean isPremium(Context context) {
        return Prefs.isPremium();
    }

    /**
     * True when the limit holds, the free tries are used up and premium is not bought; the offer
     * (the premium screen at the routing page) is then shown on the map screen.
     */
    public boolean shouldShowOffer(Context context, MyPreferencesManager preferences, LangHelper langHelper) {
        if (!isLimitActive(langHelper)) {
            return false;
        }
        // This is the counter ControlGlActivity keeps under this key. With FREE_TRIES at 5, counts
        // 0 to 4 still route for free, and a count of 5 or more triggers the offer.
        int count = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        if (count < FREE_TRIES) {
            return false;
        }
        // Any other context gets only the true result and has to show the offer itself.
        if (context instanceof ControlGlActivity) {
            ((ControlGlActivity) context).openOfflineMap(ROUTING_PAGE);
        }
        return true;
    }
}
