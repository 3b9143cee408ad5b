package com.beldario.appid910.activities;

import android.os.Bundle;

import com.beldario.appid910.helper.AdmobUtil;
import com.beldario.appid910.helper.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The map screen's interstitial ad: loaded when the screen is created, under the same rules as
 * AppBaseActivity's ("is_show_ads" of "1" and no offline map access), never for premium users,
 * and shown as soon as it has loaded.
 */
public abstract class InterstitialBaseActivity extends DirectionsActivity {

    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInterstitial();
    }

    private void loadInterstitial() {
        String isShowAds = preferences.loadStringPreferences("is_show_ads");
        String admobNumber = preferences.loadStringPreferences("admob_number");
        int isOfflineMapAccess = preferences.loadIntPreferences("offline_map_access");

        if (!isShowAds.equals("1") || isOfflineMapAccess != 0 || Prefs.isPremium()) {
            return;
        }

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(admobNumber);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                sendEvent("errors", "ad map", appId + ": " + errorCode);
            }
        });
        interstitial.loadAd(AdmobUtil.getRequest());
    }

    private void displayInterstitial() {
        if (!isFinishing() && interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
