/*
 * Shows a 90-day weight chart that compares weights from the app's backend with readings from one
 * tracker, Fitbit or Google Fit. onCreate reads tokens and flags from preferences.
 * loadThreeMonthRange then starts the backend summary request and, if a tracker is available, a
 * Fitbit HTTP call or a Google Fit background task. Each response fills its own list and calls
 * drawChartWhenReady. That method draws after both have reported, or after the first one when no
 * tracker is set up. Drawing merges the days into one sorted x axis, maps each source's values
 * onto its indexes and builds one or two line data sets.
 */
package hk.torratix.consult.dashboardnew.weight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.model2.SpeedReading;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.weight.WeightQueries;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightDetailActivity extends ConsultBaseActivity {
    /**
     * Opened in onCreate from "MyConsultPrefs" and also read for "uid" and the "gid" sent with
     * every tracking event.
     */
    private SharedPreferences prefs;
    /**
     * Sent verbatim as the Fitbit Authorization header; if it or userId is missing,
     * fitbitConnected is turned off.
     */
    private String accessToken;
    private String userId;
    /**
     * Null when the summary reports no target, which makes configureChart skip the goal line.
     */
    private String weightTarget = "0";
    /**
     * Filled from the summary response and passed to showProfileBanner each time the chart is
     * drawn.
     */
    private boolean profileFilled, paymentActive;
    private TextView latestWeightView;
    private TextView weightDiffView;
    private TextView weightDiffSinceView;
    private LineChart weightChart;
    private boolean fitbitConnected = true;                 // if false, Fitbit Data won't be fetched
    /**
     * From the "gf_en" preference; Google Fit is used only when Fitbit is off, because
     * loadWeightLogs tries Fitbit first.
     */
    private boolean googleFitEnabled;

    /**
     * Set by drawChartWhenReady when the first of the two expected responses has been handled, so the
     * second one knows to draw.
     */
    private volatile boolean initialDataReady = false;

    // data objects to store weight call data
    private List<SpeedReading> weightLogs = new ArrayList<>();
    /**
     * Fitbit readings are appended, while each summary response replaces weightLogs, and
     * FetchWeightTask's result replaces googleFitLogs.
     */
    private List<SpeedReading> fitbitLogs = new ArrayList<>();
    private List<SpeedReading> googleFitLogs = new ArrayList<>();

    // data points on the graph mapped to the x axis index
    private Map<Integer, Float> consultPoints = new HashMap<>();
    private Map<Integer, Float> trackerPoints = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same scale pair is played again in onBackPressed, so entering and leaving look
        // alike.
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
        setContentView(R.layout.activity_weight_detail);
        weightChart = (LineChart) findViewById(R.id.weight_chart);
        // Stays visible until drawChart sets data, which may take two network round trips.
        weightChart.setNoDataText("Fetching graph data...");
        setupToolbarTitle("WEIGHT GRAPH");

        latestWeightView = (TextView) findViewById(R.id.latest_wt);
        weightDiffView = (TextView) findViewById(R.id.wt_diff);
        weightDiffSinceView = (TextView) findViewById(R.id.wt_diff_since);

        // fitbit data
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        accessToken = prefs.getString("ac_Tok", null);
        userId = prefs.getString("usr_id", null);
        // check for valid tokens
        if(accessToken == null || userId == null)
            fitbitConnected = false;

        // google fit data
        googleFitEnabled = prefs.getBoolean("gf_en", false);
        // The client is built only once here; FetchWeightTask later reads it through
        // getGoogleApiClient.
        if(googleFitEnabled && getGoogleApiClient() == null){
            initFitnessApi();
        }

        // Starts the summary request and the tracker request; the chart is drawn from
        // drawChartWhenReady once they report back.
        loadThreeMonthRange();
    }

    private void loadThreeMonthRange(){
        sendAnalyticsEvent("Weight3MData", null, false);
        sendTrackingEvent("Weight3MData", "WeightDetailed", prefs.getString("gid", null), null);

        // get start date (days before today)
        Calendar cal = new GregorianCalendar();
        // Stepping back 89 days and truncating to local midnight gives a 90-day window that
        // includes today. For example, on 31 March of a non-leap year it starts at 00:00 on 1
        // January.
        cal.add(Calendar.DATE, -89);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Kept in milliseconds: the summary URL divides it by 1000, and the Fitbit URL formats it
        // as a date.
        Long startDate = cal.getTimeInMillis();

        // The two calls run in parallel, and either may finish first. drawChartWhenReady counts the
        // responses rather than relying on their order.
        fetchWeightSummary(startDate, System.currentTimeMillis());
        loadWeightLogs(startDate);
    }

    // load data for individual days depending on fitbit or google fit availablity
    private void loadWeightLogs(Long startDate){
        // With neither source, nothing is requested here and the summary response alone triggers
        // drawing.
        if(fitbitConnected)
            loadFitbitWeightLogs(startDate);
        else if(googleFitEnabled)
            loadGoogleFitWeightLogs(startDate);
    }

    private void loadFitbitWeightLogs(Long startDate){
        fetchFitbitWeightRange(startDate, System.currentTimeMillis());
    }

    private void loadGoogleFitWeightLogs(Long startDate){
        Long endDate = System.currentTimeMillis();
        // The start and end times go in as AsyncTask parameters and are forwarded unchanged to
        // WeightQueries.readWeightsByDate off the main thread.
        new FetchWeightTask().execute(startDate, endDate);
    }

    private void fetchWeightSummary(Long startDate, Long endDate) {
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        // Defaults to 0 when no "uid" is stored; the range goes into completeWeightUrl as Unix
        // seconds.
        Long uid = prefs.getLong("uid", 0);
        String url = String.format(ApiUrls.completeWeightUrl, uid, startDate/1000, endDate/1000);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            profileFilled = response.optBoolean("is_profile_filled");
                            paymentActive = response.optBoolean("payment_status");

                            // A null target is kept as null rather than "0" so that no goal line
                            // is drawn. Missing text fields below fall back to "0" instead.
                            if (response.isNull("weight_target")) {
                                weightTarget = null;
                            } else {
                                weightTarget = response.getString("weight_target");
                            }
                            String lastLog = response.isNull("last_weight_log") ? "0" : response.getString("last_weight_log");
                            String difference = response.isNull("weight_change") ? "0" : response.getString("weight_change");
                            String duration = response.isNull("joining_date") ? "0" : response.getString("joining_date");

                            // update views
                            latestWeightView.setText(lastLog + " kg");
                            weightDiffView.setText(difference + " kg");
                            weightDiffSinceView.setText("since " + duration);

                            // get weight logs
                            JSONArray arr = response.optJSONArray("weight_list");
                            // Only when weight_list is present does this response call
                            // drawChartWhenReady.
                            if(arr != null){
                                // A fresh list each time, so a repeated response replaces the
                                // earlier backend entries.
                                weightLogs = new ArrayList<>();
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject weightObj = arr.getJSONObject(i);
                                    String date = weightObj.getString("date");

                                    // validate null fields
                                    String weight;
                                    if(weightObj.isNull("weight"))
                                        weight = null;
                                    else
                                        weight = weightObj.getString("weight");

                                    // Entries with a null or empty weight are skipped, so
                                    // weightLogs can be shorter than weight_list.
                                    if(weight != null && !weight.isEmpty()) {
                                        long timeMillis = 0;
                                        try {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                            // Parsed at local midnight, the same way Fitbit dates
                                            // are, so a day present in both sources yields equal
                                            // timestamps that merge into one x position. If
                                            // parsing fails, the entry keeps time 0.
                                            timeMillis = format.parse(date).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        SpeedReading weightLog = new SpeedReading();
                                        weightLog.setTime(timeMillis);
                                        // using speed reading object to store weight entry
                                        weightLog.setSpeed(Float.parseFloat(weight));
                                        weightLogs.add(weightLog);
                                    }
                                }

                                drawChartWhenReady();
                            }
                        }catch (JSONException e) {
                            // Malformed JSON still counts as this source's report, so the other
                            // response is not left waiting to draw.
                            drawChartWhenReady();
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                drawChartWhenReady();
                String body = "Could not retrieve tracker data";
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    int statusCode = response.statusCode;
                    String responseBody = new String(response.data);
                    // 403 goes to handleTokenExpired. For 406 and 401, the server's body replaces
                    // the toast text. Any other code keeps the generic message.
                    if (statusCode == 403) {
                        handleTokenExpired();
                    }else if(statusCode == 406 || statusCode == 401) {
                        body = responseBody;
                    }
                    Log.i(getClass().getName(), "Plans error : " + responseBody);
                }

                Toast.makeText(getApplicationContext(), body, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // 30 second timeout and no retries; the Fitbit call allows one retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        requestQueue.add(jsonObjectRequest);
    }

    // fetch weight entries from fitbit
    private void fetchFitbitWeightRange(Long startDate, Long endDate){
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        String start = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String end = DateTimeUtils.formatMillis(endDate, "yyyy-MM-dd");
        // Both ends are local yyyy-MM-dd strings, so whole days are requested.
        String url = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/body/log/weight/date/%2$s/%3$s.json", userId, start, end);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray weightArray;
                            // When "weight" is missing or null, nothing is added and drawChartWhenReady
                            // is not called.
                            if(response.isNull("weight")){
                                weightArray = null;
                            }else{
                                weightArray = response.getJSONArray("weight");
                            }

                            if(weightArray != null){
                                for (int i = 0; i < weightArray.length(); i++) {
                                    JSONObject weightObj = weightArray.getJSONObject(i);
                                    String date = weightObj.getString("date");
                                    String weight;
                                    // validate null fields
                                    if(weightObj.isNull("weight"))
                                        weight = null;
                                    else
                                        weight = weightObj.getString("weight");

                                    if(weight != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        // A date that fails to parse ends the loop in the catch
                                        // below, which still signals readiness. Readings already
                                        // added stay in fitbitLogs.
                                        long millis = format.parse(date).getTime();
                                        SpeedReading weightLog = new SpeedReading();
                                        weightLog.setTime(millis);
                                        // using speed reading object to store weight entry
                                        weightLog.setSpeed(Float.parseFloat(weight));
                                        fitbitLogs.add(weightLog);
                                    }
                                }
                                drawChartWhenReady();
                            }
                        }catch (JSONException | ParseException e) {
                            drawChartWhenReady();
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error, with or without a status code, counts as this source's report before
                // the status is examined.
                drawChartWhenReady();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    switch (networkResponse.statusCode) {
                        case 401:
                            Log.v(getClass().getName(), "Weight Data - FitBit Token Expired");
                            // Once cleared, buildDateLabels ignores the Fitbit logs.
                            fitbitConnected = false;
                            break;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(request);
    }

    // the first response only marks itself as received when a tracker is connected;
    // the chart is drawn once the second one arrives
    private void drawChartWhenReady(){
        // Trace with Fitbit on: whichever response comes first finds the flag false and a source
        // present, so it only sets the flag. The second finds the flag true and draws. With no
        // source, the first response draws at once. The flag is never reset, so any later response
        // redraws.
        if(!initialDataReady && !hasNoExternalSource()){
            initialDataReady = true;
        } else {
            drawChart();
            // UI handler
            showProfileBanner(profileFilled, paymentActive);
        }
    }

    public boolean hasNoExternalSource(){
        // True only when both Fitbit and Google Fit are off, which tells drawChartWhenReady to
        // expect a single response.
        return !(fitbitConnected || googleFitEnabled);
    }

    // builds the chart data and draws it
    private void drawChart(){
        // Must run before buildLineDataSets, because it fills the point maps that buildLineDataSets reads.
        ArrayList<String> xValues = buildDateLabels();
        // The label count sets how many x indexes buildLineDataSets walks.
        LineData data = new LineData(xValues, buildLineDataSets(xValues.size()));
        configureChart(data, weightChart, weightTarget);
    }

    private ArrayList<String> buildDateLabels(){
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Long> timeStamps = new ArrayList<>();

        // A TreeSet sorts timestamps ascending and collapses duplicates, so two backend entries on
        // the same day share one label.
        TreeSet<Long> allKeys = new TreeSet<>();
        for(SpeedReading log : weightLogs){
            allKeys.add(log.getTime());
        }
        // With no tracker data this backend-only list is final, and the point maps are left
        // untouched.
        timeStamps.addAll(allKeys);

        List<SpeedReading> trackerLogs = null;
        // Only one tracker contributes: Fitbit when it has readings, otherwise Google Fit.
        if(fitbitConnected && fitbitLogs.size()>0){
            trackerLogs = fitbitLogs;
            for(SpeedReading log : trackerLogs){
                allKeys.add(log.getTime());
            }
        }else if(googleFitEnabled && googleFitLogs.size()>0){
            trackerLogs = googleFitLogs;
            // For Google Fit, the axis takes the timestamps held in WeightQueries.dateMillis, not
            // the times of googleFitLogs. A reading whose time is absent from the axis gets index
            // -1 below and is left off the chart.
            for(Long value : WeightQueries.dateMillis.values()){
                allKeys.add(value);
            }
        }

        if(trackerLogs != null){
            timeStamps = new ArrayList<>();
            timeStamps.addAll(allKeys);
            // put all weightLogs to index array
            for (SpeedReading log : weightLogs){
                // indexOf finds each reading's position on the merged axis. E.g. backend logs on 1
                // and 3 March and tracker logs on 2 and 3 March give the axis [1, 2, 3 March],
                // consultPoints keys {0, 2} and trackerPoints keys {1, 2}.
                int index = timeStamps.indexOf(log.getTime());
                if(index != -1)
                    consultPoints.put(index, log.getSpeed());
            }
            // put all trackerLogs to index array
            for (SpeedReading log : trackerLogs){
                int index = timeStamps.indexOf(log.getTime());
                if(index != -1)
                    trackerPoints.put(index, log.getSpeed());
            }
        }

        // foreach day
        for (Long aXValMap : timeStamps) {
            // Day/month only, e.g. "03/03" for 3 March, with no year.
            xVals.add(DateTimeUtils.formatMillis(aXValMap, "dd/MM"));
        }

        return xVals;
    }

    private ArrayList<ILineDataSet> buildLineDataSets(int days) {
        ArrayList<Entry> consultValues = new ArrayList<Entry>();
        ArrayList<Entry> trackerValues = new ArrayList<Entry>();
        // Comparison mode walks every index and adds an entry only where that source has a value,
        // so each line skips the days it lacks.
        if((fitbitConnected || googleFitEnabled) && trackerPoints.size() != 0){
            for(int i=0; i<days; i++){
                if(consultPoints.get(i) != null) {
                    float consultValue = consultPoints.get(i);
                    consultValues.add(new BarEntry(consultValue, i));
                }
                if(trackerPoints.get(i) != null) {
                    float trackerValue = trackerPoints.get(i);
                    trackerValues.add(new BarEntry(trackerValue, i));
                }
            }
        }else{  // no tracker points, consult logs only
            for(int i=0; i<days; i++) {
                // In single-source mode the i-th backend entry is placed at x index i.
                SpeedReading weightLog = weightLogs.get(i);
                consultValues.add(new BarEntry(weightLog.getSpeed(), i));
            }
        }

        // Two data sets only when at least one tracker value landed on the axis; otherwise one
        // "Weight" line.
        if(trackerValues.size() > 0)
            return buildComparisonDataSets(consultValues, trackerValues, R.color.weight_clr);

        return buildDataSet(consultValues, "Weight", R.color.rev_wt);
    }


    private ArrayList<ILineDataSet> buildComparisonDataSets(ArrayList<Entry> consultEntries,
                                                            ArrayList<Entry> trackerEntries, int displayClr) {
        int consultColor = ContextCompat.getColor(this, displayClr);
        // The tracker line uses fitbit_clr for both Fitbit and Google Fit; only its legend label
        // tells them apart.
        int trackerColor = ContextCompat.getColor(this, R.color.fitbit_clr);
        // create a dataset and give it a type
        LineDataSet consultDataSet = new LineDataSet(consultEntries, "HK Consult");
        consultDataSet.setColor(consultColor);
        consultDataSet.setCircleColor(consultColor);
        // Values start hidden, and the listener set in configureChart shows them while a point is
        // selected.
        consultDataSet.setValueFormatter(new WeightValueFormatter());
        consultDataSet.setDrawValues(false);

        // create a dataset and give it a type
        String source = fitbitConnected ? "Fitbit" : "Google Fit";
        LineDataSet trackerDataSet = new LineDataSet(trackerEntries, source);
        trackerDataSet.setColor(trackerColor);
        trackerDataSet.setCircleColor(trackerColor);
        trackerDataSet.setValueFormatter(new WeightValueFormatter());
        trackerDataSet.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(consultDataSet); // add the datasets
        dataSets.add(trackerDataSet); // add the datasets
        return dataSets;
    }

    private ArrayList<ILineDataSet> buildDataSet(ArrayList<Entry> entries, String name, int displayClr) {
        LineDataSet dataSet = new LineDataSet(entries, name);
        dataSet.setValueFormatter(new WeightValueFormatter());
        int color = ContextCompat.getColor(this, displayClr);
        dataSet.setColor(color);
        dataSet.setCircleColor(color);
        dataSet.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet); // add the datasets
        return dataSets;
    }

    private void configureChart(LineData data, LineChart chart, String goal) {
        LineChart styledChart = ChartStyler.styleLineChart(chart);
        // A null goal means no limit line; otherwise the text must parse as a float.
        Float target = goal == null ? null : Float.parseFloat(goal);

        // set data
        styledChart.setData(data);
        // Both axes animate over 1.5 seconds.
        styledChart.animateXY(1500, 1500);

        styledChart.setPinchZoom(false);
        styledChart.setScaleMinima(1.0f, 1.0f);
        styledChart.setDoubleTapToZoomEnabled(false);
        styledChart.setDescription("");
        styledChart.setDrawGridBackground(false);
        styledChart.setPadding(10, 10, 10, 10);

        // The goal line is drawn only for service id 1 and only when a target exists.
        if (getServiceId() == 1 && target != null) {
            styledChart.getAxisLeft().addLimitLine(ChartStyler.createLimitLine(target, goal, true));
        }
        styledChart.invalidate();

        // values are shown only while a point is selected
        styledChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                styledChart.getLineData().setDrawValues(true);
                styledChart.getLineData().setValueFormatter(new WeightValueFormatter());
            }

            @Override
            public void onNothingSelected() {
                styledChart.getLineData().setDrawValues(false);
            }
        });
    }

    /**
     * Labels a point with its weight truncated to a whole number, e.g. 72.8 becomes "72". Zero and
     * negative values get an empty label.
     */
    public class WeightValueFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public WeightValueFormatter() {
            mFormat = new DecimalFormat("###,###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
            if(value > 0)
                return String.valueOf((int)value);
            else
                return "";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
    }

    /**
     * Runs the Google Fit query on a background thread and delivers the list on the main thread.
     * There it replaces googleFitLogs and signals drawChartWhenReady like the other responses.
     */
    private class FetchWeightTask extends AsyncTask<Object, Object, List<SpeedReading>> {

        @Override
        protected List<SpeedReading> doInBackground(Object... params) {
            return fetchLogsInBackground(params);
        }

        @Override
        protected void onPostExecute(List<SpeedReading> result){
            onLogsFetched(result);
        }

        protected List<SpeedReading> fetchLogsInBackground(Object... params) {
            // params holds the start and end milliseconds passed in by loadGoogleFitWeightLogs.
            return WeightQueries.readWeightsByDate(params, getGoogleApiClient());
        }

        protected void onLogsFetched(List<SpeedReading> list) {
            super.onPostExecute(list);
            googleFitLogs = list;
            drawChartWhenReady();
        }
    }

}
