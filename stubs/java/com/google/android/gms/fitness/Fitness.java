/* Stand-in for Google Fit's Fitness entry point: the APIs a client is built with and their
 * stand-in implementations. */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {

    public static final Api<Api.ApiOptions> SENSORS_API = new Api<>();
    public static final Api<Api.ApiOptions> RECORDING_API = new Api<>();
    public static final Api<Api.ApiOptions> HISTORY_API = new Api<>();
    public static final Api<Api.ApiOptions> CONFIG_API = new Api<>();

    public static final SensorsApi SensorsApi = new SensorsApi();
    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final ConfigApi ConfigApi = new ConfigApi();
}
