/* Stand-in for Google Analytics' GoogleAnalytics: one per Application; keeps every hit its
 * trackers send in memory (hits), and sends nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleAnalytics {

    private static final Map<Context, GoogleAnalytics> instances = new WeakHashMap<>();

    /** The hits sent, oldest first: the tracker's parameters and the hit's ("&t", "&ec", ...). */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        GoogleAnalytics analytics = instances.get(context.getApplicationContext());
        if (analytics == null) {
            analytics = new GoogleAnalytics();
            instances.put(context.getApplicationContext(), analytics);
        }
        return analytics;
    }

    /** Hits are kept, not dispatched. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Hits are kept, not dispatched. */
    public void dispatchLocalHits() {
    }
}
