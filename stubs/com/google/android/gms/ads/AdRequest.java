/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served.
 * It only holds what the app puts in; the stand-in ad views never fill an ad.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> keywords;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
        networkExtras = builder.networkExtras;
    }

    @Override
    public String toString() {
        return "AdRequest{keywords=" + keywords + ", extras=" + networkExtras + "}";
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();
        private final List<String> keywords = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
