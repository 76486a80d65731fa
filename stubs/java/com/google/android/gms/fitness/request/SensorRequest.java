/* Stand-in for Google Fit's SensorRequest: a live sensor subscription. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {

    private SensorRequest() {
    }

    public static class Builder {

        public Builder setDataSource(DataSource dataSource) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            return this;
        }

        /**
         * Google Fit's build needs a data source or type; this keeps neither.
         */
        public SensorRequest build() {
            return new SensorRequest();
        }
    }
}
