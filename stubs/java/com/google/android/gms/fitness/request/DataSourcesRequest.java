/* Stand-in for Google Fit's DataSourcesRequest: the sensor data types and source types sought. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

public final class DataSourcesRequest {

    private DataSourcesRequest() {
    }

    public static class Builder {

        public Builder setDataTypes(DataType... dataTypes) {
            return this;
        }

        public Builder setDataSourceTypes(int... dataSourceTypes) {
            return this;
        }

        public DataSourcesRequest build() {
            return new DataSourcesRequest();
        }
    }
}
