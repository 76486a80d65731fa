/*
 * Shows the last three months of heart-rate readings from Google Fit as a line chart. When the API
 * client connects, onConnected starts LoadHeartRateTask, which reads up to 1000 points on a
 * background thread and turns each into a HeartRateLog. The task passes the merged list to
 * showChart on the UI thread, which builds labels and values through ChartDataHelper.
 * onAddHeartRate opens HeartRateMonitor to take a new reading.
 */
package hk.torratix.heart;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.api.UnitType;
import hk.torratix.model2.HeartRateLog;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HeartRateRetrieval extends BaseActivity {

    private String[] drawerItems;
    private TypedArray drawerIcons;
    private LineChart chart;
    private List<Float> bpmValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate_tracker);

        chart = (LineChart) findViewById(R.id.hrm_chart);
        drawerItems = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        setupDrawer(drawerItems, drawerIcons);
        NavDrawerHelper.setup(this);
        trackScreenView("HeartRateTracker");
    }

    public void onAddHeartRate(View view) {
        startActivity(new Intent(this, HeartRateMonitor.class));
    }

    @Override
    public void onConnected(Bundle savedInstanceState) {
        loadLastThreeMonths();
    }

    private void loadLastThreeMonths() {
        // The window ends at the start of tomorrow, so all of today is included, and starts three
        // calendar months earlier.
        Calendar calendar = DateTimeUtils.tomorrowStart();
        long end = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, -3);
        long start = calendar.getTimeInMillis();
        // The arguments are start, end and record limit, read back by position in queryHeartRates.
        new LoadHeartRateTask().execute(start, end, 1000L);
    }

    private List<HeartRateLog> queryHeartRates(Long... params) {

        long startTime = params[0];
        long endTime = params[1];
        Integer limit = params[2].intValue();

        DataReadRequest readRequest = buildReadRequest(startTime, endTime, TimeUnit.MILLISECONDS, limit);
        // Runs on LoadHeartRateTask's background thread, where await may block for up to one
        // minute.
        DataReadResult dataReadResult = Fitness.HistoryApi.readData(getApiClient(), readRequest).await(1, TimeUnit.MINUTES);
        return toSampleList(dataReadResult);
    }

    private DataReadRequest buildReadRequest(long startTime, long endTime, TimeUnit timeunit, int limit) {
        // enableServerQueries lets the read include data held on the server as well as on the
        // device.
        return new DataReadRequest.Builder()
                .read(DataType.TYPE_HEART_RATE_BPM)
                .setTimeRange(startTime, endTime, timeunit)
                .setLimit(limit)
                .enableServerQueries()
                .build();
    }

    private List<HeartRateLog> toSampleList(DataReadResult result) {
        List<HeartRateLog> samples = new ArrayList<>();
        // With no data sets the result is an empty list, and showChart then leaves the chart
        // untouched.
        if (result.getDataSets().size() > 0) {
            for (DataSet ds : result.getDataSets()) {
                samples.addAll(parseDataSet(ds));
            }
        }
        return samples;
    }

    private List<HeartRateLog> parseDataSet(DataSet dataSet) {
        List<HeartRateLog> samples = new ArrayList<>();
        // bpmValues is reset for each data set here; showChart rebuilds it from the merged list
        // anyway.
        bpmValues = new ArrayList<>();
        for (DataPoint dp : dataSet.getDataPoints()) {
            HeartRateLog sample = new HeartRateLog();
            sample.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));
            // Each field of the point's type overwrites the sample's bpm, so with several fields
            // the last one wins.
            for(Field field : dp.getDataType().getFields()) {
                Value value = dp.getValue(field);

                sample.setBpm(Float.valueOf(value.asFloat()));
                sample.setSource(UnitType.BPM);

                bpmValues.add( value.asFloat());
            }
            samples.add(sample);
        }
        return samples;
    }

    private class LoadHeartRateTask extends AsyncTask<Long, Void, List<HeartRateLog>> {

        @Override
        protected List<HeartRateLog> doInBackground(Long... params) {
            return queryHeartRates(params);
        }

        @Override
        protected void onPostExecute(List<HeartRateLog> entries) {
            showChart(entries);
        }

        protected void showChart(List<HeartRateLog> entries) {
            super.onPostExecute(entries);

            // Rebuilding bpmValues from the merged entries keeps it the same length and order as
            // the labels. buildLineDataSets needs this because it reads one value per label by
            // index.
            bpmValues = new ArrayList<>();
            for (HeartRateLog entry : entries) {
                bpmValues.add(entry.getBpm());
            }

            if (entries.size() > 0) {
                ArrayList<String> xVals = ChartDataHelper.buildDateLabels(entries);

                LineData data = new LineData(xVals, ChartDataHelper.buildLineDataSets(getApplicationContext(), xVals.size(), bpmValues));

                // config chart
                chart = ChartStyler.styleLineChart(chart);
                chart.setVisibility(View.VISIBLE);

                // set data
                chart.setData(data);
                chart.animateXY(1000, 1000);
                chart.setPinchZoom(false);
                chart.setScaleMinima(1f, 1f);
                chart.setDoubleTapToZoomEnabled(false);
                chart.setDescription("");
                // redraw
                chart.invalidate();
                chart.setDrawGridBackground(false);
            }
        }
    }

}
