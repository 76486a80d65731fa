/*
 * Draws two bar charts of water intake read from Google Fit: one for today and one for the past
 * week. When the Fit client connects, a background task reads each time range through
 * WaterDataManager, and onPostExecute renders the result on the main thread. Today's chart has one
 * bar per record; the week chart first merges records into daily totals. Both tasks fill the
 * shared chartValues list just before they build their chart, and an empty result leaves that
 * chart unchanged.
 */
package hk.torratix.water;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.api.UnitType;
import hk.torratix.model2.ActivityEntry;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows today's and the past week's water intake charts
 */
public class WaterTrackerActivity extends BaseActivity{
    private SharedPreferences prefs;

    private BarChart todayChart;

    private BarChart weekChart;

    /**
     * Holds the bar values for whichever chart is being built; each render replaces the list
     * before it uses it.
     */
    private List<Integer> chartValues;

    private String[] navItems;
    private TypedArray navIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_tracker);
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);

        todayChart = (BarChart) findViewById(R.id.water_today_chart);
        weekChart = (BarChart) findViewById(R.id.water_week_chart);

        //navigation drawer menu
        navItems = getResources().getStringArray(R.array.nav_drawer_items);
        navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        //these are specific to each activity
        setupDrawer(navItems, navIcons);
        NavDrawerHelper.setup(this);
        trackScreenView("WaterTracker");
    }


    @Override
    public void onConnected(Bundle bundle) {
        // The reads need the connected Fit client from getApiClient(), so both charts load only in
        // this callback.
        loadTodayChart();
        loadWeekChart();
    }

    private void loadTodayChart() {
        // Queries from the start of today up to the tomorrowStart() boundary, which is passed as a
        // two-value Long range.
        long from = DateTimeUtils.startOfToday().getTimeInMillis();
        long to = DateTimeUtils.tomorrowStart().getTimeInMillis();

        new TodayChartTask().execute(from, to);
    }

    private class TodayChartTask extends AsyncTask<Long, Integer, List<ActivityEntry>> {

        @Override
        protected List<ActivityEntry> doInBackground(Long... params) {
            return queryTodayRecords(params);
        }

        @Override
        protected void onPostExecute(List<ActivityEntry> result) {
            renderTodayChart(result);
        }

        protected List<ActivityEntry> queryTodayRecords(Long ...range) {
            return WaterDataManager.readWaterRecords(range, getApiClient());
        }

        protected void renderTodayChart(List<ActivityEntry> list) {
            super.onPostExecute(list);

            // An empty result leaves the chart untouched, so it shows whatever state the layout
            // gave it.
            if (list.size() > 0) {
                chartValues = new ArrayList<>();
                for (ActivityEntry entry : list) {
                    // Each record gives one bar whose value is its getType() amount, and the time
                    // labels are built from the same list, so the labels and values match one to
                    // one.
                    chartValues.add(entry.getType());
                }
                ArrayList<String> timeValues = WaterDataManager.formatTimes(list);
                BarData data = new BarData(timeValues, WaterDataManager.buildBarDataSets(getApplicationContext(),
                        timeValues.size(), chartValues));

                todayChart = ChartStyler.styleBarChart(todayChart);
                todayChart.setVisibility(View.VISIBLE);
                todayChart.setData(data);
                todayChart.animateXY(1500, 1500);
                todayChart.setPinchZoom(false);
                todayChart.setDescription("");
                todayChart.invalidate();
                todayChart.setDoubleTapToZoomEnabled(false);
                todayChart.setDescription("");
                todayChart.invalidate();
                todayChart.setDrawGridBackground(false);
            }
        }
    }

    private void loadWeekChart() {
        Calendar weekEnd = DateTimeUtils.tomorrowStart();
        long to = weekEnd.getTimeInMillis();

        // Moves one week back from the boundary, so the query covers the seven days that end at
        // tomorrowStart().
        weekEnd.add(Calendar.WEEK_OF_YEAR, -1);

        long from = weekEnd.getTimeInMillis();

        new WeekChartTask().execute(from, to);
    }

    private class WeekChartTask extends AsyncTask<Long, Integer, List<ActivityEntry>> {

        @Override
        protected List<ActivityEntry> doInBackground(Long... params) {
            return queryWeekRecords(params);
        }

        @Override
        protected void onPostExecute(List<ActivityEntry> result) {
            renderWeekChart(result);
        }

        protected List<ActivityEntry> queryWeekRecords(Long ...range) {
            return WaterDataManager.readWaterRecords(range, getApiClient());
        }

        protected void renderWeekChart(List<ActivityEntry> list) {
            super.onPostExecute(list);

            // Receives one merged entry per day in ML units; its dates become the bar labels and
            // match chartValues one to one.
            List<ActivityEntry> dailyEntries = new ArrayList<ActivityEntry>();
            if (list.size() > 0) {
                //separates list of activity entries into daily aggregates
                ActivityEntry first = list.get(0);
                int dayTotal = first.getType();
                long from = first.getTime();

                // Days are told apart only by their two-digit day of the month, and only
                // consecutive records are merged, so the grouping relies on the records arriving
                // in time order.
                String firstDate = DateTimeUtils.formatMillis(from, "dd");
                boolean sameDay = true;
                chartValues = new ArrayList<>();

                for (int i=1; i<list.size(); i++) {
                    ActivityEntry next = list.get(i);
                    long time = next.getTime();
                    String nextDate = DateTimeUtils.formatMillis(time, "dd");
                    // For example, records on the 3rd of 250 and 500 and one on the 4th of 250
                    // give totals of 750 and 250, each stamped with the time of its day's first
                    // record.
                    sameDay = firstDate.equals(nextDate);

                    if (sameDay) {
                        dayTotal += next.getType();
                    }
                    else {
                        //add the day's aggregate to the daily record list
                        ActivityEntry entry = new ActivityEntry();
                        entry.setType(dayTotal);
                        entry.setActivity(UnitType.ML);
                        entry.setTime(from);
                        // A change of day closes the running total; the record that differs then
                        // starts the next day's total and time.
                        chartValues.add(dayTotal);

                        from = next.getTime();
                        dayTotal = next.getType();
                        dailyEntries.add(entry);
                        firstDate = nextDate;
                    }
                }

                ActivityEntry entry = new ActivityEntry();

                // The loop closes a day only when the date changes, so the last day's total is
                // added here after the loop.
                chartValues.add(dayTotal);
                entry.setType(dayTotal);
                entry.setActivity(UnitType.ML);
                entry.setTime(from);
                dailyEntries.add(entry);

                ArrayList<String> timeValues = WaterDataManager.formatDates(dailyEntries);
                BarData data = new BarData(timeValues, WaterDataManager.buildBarDataSets(getApplicationContext(),
                        timeValues.size(), chartValues));

                weekChart = ChartStyler.styleBarChart(weekChart);
                weekChart.setVisibility(View.VISIBLE);
                weekChart.setData(data);
                weekChart.animateXY(1500, 1500);
                weekChart.setPinchZoom(false);
                weekChart.setDescription("");
                weekChart.invalidate();
                weekChart.setDoubleTapToZoomEnabled(false);
                weekChart.setDescription("");
                weekChart.invalidate();
                weekChart.setDrawGridBackground(false);

            }
        }

    }

    /**
     * Opens the logger screen, where one cup is logged per submission.
     */
    public void onAddWater(View view) {
        startActivity(new Intent(this, WaterLoggerActivity.class));
    }

}
