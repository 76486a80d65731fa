/* Stand-in for Google Fit's OnDataPointListener: gets the live points of a sensor. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {

    void onDataPoint(DataPoint dataPoint);
}
