/*
 * Shows the user's weight and BMI history as two line charts and opens the weight logger from a
 * button. Once the API client connects, onConnected computes a twelve-month window and starts one
 * background task per chart with that window and a 15-point limit. Each task reads history from
 * Google Fit off the main thread and turns data points into reading objects; then, on the main
 * thread, it builds labels and a styled line series before showing its chart. Weight values are
 * kept in weightValues for the chart, while BMI values are collected into bmiValues during parsing
 * and read back by index when the BMI series is built.
 */
package hk.torratix.weight;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Value;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.api.UnitType;
import hk.torratix.fitness.FitnessManager;
import hk.torratix.model2.HeartRateSample;
import hk.torratix.model2.SpeedReading;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WeightTrackerActivity extends BaseActivity {

    private LineChart weightChart;
    private LineChart bmiChart;
    /**
     * Whole-kilogram values, rebuilt on the main thread each time weight readings arrive.
     */
    private List<Integer> weightValues;
    /**
     * Written on the background thread by parseBmi and parseBmiSet and read on the main thread by
     * createBmiDataSets. parseBmi replaces the list at the start of every load, so it holds only
     * the latest load's values.
     */
    private List<Float> bmiValues;
    private String[] navItems;
    private TypedArray navIcons;

    /******************************* Activity lifecycle methods ************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init activity
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_weight_tracker);

        weightChart = (LineChart) findViewById(R.id.weight_chart);
        bmiChart = (LineChart) findViewById(R.id.bmi_chart);
        // set up navigation drawer
        navItems = getResources().getStringArray(R.array.nav_drawer_items);
        navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        setupDrawer(navItems, navIcons);
        NavDrawerHelper.setup(this);
        trackScreenView("WeightTracker");
    }

    /****************************************** Events *********************************************/

    public void onAddWeight(View v) {
        startActivity(new Intent(this, WeightLoggerActivity.class));
    }

    /******************************* Internal methods **********************************************/


    @Override
    public void onConnected(Bundle options) {
        Calendar date = DateTimeUtils.tomorrowStart();
        // extract charts bounds
        long end = date.getTimeInMillis();
        // The start is twelve calendar months before the end. For example, an end of 00:00 on 16
        // June gives a start of 00:00 on 16 June of the previous year.
        date.add(Calendar.MONTH, -12);
        long start = date.getTimeInMillis();
        // load in background
        new WeightLoadTask().execute(new Long[]{start, end, 15L});
        // Both tasks get a Long[] so that doInBackground can cast params back. The 15 becomes the
        // setLimit point cap of each read.
        new BmiLoadTask().execute(new Long[]{start, end, 15L});
    }

    /**
     * Runs only from WeightLoadTask.doInBackground, off the main thread. Options must hold at
     * least three Longs in the order onConnected builds them.
     */
    private List<SpeedReading> loadWeights(Long... options) {
        long start = (long) options[0];
        long end = (long) options[1];
        int limit = options[2].intValue();
        // read data
        DataReadRequest request = buildWeightRequest(start, end, TimeUnit.MILLISECONDS, limit);
        // parse results
        return parseWeights(Fitness.HistoryApi.readData(getApiClient(), request).await(1L, TimeUnit.MINUTES));
    }

    /**
     * Reads TYPE_WEIGHT points capped at limit and lets the read reach server-side history as well
     * as local data.
     */
    private DataReadRequest buildWeightRequest(long start, long end, TimeUnit unit, int limit) {
        return new DataReadRequest.Builder()
                // DataType.TYPE_WEIGHT will return kilograms
                .read(DataType.TYPE_WEIGHT)
                .setTimeRange(start, end, unit)
                .setLimit(limit)
                .enableServerQueries()
                .build();
    }

    /**
     * Flattens all data sets into one list in result order; the list is empty when none came back.
     */
    private List<SpeedReading> parseWeights(com.google.android.gms.fitness.result.DataReadResult result) {
        List<SpeedReading> weights = new ArrayList<>();
        // parse result
        if (result.getDataSets().size() > 0) {
            for (DataSet d : result.getDataSets()) {
                weights.addAll(parseWeightSet(d));
            }
        }
        return weights;
    }

    private List<SpeedReading> parseWeightSet(DataSet set) {
        List<SpeedReading> weights = new ArrayList<>();
        // iterate weights readings
        for (DataPoint dp : set.getDataPoints()) {
            SpeedReading weightReading = new SpeedReading();
            weightReading.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));
            // Only the last field's value is kept per point, and the unit tag is always KG.
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                weightReading.setSpeed(dp.getValue(field).asFloat());
                weightReading.setSource(UnitType.KG);
            }
            weights.add(weightReading);
        }
        return weights;
    }

    /**
     * Same flow as loadWeights, but for the BMI data type from FitnessManager. As a side effect,
     * parseBmi refills bmiValues, which the BMI chart depends on.
     */
    private List<HeartRateSample> loadBmi(Long... options) {
        long start = (long) options[0];
        long end = (long) options[1];
        int limit = options[2].intValue();
        // read data
        DataReadRequest request = buildBmiRequest(start, end, TimeUnit.MILLISECONDS, limit);
        // parse result
        return parseBmi(Fitness.HistoryApi.readData(getApiClient(), request).await(1L, TimeUnit.MINUTES));
    }

    /**
     * No enableServerQueries here, so unlike the weight read this request is not extended to the
     * server.
     */
    private DataReadRequest buildBmiRequest(long start, long end, TimeUnit unit, int limit) {
        return new DataReadRequest.Builder()
                // BMI readings in kg/m2
                .read(FitnessManager.bmiDataType)
                .setTimeRange(start, end, unit)
                .setLimit(limit)
                .build();
    }

    private List<HeartRateSample> parseBmi(com.google.android.gms.fitness.result.DataReadResult result) {
        List<HeartRateSample> readings = new ArrayList<>();
        // Reset before parsing so values from an earlier load never mix with this one; it must
        // stay ahead of the parseBmiSet loop.
        bmiValues = new ArrayList<>();
        // parse result
        if (result.getDataSets().size() > 0) {
            for (DataSet d : result.getDataSets()) {
                readings.addAll(parseBmiSet(d));
            }
        }
        return readings;
    }

    /**
     * Adds to bmiValues one entry per field rather than one per point. createBmiDataSets later
     * reads it by index.
     */
    private List<HeartRateSample> parseBmiSet(DataSet set) {
        List<HeartRateSample> readings = new ArrayList<>();
        // iterate readings
        for (DataPoint dp : set.getDataPoints()) {
            HeartRateSample reading = new HeartRateSample();
            reading.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                Value value = dp.getValue(field);
                // The reading keeps only the last field's value through setBpm, and KG_PM2 tags
                // its unit.
                reading.setBpm(value.asFloat());
                reading.setSource(UnitType.KG_PM2);
                bmiValues.add(value.asFloat());
            }
            readings.add(reading);
        }
        return readings;
    }

    /**
     * Same "dd/MM" labelling as WeightQueries.toDateLabels, but for BMI samples; label i pairs
     * with x index i.
     */
    private ArrayList<String> toDateLabels(List<HeartRateSample> readings) {
        ArrayList<String> labels = new ArrayList<>();
        for (HeartRateSample reading : readings) {
            labels.add(DateTimeUtils.reformatDate(reading.getTime(), "dd/MM"));
        }
        return labels;
    }

    /**
     * n is the label count, that is, the number of readings; bmiValues must hold at least n values
     * or get(i) throws. With one field per point the two counts match, and value i belongs to
     * reading i.
     */
    private ArrayList<ILineDataSet> createBmiDataSets(int n) {
        // create entries
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            entries.add(new BarEntry(bmiValues.get(i), i));
        }
        // styling
        LineDataSet lineDataSet = new LineDataSet(entries, "BMI");
        lineDataSet.setLineWidth(4f);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setCircleSize(2f);
        lineDataSet.setDrawCubic(true);
        lineDataSet.setValueTextSize(7f);
        // Truncates rather than rounds, so a BMI of 24.8 is labelled "24".
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) value);
            }
        });
        // color
        int primaryColor = this.getApplicationContext().getResources().getColor(R.color.primary);
        lineDataSet.setColor(primaryColor);
        lineDataSet.setCircleColor(primaryColor);
        // return data set
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);
        return dataSets;
    }

    /**
     * Loads weights in the background and shows them
     * on the weight chart.
     */
    private class WeightLoadTask extends AsyncTask {
        /**
         * The cast works only because onConnected hands a Long[] as the whole varargs array.
         * Passing three separate Longs would make params an Object[] and throw ClassCastException.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeights((Long[]) params);
        }

        // executed in the main thread
        @Override
        protected void onPostExecute(Object result) {
            // Unchecked cast: result is whatever fetchWeights returned, which is a
            // List<SpeedReading>.
            showWeights((List<SpeedReading>) result);
        }

        protected List<SpeedReading> fetchWeights(Long... options) {
            return loadWeights(options);
        }

        /**
         * To run on UI thread
         * Get readings in background, populate them in foreground
         */
        protected void showWeights(final List<SpeedReading> readings) {
            super.onPostExecute(readings);
            // onPostExecute already runs on the main thread, so runOnUiThread runs the Runnable
            // straight away instead of posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result leaves the chart untouched, with whatever visibility the
                    // layout gives it.
                    if (readings.size() > 0) {
                        weightValues = new ArrayList<>();
                        for (SpeedReading s : readings) {
                            // intValue drops the fraction before values reach the chart: 72.9 kg
                            // becomes 72.
                            weightValues.add(s.getSpeed().intValue());
                        }
                        // create view data set
                        ArrayList<String> labels = WeightQueries.toDateLabels(readings);
                        // Labels and entries both come from the same readings list, so their
                        // counts match and createWeightDataSets stays within weightValues.
                        LineData data = new LineData(labels,
                                WeightQueries.createWeightDataSets(getApplicationContext(), labels.size(), weightValues));
                        // show chart
                        weightChart = ChartStyler.styleLineChart(weightChart);
                        weightChart.setVisibility(View.VISIBLE);
                        weightChart.setData(data);
                        weightChart.animateXY(1500, 1500);
                        weightChart.setPinchZoom(false);
                        // A minimum scale of 1, with pinch and double-tap zoom turned off, keeps
                        // the chart at its full, unzoomed view.
                        weightChart.setScaleMinima(1f, 1f);
                        weightChart.setDoubleTapToZoomEnabled(false);
                        weightChart.setDescription("");
                        weightChart.invalidate();
                        weightChart.setDrawGridBackground(false);
                    }
                }
            });
        }
    }

    /**
     * Loads BMI readings in the background and shows them
     * on the BMI chart.
     */
    private class BmiLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Relies on onConnected passing a single Long[], exactly as the weight task does.
            return fetchBmi((Long[]) params);
        }

        // executed in the main thread
        @Override
        protected void onPostExecute(Object result) {
            // Unchecked cast of the list that fetchBmi returned.
            showBmi((List<HeartRateSample>) result);
        }

        protected List<HeartRateSample> fetchBmi(Long... options) {
            return loadBmi(options);
        }

        /**
         * Populates the BMI chart with readings loaded in background
         */
        protected void showBmi(List<HeartRateSample> readings) {
            super.onPostExecute(readings);
            // When nothing came back the BMI chart is left as it is; bmiValues is then empty too.
            if (readings.size() > 0) {
                // create view data set
                LineData data = new LineData(toDateLabels(readings),
                        createBmiDataSets(toDateLabels(readings).size()));
                // show chart
                bmiChart = ChartStyler.styleLineChart(bmiChart);
                // This runs directly in onPostExecute, which is already on the main thread, so
                // unlike showWeights it does not go through runOnUiThread.
                bmiChart.setVisibility(View.VISIBLE);
                bmiChart.setData(data);
                bmiChart.animateXY(1500, 1500);
                bmiChart.setPinchZoom(false);
                bmiChart.setScaleMinima(1f, 1f);
                bmiChart.setDoubleTapToZoomEnabled(false);
                bmiChart.setDescription("");
                bmiChart.invalidate();
                bmiChart.setDrawGridBackground(false);
            }
        }
    }
}
