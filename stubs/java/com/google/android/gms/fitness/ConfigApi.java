/* Stand-in for Google Fit's Config API: keeps each app's custom data types in memory. */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataTypeCreateRequest;
import com.google.android.gms.fitness.result.DataTypeResult;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ConfigApi {

    private final Map<Context, Map<String, DataType>> customTypes = new WeakHashMap<>();

    /** A name already known answers the type created first. */
    public synchronized PendingResult<DataTypeResult> createCustomDataType(GoogleApiClient client, DataTypeCreateRequest request) {
        Map<String, DataType> types = types(client);
        // Any name is accepted here, while Google Fit requires a custom type's name to begin with
        // the app's package name.
        if (!types.containsKey(request.getName())) {
            types.put(request.getName(), new DataType(request.getName(), null, null,
                request.getFields().toArray(new Field[0])));
        }
        return new PendingResult<>(new DataTypeResult(new Status(0), types.get(request.getName())));
    }

    /** An unknown name answers FitnessStatusCodes.DATA_TYPE_NOT_FOUND (5003) and no type. */
    public synchronized PendingResult<DataTypeResult> readDataType(GoogleApiClient client, String dataTypeName) {
        DataType type = types(client).get(dataTypeName);
        return new PendingResult<>(new DataTypeResult(new Status(type == null ? 5003 : 0), type));
    }

    private Map<String, DataType> types(GoogleApiClient client) {
        Map<String, DataType> types = customTypes.get(client.getContext());
        if (types == null) {
            types = new HashMap<>();
            customTypes.put(client.getContext(), types);
        }
        return types;
    }
}
