/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), which is not served. No ad
 * is ever filled, so the size is not kept.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Width and height are dropped; the real AdSize keeps them for getWidth and getHeight.
     */
    public AdSize(int width, int height) {
    }
}
