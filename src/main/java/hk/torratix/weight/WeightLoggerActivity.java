/*
 * Lets the user enter a body weight, writes it to Google Fit and to the MyFitBBPrefs preferences,
 * and derives a water target and a body mass index from it. onCreate sets up the layout and
 * drawer. onConnected subscribes to weight recording and fills weightInput and heightM from
 * preferences when present, otherwise from the last twelve months of Fit history through
 * WeightLoadTask and HeightLoadTask. logWeightForUser checks the input, starts WeightSaveTask (a
 * Fit write, then preferences) and, when a height is known, WeightWriteTask for the BMI, then
 * opens the dashboard. The background tasks block on Fit calls for up to one minute each.
 */
package hk.torratix.weight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.api.EventName;
import hk.torratix.api.UnitType;
import hk.torratix.fitness.FitnessManager;
import hk.torratix.model2.MetricReading;
import hk.torratix.model2.SpeedReading;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterDataManager;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WeightLoggerActivity extends BaseActivity {

    private EditText weightInput;

    /**
     * Height in metres. It stays null until it is loaded from preferences or Fit, and
     * logWeightForUser skips the BMI while it is null or 0.
     */
    private Float heightM;

    /**
     * This is the same preferences file WeeklyReminderService uses. Weights and heights are kept
     * under "weight_val" and "height_val" as strings.
     */
    SharedPreferences prefs;

    private String savedWeight;  // last stored weight
    private String savedHeight; // last stored height

    private String[] drawerTitles;
    private TypedArray drawerIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_logger);
        // Opened before any task can run, since every load and save task writes through prefs.
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);
        weightInput = (EditText) findViewById(R.id.weight_val);
        drawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        // drawerTitles and drawerIcons must be loaded first because setupDrawer receives them.
        setupDrawer(drawerTitles, drawerIcons);

        NavDrawerHelper.setup(this);

        trackScreenView("WeightLogger");
    }

    @Override
    public void onConnected(Bundle savedInstanceState){

        // This method sets callbacks to subscribe user to Google Fit History API
        subscribeToFitness();

        // All Fit reads and writes below go through getApiClient(), so history loading starts here
        // rather than in onCreate.
        Calendar startCal = hk.torratix.utils.DateTimeUtils.tomorrowStart();
        // endTime must be read before the add call, because Calendar.add changes startCal in
        // place. The window runs from twelve months before the start of tomorrow up to the start
        // of tomorrow.
        long endTime = startCal.getTimeInMillis();
        startCal.add(Calendar.MONTH, -12);
        long startTime = startCal.getTimeInMillis();

        // hasStoredWeight also fills savedWeight, which is used on the next line and later by
        // logWeightForUser to detect a changed weight.
        if(!hasStoredWeight()) {
            // The third value, 1, is passed through as the limit of the read request.
            new WeightLoadTask().execute(new Long[]{startTime, endTime, 1L});
        } else {
            weightInput.setText(savedWeight);
        }
        if(!hasStoredHeight()) {
            new HeightLoadTask().execute(new Long[]{startTime, endTime, 1L});
        } else {
            // Preferences keep height in centimetres and heightM is in metres. For example,
            // "175.0" becomes 175.0 / 100 = 1.75.
            heightM = Float.valueOf(savedHeight)/100f ;
            
        }
        FitnessManager.loadBmiDataType(getApiClient());

    }

    /**
     * Reads "weight_val" into savedWeight as a side effect and reports whether a value was stored.
     * savedWeight is refreshed only when this runs.
     */
    private boolean hasStoredWeight() {
        savedWeight = getStoredString(
                "weight_val", null);
        return savedWeight != null;
    }

    /**
     * Reads "height_val", in centimetres, into savedHeight as a side effect and reports whether a
     * value was stored.
     */
    private boolean hasStoredHeight() {
        savedHeight = getStoredString(
                "height_val", null);
        return savedHeight != null;
    }

    /**
     * Subscribes to weight data through the Recording API, so that the fitness platform
     * records it on behalf of the app.
     */
    private void subscribeToFitness() {
        com.google.android.gms.fitness.Fitness.RecordingApi.subscribe(getApiClient(), DataType.TYPE_WEIGHT)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // The result is only logged; a failed subscription changes nothing else in
                        // the activity.
                        if (status.isSuccess()) {
                            // -5001: already subscribed
                            if (status.getStatusCode() == -5001) {
                                Log.i("WeightLogger", "Existing subscription for activity detected.");
                            } else {
                                Log.i("WeightLogger", "Successfully subscribed!");
                            }
                        } else {
                            Log.i("WeightLogger", "There was a problem subscribing.");
                        }
                    }
                });
    }
    /**
     * Click handler. Empty input or text that is not a number, such as a lone ".", shows a toast
     * and stops.
     */
    public void logWeightForUser(View v) {

        // A snapshot of heightM, which is still null if the height has not loaded yet.
        Float height = heightM;

        String input = weightInput.getText().toString().trim();

        if(input.isEmpty()){
            Toast.makeText(this, "Please enter your weight", Toast.LENGTH_SHORT).show();
            return;
        }
        Float weight;
        try {
            weight = Float.parseFloat(input);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid weight", Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison is on text: a typed 70 parses to 70.0, so it matches a saved "70.0" and
        // skips the write, but not a saved "70".
        if(savedWeight == null || !savedWeight.equals(String.valueOf(weight))) {
            // The task starts without waiting for a result, so the toast below appears before the
            // Fit write completes or even if it fails.
            new WeightSaveTask().execute(DateTimeUtils.nowMillis(), weight);
            Toast.makeText(WeightLoggerActivity.this,
                    "Your Water Target has been updated based on your new Weight", Toast.LENGTH_SHORT).show();

            if (height != null && height != 0) {
                // Body mass index rounded to two decimals
                double heightSquared = Math.pow(height, 2);
                // BMI is weight / height² rounded to two decimals. For example, 70 kg at 1.75 m
                // gives 70 / 3.0625 = 22.857…; times 100 that is 2285.71, which rounds to 2286,
                // and 2286 / 100.0 = 22.86.
                Float bmi = (float) (Math.round(weight / heightSquared * 100) / 100.0);
                new WeightWriteTask().execute(DateTimeUtils.nowMillis(), bmi);
            }
        }

        String gcmId = getStoredString("gcm_id", null);
        // longValue truncates, so 70.9 kg is tracked as 70.
        trackEvent(EventName.WEIGHT_LOGGER.getValue(), "WeightLogger", gcmId, weight.longValue());
        Intent returnToDashboard = new Intent(this, DashboardActivity.class);
        // The dashboard opens whether or not a save was started; running tasks carry on in the
        // background.
        startActivity(returnToDashboard);

    }

    /**
     * Asynchronous task reading the stored weights from Google Fit in background.
     */
    private class WeightLoadTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeights((Long[]) params);
        }
        @Override
        protected void onPostExecute(Object wtList){
            // onPostExecute already runs on the UI thread; applyWeights still posts its work
            // through runOnUiThread.
            applyWeights((List<SpeedReading>) wtList);
        }

        protected List<SpeedReading> loadWeights(Long... params) {
            return readWeightHistory(params);
        }

        protected void applyWeights(final List<SpeedReading> readings){
            super.onPostExecute(readings);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty result leaves both the field and the preferences unchanged.
                    // Otherwise the first reading's weight fills the field and is stored as
                    // "weight_val".
                    if (readings.size() > 0) {

                        weightInput.setText(readings.get(0).getSpeed().toString());

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("weight_val",
                                readings.get(0).getSpeed().toString());
                        editor.apply();

                    }
                }
            });
        }
    }

    /**
     * Asynchronous task reading the stored heights from Google Fit in background.
     */
    private class HeightLoadTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return loadHeights((Long[]) params);
        }
        @Override
        protected void onPostExecute(Object htList){
            applyHeights((List<MetricReading>) htList);
        }

        protected List<MetricReading> loadHeights(Long... params) {

            long startTime =  params[0];
            long endTime = params[1];
            // The limit of 1 from onConnected is passed on to setLimit on the read request.
            Integer limit = Integer.valueOf(params[2].intValue());

            com.google.android.gms.fitness.request.DataReadRequest readRequest = buildDataReadRequest(
                    startTime,
                    endTime,
                    TimeUnit.MILLISECONDS,
                    limit,
                    DataType.TYPE_HEIGHT
            );

            // await blocks this worker thread for up to one minute while Fit answers.
            com.google.android.gms.fitness.result.DataReadResult readDataResult = com.google.android.gms.fitness.Fitness.HistoryApi
                    .readData(getApiClient(), readRequest)
                    .await(1L, TimeUnit.MINUTES);

            return collectHeightPoints(readDataResult);
        }

        protected void applyHeights(final List<MetricReading> readings){
            super.onPostExecute(readings);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result leaves heightM and the preferences unchanged.
                    if(readings.size() > 0){

                        // The Fit value goes straight into heightM as metres, while preferences
                        // get the value times 100. For example, 1.75 is stored as "175.0".
                        heightM = (readings.get(0).getValue());

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("height_val", String.valueOf(readings.get(0).getValue()
                                * 100));
                        editor.apply();

                    }
                }
            });
        }
    }

    /**
     * Asynchronous task storing the body mass index through FitnessManager in background.
     */
    private class WeightWriteTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return writeBmi(params);
        }

        protected Void writeBmi(Object... args) {
            // args must be a Long time followed by a Float BMI, matching the execute call in
            // logWeightForUser.
            Long timeMs = (Long) args[0];
            Float bmi = (Float) args[1];
            DataSet dataSet = FitnessManager.buildDataSet(
                    com.google.android.gms.fitness.data.DataSource.TYPE_RAW, bmi, timeMs, TimeUnit.MILLISECONDS, getApplicationContext());

            // Blocks this worker thread for up to one minute waiting for the insert; the task
            // returns no result to onPostExecute.
            com.google.android.gms.common.api.Status writeBmiStatus =
                    com.google.android.gms.fitness.Fitness.HistoryApi.insertData(getApiClient(),
                            dataSet).await(1L, TimeUnit.MINUTES);

            if (!writeBmiStatus.isSuccess()) return null;

            return null;
        }
    }

    /**
     * Asynchronous task writing the weight to Google Fit in background.
     */
    private class WeightSaveTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return saveWeight(params);
        }

        /**
         * Preferences are updated only when writeWtStatus.isSuccess() is true; otherwise the method
         * returns with nothing stored.
         */
        protected Void saveWeight(Object... args) {

            // args must be a Long time followed by a Float weight, matching the execute call in
            // logWeightForUser.
            Long timeMs = (Long) args[0];
            Float weight = (Float) args[1];

            DataSet dataSet = buildWeightDataSet(
                    DataType.TYPE_WEIGHT, com.google.android.gms.fitness.data.DataSource.TYPE_RAW, weight, timeMs, TimeUnit.MILLISECONDS);

            // Invoke the History API to insert the data into the Store.
            com.google.android.gms.common.api.Status writeWtStatus =
                    com.google.android.gms.fitness.Fitness.HistoryApi.insertData(getApiClient(),
                            dataSet).await(1L, TimeUnit.MINUTES);

            if (!writeWtStatus.isSuccess()) return null;

            // Remember the weight and the water target derived from it
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the field's text as typed, not the parsed weight.
            editor.putString("weight_val", weightInput.getText().toString());
            // The water target is derived from the weight just written, via
            // WaterDataManager.waterTargetMl.
            editor.putString("water_target_val_new",
                    String.valueOf(WaterDataManager.waterTargetMl(weight)));
            // Both keys are written in one apply, so the weight and its water target are stored
            // together.
            editor.apply();

            return null;
        }
    }

    /**
     * Runs on the WeightLoadTask worker thread and blocks for up to one minute while Fit answers.
     */
    private List<SpeedReading> readWeightHistory(Long[] params) {

        long startTime =  params[0];
        long endTime = params[1];
        Integer limit = Integer.valueOf(params[2].intValue());

        com.google.android.gms.fitness.request.DataReadRequest readRequest = buildDataReadRequest(
                startTime,
                endTime,
                TimeUnit.MILLISECONDS,
                limit,
                DataType.TYPE_WEIGHT
        );

        com.google.android.gms.fitness.result.DataReadResult readDataResult = com.google.android.gms.fitness.Fitness.HistoryApi
                .readData(getApiClient(), readRequest)
                .await(1L, TimeUnit.MINUTES);

        return collectWeightPoints(readDataResult);
    }

    /**
     * One data point, stamped at timeMs, is written from this app's package. dataType must have
     * FIELD_WEIGHT, as TYPE_WEIGHT does.
     */
    private DataSet buildWeightDataSet(DataType dataType, int sourceType,
                                    Float weight, long timeMs, TimeUnit units) {
        // Create data source
        com.google.android.gms.fitness.data.DataSource ds = new com.google.android.gms.fitness.data.DataSource.Builder()
                .setAppPackageName(WeightLoggerActivity.this)
                .setDataType(dataType)  // sets the data type
                .setType(sourceType) // sets the data stream type: RAW, DERIVED, or RAW_AND_DERIVED
                .build();

        DataSet wtDataSet = DataSet.create(ds);
        DataPoint point = wtDataSet.createDataPoint().setTimestamp(timeMs, units);
        point.getValue(com.google.android.gms.fitness.data.Field.FIELD_WEIGHT).setFloat(weight.floatValue());

        wtDataSet.add(point);
        return wtDataSet;
    }

    /**
     * Turns the {@link com.google.android.gms.fitness.result.DataReadResult}
     * into a simple list of {@link SpeedReading}.
     *
     * @return A list of {@link SpeedReading} which collects the weights recorded by the device.
     */
    private List<SpeedReading> collectWeightPoints(com.google.android.gms.fitness.result.DataReadResult dataSourceResult){
        List<SpeedReading> weightReadings = new ArrayList<>();

        // With no data sets the method returns an empty list, and the callers then leave the field
        // and prefs alone.
        if (dataSourceResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataSourceResult.getDataSets()) {

                // Readings from all data sets are merged into one list, in the order the sets come
                // back.
                weightReadings.addAll(extractWeightPoints(dataSet));
            }
        }

        return weightReadings;
    }

    private List<SpeedReading> extractWeightPoints(DataSet dataSet) {

        List<SpeedReading> weightReadings = new ArrayList<>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            SpeedReading item = new SpeedReading();
            item.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));

            // Each field overwrites the same reading, so the last field's float wins. TYPE_WEIGHT
            // has a single field, so the value is the weight.
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                item.setSpeed(dp.getValue(field).asFloat());
                // Every reading is tagged UnitType.KG.
                item.setSource(UnitType.KG);
            }
            weightReadings.add(item);
        }

        return weightReadings;

    }

    /**
     * Turns the {@link com.google.android.gms.fitness.result.DataReadResult}
     * into a simple list of {@link MetricReading}.
     *
     * @return A list of {@link MetricReading} which collects the heights recorded by the device.
     */
    private List<MetricReading> collectHeightPoints(com.google.android.gms.fitness.result.DataReadResult dataSourceResult){
        List<MetricReading> heights = new ArrayList<>();

        // With no data sets the method returns an empty list, and applyHeights then leaves heightM
        // unset.
        if (dataSourceResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataSourceResult.getDataSets()) {

                heights.addAll(extractHeightPoints(dataSet));
            }
        }

        return heights;
    }

    private List<MetricReading> extractHeightPoints(DataSet dataSet) {

        List<MetricReading> heights = new ArrayList<>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            MetricReading item = new MetricReading();
            item.setTime(dp.getTimestamp(TimeUnit.MILLISECONDS));

            // As with weights, the last field's float wins. TYPE_HEIGHT has a single field, and
            // each reading is tagged UnitType.CM.
            for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                item.setValue(dp.getValue(field).asFloat());
                item.setSource(UnitType.CM);
            }
            heights.add(item);
        }

        return heights;

    }

    /**
     * Return a {@link com.google.android.gms.fitness.request.DataReadRequest} for the data type
     * thats queried.
     */
    private com.google.android.gms.fitness.request.DataReadRequest buildDataReadRequest(
            long startTime,
            long endTime,
            TimeUnit timeUnit,
            int limit,
            DataType dataType
    ) {

        // enableServerQueries lets the read include data held on the Fit servers as well as on the
        // device. setLimit caps how many points come back.
        return new com.google.android.gms.fitness.request.DataReadRequest.Builder()
                        .read(dataType)
                        .setTimeRange(startTime, endTime, timeUnit)
                        .setLimit(limit)
                        .enableServerQueries()
                        .build();

    }
}
