/* Stand-in for Google Fit's DataReadRequest: the types to read or aggregate, the time range, the
 * bucket size and the limit. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final List<DataType> dataTypes;
    private final Map<DataType, DataType> aggregates;
    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;
    private final int limit;

    private DataReadRequest(Builder builder) {
        dataTypes = builder.dataTypes;
        aggregates = builder.aggregates;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
        limit = builder.limit;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    /** Each aggregated input type with the aggregate type it is read as. */
    public Map<DataType, DataType> getAggregates() {
        return aggregates;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    /** The number of latest points to read, 0 for all. */
    public int getLimit() {
        return limit;
    }

    public static class Builder {

        private final List<DataType> dataTypes = new ArrayList<>();
        private final Map<DataType, DataType> aggregates = new LinkedHashMap<>();
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private int limit;

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            aggregates.put(inputDataType, outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Google Fit rejects a limit that is not positive; this stub takes any.
         */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /** The stand-in history is both the device's and the cloud's. */
        public Builder enableServerQueries() {
            return this;
        }

        /**
         * Google Fit's build also needs at least one read or aggregated type and an end strictly
         * after the start, so it fails on an empty request or an equal end that this lets through.
         */
        public DataReadRequest build() {
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Invalid time range: " + startMillis + " to " + endMillis);
            }
            if (!aggregates.isEmpty() && bucketMillis <= 0) {
                throw new IllegalStateException("Aggregation needs a bucketing strategy");
            }
            return new DataReadRequest(this);
        }
    }
}
