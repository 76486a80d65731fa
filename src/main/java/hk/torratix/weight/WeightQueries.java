/*
 * Reads weight history from the Google Fit History API and turns it into readings and chart data.
 * Each read builds a DataReadRequest for TYPE_WEIGHT, blocks on the result for up to one minute,
 * then flattens every returned DataSet into a list of SpeedReading objects, storing kilograms
 * through setSpeed. The date-based path also moves each timestamp to the start of its day and
 * records label-to-millis pairs in the shared static dateMillis map. toDateLabels and
 * createWeightDataSets turn a reading list into matching x-axis labels and a single styled line
 * series.
 */
package hk.torratix.weight;

import android.content.Context;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import hk.torratix.R;
import hk.torratix.api.UnitType;
import hk.torratix.model2.SpeedReading;
import hk.torratix.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WeightQueries {

    /**
     * Filled only by parseWeightSetByDate, mapping a "dd/MM" label to the start-of-day millis it
     * came from. Being static, it keeps growing across calls and is never cleared here; insertion
     * order is kept, and a repeated label replaces the value but keeps its first position.
     */
    public static LinkedHashMap<String, Long> dateMillis = new LinkedHashMap<>();

    /******************************************* WEIGHT ********************************************/

    public static List<SpeedReading> readWeights(Long[] options, GoogleApiClient client) {
        // options holds start millis, end millis and the point limit in that order; a shorter
        // array throws ArrayIndexOutOfBoundsException, and a null element throws
        // NullPointerException on unboxing. The await below blocks the calling thread for up to
        // one minute, so callers must be on a worker thread.
        long start = (long) options[0];
        long end = (long) options[1];
        int limit = options[2].intValue();
        // read data
        DataReadRequest request = buildWeightRequest(start, end, TimeUnit.MILLISECONDS, limit);
        // parse results
        return parseWeights(Fitness.HistoryApi.readData(client, request).await(1L, TimeUnit.MINUTES));
    }

    /**
     * setLimit caps how many points come back, and enableServerQueries lets the read reach
     * server-side history as well as data on the device.
     */
    private static DataReadRequest buildWeightRequest(long start, long end, TimeUnit unit, int limit) {
        return new DataReadRequest.Builder()
                // DataType.TYPE_WEIGHT will return kilograms
                .read(DataType.TYPE_WEIGHT)
                .setTimeRange(start, end, unit)
                .setLimit(limit)
                .enableServerQueries()
                .build();
    }

    /**
     * Concatenates readings from every returned DataSet in result order; with no data sets the
     * result is an empty list, not null.
     */
    private static List<SpeedReading> parseWeights(com.google.android.gms.fitness.result.DataReadResult result) {
        List<SpeedReading> weights = new ArrayList<>();
        // parse result
        if (result.getDataSets().size() > 0) {
            for (DataSet d : result.getDataSets()) {
                weights.addAll(parseWeightSet(d));
            }
        }
        return weights;
    }

    private static List<SpeedReading> parseWeightSet(DataSet set) {
        List<SpeedReading> weights = new ArrayList<>();
        // iterate weights readings
        for (DataPoint dp : set.getDataPoints()) {
            SpeedReading weightReading = new SpeedReading();
            weightReading.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));
            // Each field of the point overwrites setSpeed in turn, so with several fields the last
            // one wins; TYPE_WEIGHT has a single weight field, giving one value per point.
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                weightReading.setSpeed(dp.getValue(field).asFloat());
                weightReading.setSource(UnitType.KG);
            }
            weights.add(weightReading);
        }
        return weights;
    }

    public static ArrayList<String> toDateLabels(List<SpeedReading> readings) {
        ArrayList<String> labels = new ArrayList<>();
        for (SpeedReading reading : readings) {
            // The "dd/MM" pattern drops the year. Label i belongs to reading i, matching the x
            // index that createWeightDataSets gives value i.
            labels.add(DateTimeUtils.reformatDate(reading.getTime(), "dd/MM"));
        }
        return labels;
    }

    /**
     * Precondition: n must not exceed weightsList.size(), otherwise get(i) throws. The activity
     * passes the label count, which equals the number of readings the values came from.
     */
    public static ArrayList<ILineDataSet> createWeightDataSets(Context context, int n, List<Integer> weightsList) {
        // create entries
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each value sits at x index i, which pairs it with label i of the LineData the caller
            // builds.
            entries.add(new BarEntry(weightsList.get(i), i));
        }
        // styling
        LineDataSet lineDataSet = new LineDataSet(entries, "Weight");
        lineDataSet.setLineWidth(4f);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setCircleSize(2f);
        lineDataSet.setDrawCubic(true);
        lineDataSet.setValueTextSize(7f);
        // The values are already whole numbers, so the cast only drops the trailing ".0": 72f is
        // drawn as "72".
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) value);
            }
        });
        // set color
        int primaryColor = context.getResources().getColor(R.color.primary);
        lineDataSet.setColor(primaryColor);
        lineDataSet.setCircleColor(primaryColor);
        // return data set
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);
        return dataSets;
    }

    /************************************** Weights by Date ****************************************/

    public static List<SpeedReading> readWeightsByDate(Object[] options, GoogleApiClient client) {
        // read data
        DataReadRequest request = buildDailyRequest((long) options[0], (long) options[1], TimeUnit.MILLISECONDS);
        // parse results
        return parseWeightsByDate(Fitness.HistoryApi.readData(client, request).await(1L, TimeUnit.MINUTES));
    }

    /**
     * Same as buildWeightRequest but with no setLimit, so the point count is not capped here.
     */
    private static DataReadRequest buildDailyRequest(long start, long end, TimeUnit unit) {
        return new DataReadRequest.Builder()
                // DataType.TYPE_WEIGHT will return kilograms
                .read(DataType.TYPE_WEIGHT)
                .setTimeRange(start, end, unit)
                .enableServerQueries()
                .build();
    }

    private static List<SpeedReading> parseWeightsByDate(com.google.android.gms.fitness.result.DataReadResult result) {
        List<SpeedReading> weights = new ArrayList<>();
        // parse result
        if (result.getDataSets().size() > 0) {
            for (DataSet d : result.getDataSets()) {
                // Readings from all data sets are merged in result order into one list.
                weights.addAll(parseWeightSetByDate(d));
            }
        }
        return weights;
    }

    private static List<SpeedReading> parseWeightSetByDate(DataSet set) {
        List<SpeedReading> weights = new ArrayList<>();
        // iterate weights readings
        for (DataPoint dp : set.getDataPoints()) {
            SpeedReading weightReading = new SpeedReading();
            // Moving to the start of the day gives every reading from one day the same time and
            // label. Each point still becomes its own reading, so a day with two weigh-ins yields
            // two entries.
            long time = DateTimeUtils.startOfDay(dp.getTimestamp(TimeUnit.MILLISECONDS));
            weightReading.setTime(time);
            String key = DateTimeUtils.reformatDate(time, "dd/MM");
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                weightReading.setSpeed(dp.getValue(field).asFloat());
                // Runs once per field, recording the day's label against its start-of-day millis
                // in the shared map.
                dateMillis.put(key, time);
                weightReading.setSource(UnitType.KG);
            }
            weights.add(weightReading);
        }
        return weights;
    }
}
