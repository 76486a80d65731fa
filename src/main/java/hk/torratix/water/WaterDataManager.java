/*
 * Reads water intake entries from the Google Fit history for a time range and shapes them for
 * display. readWaterRecords builds a read request for the custom water data type, blocks for the
 * result, and flattens every returned data set into ActivityEntry objects that each hold a
 * timestamp and a millilitre amount. formatTimes and formatDates turn those entries into hour or
 * day labels in the same order. buildBarDataSets turns a list of amounts into one bar chart data
 * set, and waterTargetMl derives a daily goal from body weight.
 */
package hk.torratix.water;

import android.content.Context;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import hk.torratix.R;
import hk.torratix.api.UnitType;
import hk.torratix.model2.ActivityEntry;
import hk.torratix.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WaterDataManager {

    /**
     * Daily target in millilitres when no weight is known. HourlyAlarmService also falls back to
     * this value when no target has been stored.
     */
    public static final Integer DEFAULT_TARGET = 2000;
    public static final Integer PROGRESS_HEADROOM_PERCENT = 20;
    /**
     * 25 ml of daily water per kilogram of body weight. waterTargetMl converts a weight to
     * millilitres with this factor.
     */
    public static final Integer ML_PER_KG = 25;
    /**
     * Field of the custom water data type below; parseDataSet reads its value from each data point
     * with asInt().
     */
    public static Field waterField = new Field("HK_WATER", 1);
    /**
     * The data type that buildReadRequest asks the History API for, built with the single field
     * above.
     */
    public static DataType waterDataType = new DataType("hk.torratix.water",
            null,null,waterField);
    /**
     * startEndTimes must hold the start at index 0 and the end at index 1, both in epoch
     * milliseconds. The await blocks the calling thread for up to one minute while the History API
     * answers, so callers run this off the main thread.
     */
    public static List<ActivityEntry> readWaterRecords(Long[] startEndTimes,
                                                 GoogleApiClient googleApiClient) {
        DataReadRequest readRequest = buildReadRequest(
                startEndTimes[0], startEndTimes[1], TimeUnit.MILLISECONDS);
        return extractRecords(com.google.android.gms.fitness.Fitness.HistoryApi
                .readData(googleApiClient, readRequest)
                .await(1l, TimeUnit.MINUTES));
    }

    private static DataReadRequest buildReadRequest(long startTime,
                                                         long endTime, TimeUnit timeUnit) {
        return new DataReadRequest.Builder()
                .read(waterDataType)
                .setTimeRange(startTime, endTime, timeUnit)
                .build();
    }

    /**
     * Concatenates the entries of every returned data set in the order the result lists them. A
     * result with no data sets yields an empty list, not null.
     */
    private static List<ActivityEntry> extractRecords
            (com.google.android.gms.fitness.result.DataReadResult dataReadResult) {
        List<ActivityEntry> waterRecords = new ArrayList<>();
        if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                waterRecords.addAll(parseDataSet(dataSet));
            }
        }
        return waterRecords;
    }

    /**
     * Maps each data point to one ActivityEntry: the time is the point's timestamp in
     * milliseconds, the amount goes in through setType as an int, and the unit is set to
     * millilitres. The inner loop writes once per field of the point's type, so if a type had
     * several fields, the last one's value would remain.
     */
    private static List<ActivityEntry> parseDataSet(DataSet dataSet) {
        List<ActivityEntry> waterLogRecords = new ArrayList<>();
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            ActivityEntry waterRecord = new ActivityEntry();
            waterRecord.setTime(dataPoint.getTimestamp(TimeUnit.MILLISECONDS));
            for (Field field : dataPoint.getDataType().getFields()) {
                waterRecord.setType(dataPoint.getValue(field).asInt());
                waterRecord.setActivity(UnitType.ML);
            }
            waterLogRecords.add(waterRecord);
        }
        return waterLogRecords;
    }

    /**
     * Produces one 24-hour "HH:mm" label per record, in record order, so label i belongs to record
     * i. An empty list gives an empty result.
     */
    public static ArrayList<String> formatTimes(List<ActivityEntry> waterLogRecords) {
        ArrayList<String> labels = new ArrayList<>();
        for (ActivityEntry waterRecord : waterLogRecords) {
            labels.add(DateTimeUtils.
                    formatMillis(waterRecord.getTime(), "HH:mm"));
        }
        return labels;
    }

    /**
     * Works like formatTimes but with "dd/MM" day labels, again one per record in the same order.
     */
    public static ArrayList<String> formatDates(List<ActivityEntry> waterLogRecords) {
        ArrayList<String> labels = new ArrayList<>();
        for (ActivityEntry waterRecord : waterLogRecords) {
            labels.add(DateTimeUtils.
                    formatMillis(waterRecord.getTime(), "dd/MM"));
        }
        return labels;
    }

    /**
     * waterAmounts must hold at least count values, or get() throws
     * IndexOutOfBoundsException. Each value becomes one bar, with its index as the x position.
     */
    public static ArrayList<IBarDataSet> buildBarDataSets(Context context,int count,
                                                               List<Integer> waterAmounts) {
        ArrayList<BarEntry> entries= new ArrayList<>();
        for (int i=0;i<count;i++) {
            // The cast unboxes the Integer, so a null element throws NullPointerException.
            entries.add(new BarEntry((int)waterAmounts.get(i),i));
        }
        BarDataSet dataSet = new BarDataSet(entries,"Water Intake");
        // Fewer bars get wider gaps. The space is (10 - n) * 10 percent, so one bar gives 90, five
        // give 50 and eight give 20. Above eight bars, the library's default spacing stays.
        if(entries.size() <= 8){
            dataSet.setBarSpacePercent((10 - entries.size())*10);
        }
        // Bar labels show whole millilitres by truncating the float toward zero, so 250.7 prints
        // as "250".
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) v);
            }
        });
        dataSet.setColor(context.getResources().
                getColor(R.color.primary));


        // The chart takes a list of data sets, and this method always returns exactly one.
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();

        dataSets.add(dataSet);
        return (dataSets);
    }

    /**
     * A null input falls back to the 2000 ml default target. Otherwise the result is the weight in
     * kilograms times 25, rounded: 3.5 kg gives 87.5, which becomes 88.
     */
    public static int waterTargetMl(Float weightKg) {
        if(weightKg == null) {
            return DEFAULT_TARGET;
        } else {
            return Math.round(weightKg * ML_PER_KG);
        }
    }
}
