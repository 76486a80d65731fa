/*
 * Shows a bar chart of daily calories consumed over the last 7, 30 or 90 days, optionally stacked
 * with intake from Fitbit or Google Fit. Choosing a range resets the reply flag and bumps
 * rangeGeneration. It then starts two loads in parallel: a diet summary request that fills the
 * totals, calTarget and dietList, and one tracker load, which is the Fitbit REST call if Fitbit is
 * enabled and otherwise the Google Fit AsyncTask. Every reply compares the generation it captured
 * at start with the current one, so replies from an earlier range are dropped. drawChartWhenReady
 * draws after the second reply when a tracker is enabled, or at once when none is. Tracker values
 * are paired with diet entries by list position, and only when both lists have the same length.
 */
package hk.torratix.consult.dashboardnew.diet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.calorie.CalorieDataFetcher;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.model2.ActivitySession;
import hk.torratix.model2.WeightEntry;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the range radio group's listener, so both the programmatic check in onCreate
 * and user taps go through onCheckedChanged.
 */
public class DietDetailsActivity extends ConsultBaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Private "MyConsultPrefs" store read for the Fitbit token, user id, numeric uid, tracking gid
     * and the Google Fit flag.
     */
    private SharedPreferences prefs;
    /**
     * Fitbit credentials; the token is sent unchanged as the Authorization header of the Fitbit
     * request.
     */
    private String token, userId;
    private boolean googleFitEnabled;
    private TextView totalCalView;
    private TextView avgCalView;
    /**
     * Overwritten by every current summary reply, but passed to showProfileBanner only for the
     * week range.
     */
    private boolean paymentStatus, profileFilled;
    /**
     * Each entry keeps calories in the weight field, the day's calorie target in bodyFat, the raw
     * date in label and a dd/MM string in date. The list is replaced only when a current summary
     * reply carries diet_list.
     */
    private List<WeightEntry> dietList = new ArrayList<>();
    /**
     * Starts true and is cleared when credentials are missing or Fitbit answers 401; while true it
     * takes precedence over Google Fit everywhere.
     */
    private boolean fitbitEnabled = true;
    private BarChart chart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
        setContentView(R.layout.activity_diet_details);

        chart = (BarChart) findViewById(R.id.diet_chart);
        chart.setNoDataText("Fetching graph data...");

        setupToolbarTitle("DIET GRAPH");

        RadioGroup radioGroupDays = (RadioGroup) findViewById(R.id.dietRadioGroupDays);
        totalCalView = (TextView) findViewById(R.id.total_cal);
        avgCalView = (TextView) findViewById(R.id.avg_cal);


        // The listener must be attached before the week button is checked below, otherwise the
        // initial load would never start.
        if (radioGroupDays != null) {
            radioGroupDays.setOnCheckedChangeListener(this);
        }

        prefs = this.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        RadioButton radioButtonW = (RadioButton) findViewById(R.id.diet_radio_1w);

        token = prefs.getString("ac_Tok", null);
        userId = prefs.getString("usr_id", null);
        // Without both a token and a user id Fitbit stays off for the life of the activity.
        if (token == null || userId == null) {
            fitbitEnabled = false;
        }
        googleFitEnabled = prefs.getBoolean("gf_en", false);
        // The client is created only if none exists yet; FetchCaloriesTask later hands this client
        // to CalorieDataFetcher.
        if (googleFitEnabled && getGoogleApiClient() == null) {
            initFitnessApi();
        }
        // Checking the button fires onCheckedChanged and loads the week range, which reads prefs,
        // token and both source flags, so everything above has to run first.
        if (radioButtonW != null) {
            radioButtonW.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        loadCheckedRange(checkedId);
    }

    /**
     * The button's tag selects the range. Each case clears oneReplyArrived and increments
     * rangeGeneration before starting the loads, so pending replies for the previous range fail
     * their generation check and the draw waits for two fresh replies. A missing button or an
     * unknown tag starts nothing.
     */
    private void loadCheckedRange(int checkedId) {

        RadioButton radioButton = (RadioButton) findViewById(checkedId);
        if (radioButton != null) {
            String entryType = radioButton.getTag().toString();
            switch (entryType) {
                case "1w":
                    oneReplyArrived = false;
                    rangeGeneration++;
                    loadWeekRange();
                    break;
                case "1m":
                    oneReplyArrived = false;
                    rangeGeneration++;
                    loadMonthRange();
                    break;
                case "3m":
                    oneReplyArrived = false;
                    rangeGeneration++;
                    loadThreeMonthRange();
                    break;
            }
        }
    }

    private void loadWeekRange() {
        Calendar calendar = new GregorianCalendar();
        // Going back 6 days and truncating to local midnight covers 7 calendar days including
        // today, e.g. on the 10th the start is the 4th at 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        this.sendAnalyticsEvent("Diet1WData", null, false);
        this.sendTrackingEvent("Diet1WData", "DietDetailed", prefs.getString("gid", null), null);
        Long offset = calendar.getTimeInMillis();
        // Only the week range passes true, so the profile banner appears for the initial load and
        // later week selections, never for 1m or 3m.
        requestDietSummary(offset, System.currentTimeMillis(), true);
        loadRange(offset);
    }

    private void loadMonthRange() {
        this.sendAnalyticsEvent("Diet1MData", null, false);
        this.sendTrackingEvent("Diet1MData", "DietDetailed", prefs.getString("gid", null), null);
        Calendar calendar = new GregorianCalendar();
        // Minus 29 days gives a 30-day window ending now.
        calendar.add(Calendar.DAY_OF_MONTH, -29);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        Long offset = calendar.getTimeInMillis();
        requestDietSummary(offset, System.currentTimeMillis(), false);
        loadRange(offset);
    }

    private void loadThreeMonthRange() {
        this.sendAnalyticsEvent("Diet3MData", null, false);
        this.sendTrackingEvent("Diet3MData", "DietDetailed", prefs.getString("gid", null), null);
        Calendar calendar = new GregorianCalendar();
        // Minus 89 days gives a 90-day window ending now.
        calendar.add(Calendar.DAY_OF_MONTH, -89);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        Long offset = calendar.getTimeInMillis();
        requestDietSummary(offset, System.currentTimeMillis(), false);
        loadRange(offset);
    }

    /**
     * With neither source enabled no tracker request is made, and the summary reply alone triggers
     * the draw.
     */
    private void loadRange(Long offset) {
        if (fitbitEnabled) {
            loadFitbitRange(offset);
        } else if (googleFitEnabled) {
            loadGoogleFitData(offset);
        }
    }

    /**
     * Fetches the consult-side totals and per-day calories for the window. Its reply, or its
     * error, is one of the two replies drawChartWhenReady waits for.
     */
    private void requestDietSummary(Long offset, Long end, final boolean toggleProfileAlert) {
        RequestQueue volleyQueue = ((ParseInit) getApplication()).getRequestQueue();

        // Falls back to 0 when no uid is stored.
        Long uid = prefs.getLong("uid", 0);
        // The API takes epoch seconds, so both millisecond bounds are divided by 1000, e.g.
        // 1700000000000 becomes 1700000000.
        String fetchEntriesUrl = String.format(ApiUrls.completeDietUrl, uid, (offset / 1000), (end / 1000));
        // Captured at send time; the callbacks compare it with the field to detect that the user
        // switched range meanwhile.
        final int generation = rangeGeneration;
        JsonObjectRequest dietReportRequest = new JsonObjectRequest(Request.Method.GET, fetchEntriesUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (generation != rangeGeneration) {
                            return;
                        }
                        try {
                            profileFilled = response.optBoolean("is_profile_filled");
                            paymentStatus = response.optBoolean("payment_status");

                            // A null target is stored as "0" in the shared field that drawChart
                            // later hands to styleChart.
                            if (response.isNull("cal_target")) {
                                calTarget = "0";
                            } else {
                                calTarget = response.getString("cal_target");
                            }

                            String totalCal, averageCal;
                            if (response.isNull("cal_consumed")) {
                                totalCal = "0";
                            } else {
                                totalCal = response.getString("cal_consumed");
                            }

                            if (response.isNull("cal_avg")) {
                                averageCal = "0";
                            } else {
                                averageCal = response.getString("cal_avg");
                            }
                            totalCalView.setText(totalCal);
                            avgCalView.setText(averageCal);

                            // When diet_list is absent, dietList keeps its previous contents and
                            // this reply makes no drawChartWhenReady call.
                            JSONArray dietReports = response.optJSONArray("diet_list");
                            if (dietReports != null) {
                                dietList = new ArrayList<>();
                                for (int i = 0; i < dietReports.length(); i++) {
                                    JSONObject dietInfo = dietReports.getJSONObject(i);
                                    String bottomDate = dietInfo.getString("date");

                                    String calories;
                                    // Days with a null cal are skipped, so dietList can be shorter
                                    // than the number of days in the range, which changes the
                                    // tracker pairing in buildBarDataSets.
                                    if (dietInfo.isNull("cal")) {
                                        calories = null;
                                    } else {
                                        calories = dietInfo.getString("cal");
                                    }
                                    String calorieTarget = dietInfo.isNull("cal_target") ? "" : dietInfo.optString("cal_target");

                                    if (calories != null) {
                                        String consultDate = null;
                                        try {
                                            // If the date does not parse, consultDate stays null
                                            // and the bar gets a null x label.
                                            consultDate = DateTimeUtils.reformatDate(bottomDate, "yyyy-MM-dd", "dd/MM");
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        WeightEntry dietEntry = new WeightEntry();
                                        dietEntry.setLabel(bottomDate);
                                        dietEntry.setDate(consultDate);
                                        dietEntry.setWeight(Float.valueOf(calories));
                                        // A blank per-day target is stored as 0.
                                        if (calorieTarget.trim().isEmpty()) {
                                            calorieTarget = "0";
                                        }
                                        dietEntry.setBodyFat(Float.valueOf(calorieTarget));
                                        dietList.add(dietEntry);
                                    }
                                }
                                // Called once after the whole list is parsed, counting as this
                                // request's reply.
                                drawChartWhenReady();
                            }

                            if (toggleProfileAlert) {
                                showProfileBanner(profileFilled, paymentStatus);
                            }

                        } catch (JSONException e) {
                            drawChartWhenReady();
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A stale error leaves the reply flag alone, but the toast below is shown
                // regardless of generation.
                if (generation == rangeGeneration) {
                    drawChartWhenReady();
                }
                String json;
                String errorMessage = "Could not retrieve tracker data";
                NetworkResponse response = volleyError.networkResponse;
                if (response != null) {
                    int errorCode = response.statusCode;
                    json = new String(response.data);
                    // 403 goes to handleTokenExpired; for 401 or 406 the raw response body becomes
                    // the toast text.
                    if (errorCode == 403) {
                        handleTokenExpired();
                    } else if (errorCode == 406 || errorCode == 401) {
                        errorMessage = json;
                    }
                    Log.i(getClass().getName(), "Plans error : " + json);
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // 30-second timeout, no retries, backoff multiplier 1.0.
        dietReportRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0
                , 1.0f));

        volleyQueue.add(dietReportRequest);
    }
    /**
     * Calorie target string of the latest current summary reply, "0" when absent; read by
     * drawChart.
     */
    private String calTarget = "0";

    /**
     * Labels and bars are both built from dietList in the same order, so bar i sits under label i.
     */
    private void drawChart() {
        ArrayList<String> xAxis = buildDateLabels();
        ArrayList<IBarDataSet> dataSets = buildBarDataSets(xAxis.size());
        BarData barData = new BarData(xAxis, dataSets);
        styleChart(barData, chart, calTarget);
    }

    private ArrayList<String> buildDateLabels() {
        ArrayList<String> xAxis = new ArrayList<>();
        for (WeightEntry entry : dietList) {
            xAxis.add(entry.getDate());
        }
        return xAxis;
    }

    /**
     * When a tracker list has exactly as many items as dietList, bar i stacks the consult value
     * with tracker item i; otherwise every bar is a single consult value. E.g. 5 diet entries
     * against 7 tracker days give five plain bars. size is dietList's length as passed by
     * drawChart.
     */
    private ArrayList<IBarDataSet> buildBarDataSets(int size) {
        ArrayList<BarEntry> dietValues = new ArrayList<BarEntry>();
        if (fitbitEnabled || googleFitEnabled) {
            if (fitbitEnabled) {
                boolean fitbitValueFound = false;
                for (int i = 0; i < size; i++) {
                    WeightEntry entry = dietList.get(i);
                    if (fitbitCalories.size() == dietList.size()) {
                        float fitbitValue = fitbitCalories.get(i).getWeight();
                        // The analytics event fires at most once per draw, on the first non-zero
                        // tracker value.
                        if (fitbitValue != 0 && !fitbitValueFound) {
                            sendAnalyticsEvent("FitbitDietValueFound", null, false);
                            sendTrackingEvent("FitbitDietValueFound", "DietDetailed", prefs.getString("gid", null), null);
                            fitbitValueFound = true;
                        }
                        float values[] = new float[]{entry.getWeight(), fitbitValue};
                        dietValues.add(new BarEntry(values, i));
                    } else {
                        dietValues.add(new BarEntry(entry.getWeight(), i));
                    }
                }
            } else {
                boolean googlefitValueFound = false;
                for (int i = 0; i < size; i++) {
                    WeightEntry entry = dietList.get(i);
                    if (googleFitCalories.size() == dietList.size()) {
                        // The Google Fit calorie value is read from the session's distance field.
                        float googleFitValue = googleFitCalories.get(i).getDistance();
                        if (googleFitValue != 0 && !googlefitValueFound) {
                            sendAnalyticsEvent("GoogleFititDietValueFound", null, false);
                            sendTrackingEvent("GoogleFitDietValueFound", "DietDetailed", prefs.getString("gid", null), null);
                            googlefitValueFound = true;
                        }
                        float values[] = new float[]{entry.getWeight(), googleFitValue};
                        dietValues.add(new BarEntry(values, i));
                    } else {
                        dietValues.add(new BarEntry(entry.getWeight(), i));
                    }
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                WeightEntry entry = dietList.get(i);
                dietValues.add(new BarEntry(entry.getWeight(), i));
            }
        }

        return createBarDataSets(dietValues, R.color.rev_diet, "Calories Consumed");
    }

    /**
     * Builds a single data set: stack colours and legend labels for a tracker source, otherwise
     * one colour with the given label.
     */
    private ArrayList<IBarDataSet> createBarDataSets(ArrayList<BarEntry> dietValues, int colorId, String label) {

        int color = ContextCompat.getColor(this, colorId);

        int fitbitClr = ContextCompat.getColor(this, R.color.fitbit_clr);

        BarDataSet dietDataSet;

        if (fitbitEnabled) {
            dietDataSet = new BarDataSet(dietValues, "");
            dietDataSet.setColors(new int[]{color, fitbitClr});
            String[] legendLabels = {"HK Consult", "FitBit"};
            dietDataSet.setStackLabels(legendLabels);
        } else if (googleFitEnabled && colorId != R.color.water_clr) {
            dietDataSet = new BarDataSet(dietValues, "");
            dietDataSet.setColors(new int[]{color, fitbitClr});
            String[] legendLabels = {"HK Consult", "Google Fit"};
            dietDataSet.setStackLabels(legendLabels);
        } else {
            dietDataSet = new BarDataSet(dietValues, label);
            dietDataSet.setColor(color);
        }

        dietDataSet.setDrawValues(false);

        // Half of each bar slot is left as space.
        dietDataSet.setBarSpacePercent(50f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();

        dataSets.add(dietDataSet);
        return dataSets;
    }

    /**
     * Formats bar values shown after a tap.
     */
    public class DietValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public DietValueFormatter() {
            mFormat = new DecimalFormat("###,###,###,##0.0"); // use one decimal
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Positive values are truncated to whole calories, e.g. 1834.7 shows "1834"; zero or
            // negative values show nothing, so empty days carry no label.
            if (value > 0){
                return String.valueOf((int) value);
            }

            return "";
        }
    }

    private void loadFitbitRange(Long startDate) {
        loadFitbitData(startDate);
    }

    /**
     * The window bounds in milliseconds, the "dd/MM" pattern and TimeUnit.DAYS are passed in that
     * order as untyped parameters to CalorieDataFetcher.
     */
    private void loadGoogleFitData(Long startOffset) {
        Long endOffset = System.currentTimeMillis();
        new FetchCaloriesTask().execute(startOffset, endOffset, "dd/MM", TimeUnit.DAYS);
    }

    /**
     * Per-day Fitbit calories in the weight field, in the order the API returned them.
     */
    private List<WeightEntry> fitbitCalories = new ArrayList<>();
    private void loadFitbitData(Long startDate) {
        RequestQueue volleyQueue = ((ParseInit) getApplication()).getRequestQueue();
        // Fitbit's URL takes local dates in yyyy-MM-dd form rather than epoch values.
        String offset = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String end = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        String caloriesFetchURL = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/foods/log/caloriesIn/date/%2$s/%3$s.json", userId, offset, end);
        final int generation = rangeGeneration;
        JsonObjectRequest caloriesRequest = new JsonObjectRequest(Request.Method.GET, caloriesFetchURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (generation != rangeGeneration) {
                    return;
                }
                try {
                    JSONArray dayCalorie;
                    // Without the array this reply makes no drawChartWhenReady call.
                    if (response.isNull("foods-log-caloriesIn")) {
                        dayCalorie = null;
                    } else {
                        dayCalorie = response.getJSONArray("foods-log-caloriesIn");
                    }
                    if (dayCalorie != null) {
                        fitbitCalories = new ArrayList<>();
                        for (int i = 0; i < dayCalorie.length(); i++) {
                            WeightEntry entry = new WeightEntry();
                            JSONObject jCalories = dayCalorie.getJSONObject(i);
                            String value;
                            // A null day value is stored as 0.
                            if (jCalories.isNull("value")) {
                                value = "0";
                            } else {
                                value = jCalories.getString("value");
                            }
                            // The dateTime label is kept but never used for matching; pairing with
                            // dietList is by position only.
                            entry.setLabel(jCalories.getString("dateTime"));
                            entry.setWeight(Float.parseFloat(value));
                            fitbitCalories.add(entry);
                        }
                        drawChartWhenReady();
                    }
                } catch (JSONException e) {
                    drawChartWhenReady();
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Stale errors are ignored for drawing, like stale successes.
                if (generation == rangeGeneration) {
                    drawChartWhenReady();
                }
                NetworkResponse response = volleyError.networkResponse;
                if (response != null) {
                    int errorCode = response.statusCode;
                    // A 401 turns Fitbit off for later ranges; the drawChartWhenReady call above
                    // already ran while it was still on.
                    if (errorCode == 401) {
                        Log.v(getClass().getName(), "Diet Data - FitBit Token Expired");
                        fitbitEnabled = false;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Fitbit calls carry their own token instead of the shared request headers used by
                // the summary request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);
                return headers;
            }
        };
        // 30-second timeout with one retry.
        caloriesRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1
                , 1.0f));
        volleyQueue.add(caloriesRequest);
    }

    private List<ActivitySession> googleFitCalories = new ArrayList<>();
    /**
     * Set by the first of the two replies for the current range and cleared on each range switch;
     * every read and write happens in main-thread callbacks.
     */
    private volatile boolean oneReplyArrived = false;
    // Incremented on every range switch; replies from an earlier range are ignored.
    private int rangeGeneration = 0;

    // The chart is drawn once both the summary and the tracker data have arrived
    private void drawChartWhenReady() {
        // With a tracker enabled, the first call only sets the flag and the second draws; any
        // later call for the same range redraws. With no tracker every call draws at once. The
        // check reads the flags at call time, so a change to fitbitEnabled mid-range changes the
        // outcome.
        if (!oneReplyArrived && !hasNoExternalSource()) {
            oneReplyArrived = true;
        } else {
            drawChart();
        }
    }

    /**
     * True when neither Fitbit nor Google Fit is enabled at the moment of the call.
     */
    public boolean hasNoExternalSource() {
        return !fitbitEnabled && !googleFitEnabled;
    }


    /**
     * The y-axis top is 1.5 times the calorie target, e.g. a target of "2000" gives 3000. A null
     * target was stored as "0", and then the top is left to scale with the data.
     */
    private void styleChart(BarData data, BarChart chart, String calTarget) {
        final BarChart styledChart = ChartStyler.styleBarChart(chart);

        // calTarget comes straight from the server string or "0".
        Float targetValue = Float.parseFloat(calTarget);
        ChartStyler.setTargetAxisTop(styledChart, targetValue);

        styledChart.setData(data);
        styledChart.animateXY(1500, 1500);
        styledChart.setPinchZoom(false);
        styledChart.setScaleMinima(1f, 1f);
        styledChart.setDoubleTapToZoomEnabled(false);
        styledChart.setDescription("");
        styledChart.setDrawGridBackground(false);

        styledChart.setPadding(10, 10, 10, 10);

        // The limit line sits at the target value and is labelled with the raw target string.
        LimitLine limitLine = ChartStyler.createLimitLine(targetValue, calTarget, false);


        styledChart.getAxisLeft().addLimitLine(limitLine);

        styledChart.invalidate();

        // Values stay hidden until a bar is tapped; tapping empty space hides them again.
        styledChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                styledChart.getBarData().setDrawValues(true);
                styledChart.getBarData().setValueFormatter(new DietValueFormatter());
            }

            @Override
            public void onNothingSelected() {
                styledChart.getBarData().setDrawValues(false);

            }

        });
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super so leaving uses the same scale animation as
        // entering.
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
    }

    /**
     * Loads Google Fit calories off the main thread and delivers them as the tracker reply for the
     * range that started it.
     */
    private class FetchCaloriesTask extends AsyncTask<Object, Void, List<ActivitySession>> {

        /**
         * The field initialiser runs when the task is constructed on the main thread, so it
         * records the range active when the load began.
         */
        private final int generation = rangeGeneration;

        @Override
        protected List<ActivitySession> doInBackground(Object... params) {
            // Runs on the background thread; only the fetch happens here, never UI or field
            // updates.
            return fetchCalories(params);
        }

        @Override
        protected void onPostExecute(List<ActivitySession> googleCalories) {
            deliverCalories(googleCalories);
        }

        protected List<ActivitySession> fetchCalories(Object... input) {
            return CalorieDataFetcher.fetchBucketedCalories(input, getGoogleApiClient());
        }

        /**
         * Runs on the main thread via onPostExecute; results for an older range are dropped before
         * the list is stored and the draw is attempted.
         */
        protected void deliverCalories(List<ActivitySession> calories) {
            super.onPostExecute(calories);
            if (generation != rangeGeneration) {
                return;
            }
            googleFitCalories = calories;
            drawChartWhenReady();
        }
    }
}
