/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served.
 * The stand-in ad views never fill an ad, so a request keeps nothing of what the app puts in.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Arguments are dropped here; the real builder keeps them in the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
