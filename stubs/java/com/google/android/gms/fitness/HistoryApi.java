/* Stand-in for Google Fit's History API: each app's history (every point inserted, of any data
 * type) lives in memory, kept per Application, so every Robolectric test starts empty. A read
 * returns the points of each type in the time range, oldest first; an aggregated read returns
 * one bucket per time slice of the range, each holding the slice's sums. */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class HistoryApi {

    private static final String[] NUTRIENTS = {Field.NUTRIENT_CALORIES, Field.NUTRIENT_TOTAL_FAT,
        Field.NUTRIENT_TOTAL_CARBS, Field.NUTRIENT_SUGAR, Field.NUTRIENT_PROTEIN};

    private final Map<Context, List<DataPoint>> histories = new WeakHashMap<>();

    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        history(client).addAll(dataSet.getDataPoints());
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        long start = request.getStartTime(MILLISECONDS);
        long end = request.getEndTime(MILLISECONDS);
        Iterator<DataPoint> points = history(client).iterator();
        while (points.hasNext()) {
            DataPoint point = points.next();
            long time = point.getTimestamp(MILLISECONDS);
            if ((request.deleteAllData() || request.getDataTypes().contains(point.getDataType()))
                && time >= start && time < end) {
                points.remove();
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(MILLISECONDS);
        long end = request.getEndTime(MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            List<DataPoint> points = points(client, type, start, end);
            // A limit keeps the latest points.
            int skip = request.getLimit() > 0 ? Math.max(0, points.size() - request.getLimit()) : 0;
            DataSet dataSet = dataSet(type);
            for (DataPoint point : points.subList(skip, points.size())) {
                dataSet.add(point);
            }
            dataSets.add(dataSet);
        }
        List<Bucket> buckets = new ArrayList<>();
        if (!request.getAggregates().isEmpty()) {
            long size = request.getBucketDuration(MILLISECONDS);
            for (long from = start; from < end; from += size) {
                long to = Math.min(from + size, end);
                List<DataSet> bucketSets = new ArrayList<>();
                for (Map.Entry<DataType, DataType> aggregate : request.getAggregates().entrySet()) {
                    bucketSets.add(aggregate(aggregate.getValue(), points(client, aggregate.getKey(), from, to), from));
                }
                // Each summed point is stamped only with its bucket's start, while Google Fit's
                // aggregated points carry the bucket's start and end as a time interval.
                buckets.add(new Bucket(from, to, bucketSets));
            }
        }
        return new PendingResult<>(new DataReadResult(dataSets, buckets, new Status(0)));
    }

    private List<DataPoint> history(GoogleApiClient client) {
        List<DataPoint> history = histories.get(client.getContext());
        if (history == null) {
            history = new ArrayList<>();
            histories.put(client.getContext(), history);
        }
        return history;
    }

    private List<DataPoint> points(GoogleApiClient client, DataType type, long start, long end) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : history(client)) {
            long time = point.getTimestamp(MILLISECONDS);
            if (point.getDataType().equals(type) && time >= start && time < end) {
                points.add(point);
            }
        }
        Collections.sort(points, new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint a, DataPoint b) {
                return Long.compare(a.getTimestamp(MILLISECONDS), b.getTimestamp(MILLISECONDS));
            }
        });
        return points;
    }

    private static DataSet dataSet(DataType type) {
        return DataSet.create(new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_DERIVED).build());
    }

    /**
     * One point of the aggregate type holding the sums of the points' fields (each nutrient
     * summed on its own); the meal type stays when all points share it, else it is unknown (0).
     * No points give an empty data set.
     */
    private static DataSet aggregate(DataType type, List<DataPoint> points, long time) {
        DataSet dataSet = dataSet(type);
        if (points.isEmpty()) {
            return dataSet;
        }
        DataPoint total = dataSet.createDataPoint().setTimestamp(time, MILLISECONDS);
        for (Field field : type.getFields()) {
            Value sum = total.getValue(field);
            if (field.getFormat() == Field.FORMAT_MAP) {
                for (String nutrient : NUTRIENTS) {
                    Float amount = null;
                    for (DataPoint point : points) {
                        Float value = point.getValue(field).getKeyValue(nutrient);
                        if (value != null) {
                            amount = (amount == null ? 0 : amount) + value;
                        }
                    }
                    if (amount != null) {
                        sum.setKeyValue(nutrient, amount);
                    }
                }
            } else if (field.equals(Field.FIELD_MEAL_TYPE)) {
                int meal = points.get(0).getValue(field).asInt();
                for (DataPoint point : points) {
                    if (point.getValue(field).asInt() != meal) {
                        meal = 0;
                    }
                }
                sum.setInt(meal);
            } else if (field.getFormat() == Field.FORMAT_INT32) {
                int count = 0;
                for (DataPoint point : points) {
                    count += point.getValue(field).asInt();
                }
                sum.setInt(count);
            } else if (field.getFormat() == Field.FORMAT_FLOAT) {
                float amount = 0;
                for (DataPoint point : points) {
                    amount += point.getValue(field).asFloat();
                }
                sum.setFloat(amount);
            }
        }
        dataSet.add(total);
        return dataSet;
    }
}
