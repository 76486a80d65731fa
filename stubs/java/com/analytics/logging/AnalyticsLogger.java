/* Stand-in for the analytics event logger: keeps the events logged in memory, sends nothing. */
package com.analytics.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsLogger {

    /**
     * The events logged, oldest first: each is its parameters plus "event" (its name), "timed",
     * and "ended" once endEvent ended a timed event.
     */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Map<String, String> event = parameters == null ? new HashMap<String, String>() : new HashMap<>(parameters);
        event.put("event", eventId);
        event.put("timed", String.valueOf(timed));
        events.add(event);
    }

    public static void endEvent(String eventId) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                Map<String, String> event = events.get(i);
                if (eventId.equals(event.get("event")) && "true".equals(event.get("timed")) && !event.containsKey("ended")) {
                    event.put("ended", "true");
                    return;
                }
            }
        }
    }
}
