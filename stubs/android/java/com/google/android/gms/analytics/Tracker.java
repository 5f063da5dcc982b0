// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (not served): logs each screen
// view it is sent (tag "Tracker", e.g. "screen view: Storefront").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, params.get("&t") + ": " + screenName + " (" + trackingId + ")");
    }
}
