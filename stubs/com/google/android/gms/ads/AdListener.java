/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which is not served.
 * The stand-in ads only ever call onAdFailedToLoad.
 */
package com.google.android.gms.ads;

/**
 * Only two callbacks; the real listener also has onAdOpened, onAdClosed and onAdLeftApplication.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
