/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which is not served. Its
 * trackers write what they are sent to android.util.Log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new object on each call, whereas the real getInstance returns one shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
