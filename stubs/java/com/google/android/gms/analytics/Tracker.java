/* Stand-in for Google Analytics' Tracker: adds its parameters (tracking id, screen name) to each
 * hit and keeps the hit in its GoogleAnalytics. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    /** Nothing is reported from a host; the setting changes no hit. */
    public void enableExceptionReporting(boolean enable) {
    }

    /** Nothing is reported from a host; the setting changes no hit. */
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    /** Nothing is reported from a host; the setting changes no hit. */
    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        analytics.hits.add(sent);
    }
}
