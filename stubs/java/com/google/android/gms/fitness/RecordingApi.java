/* Stand-in for Google Fit's Recording API: keeps each app's subscriptions in memory. */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class RecordingApi {

    private final Map<Context, Set<DataType>> subscriptions = new WeakHashMap<>();

    /** A repeated subscription answers FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED (-5001). */
    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        Set<DataType> subscribed = subscriptions.get(client.getContext());
        if (subscribed == null) {
            subscribed = new HashSet<>();
            subscriptions.put(client.getContext(), subscribed);
        }
        // Only the subscription is remembered: no data is recorded into HistoryApi, unlike Google
        // Fit, which records the subscribed type in the background.
        return new PendingResult<>(new Status(subscribed.add(dataType) ? 0 : -5001));
    }
}
