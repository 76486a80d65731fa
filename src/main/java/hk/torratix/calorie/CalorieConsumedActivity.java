/*
 * Draws two bar charts of nutrition data read from Google Fit: today's entries labelled by meal,
 * and a one-week span grouped by day. Once the Fit client connects, onConnected subscribes to
 * nutrition recording and starts one AsyncTask per chart. Each task fetches through
 * CalorieDataFetcher on a worker thread, then builds, styles and animates its chart on the UI
 * thread. Both charts take each bar's height from an ActivitySession's getDistance value.
 */
package hk.torratix.calorie;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.api.MealType;
import hk.torratix.model2.ActivitySession;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CalorieConsumedActivity extends BaseActivity {

    /**
     * Bound in onCreate, then replaced by the chart ChartStyler returns before data is set.
     */
    private BarChart dailyChart, weeklyChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calorie_consumed);
        dailyChart = (BarChart) findViewById(R.id.calorie_chart_daily);
        weeklyChart = (BarChart) findViewById(R.id.calorie_chart_weekly);
        setupDrawer((getResources()
                        .getStringArray(R.array.nav_drawer_items)),
                getResources().obtainTypedArray(R.array.nav_drawer_icons));
        NavDrawerHelper.setup(this);
    }

    /**
     * Charts load only after connection, because both fetchers take the connected API client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        subscribeCalories();
        loadCharts();
    }

    private void subscribeCalories() {
        // The outcome is only logged, and loadCharts runs right after without waiting for it.
        Fitness.RecordingApi.subscribe(getApiClient(), DataType.TYPE_NUTRITION)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            if (status.getStatusCode() == -5001) {
                                Log.i(CalorieConsumedActivity.class.getSimpleName(), "Existing subscription for activity detected.");
                            } else {
                                Log.i(CalorieConsumedActivity.class.getSimpleName(), "Successfully subscribed!");
                            }
                        } else {
                            Log.i(CalorieConsumedActivity.class.getSimpleName(), "There was a problem subscribing.");
                        }
                    }
                });
    }

    private void loadCharts() {
        loadDailyChart();
        loadWeeklyChart();
    }

    /**
     * Load daily intake data from the start of today until the start of tomorrow
     */
    private void loadDailyChart() {
        // The two epoch-millisecond bounds are the daily task's only arguments.
        long start = DateTimeUtils.startOfToday().getTimeInMillis();
        long end = DateTimeUtils.tomorrowStart().getTimeInMillis();

        new DailyChartTask().execute(start, end);
    }

    /**
     * Load weekly calorie intake data from last week
     */
    private void loadWeeklyChart() {

        // The end is the start moved forward one week. The task gets four untyped arguments:
        // start, end, a "dd/MM" label pattern and a DAYS bucket unit.
        Calendar calendar = DateTimeUtils.weekAgoStart();
        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
        long end = calendar.getTimeInMillis();
        new WeeklyChartTask().execute(start, end, "dd/MM", TimeUnit.DAYS);
    }

    /**
     * Has the shape of a View click handler; it ignores the view and opens the add-calorie screen
     * through NavDrawerHelper.
     */
    public void onAddCalorie(View view) {
        NavDrawerHelper.openAddCalorie(this);
    }

    /**
     * Async task to create daily chart
     */
    private class DailyChartTask extends AsyncTask<Object, Void, List<ActivitySession>> {

        @Override
        protected List<ActivitySession> doInBackground(Object... objects) {
            return queryDailyEntries(objects);
        }

        @Override
        protected void onPostExecute(List<ActivitySession> sessions) {
            renderDailyChart(sessions);
        }

        /**
         * Passes the start and end millis from loadDailyChart unchanged, together with the API
         * client.
         */
        protected List<ActivitySession> queryDailyEntries(Object... objects) {
            return CalorieDataFetcher.fetchDailyCalories(objects, getApiClient());
        }

        /**
         * Each session becomes one bar at index i. getSteps supplies the meal-type id turned into
         * the x label, and getDistance supplies the bar value. Bar spacing is (10 - n) * 10
         * percent, so 4 bars leave 60% and 10 bars leave 0%.
         */
        protected void renderDailyChart(List<ActivitySession> data) {
            super.onPostExecute(data);
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

            // set labels and data of the features
            for (int i = 0; i < data.size(); i++) {
                labels.add(MealType.labelForId(data.get(i).getSteps()));
                entries.add(new BarEntry(data.get(i).getDistance().floatValue(), i));
            }

            BarDataSet barDataSet = new BarDataSet(entries, "Calories Consumed");
            barDataSet.setBarSpacePercent((10 - entries.size()) * 10);
            // Values are printed as truncated integers, so 359.9 shows as 359.
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int) (value));
                }
            });
            barDataSet.setColor(getResources().getColor(R.color.primary));
            barDataSet.setValueTextColor(Color.BLACK);
            dataSets.add(barDataSet);

            BarData barData = new BarData(labels, dataSets);
            // styleBarChart's return value replaces the field, so every later call acts on that
            // chart.
            dailyChart = ChartStyler.styleBarChart(dailyChart);
            dailyChart.setVisibility(View.VISIBLE);
            dailyChart.setData(barData);
            dailyChart.animateXY(1500, 1500);
            dailyChart.setPinchZoom(false);
            dailyChart.setDescription("");
            dailyChart.invalidate();
            dailyChart.setDoubleTapToZoomEnabled(false);
            dailyChart.setDescription("");
            dailyChart.invalidate();
            dailyChart.setDrawGridBackground(false);
            dailyChart.setDrawHighlightArrow(true);
        }
    }

    /**
     * Async task to create weekly chart
     */
    private class WeeklyChartTask extends AsyncTask<Object, Void, List<ActivitySession>> {

        @Override
        protected List<ActivitySession> doInBackground(Object... objects) {
            return queryWeeklyEntries(objects);
        }

        @Override
        protected void onPostExecute(List<ActivitySession> sessions) {
            renderWeeklyChart(sessions);
        }

        /**
         * Forwards start, end, the dd/MM pattern and the DAYS unit from loadWeeklyChart to the
         * bucketed fetch.
         */
        protected List<ActivitySession> queryWeeklyEntries(Object... objects) {
            return CalorieDataFetcher.fetchBucketedCalories(objects, getApiClient());
        }

        /**
         * Labels come from CalorieDataFetcher.formatDates and are paired with bars by index.
         * Spacing is (12 - n) * 10 percent, so seven daily bars give 50%.
         */
        protected void renderWeeklyChart(List<ActivitySession> sessions) {
            super.onPostExecute(sessions);
            ArrayList<String> labels = CalorieDataFetcher.formatDates(sessions);
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

            // set labels and data of the features
            for (int i = 0; i < sessions.size(); i++) {
                entries.add(new BarEntry(sessions.get(i).getDistance().floatValue(), i));
            }

            BarDataSet barDataSet = new BarDataSet(entries, "Calories Consumed");
            barDataSet.setBarSpacePercent((12 - entries.size()) * 10);
            // Same truncating formatter as the daily chart, so a day totalling 1820.7 is labelled
            // 1820.
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int) (value));
                }
            });
            barDataSet.setColor(getResources().getColor(R.color.primary));
            barDataSet.setValueTextColor(Color.BLACK);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(barDataSet);

            BarData barData = new BarData(labels, dataSets);
            weeklyChart = ChartStyler.styleBarChart(weeklyChart);
            weeklyChart.setVisibility(View.VISIBLE);
            weeklyChart.setData(barData);
            weeklyChart.animateXY(1500, 1500);
            weeklyChart.setPinchZoom(false);
            weeklyChart.setDescription("");
            weeklyChart.setDoubleTapToZoomEnabled(false);
            weeklyChart.setDescription("");
            weeklyChart.invalidate();
            weeklyChart.setDrawGridBackground(false);
            weeklyChart.setDrawHighlightArrow(true);
        }

    }
}
