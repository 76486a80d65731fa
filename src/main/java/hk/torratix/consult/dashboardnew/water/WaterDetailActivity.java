/*
 * Shows a bar chart of daily water intake for a one-week, one-month or three-month range picked
 * with radio buttons, along with total and average figures. Picking a range cancels the requests
 * of the earlier range, asks the server for the summary and daily list and, when Fitbit
 * credentials are stored, asks Fitbit for its water log, all under one shared request tag. Each
 * answer replaces hkEntries or fitbitEntries and calls drawChartWhenReady, which draws once both
 * requests have answered, or at once when Fitbit is not linked. When both lists have the same
 * length, each bar stacks the server value with a Fitbit value; otherwise only the server value is
 * drawn.
 */
package hk.torratix.consult.dashboardnew.water;

import android.content.SharedPreferences;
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
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.model2.ActivityEntry;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to the range radio group itself, so every range change arrives through
 * onCheckedChanged.
 */
public class WaterDetailActivity extends ConsultBaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Fitbit credentials read from preferences: the token goes out as the Authorization header and
     * the id goes into the Fitbit URL path.
     */
    private String accessToken, userId;
    private boolean paymentStatus, profileFilled;
    /**
     * Stays true unless a credential is missing at creation or a Fitbit call returns 401. It
     * decides whether a Fitbit request is made, whether drawing waits for two answers and whether
     * bars are stacked.
     */
    private boolean fitbitConnected = true;
    private SharedPreferences prefs;
    /**
     * Daily target text from the server summary. It is parsed as a float when drawing, so it must
     * hold numeric text; "0" stands until a summary arrives.
     */
    private String waterTarget = "0";
    private BarChart chart;
    private TextView totalIntakeView, avgWaterView;
    /**
     * With Fitbit linked, the first answer of a range sets this and the next call to
     * drawChartWhenReady draws; each range change clears it.
     */
    private volatile boolean chartReady = false;
    /** Tag of the requests of the shown range, so that those of an earlier range can be dropped. */
    private final Object rangeRequestTag = new Object();
    /**
     * Fitbit daily values in response order; type holds the amount truncated to an int.
     */
    private List<ActivityEntry> fitbitEntries = new ArrayList<>();
    /**
     * Server daily entries: unit holds the raw yyyy-MM-dd date, name the dd/MM axis label and type
     * the quantity. Days whose quantity is null have no entry.
     */
    private List<ActivityEntry> hkEntries = new ArrayList<>();
    /**
     * Index of the first day from the shown day onward. It is -1 while unknown and reset
     * after each chart build.
     */
    private int todayIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same transition as the one played in onBackPressed.
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
        setContentView(R.layout.activity_water_detail);
        chart = (BarChart) findViewById(R.id.water_chart);
        chart.setNoDataText("Fetching graph data...");
        setupToolbarTitle("WATER GRAPH");
        RadioGroup dayGroup = (RadioGroup) findViewById(R.id.waterRadioGroupDays);
        totalIntakeView = (TextView) findViewById(R.id.total_intake);
        avgWaterView = (TextView) findViewById(R.id.avg_water);
        if (dayGroup != null) dayGroup.setOnCheckedChangeListener(this);
        prefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        // selecting default radio option
        RadioButton defaultRadio = (RadioButton) findViewById(R.id.water_radio_1w);
        // get stored/saved access token in preferences
        accessToken = prefs.getString("ac_Tok", null);
        userId = prefs.getString("usr_id", null);
        // With either value missing no Fitbit request is made, and the chart draws from server
        // data alone.
        if (accessToken == null || userId == null) {
            fitbitConnected = false;
        }
        // This must stay last: it fires onCheckedChanged, whose fetches read prefs, the
        // credentials and fitbitConnected set above.
        if (defaultRadio != null) defaultRadio.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        loadCheckedRange(checkedId);
    }

    /**
     * Maps the checked button's tag to a range; a tag outside the three cases only cancels pending
     * requests and loads nothing.
     */
    private void loadCheckedRange(int checkedId) {
        RadioButton rb = (RadioButton) findViewById(checkedId);
        if (rb != null) {
            // Every button in the group needs a tag, since getTag() is used without a null check.
            String tag = rb.getTag().toString();
            ((ParseInit) getApplication()).getRequestQueue().cancelAll(rangeRequestTag);
            switch (tag) {
                case "1w":
                    // Cleared so the new range again waits for both of its answers.
                    chartReady = false;
                    loadWeekRange();
                    break;
                case "1m":
                    chartReady = false;
                    loadMonthRange();
                    break;
                case "3m":
                    chartReady = false;
                    loadThreeMonthRange();
                    break;
            }
        }
    }

    private void loadWeekRange() {
        // Starts at local midnight six days back, so the window covers seven calendar days
        // including today and ends at the current time. Only this range asks for the profile
        // banner.
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, -6);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        sendAnalyticsEvent("Water1WData", null, false);
        sendTrackingEvent("Water1WData", "WaterDetailed", prefs.getString("gid", null), null);
        Long startDate = c.getTimeInMillis();
        fetchSummary(startDate, System.currentTimeMillis(), true);
        fetchFitbitIfLinked(startDate);
    }

    private void loadMonthRange() {
        sendAnalyticsEvent("Water1MData", null, false);
        sendTrackingEvent("Water1MData", "WaterDetailed", prefs.getString("gid", null), null);
        Calendar c = new GregorianCalendar();
        // 29 days back at midnight gives 30 calendar days including today.
        c.add(Calendar.DATE, -29);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Long startDate = c.getTimeInMillis();
        fetchSummary(startDate, System.currentTimeMillis(), false);
        fetchFitbitIfLinked(startDate);
    }

    private void loadThreeMonthRange() {
        sendAnalyticsEvent("Water3MData", null, false);
        sendTrackingEvent("Water3MData", "WaterDetailed", prefs.getString("gid", null), null);
        Calendar c = new GregorianCalendar();
        // 89 days back at midnight gives 90 calendar days including today.
        c.add(Calendar.DATE, -89);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Long startDate = c.getTimeInMillis();
        fetchSummary(startDate, System.currentTimeMillis(), false);
        fetchFitbitIfLinked(startDate);
    }

    /*
    fetch water summary and daily intake from the app's server
    */
    private void fetchSummary(Long startDate, Long endDate, final boolean showProfileAlert) {
        // Both bounds arrive in epoch milliseconds and are divided by 1000, so the URL carries
        // seconds along with the stored uid (0 when absent). A success fills the two summary texts
        // and replaces hkEntries; showProfileAlert decides whether the profile and payment banner
        // is shown.
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        Long uid = prefs.getLong("uid", 0);
        String url = String.format(ApiUrls.completeWaterUrl, uid, startDate / 1000, endDate / 1000);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            // checking for profile filled status
                            profileFilled = response.optBoolean("is_profile_filled");
                            paymentStatus = response.optBoolean("payment_status");
                            // Null fields become "0", so the target still parses and the texts
                            // read "0 ml".
                            waterTarget = response.isNull("water_target") ? "0" : response.getString("water_target");
                            String totalIntake = response.isNull("total_water_intake") ? "0" : response.getString("total_water_intake");
                            String avgWaterIntake = response.isNull("avg_water_intake") ? "0" : response.getString("avg_water_intake");
                            totalIntakeView.setText(totalIntake.concat(" ml"));
                            avgWaterView.setText(avgWaterIntake.concat(" ml"));

                            JSONArray waterArray = response.optJSONArray("water_list");
                            // When water_list is absent, hkEntries keeps its previous content and
                            // this answer does not call drawChartWhenReady.
                            if (waterArray != null) {
                                hkEntries = new ArrayList<>();
                                for (int i = 0; i < waterArray.length(); i++) {
                                    final JSONObject waterData = waterArray.getJSONObject(i);
                                    String date = waterData.getString("date");
                                    // get water intake quantity
                                    int waterIntake = waterData.isNull("quantity") ? -1 : waterData.getInt("quantity");
                                    if (waterIntake != -1) {
                                        String reformattedDate = null;
                                        try {
                                            // If parsing fails the label stays null, but the entry
                                            // is still added.
                                            reformattedDate = DateTimeUtils.reformatDate(date, "yyyy-MM-dd", "dd/MM");
                                        } catch (ParseException pe) {
                                            pe.printStackTrace();
                                        }
                                        ActivityEntry waterEntry = new ActivityEntry();
                                        // The raw date is kept for the day comparison in
                                        // buildDateLabels; the dd/MM form becomes the axis label.
                                        waterEntry.setUnit(date);
                                        waterEntry.setName(reformattedDate);
                                        waterEntry.setType(waterIntake);
                                        hkEntries.add(waterEntry);
                                    }
                                }
                                // Only here does a successful answer count toward drawing.
                                drawChartWhenReady();
                            }
                            if (showProfileAlert)
                                showProfileBanner(profileFilled, paymentStatus);
                        } catch (JSONException e) {
                            // A malformed body still counts as an answer, so drawing does not keep
                            // waiting for this request.
                            drawChartWhenReady();
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors count as an answer too; drawing then uses whatever lists are
                        // held.
                        drawChartWhenReady();
                        String errorMessage = "Could not retrieve tracker data";
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            String json = new String(networkResponse.data);
                            // 403 goes to handleTokenExpired, 406 and 401 show the response body
                            // as the toast, and any other status keeps the generic message.
                            if (statusCode == 403) {
                                // handling token expired
                                handleTokenExpired();
                            } else if (statusCode == 406 || statusCode == 401) {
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
        // 30-second timeout and no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                1.0f));
        // The shared tag lets loadCheckedRange cancel this request on the next range change.
        jsonObjectRequest.setTag(rangeRequestTag);
        requestQueue.add(jsonObjectRequest);
    }

    private void fetchFitbitIfLinked(Long startDate) {
        // When not linked nothing is sent, and drawing needs only the server answer.
        if (fitbitConnected) startFitbitFetch(startDate);
    }

    private void startFitbitFetch(Long startDate) {
        //fetching from fitbit api
        requestFitbitWater(startDate);
    }

    private void requestFitbitWater(Long startDate) {
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        // Asks for every day from the start day through today, both as yyyy-MM-dd, with the stored
        // user id in the path.
        String sDate = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String eDate = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        String url = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/foods/log/water/date/%2$s/%3$s.json", userId, sDate, eDate);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            // As with the server list, a missing array leaves fitbitEntries as it
                            // was and skips the draw call.
                            JSONArray waterArray = response.isNull("foods-log-water") ? null : response.getJSONArray("foods-log-water");
                            if (waterArray != null) {
                                fitbitEntries = new ArrayList<>();
                                for (int i = 0; i < waterArray.length(); i++) {
                                    ActivityEntry waterEntry = new ActivityEntry();
                                    JSONObject waterData = waterArray.getJSONObject(i);
                                    String waterValue = waterData.isNull("value") ? "0" : waterData.getString("value");
                                    String date = waterData.getString("dateTime");
                                    // The value is parsed as a float and truncated, so "750.6"
                                    // becomes 750; a null value counts as 0.
                                    waterEntry.setType((int) Float.parseFloat(waterValue));
                                    waterEntry.setUnit(date);
                                    fitbitEntries.add(waterEntry);
                                }
                                drawChartWhenReady();
                            }
                        } catch (JSONException e) {
                            drawChartWhenReady();
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        drawChartWhenReady();
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse !=null && networkResponse.statusCode == 401) {
                            Log.v(getClass().getName(), "Water Data - FitBit Token Expired");
                            // After a 401 Fitbit counts as unlinked, so later range changes skip
                            // the Fitbit request and draw from server data only.
                            fitbitConnected = false;
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", accessToken);
                return params;
            }
        };
        // 30-second timeout and one retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                1.0f));
        jsonObjectRequest.setTag(rangeRequestTag);
        requestQueue.add(jsonObjectRequest);
    }

    private void drawChartWhenReady() {
        // With Fitbit linked, the first answer of a range only sets chartReady and the second
        // draws, e.g. server first then Fitbit draws once with both lists. Once chartReady is set,
        // or with Fitbit unlinked, every call draws.
        if (!chartReady && !isFitbitNotConnected()) chartReady = true;
        else
            drawChart();
    }

    public boolean isFitbitNotConnected() {
        return !fitbitConnected;
    }

    private void drawChart() {
        // Labels are built first because their count sets how many bars are built, and
        // buildDateLabels sets todayIndex, which buildBarDataSets reads.
        ArrayList<String> xVals = buildDateLabels();
        BarData barData = new BarData(xVals, buildBarDataSets(xVals.size()));
        showBarData(barData, chart, waterTarget);
    }

    /**
     * building x-axis value from fitbit or the app's own data
     */
    private ArrayList<String> buildDateLabels() {
        // Adds one label per server entry in list order. With Fitbit linked it also sets
        // todayIndex to the first entry whose date is on or after the day of the application
        // timestamp; later entries are not checked once it is set.
        ArrayList<String> xValues = new ArrayList<>();
        if (!fitbitConnected) {
            //noinspection Convert2MethodRef
            for (ActivityEntry hkEntry : hkEntries) xValues.add(hkEntry.getName());
        } else {
            for (ActivityEntry hkEntry : hkEntries) {
                xValues.add(hkEntry.getName());
                // find the first entry on or after the shown day
                if (todayIndex == -1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date hkDate = sdf.parse(hkEntry.getUnit());
                        // The timestamp is in seconds, hence * 1000; formatting and parsing again
                        // drop the time of day, so both dates fall at midnight and compare by day.
                        Date now = sdf.parse(sdf.format(((ParseInit) getApplication()).getTimestamp() * 1000));
                        //compare date
                        if (hkDate.equals(now) || hkDate.after(now)) {
                            todayIndex = hkEntries.indexOf(hkEntry);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return xValues;
    }

    /**
     * building y-axis value from fitbit or the app's own data
     */
    private ArrayList<IBarDataSet> buildBarDataSets(int size) {
        // size equals hkEntries.size() from buildDateLabels, and bar i lines up with label i.
        // Fitbit values are matched by list position, not by date, so stacking happens only when
        // both lists have the same length.
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        if (!fitbitConnected) {
            for (int i = 0; i < size; i++) {
                ActivityEntry hkEntry = hkEntries.get(i);
                barEntries.add(new BarEntry(hkEntry.getType(), i));
            }
        } else {
            for (int i = 0; i < size; i++) {
                ActivityEntry hkEntry = hkEntries.get(i);
                if (fitbitEntries.size() == hkEntries.size()) {
                    int fitbitWater = fitbitEntries.get(i).getType();
                    // From the shown day on, when Fitbit is at least the server value, the top
                    // segment is the difference, so the bar ends at the Fitbit total. For example,
                    // server 500 and Fitbit 800 give segments 500 and 300. Moving todayIndex to i
                    // + 1 carries this on to following days until Fitbit drops below the server
                    // value.
                    if (i == todayIndex && fitbitWater >= hkEntry.getType()) {
                        int diff = fitbitWater - hkEntry.getType();
                        barEntries.add(new BarEntry(new float[]{hkEntry.getType(), diff}, i));
                        todayIndex = i + 1;
                    } else
                        barEntries.add(new BarEntry(new float[]{hkEntry.getType(), fitbitWater}, i));
                } else {
                    // entry counts differ: show only the app's own value
                    barEntries.add(new BarEntry(hkEntry.getType(), i));
                }
            }
        }
        // Reset so the next build searches for the shown day again.
        todayIndex = -1;
        return createDataSets(barEntries, R.color.rev_water, "Water Consumed");
    }

    /**
     * building data set for bar chart either as a single data-set entry
     * or stacked with fitbit data
     */
    private ArrayList<IBarDataSet> createDataSets(ArrayList<BarEntry> barEntries,
                                                  int colorId,
                                                  final String label) {
        // With Fitbit linked, one data set gets two colors and stack labels for the two segments
        // and an empty set label; otherwise one color and the given label. Values stay hidden
        // until a bar is selected.
        int color = ContextCompat.getColor(this, colorId);
        int fitbitColor = ContextCompat.getColor(this, R.color.fitbit_clr);
        BarDataSet barDataSet;
        if (fitbitConnected) {
            barDataSet = new BarDataSet(barEntries, "");
            barDataSet.setColors(new int[]{color, fitbitColor});
            barDataSet.setStackLabels(new String[]{"Tidewell Coach", "FitBit"});
        } else {
            barDataSet = new BarDataSet(barEntries, label);
            barDataSet.setColor(color);
        }
        barDataSet.setDrawValues(false);
        barDataSet.setBarSpacePercent(50f);
        ArrayList<IBarDataSet> iBarDataSets = new ArrayList<>();
        iBarDataSets.add(barDataSet);
        return iBarDataSets;
    }

    /**
     * settings and options for bar chart
     *
     * @param barData must not be null
     * @param chart   must not be null
     */
    private void showBarData(final BarData barData, final BarChart chart, String waterTarget) {
        final BarChart styled = ChartStyler.styleBarChart(chart);
        // Throws on non-numeric text; before any summary the target is "0".
        Float wTarget = Float.parseFloat(waterTarget);
        ChartStyler.setTargetAxisTop(styled, wTarget);
        styled.setData(barData);
        styled.animateXY(1500, 1500);
        styled.setPinchZoom(false);
        styled.setScaleMinima(1f, 1f);
        styled.setDoubleTapToZoomEnabled(false);
        styled.setDescription("");
        styled.setDrawGridBackground(false);
        styled.setPadding(10, 10, 10, 10);
        // The target becomes a limit line on the left axis, labelled with the target text.
        styled.getAxisLeft().addLimitLine(ChartStyler.createLimitLine(wTarget, waterTarget, false));
        styled.invalidate();
        // Selecting a bar turns on value text for all bars using WaterValueFormatter; clearing the
        // selection hides it again.
        styled.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                styled.getBarData().setDrawValues(true);
                styled.getBarData().setValueFormatter(new WaterValueFormatter());
            }

            @Override
            public void onNothingSelected() {
                styled.getBarData().setDrawValues(false);
            }
        });
    }

    //formatting water value on bar chart
    public class WaterValueFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public WaterValueFormatter() {
            mFormat = new DecimalFormat("###,###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            // Values are cast to int, so 812.7 shows as "812"; zero or negative values show
            // nothing, which leaves empty stack segments unlabelled.
            if (value > 0) return String.valueOf((int) value);
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the entry transition again on leaving.
        overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
    }
}
