/*
 * Stand-in for Google Mobile Ads' AdMobAdapter (com.google.ads.mediation.admob), which is not
 * served. The app names its class to key the extras of an ad request.
 */
package com.google.ads.mediation.admob;

/**
 * Only the class name is kept here; the real adapter holds the code that loads AdMob ads.
 */
public final class AdMobAdapter {
}
