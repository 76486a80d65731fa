/*
 * Builds the daily dashboard. Once the API client connects, four background tasks use
 * getApiClient() to read today's steps, water and calorie intake, plus a year of weights. Each
 * task draws its chart and progress bar on the UI thread when it finishes. StepTask and
 * CalorieTask both write shared calorie fields and then call updateCalorieSummary, which combines
 * them with the calorie target held in the "MyFitBBPrefs" preferences. The same connection
 * callback also checks a Tag Manager container for a newer app version, unless a stored remind
 * time lies in the future, and can show a dialog that either opens the store page or postpones the
 * check.
 */
package hk.torratix;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import hk.torratix.api.MealType;
import hk.torratix.calorie.CalorieDataFetcher;
import hk.torratix.heart.HeartRateMonitor;
import hk.torratix.model2.ActivityEntry;
import hk.torratix.model2.ActivitySession;
import hk.torratix.model2.IntervalRecord;
import hk.torratix.model2.SpeedReading;
import hk.torratix.steps.CalorieChartData;
import hk.torratix.steps.StepChartData;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterDataManager;
import hk.torratix.water.WaterLoggerActivity;
import hk.torratix.weight.WeightLoggerActivity;
import hk.torratix.weight.WeightQueries;
import hk.torratix.widgets.NavDrawerHelper;
import hk.torratix.widgets.TextProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DashboardActivity extends BaseActivity {
    public static String TAG = "Dashboard";

    /**
     * Holds the integer part of each reading's getSpeed value and is rebuilt by WeightTask on each
     * non-empty result; being static, it is shared by every instance of the activity.
     */
    private static List<Integer> weightValues;

    /**
     * StepTask fills this list and stepCalories with the same index, one entry per bucket, so the
     * step chart and the calorie-burnt chart line up bar for bar.
     */
    private List<Integer> stepValues;
    private List<Float> stepCalories;

    private SharedPreferences prefs;

    /**
     * Holds the getType value of each of today's records; WaterTask rebuilds it only when today
     * has records.
     */
    private List<Integer> waterValues;
    private TextProgressBar stepProgress, waterProgress;
    private TextView stepProgressText, stepTargetText, waterProgressText, waterTargetText;
    private TextView calorieTargetText, foodConsumedText, stepCountText, calorieRemainingText;
    private Button addWaterButton, addWeightButton, addHrmButton;
    private BarChart waterChart, stepChart, calorieIntakeChart, calorieBurntChart;
    private LineChart weightChart;
    /**
     * Built on the first showForceUpdateDialog call and reused afterwards, so repeated checks do
     * not stack a second dialog.
     */
    private AlertDialog updateDialog;
    /**
     * When this is null, getUpdateUrl falls back to the store page of this package.
     */
    private String updateUrl;
    /**
     * caloriesBurnt is written by StepTask and caloriesConsumed by CalorieTask. Both refresh the
     * summary, so it is right whichever arrives last.
     */
    private float calorieTarget, caloriesConsumed, caloriesBurnt;
    /**
     * Reminder delay in minutes; getRemindMinutes treats zero or a negative value as 1440, one
     * day.
     */
    private int remindMinutes;
    // nav drawer title
    private String[] navDrawerItems;
    // nav drawer icons from resources
    private TypedArray navDrawerIcons;

    /**
     * Only binds views, the drawer and preferences; nothing is queried here because every task
     * needs the connected API client, so loading waits for onConnected. prefs must be set here
     * because onConnected reads the remind time from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        stepChart = (BarChart) findViewById(R.id.step_today_chart);
        calorieBurntChart = (BarChart) findViewById(R.id.cal_burnt_today_chart);
        waterChart = (BarChart) findViewById(R.id.water_today_chart);
        calorieIntakeChart = (BarChart) findViewById(R.id.cal_intake_today_chart);
        weightChart = (LineChart) findViewById(R.id.weight_chart);
        stepProgress = (TextProgressBar) findViewById(R.id.step_progress);
        waterProgress = (TextProgressBar) findViewById(R.id.water_progress);
        stepProgressText = (TextView) findViewById(R.id.step_prog_text);
        stepTargetText = (TextView) findViewById(R.id.step_target_text);
        waterProgressText = (TextView) findViewById(R.id.water_prog_text);
        waterTargetText = (TextView) findViewById(R.id.water_target_text);
        addWaterButton = (Button) findViewById(R.id.add_water);
        addWeightButton = (Button) findViewById(R.id.add_weight);
        addHrmButton = (Button) findViewById(R.id.add_hrm);
        calorieTargetText = (TextView) findViewById(R.id.calorieTargetVal);
        foodConsumedText = (TextView) findViewById(R.id.foodConsumedVal);
        stepCountText = (TextView) findViewById(R.id.stepCountVal);
        calorieRemainingText = (TextView) findViewById(R.id.calorieRemainingVal);

        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        // nav drawer icons from resources
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        setupDrawer( navDrawerItems, navDrawerIcons);
        NavDrawerHelper.setup(this);

        trackScreenView(TAG);

        prefs = getSharedPreferences("MyFitBBPrefs", MODE_PRIVATE);
    }

    /**
     * Runs each time the API client connects, so every reconnect re-queries all four data sets.
     * The stored remind time defaults to 0, so with no postponement on record the version check
     * runs on every connect; after "remind me later" it is skipped until that time has passed.
     */
    @Override
    public void onConnected(Bundle savedInstanceState) {
        super.onConnected(savedInstanceState);
        //begin steps query
        loadStepsAndWater();

        loadCalorieIntake();

        loadWeight();
            if (Calendar.getInstance().getTimeInMillis() > getRemindTime()) {
                checkForceUpdate();
            }
    }

    /**
     * Loads the Tag Manager container, preferring a fresh one over the default bundled in R.raw.
     * The update dialog appears only when the container loaded successfully and its
     * latestAppVersion is higher than this install's versionCode: latestAppVersion 12 against
     * versionCode 11 shows it, while equal values do not.
     */
    private void checkForceUpdate() {


        TagManager tagManager = TagManager.getInstance(getApplicationContext());
        tagManager.setVerboseLoggingEnabled(true);

        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault("GTM-NWWTWK", R.raw.gtm_default_container);

        // waits at most 2 seconds for the container
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                                      @Override
                                      public void onResult(ContainerHolder containerHolder) {
                                          // The logger and the refresh are applied before the
                                          // status check, so they run even when the load failed.
                                          AnalyticsHolder.setLogger(containerHolder);
                                          containerHolder.refresh();
                                          Container container = containerHolder.getContainer();

                                          // On failure no dialog appears; the check runs again on
                                          // the next onConnected.
                                          if (!containerHolder.getStatus().isSuccess()) {
                                              Log.e(TAG, "container not found");
                                              return;
                                          }
                                          try {
                                              long latestAppVersion = getContainerLong(container, "latestAppVersion");
                                              Log.i(TAG, "latest version from GTM " + latestAppVersion);
                                              // Looks up this app's own package; a
                                              // NameNotFoundException is only printed, and the
                                              // dialog stays hidden.
                                              PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                                              if (packageInfo.versionCode < latestAppVersion) {
                                                  showForceUpdateDialog();
                                              }
                                          } catch (PackageManager.NameNotFoundException e) {
                                              e.printStackTrace();
                                          }
                                      }
                                  }
                , 2, TimeUnit.SECONDS);
    }

    /**
     * These click handlers each open the matching logging screen without finishing the dashboard.
     */
    public void onAddWater(View view) {
        //start intent to log water

        Intent intent = new Intent(this, WaterLoggerActivity.class);
        startActivity(intent);

    }

    public void onAddWeight(View view) {
        //start intent to log weight

        Intent intent = new Intent(this, WeightLoggerActivity.class);
        startActivity(intent);
    }

    public void onAddHeartRate(View view) {
        Intent intent = new Intent(this, HeartRateMonitor.class);
        startActivity(intent);
    }

    public void onAddCalorie(View view) {
        NavDrawerHelper.openAddCalorie(this);
    }

    /**
     * Both queries cover today, from local midnight up to the start of tomorrow. The step task's
     * extra arguments are passed unchanged to StepChartData.queryStepBuckets.
     */
    private void loadStepsAndWater() {

        long start = DateTimeUtils.startOfToday().getTimeInMillis();
        long end = DateTimeUtils.tomorrowStart().getTimeInMillis();
        //begin steps query
        new StepTask().execute(start, end, 2, "HH:mm", TimeUnit.HOURS);

        new WaterTask().execute(start, end);
    }

    private void loadCalorieIntake() {
        long start = DateTimeUtils.startOfToday().getTimeInMillis();
        long end = DateTimeUtils.tomorrowStart().getTimeInMillis();
        //begin calorie intake query
        new CalorieTask().execute(start, end);
    }

    /**
     * Starts from tomorrow's midnight and moves the same Calendar back 12 months, so the window
     * ends after today and includes weights logged today. The third value, 15, is passed unchanged
     * to WeightQueries.readWeights.
     */
    private void loadWeight() {
        //query the last 12 months of weights
        Calendar cal = DateTimeUtils.tomorrowStart();
        long end = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, -12);
        long start = cal.getTimeInMillis();
        new WeightTask().execute(start, end, (long) 15);

    }

    /**
     * doInBackground reads the records on a worker thread, while onPostExecute runs on the UI
     * thread, which is why every view change sits in showWater.
     */
    private class WaterTask extends AsyncTask<Long, Integer, List<ActivityEntry>> {

        @Override
        protected List<ActivityEntry> doInBackground(Long... params) {
            return fetchWater(params);
        }

        protected List<ActivityEntry> fetchWater(Long... params) {
            return WaterDataManager.readWaterRecords(params, getApiClient());
        }

        @Override
        protected void onPostExecute(List<ActivityEntry> activityEntries) {
            showWater(activityEntries);
        }

        protected void showWater(List<ActivityEntry> activityEntries) {
            super.onPostExecute(activityEntries);

            // With no records, the chart and progress bar keep their layout state and only the
            // add-water button is shown.
            if (activityEntries.size() > 0) {

                //get and add values to a list

                waterValues = new ArrayList<>();
                for (ActivityEntry item : activityEntries) {

                    waterValues.add(item.getType());
                }
                //Create labels
                ArrayList<String> labels = WaterDataManager.formatTimes(activityEntries);
                //create data sets
                List<IBarDataSet> dataSets = WaterDataManager.buildBarDataSets(getApplicationContext(), labels.size(), waterValues);

                //set up chart
                BarData barData = new BarData(labels, dataSets);

                waterChart = ChartStyler.styleBarChart(waterChart);
                waterChart.setVisibility(View.VISIBLE);

                //set data source
                waterChart.setData(barData);
                //refresh graph
                waterChart.animateXY(1500, 1500);
                waterChart.setPinchZoom(false);
                waterChart.setDescription("");
                waterChart.invalidate();
                waterChart.setDoubleTapToZoomEnabled(false);
                waterChart.setDescription("");
                waterChart.invalidate();
                waterChart.setDrawGridBackground(false);

                //calculate total water drunk
                int current = 0;
                // Sums the same getType values that fed the chart to get today's total.
                for (ActivityEntry item : activityEntries) {
                    current += item.getType();
                }

                // An absent or empty stored target falls back to WaterDataManager.DEFAULT_TARGET;
                // a stored value that is not a whole number makes Integer.valueOf throw.
                String target = getStoredString("water_target_val_new", null);
                if (target == null || target.isEmpty()) {

                    target = String.valueOf(WaterDataManager.DEFAULT_TARGET);

                }
                int progTarget = Integer.valueOf(target);

                //setup progress bar
                //add a percentage of the target to get max, and make target secondary progress
                int maxProgress = progTarget + (int) ((WaterDataManager.PROGRESS_HEADROOM_PERCENT / 100.0) * progTarget);

                // The maximum is the target plus a headroom percentage of it, so intake beyond the
                // target still shows growth: a target of 2000 with 20 percent headroom gives a max
                // of 2000 + 400 = 2400. Secondary progress marks the target inside that range.
                waterProgress.setMax(maxProgress);
                waterProgress.setProgress(current);
                waterProgress.setSecondaryProgress(progTarget);
                waterProgress.setText(current + "/" + progTarget);
                waterProgress.setVisibility(View.VISIBLE);


                String progText = "Current: " + current;
                waterProgressText.setText(progText);
                waterProgressText.setVisibility(View.VISIBLE);

                waterTargetText.setText("Target: " + progTarget);
                waterTargetText.setVisibility(View.VISIBLE);


            } else {
                //show button to log water

                addWaterButton.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Queries today's step buckets, then on the UI thread fills the step chart, the step progress
     * bar and the calorie-burnt chart from those same buckets.
     */
    private class StepTask extends AsyncTask<Object, Integer, List<IntervalRecord>> {

        @Override
        protected List<IntervalRecord> doInBackground(Object... params) {
            return fetchSteps(params);

        }

        protected List<IntervalRecord> fetchSteps(Object... params) {
            return StepChartData.queryStepBuckets(params, getApiClient());
        }

        @Override
        protected void onPostExecute(List<IntervalRecord>  dataBuckets) {
            showSteps(dataBuckets);
        }

        protected void showSteps(List<IntervalRecord>  dataBuckets) {
            super.onPostExecute(dataBuckets);

            // An empty result leaves caloriesBurnt untouched and skips updateCalorieSummary, so
            // the summary then reflects only what CalorieTask wrote.
            if (dataBuckets.size() > 0 ) { //there is data to show
                int totalSteps = 0;
                // Reset before summing so that a repeated connect does not add to the previous
                // total.
                caloriesBurnt = 0;
                stepValues = new ArrayList<>();
                stepCalories = new ArrayList<>();
                for (IntervalRecord item : dataBuckets) {


                        totalSteps += item.getCount();
                        int currstepCount = item.getCount();

                        stepValues.add(currstepCount);
                        // Burnt calories are estimated at 0.043 per step, so a bucket of 1000
                        // steps contributes 43.
                        float currCalBur = currstepCount * 0.043F;
                        stepCalories.add(currCalBur);
                        caloriesBurnt += currCalBur;


                }

                // The labels come from evenHourLabels rather than from the buckets, and it is the
                // label count, not the bucket count, that createStepDataSets receives.
                ArrayList<String> labels = StepChartData.evenHourLabels();
                List<IBarDataSet> dataSets = StepChartData.createStepDataSets(getApplicationContext(), labels.size(), stepValues, 20);

                //set up chart
                BarData barData = new BarData(labels, dataSets);

                stepChart = ChartStyler.styleBarChart(stepChart);
                stepChart.setVisibility(View.VISIBLE);

                //set data source
                stepChart.setData(barData);
                //refresh graph
                stepChart.animateXY(1500, 1500);
                stepChart.setPinchZoom(false);
                stepChart.setDescription("");
                stepChart.invalidate();
                stepChart.setDoubleTapToZoomEnabled(false);
                stepChart.setDescription("");
                stepChart.invalidate();
                stepChart.setDrawGridBackground(false);


                // Uses the same fallback as water: an absent or empty value takes
                // StepChartData.dailyStepGoal.
                String target = getStoredString("step_target_val", null);
                if (target == null || target.isEmpty()) {

                    target = String.valueOf(StepChartData.dailyStepGoal);

                }
                int targInt = Integer.valueOf(target);
                Integer curInt = totalSteps;

                //setup progress bar
                //add a percentage of the target to get max, and make target secondary progress.
                int maxProgress = targInt + (int) ((StepChartData.progressHeadroomPercent / 100.0) * targInt);

                // The maximum is the target plus progressHeadroomPercent of it: a target of 10000
                // with 20 percent gives 12000, and the 10000 target is drawn as secondary
                // progress.
                stepProgress.setMax(maxProgress);
                stepProgress.setProgress(curInt);
                stepProgress.setSecondaryProgress(targInt);
                stepProgress.setText(curInt + "/" + targInt);
                stepProgress.setVisibility(View.VISIBLE);

                //set up text and show
                String progText = "Current: " + curInt;
                String targText = "Target: " + target;
                stepProgressText.setText(progText);
                stepProgressText.setVisibility(View.VISIBLE);
                stepTargetText.setText(targText);
                stepTargetText.setVisibility(View.VISIBLE);


                //set up calorie chart, too

                ArrayList<String> cLabels = StepChartData.evenHourLabels();
                // The calorie bars reuse the even-hour labels, so each burnt-calorie bar sits
                // under the same hour as its step bar.
                List<IBarDataSet> cdataSets = CalorieChartData.createCalorieDataSets(getApplicationContext(), cLabels.size(), stepCalories, 20);

                //set up chart
                BarData cbarData = new BarData(cLabels, cdataSets);

                calorieBurntChart = ChartStyler.styleBarChart(calorieBurntChart);
                calorieBurntChart.setVisibility(View.VISIBLE);

                //set data source
                calorieBurntChart.setData(cbarData);
                //refresh graph
                calorieBurntChart.animateXY(1500, 1500);
                calorieBurntChart.setPinchZoom(false);
                calorieBurntChart.setDescription("");
                calorieBurntChart.invalidate();
                calorieBurntChart.setDoubleTapToZoomEnabled(false);
                calorieBurntChart.setDescription("");
                calorieBurntChart.invalidate();
                calorieBurntChart.setDrawGridBackground(false);
                // Called only after caloriesBurnt holds the final total for this result.
                updateCalorieSummary();

            }
        }
    }

    /**
     * Reads today's intake as one ActivitySession per bar and charts it on the UI thread.
     */
    private class CalorieTask extends AsyncTask<Object, Integer, List<ActivitySession>> {

        @Override
        protected List<ActivitySession> doInBackground(Object... params) {
            return fetchCalories(params);

        }

        protected List<ActivitySession> fetchCalories(Object... params) {
            return CalorieDataFetcher.fetchDailyCalories(params, getApiClient());
        }

        @Override
        protected void onPostExecute(List<ActivitySession>  dataBuckets) {
            showCalories(dataBuckets);
        }

        protected void showCalories(List<ActivitySession>  dataBuckets) {
            super.onPostExecute(dataBuckets);


                // There is no empty check here: with no sessions an empty chart is still shown,
                // caloriesConsumed becomes 0 and fd_daily is written as 0.
                ArrayList<String> calorieLabels = new ArrayList<>();
                ArrayList<BarEntry> calorieValues = new ArrayList<>();
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                caloriesConsumed = 0;
                int days_tracked = 0;
                for (int i = 0; i < dataBuckets.size(); i++) {

                    // Each bar is labelled with MealType.labelForId of getSteps and valued by
                    // getDistance, the same amount that is added to caloriesConsumed.
                    calorieLabels.add(MealType.labelForId(dataBuckets.get(i).getSteps()));
                    float calories_calculated = (dataBuckets.get(i).getDistance());
                    caloriesConsumed = caloriesConsumed + calories_calculated;
                    // days_tracked counts only sessions with a positive value, so a zero entry
                    // still adds a bar but does not add to the count.
                    if (calories_calculated > 0) {
                        days_tracked += 1;
                    }
                    calorieValues.add(new BarEntry(calories_calculated, i));


                }
                //Initialize the bar dataset

                BarDataSet caloriesSet = new BarDataSet(calorieValues, "Calories Consumed");
                // Bar spacing shrinks as bars are added: 4 entries give (10 - 4) * 10 = 60 percent
                // spacing, and 9 entries give 10.
                caloriesSet.setBarSpacePercent((10 - calorieValues.size()) * 10);

                // Bar labels show whole numbers by truncating rather than rounding, so 349.8 shows
                // as 349.
                caloriesSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return String.valueOf((int) value);
                    }
                });

                caloriesSet.setColor(getResources().getColor(R.color.primary));
                caloriesSet.setValueTextColor(Color.BLACK);

                dataSets.add(caloriesSet);

                BarData barData = new BarData(calorieLabels, dataSets);
                calorieIntakeChart = ChartStyler.styleBarChart(calorieIntakeChart);
                calorieIntakeChart.setVisibility(View.VISIBLE);

                //set data source
                calorieIntakeChart.setData(barData);
                //refresh graph
                calorieIntakeChart.animateXY(1500, 1500);
                calorieIntakeChart.setPinchZoom(false);
                calorieIntakeChart.setDescription("");
                calorieIntakeChart.invalidate();
                calorieIntakeChart.setDoubleTapToZoomEnabled(false);
                calorieIntakeChart.setDescription("");
                calorieIntakeChart.invalidate();
                calorieIntakeChart.setDrawGridBackground(false);
                calorieIntakeChart.setDrawHighlightArrow(true);


                // The count of positive sessions is saved under "fd_daily" with apply(), which
                // writes without blocking the UI thread.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("fd_daily", days_tracked);

                editor.apply();


                updateCalorieSummary();

        }
    }

    /**
     * Fills the four summary fields from the shared calorie totals. Remaining is target minus
     * consumed plus burnt, so 1500 - 900 + 43 = 643. If the resolved target is 0, remaining stays
     * 0 instead of going negative from intake alone. All four values are truncated to int for
     * display.
     */
    private void updateCalorieSummary() {
        //read calorie settings
        float displayTargetVal;
        // A stored target of 0 counts as unset and is replaced by
        // CalorieDataFetcher.getCalorieTarget.
        if (!loadCalorieTarget()) {

            displayTargetVal = CalorieDataFetcher.getCalorieTarget(this);

        } else {
            displayTargetVal = calorieTarget;
        }
        float remaining = 0;
        if (displayTargetVal != 0) {
            remaining = displayTargetVal - caloriesConsumed + caloriesBurnt;
        }
        foodConsumedText.setText(String.valueOf((int) caloriesConsumed));
        stepCountText.setText(String.valueOf((int) caloriesBurnt));
        calorieTargetText.setText(String.valueOf((int) displayTargetVal));
        calorieRemainingText.setText(String.valueOf((int) remaining));
    }

    /**
     * Stores the preference in calorieTarget as a side effect and reports whether it is non-zero;
     * a missing key yields 1500, so false comes only from an explicit stored 0.
     */
    private boolean loadCalorieTarget() {

        float defaultVal = (float) 1500.0;
        //read
        calorieTarget = prefs.getFloat("cal_target", defaultVal);
        return calorieTarget != 0;
    }

    /**
     * Reads the 12-month weight window and draws it as a line chart, or shows the add-weight
     * button when there are no readings.
     */
    private class WeightTask extends AsyncTask<Long, Integer, List<SpeedReading>> {


        @Override
        protected List<SpeedReading> doInBackground(Long... params) {
            return fetchWeights(params);
        }

        protected List<SpeedReading> fetchWeights(Long... params) {
            return WeightQueries.readWeights(params, getApiClient());
        }

        @Override
        protected void onPostExecute(List<SpeedReading> weights) {
            showWeights(weights);
        }

        protected void showWeights(List<SpeedReading> weights) {
            super.onPostExecute(weights);

            if (weights.size() > 0) {

                weightValues = new ArrayList<>();
                for (SpeedReading item : weights) {

                    // intValue drops the fraction, so a reading of 72.9 is charted as 72.
                    weightValues.add(item.getSpeed().intValue());
                }
                //labels
                ArrayList<String> labels = WeightQueries.toDateLabels(weights);
                LineData data = new LineData(labels, WeightQueries.createWeightDataSets(getApplicationContext(), labels.size(), weightValues));
                weightChart = ChartStyler.styleLineChart(weightChart);
                weightChart.setVisibility(View.VISIBLE);
                weightChart.setData(data);
                weightChart.animateXY(1500, 1500);
                weightChart.setPinchZoom(false);

                weightChart.setScaleMinima(1.0f, 1.0f);
                weightChart.setDoubleTapToZoomEnabled(false);
                weightChart.setDescription("");
                weightChart.invalidate();
                weightChart.setDrawGridBackground(false);


            } else {
                //log weight button
                addWeightButton.setVisibility(View.VISIBLE);
            }
        }


    }
    /**
     * Inflates the dialog layout against the content frame without attaching it, so that its
     * layout params resolve, then wires its two actions. "Remind me later" stores a future remind
     * time, which makes onConnected skip the version check until then, and "update" opens
     * getUpdateUrl. The isFinishing check keeps the dialog off an activity that is going away,
     * where there is no valid window to show it in.
     */
    private void showForceUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();

        View dialogLayout = factory.inflate(R.layout.force_update_dialog, (FrameLayout) findViewById(android.R.id.content), false);
        builder.setView(dialogLayout);
        TextView textView = (TextView) dialogLayout.findViewById(R.id.remind_me_later);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleRemind(getRemindMinutes());
                if (updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });

        Button updateButton = (Button) dialogLayout.findViewById(R.id.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getUpdateUrl());
                updateDialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // Only the first call builds the dialog; later calls reuse it, and the isShowing check
        // prevents a second show().
        if (updateDialog == null) {

            updateDialog = builder.create();

        }
        if (isFinishing()) {
            return;
        }
        if (!updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    /**
     * Falls back to the Play Store details page of this package when no URL has been set.
     */
    public String getUpdateUrl() {
        if (updateUrl == null) {
            return defaultUpdateUrl();
        }
        return updateUrl;
    }

    private String defaultUpdateUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("market://details?id=");
        builder.append(getPackageName());
        return builder.toString();
    }

    /**
     * A null URL is ignored; any failure to parse the URL or to find an activity for ACTION_VIEW
     * is caught and logged, so the caller still goes on to dismiss the dialog.
     */
    private void openUrl(String url) {
        if (url != null) {
            try {
                    Uri uri = Uri.parse(url);

                    startActivity(new Intent(Intent.ACTION_VIEW, uri));


            } catch (Exception e) {
                Log.e(TAG, "is update url correct?" + e);
            }
        }
    }

    private long getContainerLong(Container container, String property) {
        return container.getLong(property);
    }



    /**
     * The remind time is now plus the delay; with the default of 1440 minutes, the check resumes
     * one day later.
     */
    private void scheduleRemind(int delayInMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, delayInMinutes);
        saveRemindTime(calendar.getTimeInMillis());
    }

    private void saveRemindTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_update_rem_time", time);
        editor.apply();
    }

    /**
     * Returns 0 when no remind time was ever saved, so the current-time comparison in onConnected
     * then passes.
     */
    private long getRemindTime() {
        return prefs.getLong("app_update_rem_time", 0);
    }

    public int getRemindMinutes() {
        if (this.remindMinutes <= 0) {
            return 1440;
        }
        return this.remindMinutes;
    }


}
