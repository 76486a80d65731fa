/*
 * Builds a dashboard of weight, water, diet and exercise cards with trend charts, plus tip and
 * banner cards sent by the server, inside a host MainFragmentActivity. onCreateView inflates one
 * of two layouts chosen by the host's service id, reads the stored FitBit credentials and the
 * Google Fit flag, and calls loadWeekSummary. That method's fetchSummaryData request fills the
 * shared list, target and consumed fields from the app's server. On that first load (applyClick
 * true), saveLatestValues derives the current figures and refreshData starts FitBit requests or
 * Google Fit tasks, whose callbacks add synced values to the same fields and redraw cards and
 * charts. Range radio buttons later refetch one tracker with applyClick false, and each chart is
 * rebuilt by a label builder followed by a data set builder that reads what the label builder
 * prepared.
 */
package hk.torratix.consult.dashboard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.CardType;
import hk.torratix.api.PageMode;
import hk.torratix.api.TrackerType;
import hk.torratix.api.UnitType;
import hk.torratix.calorie.CalorieDataFetcher;
import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.engagement.FitBitActivity;
import hk.torratix.consult.engagement.GoogleFitActivity;
import hk.torratix.consult.engagement.MyDeviceActivity;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.MyCounselorActivity;
import hk.torratix.consult.user.MyPlansActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model2.ActivityEntry;
import hk.torratix.model2.ActivitySession;
import hk.torratix.model2.IntervalRecord;
import hk.torratix.model2.ReminderSettings;
import hk.torratix.model2.SpeedReading;
import hk.torratix.model2.TextRecord;
import hk.torratix.model2.WeightEntry;
import hk.torratix.steps.StepChartData;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.utils.EllipsizingTextView;
import hk.torratix.utils.FlipAnimation;
import hk.torratix.weight.WeightQueries;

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
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Shows a summary report and trends for the user's weight loss progress
 */
public class SummaryFragment extends Fragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    // Global Class references and objects declaration
    private MainFragmentActivity hostActivity;
    /**
     * Holds the FitBit token and user id, the Google Fit flag "gf_en", the analytics id read as
     * "gid", and the last weight written as "wtV" by saveLatestValues.
     */
    private SharedPreferences consultPrefs;
    /**
     * Read only for the "disclaimer_choose_plan" text, which onCreateView shows in the
     * fs_disclaimer view when it is not blank.
     */
    private SharedPreferences disclaimerPrefs;
    /**
     * Registration values: the fallback current weight "cWt", the starting weights "fWt" and
     * "bb_fWt", and the saved goal "goal_bb".
     */
    private SharedPreferences regPrefs;
    /**
     * Both come from consultPrefs, and if either is null fitbitConnected is cleared in
     * onCreateView. The token is sent unchanged as the Authorization header of every FitBit
     * request in this class.
     */
    private String accessToken,fitbitUserId;

    // UI References
    private RelativeLayout weightLayout;
    /**
     * Each tracker has a summary layout that opens a hidden panel holding its chart and range
     * radio group. bannerLayout receives the tip and banner cards built at runtime by addTipCard
     * and showBanners.
     */
    private LinearLayout weightHiddenView,bannerLayout,waterLayout,waterHiddenView,
            dietLayout,dietHiddenView,exerciseLayout,exerciseHiddenView;
    /**
     * Their change listener is attached only when the matching panel is opened in onClick, so
     * range changes are heard only after that.
     */
    private RadioGroup dietDaysGroup,waterDaysGroup,exerciseDaysGroup;
    /**
     * The one-week buttons, which loadWeekSummary checks after starting each week fetch.
     */
    private RadioButton dietWeekRadio,waterWeekRadio,exerciseWeekRadio;
    private CardView rootCard;
    /**
     * weightProgress is found only in the layout used when the service id is not 2; the other
     * three bars are looked up for both layouts.
     */
    private ProgressBar weightProgress,dietProgress,waterProgress,exerciseProgress;
    private ImageButton closeWeightButton,addWeightButton,addWaterButton,
                        addDietButton,addExerciseButton, editGoalButton;
    private LineChart weightChart;
    private BarChart waterChart,dietChart,exerciseChart;
    /**
     * noTargetWeightText, weightProgressText and targetWeightText are found only in the layout
     * used when the service id is not 2, and goalValueText only in the service 2 layout. The
     * methods check the service id before touching them.
     */
    private TextView noTargetWeightText,weightProgressText,waterConsumedText,dietConsumedText,
                     exerciseConsumedText,exerciseTargetText,currentWeightText,startingWeightText,
                     waterTargetText,dietTargetText,waterInfoText,dietInfoText,exerciseInfoText,
                     targetWeightText, goalValueText;
    /**
     * fillProfileWeightButton and fillProfileGoalButton exist only in the service 2 layout;
     * fillProfileButton is looked up for both layouts.
     */
    private AppCompatButton fillProfileButton,fillProfileWeightButton,fillProfileGoalButton;
    /**
     * exerciseDivider is found only in the layout used when the service id is not 2. rootView is
     * kept so applyDateRange can look up the checked radio button by id.
     */
    private View exerciseDivider,rootView;

    // Goal details and no-profile layouts
    private JSONObject userDetails;
    /**
     * Goal text from "current_goal_bb". When the server sends none, updateGoalView restores it
     * from regPrefs, and setGoal can replace it.
     */
    private String currentGoal;
    /**
     * All five layouts are looked up only when the service id is 2 and stay null otherwise.
     */
    private LinearLayout weightBbLayout, weightNoProfileLayout, waterNoProfileLayout,
            goalLayout, goalNoProfileLayout;
    /**
     * Replaced only when the server sends a non-empty "field_goal_bb" array, so it stays null
     * until then. It is passed to showGoalDialog as the list of choices.
     */
    private ArrayList<String> fieldGoals;

    // DataSource List references
    private List<SpeedReading> weightEntries = new ArrayList<>();
    /**
     * Filled by fetchWeightData, which appends each page's readings. buildWeightLabels uses it as
     * the synced line when FitBit is connected and the list has readings.
     */
    private List<SpeedReading> fitbitWeights = new ArrayList<>();
    /**
     * Keyed by position in the merged weight label list that buildWeightLabels builds. Both maps
     * are cleared before they are filled.
     */
    private Map<Integer,Float> syncedWeightValues = new HashMap<>();
    private Map<Integer,Float> manualWeightValues = new HashMap<>();
    /**
     * ActivityEntry fields are reused here: unit holds the yyyy-MM-dd date, name the dd/MM chart
     * label, and type the quantity in millilitres.
     */
    private List<ActivityEntry> waterRecords = new ArrayList<>();
    /**
     * From FitBit, with type holding the amount truncated to an int and unit holding the date. It
     * is paired with waterRecords by index, not by date.
     */
    private List<ActivityEntry> fitbitWaterRecords = new ArrayList<>();
    /**
     * WeightEntry fields are reused here: label holds the yyyy-MM-dd date, date the dd/MM chart
     * label, weight the calories, and bodyFat the calorie target.
     */
    private List<WeightEntry> dietRecords = new ArrayList<>();
    /**
     * FitBit calories in, with the value in weight and the date in label. It is stacked onto
     * dietRecords by index, and only when both lists have the same size.
     */
    private List<WeightEntry> fitbitDietRecords = new ArrayList<>();
    /**
     * Same layout as dietRecords, with calories burnt in weight and the burnt target in bodyFat.
     */
    private List<WeightEntry> exerciseRecords = new ArrayList<>();
    private List<WeightEntry> fitbitExerciseRecords = new ArrayList<>();
    /**
     * TextRecord fields are reused here: label holds the banner image URL, value the text, unit
     * the package id, and status the launch type.
     */
    private List<TextRecord> banners = new ArrayList<>();
    /**
     * Kept as strings and parsed by the update methods, with "0" in place until the server or a
     * sync fills them. dietTarget, dietConsumed and their exercise twins are whole-number strings
     * from Math.round, which Integer.parseInt in the update methods needs.
     */
    private String targetWeight = "0",dietTarget = "0", waterTarget = "0",
            exerciseTarget = "0", currentWeight = "0",dietConsumed = "0",
            waterConsumed = "0",exerciseConsumed = "0";
    /**
     * fitbitConnected starts true. It is cleared in onCreateView when a credential is missing, and
     * by any FitBit request that gets a 401. googleFitEnabled comes from the "gf_en" preference.
     */
    private boolean profileFilled,fitbitConnected = true,googleFitEnabled;
    /**
     * Each is set from the last parameter of WeightTask, CaloriesTask or StepsTask. It is true on
     * the first load, where the card text is redrawn as well as the chart.
     */
    private boolean weightRefresh,calorieRefresh,stepsRefresh;
    /**
     * Displayed totals, which the sync callbacks raise above the server values. stackSplitIndex
     * stays -1 until buildWaterLabels finds the first water record on or after a fixed start date,
     * and buildWaterDataSets resets it to -1 after use.
     */
    private int waterIntake = 0,dietIntake = 0,exerciseBurnt = 0, stackSplitIndex = -1;

    //Google Fit Data
    private List<SpeedReading> googleFitWeights = new ArrayList<>();
    /**
     * Calories per day from CaloriesTask; buildDietDataSets and the task read the value through
     * getDistance.
     */
    private List<ActivitySession> googleFitCalories = new ArrayList<>();
    /**
     * Buckets from StepsTask; buildExerciseDataSets and the task read their calorie value through
     * getAverage.
     */
    private List<IntervalRecord> googleFitSteps = new ArrayList<>();

    /**
     * Initializes the Fragment Activity when an instance of the fragment activity is launched
     * @param activity Instance of the fragment activity launched
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a MainFragmentActivity. Every
        // later step reaches the host, its request queue and its analytics through this field.
        hostActivity = (MainFragmentActivity) activity;
    }

    /**
     * Inflates the layout, collects the views, reads the preferences and starts the first week
     * load. The preferences and the week radio buttons must be set before loadWeekSummary runs at
     * the end, because it reads "gid" and checks those buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment depending on type of domain
        int serviceId = hostActivity.getServiceId();

        // Gets the Layout references  depending on the domain type
        if(serviceId == 2){
            // The service 2 layout has separate weight and goal cards, each with a fill-profile
            // variant and its own button.
            rootView = inflater.inflate(R.layout.fragment_summary_bb,container,false);
            weightBbLayout = (LinearLayout)rootView.findViewById(R.id.weight_bb_layout);
            weightNoProfileLayout = (LinearLayout)rootView.findViewById(R.id.weight_layout_no_profile);
            fillProfileWeightButton = (AppCompatButton)rootView.findViewById(R.id.onWeightClickFillProfile);
            fillProfileGoalButton = (AppCompatButton)rootView.findViewById(R.id.onGoalClickFillProfile);
            goalLayout = (LinearLayout)rootView.findViewById(R.id.goal_layout);
            goalNoProfileLayout = (LinearLayout)rootView.findViewById(R.id.goal_layout_no_profile);
            editGoalButton = (ImageButton)rootView.findViewById(R.id.edit_goal);
            goalValueText = (TextView)rootView.findViewById(R.id.goal_val);
        }
        else{
            // The other layout has a weight card with a progress bar, target text and a hidden
            // view that toggleWeightView flips to.
            rootView = inflater.inflate(R.layout.fragment_summary,container,false);
            weightProgress = (ProgressBar)rootView.findViewById(R.id.weight_progress);
            weightLayout = (RelativeLayout)rootView.findViewById(R.id.weight_layout);
            noTargetWeightText = (TextView)rootView.findViewById(R.id.no_target_weight);
            weightProgressText = (TextView)rootView.findViewById(R.id.weight_progress_text);
            exerciseDivider = rootView.findViewById(R.id.exercise_divider);
            targetWeightText = (TextView)rootView.findViewById(R.id.target_weight_txt);
            weightHiddenView = (LinearLayout)rootView.findViewById(R.id.weightHiddenView);
            closeWeightButton = (ImageButton)rootView.findViewById(R.id.close_weight_hidden_view);
        }

        // Gets the preferences references
        consultPrefs = hostActivity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        regPrefs = hostActivity.getSharedPreferences("CnsltRegPrefs",Context.MODE_PRIVATE);
        disclaimerPrefs = hostActivity.getSharedPreferences("MyDisPrefs", Context.MODE_PRIVATE);

        // Retrieve user details from saved preferences
        accessToken = consultPrefs.getString("ac_Tok",null);
        fitbitUserId = consultPrefs.getString("usr_id",null);

        // Checks if FitBit is connected
        if(accessToken == null || fitbitUserId == null){
            // Only the presence of both values is checked here. A token the server rejects shows
            // up later as a 401 in a FitBit error handler, which clears this flag again.
            fitbitConnected = false;
        }

        // Shows the disclaimer if one is saved
        String disclaimer = disclaimerPrefs.getString("disclaimer_choose_plan", null);
        // isNotBlank keeps the disclaimer hidden for null, empty or whitespace-only text.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(disclaimer)){
            TextView disclaimerText = (TextView)rootView.findViewById(R.id.fs_disclaimer);
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText("Disclaimer: " + disclaimer);
        }

        // Retrieve googleFit Status and checks if GoogleFit is connected
        googleFitEnabled = consultPrefs.getBoolean("gf_en", false);
        // The Google Fit tasks pass getGoogleApiClient to their queries, so the client is started
        // here when the flag is set and none exists yet.
        if(googleFitEnabled && hostActivity.getGoogleApiClient() == null){
            hostActivity.initFitnessApi();
        }

        // Gets the graphical component references
        dietProgress = (ProgressBar)rootView.findViewById(R.id.diet_progress);
        waterProgress = (ProgressBar)rootView.findViewById(R.id.water_progress);
        exerciseProgress = (ProgressBar)rootView.findViewById(R.id.exercise_progress);
        dietChart = (BarChart)rootView.findViewById(R.id.diet_chart);
        waterChart = (BarChart) rootView.findViewById(R.id.water_chart);
        exerciseChart = (BarChart)rootView.findViewById(R.id.exercise_chart);
        weightChart = (LineChart)rootView.findViewById(R.id.weight_chart);
        waterNoProfileLayout = (LinearLayout)rootView.findViewById(R.id.water_layout_no_profile);
        currentWeightText = (TextView)rootView.findViewById(R.id.current_weight_txt);
        startingWeightText = (TextView)rootView.findViewById(R.id.starting_weight_txt);
        waterConsumedText = (TextView)rootView.findViewById(R.id.water_consumed_val);
        waterTargetText = (TextView)rootView.findViewById(R.id.water_target_val);
        dietConsumedText = (TextView)rootView.findViewById(R.id.diet_consumed_val);
        dietTargetText = (TextView)rootView.findViewById(R.id.diet_target_val);
        exerciseConsumedText = (TextView)rootView.findViewById(R.id.exercise_consumed_val);
        exerciseTargetText = (TextView)rootView.findViewById(R.id.exercise_target_val);
        dietLayout = (LinearLayout)rootView.findViewById(R.id.diet_layout);
        dietHiddenView = (LinearLayout)rootView.findViewById(R.id.dietHiddenView);
        waterLayout = (LinearLayout)rootView.findViewById(R.id.water_layout);
        waterHiddenView = (LinearLayout)rootView.findViewById(R.id.waterHiddenView);
        exerciseLayout = (LinearLayout)rootView.findViewById(R.id.exercise_layout);
        exerciseHiddenView = (LinearLayout)rootView.findViewById(R.id.exerciseHiddenView);
        dietDaysGroup = (RadioGroup)rootView.findViewById(R.id.dietRadioGroupDays);
        waterDaysGroup = (RadioGroup)rootView.findViewById(R.id.waterRadioGroupDays);
        exerciseDaysGroup = (RadioGroup)rootView.findViewById(R.id.exerciseRadioGroupDays);
        addWeightButton = (ImageButton)rootView.findViewById(R.id.onClickAddWeight);
        addDietButton = (ImageButton)rootView.findViewById(R.id.onClickAddDiet);
        addWaterButton = (ImageButton)rootView.findViewById(R.id.onClickAddWater);
        addExerciseButton = (ImageButton)rootView.findViewById(R.id.onClickAddExercise);
        fillProfileButton = (AppCompatButton)rootView.findViewById(R.id.onClickFillProfile);
        rootCard = (CardView)rootView.findViewById(R.id.root_weight_layout);
        dietInfoText = (TextView)rootView.findViewById(R.id.diet_info_text);
        waterInfoText = (TextView)rootView.findViewById(R.id.water_info_text);
        exerciseInfoText = (TextView)rootView.findViewById(R.id.exercise_info_text);
        bannerLayout = (LinearLayout)rootView.findViewById(R.id.banner_view);
        dietWeekRadio = (RadioButton)rootView.findViewById(R.id.diet_radio_1w);
        exerciseWeekRadio = (RadioButton)rootView.findViewById(R.id.exercise_radio_1w);
        // loadWeekSummary calls setChecked on these three week buttons, so they must be found
        // before it runs.
        waterWeekRadio = (RadioButton)rootView.findViewById(R.id.water_radio_1w);

        // Fetches and loads data for the past week
        loadWeekSummary(0, true);

        return rootView;
    }

    /**
     * Calculates and loads the date range for the previous week i.e from last week's
     * current date to the current date for which tracker data has to be fetched from
     * the server
     */
    private void loadWeekSummary(int type, boolean applyClick){

        // The window runs from six days back at local midnight up to now, which makes seven
        // calendar days including today. Example: on a Wednesday at 15:00 it starts the previous
        // Thursday at 00:00.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH,-6);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);

        // Logs the summary range event with the user's id
        Map<String, String> startDashParam = new HashMap<>();
        String gid = consultPrefs.getString("gid", null);
        if (gid != null && !gid.isEmpty()) {
            startDashParam.put("user", gid);
        }
        com.analytics.logging.AnalyticsLogger.logEvent("Summary1WData", startDashParam, false);
        hostActivity.sendTrackingEvent("Summary1WData", "SummaryTab", consultPrefs.getString("gid", null), null);

        // A type of 0 asks for every tracker. applyClick is true on the first load and on
        // reloadBanners, and false when a range button asks for the week again.
        fetchSummaryData(calendar.getTimeInMillis(), System.currentTimeMillis(), applyClick, type);

        // Resets all three range selectors to one week. For a group whose listener is already
        // attached and whose selection was another range, this fires onCheckedChanged and a
        // further week fetch for that group's tracker.
        dietWeekRadio.setChecked(true);
        exerciseWeekRadio.setChecked(true);
        waterWeekRadio.setChecked(true);
    }

    /**
     * Gets the set of summary data for the date range as received based on
     * the tracker type in the argument. A tracker type of 0 loads all trackers
     */
    private void fetchSummaryData(final Long startDate, final Long endDate,final boolean applyClick, final int trackerType){

        // Sends one GET for the range and parses the reply into the shared fields. With
        // trackerType 0 each tracker list is replaced; with another type only that tracker's list
        // is, so other cards keep their data. applyClick selects the first-load work (widgets,
        // latest values, starting sync) over a single-tracker redraw.
        RequestQueue requestQueue = ((ParseInit)hostActivity.getApplication()).getRequestQueue();
        // This userId is the app's own account id, not the FitBit user id used in the FitBit URLs.
        Long userId = hostActivity.getAccountId();
        // The server takes the range in whole seconds, so a start of 1,700,000,000,000 ms is sent
        // as 1,700,000,000.
        String fetchSummaryUrl = String.format(ApiUrls.trackerDataUrl,userId,startDate/1000,endDate/1000);

        // Summary report HTTP Request
        JsonObjectRequest summaryRequest = new JsonObjectRequest(Method.GET,fetchSummaryUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray otherGoalsArr;

                        try {
                            // Gets the array of other goals from the response
                            otherGoalsArr = response.isNull("field_goal_bb") ? null : response.getJSONArray("field_goal_bb");

                            // An absent or empty array leaves the previous fieldGoals in place.
                            if(otherGoalsArr != null && otherGoalsArr.length() > 0){
                                fieldGoals = new ArrayList<>();
                                for(int i = 0; i < otherGoalsArr.length(); i++){
                                    fieldGoals.add((String)otherGoalsArr.get(i));
                                }
                            }

                            // optJSONObject yields null when the key is missing, and
                            // getStartingWeightText then has no server fallback.
                            userDetails = response.optJSONObject("user_details");
                            // A null goal leaves currentGoal null, and updateGoalView then shows
                            // the goal saved in regPrefs.
                            currentGoal = response.isNull("current_goal_bb") ?
                                    null : response.getString("current_goal_bb");
                            // Null targets become "0"; the water chart then draws its limit line
                            // at zero.
                            targetWeight = response.isNull("weight_target") ?
                                    "0" : response.getString("weight_target");
                            waterTarget = response.isNull("water_target") ?
                                    "0" : response.getString("water_target");
                            // optBoolean gives false when the flag is missing, so the cards switch
                            // to their fill-profile variants.
                            profileFilled = response.optBoolean("is_profile_filled");

                            JSONArray weightsArr = response.optJSONArray("weight_data");

                            // Process response for weight
                            if(weightsArr != null && (trackerType == 0 || trackerType == TrackerType.WEIGHT.getValue())){

                                // Replaced only when the array is present and the weight tracker
                                // was asked for; otherwise the previous readings stay.
                                weightEntries = new ArrayList<>();

                                for (int i = 0; i < weightsArr.length(); i++) {

                                    JSONObject weightData = weightsArr.getJSONObject(i);

                                    String weightDate = weightData.getString("date");
                                    String weight = weightData.isNull("weight") ? null
                                            : weightData.getString("weight");

                                    // Days with a null or empty weight are dropped rather than
                                    // plotted as zero.
                                    if (weight == null || weight.isEmpty()) {
                                        continue;
                                    }

                                    // A date that fails to parse leaves the time at 0, the epoch,
                                    // and the reading is still added with that time.
                                    long dateOfMillis = 0;

                                    try {
                                        // Parsed in the device time zone, giving local midnight.
                                        // FitBit weights are parsed the same way, so the same day
                                        // gives the same key when buildWeightLabels merges the
                                        // two.
                                        dateOfMillis = new SimpleDateFormat("yyyy-MM-dd").parse(weightDate).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    SpeedReading weightEntry = new SpeedReading();
                                    weightEntry.setTime(dateOfMillis);
                                    weightEntry.setSpeed(Float.parseFloat(weight));
                                    weightEntries.add(weightEntry);
                                }
                            }

                            JSONArray waterArr = response.optJSONArray("water_data");

                            // Process response for water
                            if(waterArr != null && (trackerType == 0 || trackerType == TrackerType.WATER.getValue())){

                                // Same replace-or-keep rule as the weight list, keyed on the water
                                // tracker.
                                waterRecords = new ArrayList<>();

                                for (int i = 0; i < waterArr.length(); i++) {

                                    JSONObject waterData = waterArr.getJSONObject(i);

                                    String waterDate = waterData.getString("date");
                                    // -1 marks a null quantity so the day is dropped; a stored
                                    // quantity of -1 is dropped the same way.
                                    int waterIntake = waterData.isNull("quantity") ? -1
                                            : waterData.getInt("quantity");

                                    if (waterIntake == -1) {
                                        continue;
                                    }

                                    // If reformatting fails the record keeps a null chart label.
                                    String shortDate = null;
                                    try {
                                        shortDate = DateTimeUtils.reformatDate(waterDate,"yyyy-MM-dd", "dd/MM");
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    ActivityEntry waterEntry = new ActivityEntry();
                                    waterEntry.setUnit(waterDate);
                                    waterEntry.setName(shortDate);
                                    waterEntry.setType(waterIntake);
                                    waterRecords.add(waterEntry);
                                }
                            }

                            JSONArray caloriesArr = response.optJSONArray("cal_data");

                            // Process response for diet
                            if(caloriesArr != null && (trackerType == 0 || trackerType == TrackerType.DIET.getValue())){

                                // Same replace-or-keep rule, keyed on the diet tracker.
                                dietRecords = new ArrayList<>();

                                for (int i = 0; i < caloriesArr.length(); i++) {

                                    JSONObject calorieData = caloriesArr.getJSONObject(i);

                                    String calDate = calorieData.getString("date");
                                    String calories = calorieData.isNull("cal") ? null
                                            : calorieData.getString("cal");
                                    // optString yields an empty string when the target is missing,
                                    // and a blank target becomes 0 below.
                                    String calTarget = calorieData.optString("cal_target");

                                    // Only a null calorie value drops the day.
                                    if (calories == null) {
                                        continue;
                                    }

                                    String shortDate = null;
                                    try {
                                        shortDate = DateTimeUtils.reformatDate(calDate,"yyyy-MM-dd", "dd/MM");
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    WeightEntry calEntry = new WeightEntry();
                                    calEntry.setLabel(calDate);
                                    calEntry.setDate(shortDate);
                                    calEntry.setWeight(Float.valueOf(calories));

                                    // Example: a cal_target of "1800" sets bodyFat to 1800, and a
                                    // missing one sets 0.
                                    calEntry.setBodyFat(Float.valueOf(calTarget.trim().isEmpty() ? "0" : calTarget));

                                    dietRecords.add(calEntry);
                                }
                            }

                            JSONArray caloriesBurntArr = response.optJSONArray("cal_burnt");

                            // Process response for exercise
                            if(caloriesBurntArr != null && (trackerType == 0 || trackerType == TrackerType.EXERCISE.getValue())){

                                // Same parsing as the diet list, with the target taken from
                                // "cal_burnt_target".
                                exerciseRecords = new ArrayList<>();

                                for (int i = 0; i < caloriesBurntArr.length(); i++) {

                                    JSONObject calorieData = caloriesBurntArr.getJSONObject(i);

                                    String calDate = calorieData.getString("date");
                                    String calories = calorieData.isNull("cal") ? null
                                            : calorieData.getString("cal");
                                    String calTarget = calorieData.optString("cal_burnt_target");

                                    if (calories == null) {
                                        continue;
                                    }

                                    String shortDate = null;
                                    try {
                                        shortDate = DateTimeUtils.reformatDate(calDate,"yyyy-MM-dd", "dd/MM");
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    WeightEntry calEntry = new WeightEntry();
                                    calEntry.setLabel(calDate);
                                    calEntry.setDate(shortDate);
                                    calEntry.setWeight(Float.valueOf(calories));

                                    calEntry.setBodyFat(Float.valueOf(calTarget.trim().isEmpty() ? "0" : calTarget));

                                    exerciseRecords.add(calEntry);
                                }
                            }

                            JSONArray widgets = response.optJSONArray("widgets");

                            // Process response for tips/deals
                            if (widgets != null && applyClick){
                                // Widgets are added only on a first load, because addWidgets
                                // appends cards to bannerLayout; reloadBanners clears that layout
                                // before loading again.
                                addWidgets(widgets);
                            }

                            JSONArray bannerArr = response.optJSONArray("banner_data");

                            // Process response for banners
                            if(bannerArr != null){

                                // Replaced whenever the array is present. The cards are drawn by
                                // showBanners, which saveLatestValues calls only on a first load.
                                banners = new ArrayList<>();

                                for (int i = 0; i < bannerArr.length(); i++) {

                                    JSONObject bannerData = bannerArr.getJSONObject(i);

                                    String banner = bannerData.isNull("banner_image") ? null
                                            : bannerData.getString("banner_image");
                                    String text = bannerData.isNull("text") ? null
                                            : bannerData.getString("text");
                                    String bPackId = bannerData.isNull("package_id") ? null
                                            : bannerData.getString("package_id");
                                    String launchType = bannerData.isNull("launch_type") ? null
                                            : bannerData.getString("launch_type");

                                    TextRecord bannerRecord = new TextRecord();
                                    bannerRecord.setLabel(banner);
                                    bannerRecord.setValue(text);
                                    bannerRecord.setUnit(bPackId);
                                    bannerRecord.setStatus(launchType);

                                    banners.add(bannerRecord);
                                }
                            }

                            if (applyClick) {
                                // Must run before refreshData, because the sync callbacks add
                                // their values to the dietConsumed, exerciseConsumed and
                                // waterConsumed strings set here.
                                saveLatestValues();
                            }

                            // Refresh Current and Initial Weight Values
                            if(applyClick){
                                // Starts FitBit requests or Google Fit tasks from the range's
                                // start date. With neither source it only skips the goal view,
                                // which saveLatestValues already drew through refreshAllSummaries.
                                refreshData(startDate);
                            }

                            hostActivity.hideProgressDialog();

                            // Fetch data from FitBit
                            if(fitbitConnected && !applyClick) {
                                // On a range change with FitBit, the one tracker is refetched from
                                // FitBit and its chart is redrawn in that request's callback: 1
                                // diet, 2 water, 3 exercise. Other values start nothing here.
                                switch (trackerType) {
                                    case 1:
                                        fetchDietData(startDate, false);
                                        break;
                                    case 2:
                                        fetchWaterData(startDate, false);
                                        break;
                                    case 3:
                                        fetchExerciseData(startDate, false);
                                        break;
                                }
                            }

                            // Fetch data from Google Fit if GoogleFit enabled
                            if(googleFitEnabled && !applyClick){
                                // Google Fit has no water source, so case 2 only redraws the
                                // server data. CaloriesTask takes (start, end, pattern, unit,
                                // refresh), and StepsTask takes an extra 1 as its third parameter,
                                // which moves its refresh flag to index 5.
                                switch (trackerType){
                                    case 1:
                                        new CaloriesTask().execute(startDate,endDate,"dd/MM", TimeUnit.DAYS,false);
                                        break;
                                    case 2:
                                        updateWaterChart();
                                        break;
                                    case 3:
                                        new StepsTask().execute(startDate,endDate,1,"dd/MM", TimeUnit.DAYS,false);
                                        break;
                                }
                            }

                            // With no sync source the requested chart is redrawn here at once;
                            // case 4 is the only path that redraws the weight chart alone.
                            if(!fitbitConnected && !googleFitEnabled){
                                switch (trackerType){
                                    case 1: updateDietChart(); break;
                                    case 2: updateWaterChart(); break;
                                    case 3: updateExerciseChart(); break;
                                    case 4: updateWeightChart(); break;
                                }
                            }

                            // Updates all charts on the summary dashboard
                            if(!fitbitConnected && !googleFitEnabled && trackerType == 0){
                                // On a first load with no sync source every chart is drawn here;
                                // with a source the sync callbacks draw them as their data
                                // arrives.
                                refreshAllCharts();
                            }

                            // Runs after each successful parse; setting the same listener object
                            // again replaces it, so repeats add no extra handlers.
                            setClickListeners();

                        } catch (JSONException e) {
                            // Parsing stops at the first bad field. Fields already assigned keep
                            // their new values, and the steps after the failure do not run.
                            Toast.makeText(hostActivity, "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is hidden on each failure; the error text is only logged,
                // not shown to the user.
                hostActivity.hideProgressDialog();
                String errorText = "Could not retrieve tracker data";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String responseBody = new String(networkResponse.data);

                    // For 401, 403 and 406 the server's response body replaces the default text in
                    // the log line.
                    if (statusCode == 403 || statusCode == 406 || statusCode == 401)
                        errorText = responseBody;
                    Log.i(getClass().getName(), "Tracker error : " + errorText);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return hostActivity.getRequestHeaders();
            }
        };

        // A 60-second timeout with no retries, so one slow reply ends in onErrorResponse.
        summaryRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        requestQueue.add(summaryRequest);
    }

    /**
     * Adds dynamic widgets to the bannerLayout
     *
     * @param widgets : Contains JSONArray of various tip/deal cards for users
     */
    private void addWidgets(JSONArray widgets) {

        // Each widget is handled in its own try, so a malformed entry skips only that card.
        for (int i = 0; i < widgets.length(); i++) {

            ReminderSettings tipCard;
            JSONObject jsonObject;

            try {
                jsonObject = widgets.getJSONObject(i);
                int cardType = jsonObject.getInt("widget_type");

                // Unknown widget type numbers are skipped before the enum lookup.
                if (!CardType.valueList().contains(cardType)) {
                    continue;
                }

                CardType type = CardType.fromValue(cardType);

                if (type != null) {
                    // Only these four card types build a card; any other CardType is ignored.
                    switch (type) {
                        case TIP:
                        case DID_YOU_KNOW:
                        case FUN_FACT:
                        case DEAL:
                            // ReminderSettings fields are reused: title holds the heading,
                            // subtitle the title, iconUrl the HTML body, label the background
                            // colour, note the launch URL, linkUrl the button text, sortOrder the
                            // action type, maxCount the launch type, startHour the package id and
                            // endHour the widget type. addTipCard reads them back under these
                            // names.
                            tipCard = new ReminderSettings();

                            // Sets tip attributes
                            tipCard.setTitle((jsonObject.isNull("heading")) ? null : jsonObject.getString("heading"));
                            tipCard.setSubtitle((jsonObject.isNull("title")) ? null : jsonObject.getString("title"));
                            tipCard.setIconUrl((jsonObject.isNull("text")) ? null : jsonObject.getString("text"));
                            // A missing background falls back to "#666666", so Color.parseColor in
                            // addTipCard has a value to read.
                            tipCard.setLabel((jsonObject.isNull("background")) ? "#666666": jsonObject.getString("background"));
                            tipCard.setNote((jsonObject.isNull("launch_url")) ? null : jsonObject.getString("launch_url"));
                            tipCard.setLinkUrl((jsonObject.isNull("button_name")) ? null : jsonObject.getString("button_name"));
                            // optInt gives 0 for a missing key, so a missing action type, launch
                            // type or package id reads as 0.
                            tipCard.setSortOrder(jsonObject.optInt("action_type"));
                            tipCard.setMaxCount(jsonObject.optInt("launch_type"));
                            tipCard.setStartHour(jsonObject.optInt("package_id"));
                            tipCard.setEndHour(cardType);

                            // addTipCard drops cards that have no body text.
                            addTipCard(tipCard);

                            break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When the host was opened from a notification, the parent is asked to bring the banner
        // area into view.
        if (hostActivity.wasOpenedFromNotification()) {
            bannerLayout.getParent().requestChildFocus(bannerLayout,bannerLayout);
        }
    }

    /**
     * Saves the latest values of current weight and target weight in the shared preferences
     */
    private void saveLatestValues() {

        // Derives the current and latest figures from the last element of each server list, which
        // is treated as the latest day.
        SharedPreferences.Editor editor = consultPrefs.edit();

        if(weightEntries.size() > 0){
            // Example: a last reading of 72.6 sets currentWeight to "73" and stores 72.6 as "wtV".
            SpeedReading reading = weightEntries.get(weightEntries.size() - 1);
            currentWeight = String.valueOf(Math.round(reading.getSpeed()));
            editor.putFloat("wtV",reading.getSpeed());
        }
        else{
            // Without readings the registration weight is used; a "0" or empty value is not
            // written to "wtV".
            currentWeight = regPrefs.getString("cWt","0");
            if (!(currentWeight.length() <= 0 || currentWeight.equals("0"))) {
                editor.putFloat("wtV", Float.parseFloat(currentWeight));
            }
        }

        // apply writes in the background, and the in-memory fields below do not wait for it.
        editor.apply();

        // A list with no records leaves the previous string, which starts as "0".
        if(waterRecords.size() > 0){
            ActivityEntry lastWaterRecord = waterRecords.get(waterRecords.size() - 1);
            waterConsumed = String.valueOf(lastWaterRecord.getType());
        }

        if(dietRecords.size() > 0){
            // Example: 1834.6 kcal consumed with a target of 1800 gives dietConsumed "1835",
            // dietTarget "1800" and dietIntake 1835.
            WeightEntry lastDietRecord = dietRecords.get(dietRecords.size() - 1);
            dietConsumed = String.valueOf(Math.round(lastDietRecord.getWeight()));
            dietTarget = String.valueOf(Math.round(lastDietRecord.getBodyFat()));
            dietIntake = Integer.parseInt(dietConsumed.trim());
        }

        if(exerciseRecords.size() > 0){
            WeightEntry lastCaloriesBurnt = exerciseRecords.get(exerciseRecords.size() - 1);
            exerciseConsumed = String.valueOf(Math.round(lastCaloriesBurnt.getWeight()));
            exerciseTarget = String.valueOf(Math.round(lastCaloriesBurnt.getBodyFat()));
            exerciseBurnt = Integer.parseInt(exerciseConsumed.trim());
        }

        // Banner cards are appended to bannerLayout, once per first load that received banners.
        if(banners.size() > 0){
            showBanners();
        }

        // Updates all details on the summary dashboard
        // if both FitBit and Google Fit are disconnected
        if(!fitbitConnected && !googleFitEnabled){
            // With a sync source, the sync callbacks and refreshData redraw these views after
            // adding their values instead.
            refreshAllSummaries();
        }

    }

    /**
     * Refreshes all details on the complete Dashboard
     */
    private void refreshAllSummaries(){
        // The four cards are drawn independently; the goal card exists only in the service 2
        // layout, which the check below guards.
        updateWeightView(); updateWaterView();
        updateDietView(); updateExerciseView();

        if (hostActivity.getServiceId() == 2) {
            updateGoalView();
        }
    }

    /**
     * Updates all details in the Water Card
     */
    private void updateWaterView() {

        // Without a filled profile the water card is replaced by its fill-profile layout.
        if(profileFilled){

            // Updates water values if FitBit is disconnected
            if(!fitbitConnected){
                // With FitBit, waterIntake is set by fetchWaterData and kept here. Google Fit has
                // no water source, so its users get the server value through this line.
                waterIntake = Math.round(Float.parseFloat(waterConsumed.trim()));
            }

            // The divider is toggled for service 1 only; it is found only in the layout used for
            // other service ids.
            if (hostActivity.getServiceId() == 1) {
                exerciseDivider.setVisibility(View.VISIBLE);
            }

            waterLayout.setVisibility(View.VISIBLE);
            waterNoProfileLayout.setVisibility(View.GONE);

            //water consumed updates
            waterConsumedText.setText(String.valueOf(waterIntake).concat(" ").concat(UnitType.ML.getSymbol()));
            waterTargetText.setText(waterTarget.concat(" ").concat(UnitType.ML.getSymbol()));
            // The target is rounded to a whole number, so 2000.5 gives 2001.
            int waterMax = Math.round(Float.parseFloat(waterTarget.trim()));
            // Animates from full, down to empty, then up to the intake over two seconds;
            // ProgressBar clamps values to its max. Example: a target of 2000 and an intake of
            // 1500 run 2000, 0, 1500.
            waterProgress.setMax(waterMax);
            ObjectAnimator animatedProgress = ObjectAnimator.ofInt(waterProgress, "progress",
                    waterMax, 0, waterIntake);
            animatedProgress.setDuration(2000);
            animatedProgress.setInterpolator(new LinearInterpolator());
            animatedProgress.start();

            // Shows a water drinking progress message
            if(waterIntake == 0){
                // A zero intake shows the info text with whatever text the layout gave it.
                waterInfoText.setVisibility(View.VISIBLE);
            }
            else{
                // Rounds to a whole percent: 1234 of 2000 is 61.7, times 100 rounds to 6170,
                // divided by 100 is 61.7, which rounds to 62. A target of 0 makes the division
                // infinite or NaN, and the check below skips the message.
                Float water = (float)waterIntake;
                Float target = Float.parseFloat(waterTarget);
                Float percentWaterDrunk = water/target * 100;
                Double waterPercent = (double) Math.round(100.0 * percentWaterDrunk);
                Long waterPercentRoundUp = Math.round(waterPercent / 100.0);

                if(target != 0){
                    // Intakes at or above the target show "Target Achieved" instead of a
                    // percentage over 100.
                    if(waterPercentRoundUp >= 100){
                        waterInfoText.setVisibility(View.VISIBLE);
                        waterInfoText.setText("Target Achieved");
                    }
                    else{
                        waterInfoText.setVisibility(View.VISIBLE);
                        waterInfoText.setText("You've consumed ".concat(String.valueOf(waterPercentRoundUp))
                                .concat("%").concat(" of today's water goal"));
                    }
                }
            }
        }
        // removes the water card layout incase the user profile is not completed
        else{
            if (hostActivity.getServiceId() == 1) {
                exerciseDivider.setVisibility(View.GONE);
            }
            waterLayout.setVisibility(View.GONE);
            waterNoProfileLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates all details in the Weight Card
     */
    private void updateWeightView() {

        // Draws the weight card for whichever layout the service id chose in onCreateView.
        if (profileFilled) {
            // updates current and target weight
            currentWeightText.setText(currentWeight.concat(" ").concat(UnitType.KG.getSymbol()));

            // 'bb' flavor separate card for weight and goal
            if (hostActivity.getServiceId() == 2) {
                weightBbLayout.setVisibility(View.VISIBLE);
                weightNoProfileLayout.setVisibility(View.GONE);

                // The service 2 card shows the bare starting weight, while the other layout adds a
                // prefix in updateWeightProgress.
                startingWeightText.setText(getStartingWeightText().concat(" ")
                        .concat(UnitType.KG.getSymbol()));
            } else {
                exerciseDivider.setVisibility(View.VISIBLE);
                targetWeightText.setText(targetWeight.concat(" ").concat(UnitType.KG.getSymbol()));
                noTargetWeightText.setVisibility(View.GONE);

                // Sets Weight progress as well
                updateWeightProgress();
            }
        } else {
            // 'bb' flavor separate card for weight and goal
            if (hostActivity.getServiceId() == 2) {
                weightBbLayout.setVisibility(View.GONE);
                weightNoProfileLayout.setVisibility(View.VISIBLE);
            } else {
                // The non-2 layout keeps its card and writes a fill-profile prompt where the
                // progress text goes.
                weightProgressText.setText("Fill your\nProfile");
                exerciseDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the goal or its fill-profile layout; called from refreshAllSummaries and refreshData,
     * and public so it can be called from outside.
     */
    public void updateGoalView() {

        if (profileFilled) {
            goalLayout.setVisibility(View.VISIBLE);
            goalNoProfileLayout.setVisibility(View.GONE);
            // A goal from the server is saved to "goal_bb"; otherwise the saved goal, or an empty
            // string, is shown.
            if (currentGoal != null && !org.apache.commons.lang3.StringUtils.isEmpty(currentGoal)) {
                // Saves the goal so it can be shown when the server sends none
                regPrefs.edit().putString("goal_bb", currentGoal).apply();
            } else {
                currentGoal = regPrefs.getString("goal_bb", "");
            }

            goalValueText.setText(currentGoal);
        } else {
            goalLayout.setVisibility(View.GONE);
            goalNoProfileLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates all details in the Diet Card
     */
    private void updateDietView() {
        // Updates calories consumed if FitBit and Google Fit are disconnected
        if(!fitbitConnected && !googleFitEnabled){
            // With a sync source, dietIntake was already set by fetchDietData or CaloriesTask as
            // server plus synced calories, and it is kept here.
            dietIntake = Integer.parseInt(dietConsumed.trim());
        }

        dietConsumedText.setText(String.valueOf(dietIntake).concat(" ").concat(UnitType.KCAL.getSymbol()));
        dietTargetText.setText(dietTarget.concat(" ").concat(UnitType.KCAL.getSymbol()));
        // dietTarget is a whole-number string, which Integer.parseInt needs. The bar animates like
        // the water card: target, 0, then intake over two seconds.
        dietProgress.setMax(Integer.parseInt(dietTarget.trim()));
        ObjectAnimator animatedProgress = ObjectAnimator.ofInt(dietProgress, "progress",
                Integer.parseInt(dietTarget.trim()), 0, dietIntake);
        animatedProgress.setDuration(2000);
        animatedProgress.setInterpolator(new LinearInterpolator());
        animatedProgress.start();

        // Shows a diet comply progress message
        if(dietIntake == 0){
            // A zero intake shows a prompt instead of a 0% message.
            dietInfoText.setVisibility(View.VISIBLE);
            dietInfoText.setText("Comply your diet");
        }
        else{
            // Same whole-percent rounding as the water card: 900 of 1800 gives 50, so "You've
            // consumed 50%".
            Float calIntake = (float)dietIntake;
            Float calTarget = Float.parseFloat(dietTarget);
            Float percentCalConsumed = calIntake/calTarget * 100;
            Double caloriePercent = (double) Math.round(100.0 * percentCalConsumed);
            Long caloriePercentRoundUp = Math.round(caloriePercent / 100.0);

            if(calTarget != 0){
                if(caloriePercentRoundUp >= 100){
                    dietInfoText.setVisibility(View.VISIBLE);
                    dietInfoText.setText("Target Achieved");
                }
                else{
                    dietInfoText.setVisibility(View.VISIBLE);
                    dietInfoText.setText("You've consumed ".concat(String.valueOf(caloriePercentRoundUp))
                            .concat("%").concat(" of today's diet goal"));
                }
            }
        }
    }

    /**
     * Updates all details in the Exercise Card
     */
    private void updateExerciseView() {
        // Updates calories burnt if FitBit and Google Fit are disconnected
        if(!fitbitConnected && !googleFitEnabled){
            // Same rules as the diet card, using exerciseConsumed, exerciseTarget and the synced
            // exerciseBurnt.
            exerciseBurnt = Integer.parseInt(exerciseConsumed.trim());
        }

        exerciseConsumedText.setText(String.valueOf(exerciseBurnt).concat(" ").concat(UnitType.KCAL.getSymbol()));
        exerciseTargetText.setText(exerciseTarget.concat(" ").concat(UnitType.KCAL.getSymbol()));
        exerciseProgress.setMax(Integer.parseInt(exerciseTarget.trim()));
        ObjectAnimator animatedProgress = ObjectAnimator.ofInt(exerciseProgress, "progress",
                Integer.parseInt(exerciseTarget.trim()), 0, exerciseBurnt);
        animatedProgress.setDuration(2000);
        animatedProgress.setInterpolator(new LinearInterpolator());
        animatedProgress.start();

        // Shows a exercise burnt progress message
        if(exerciseBurnt == 0){
            exerciseInfoText.setVisibility(View.VISIBLE);
            exerciseInfoText.setText("Track your exercise");
        }
        else{
            // Example: 450 burnt of a 600 target gives 75, shown as "You've burnt 75%".
            Float calBurnt = (float)exerciseBurnt;
            Float calBurntTarget = Float.parseFloat(exerciseTarget);
            Float percentCalBurnt = calBurnt/calBurntTarget * 100;
            Double calBurntPercent = (double) Math.round(100.0 * percentCalBurnt);
            Long caloriePercentRoundUp = Math.round(calBurntPercent / 100.0);

            if(calBurntTarget != 0){
                if(caloriePercentRoundUp >= 100){
                    exerciseInfoText.setVisibility(View.VISIBLE);
                    exerciseInfoText.setText("Target Achieved");
                }
                else{
                    exerciseInfoText.setVisibility(View.VISIBLE);
                    exerciseInfoText.setText("You've burnt ".concat(String.valueOf(caloriePercentRoundUp))
                            .concat("%").concat(" of today's exercise goal"));
                }
            }
        }
    }


    /**
     * Returns the rounded starting weight
     */
    private String getStartingWeightText(){

        // Reads the saved starting weight, falls back to the server's user details and saves that,
        // then rounds. It can write preferences on each call, and updateWeightProgress calls it
        // twice.
        SharedPreferences.Editor editor = regPrefs.edit();
        String startWeight;

        // Service 2 keeps its starting weight under a separate key from the other services.
        if (hostActivity.getServiceId() == 2) {
            startWeight = regPrefs.getString("bb_fWt", "0");
        } else {
            startWeight = regPrefs.getString("fWt", "0");
        }

        // Falls back to the starting weight in the server's user details and saves it
        if (startWeight.trim().isEmpty() || startWeight.equals("0")) {

            // Without userDetails the "0" or blank value stays and nothing is written. With it,
            // even a null server value is saved, as "0".
            if (userDetails != null) {
                try {
                    startWeight = userDetails.isNull("starting_weight") ?
                            "0" : userDetails.getString("starting_weight");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (hostActivity.getServiceId() == 2) {
                    editor.putString("bb_fWt", startWeight);
                } else {
                    editor.putString("fWt", startWeight);
                }
                editor.apply();
            }
        }

        // Example: "81.4" rounds to "81"; a blank or non-numeric value gives "0".
        float startWtFloat = 0.0f;
        try {
            startWtFloat = Float.parseFloat(startWeight);
        } catch (NumberFormatException e) {
            // keeps 0 when the saved value is not a number
        }

        return String.valueOf(Math.round(startWtFloat));
    }

    /**
     * Updates weight progress value based on current weight and target weight
     */
    private void updateWeightProgress(){
        // Works in percent of the target weight, so the bar's max reflects the total planned loss
        // relative to the target.
        int maxProgress;
        startingWeightText.setVisibility(View.VISIBLE);
        startingWeightText.setText("Starting Weight - ".concat(getStartingWeightText())
                .concat(" ").concat(UnitType.KG.getSymbol()));

        Float targetWt = Float.parseFloat(targetWeight);
        // Uses the rounded starting weight, so 90.4 counts as 90.
        Float startingWeight = Float.parseFloat(getStartingWeightText());
        // currentWeight may carry a decimal from FitBit, such as "72.6"; the server path gives a
        // whole number.
        Float currentWeightFloat = Float.parseFloat(currentWeight);

        // Drawn only for a loss goal, where a positive target lies below the starting weight.
        // Otherwise the bar and text keep their previous state.
        if(targetWt > 0 && startingWeight > targetWt){
            // sets the weight progress
            maxProgress = Math.round(((startingWeight - targetWt)/targetWt)*100);
            weightProgress.setMax(maxProgress);
            // Example: a current 80 with a target of 75 leaves 5, shown as "5" with the kg symbol
            // and the away text. At or below the target the congratulation is shown.
            Float weightRemainingToAchieveGoal = currentWeightFloat- targetWt;
            if(weightRemainingToAchieveGoal > 0){
                weightProgressText.setText(String.valueOf(Math.round(weightRemainingToAchieveGoal))
                        .concat(" ").concat(UnitType.KG.getSymbol()).concat("\naway from your \ntarget weight"));
            }
            else{
                weightProgressText.setText("Congratulations!\nYou've met" +
                        " your goal");
            }

            // calculate and update current weight progress
            int currentWeightProgress = Math.round(((currentWeightFloat - targetWt)/targetWt)*100);

            if (maxProgress >= currentWeightProgress) {
                // The bar fills by the share already lost: 20 - 7 = 13 of 20, animated full,
                // empty, then 13. A value of 0 means no loss at this rounding, and a prompt to add
                // a weight is shown.
                int progressValue = maxProgress - currentWeightProgress;
                ObjectAnimator animatedProgress = ObjectAnimator.
                                ofInt(weightProgress, "progress", maxProgress, 0, progressValue);
                animatedProgress.setDuration(1500);
                animatedProgress.setInterpolator(new LinearInterpolator());
                animatedProgress.start();

                if (progressValue == 0) {
                    noTargetWeightText.setVisibility(View.VISIBLE);
                    noTargetWeightText.setText("You haven't lost a Kilo or maybe you did but didn't" +
                            " tell us. Add your latest weight to see your progress");
                }
            } else {
                // A current weight above the start scores above the max, for example 95 gives 27
                // against 20, and the bar animates from full down to empty.
                ObjectAnimator animatedProgress =
                        ObjectAnimator.ofInt(weightProgress, "progress", maxProgress ,0);
                animatedProgress.setDuration(1500);
                animatedProgress.setInterpolator(new LinearInterpolator());
                animatedProgress.start();
            }
        }
    }

    /**
     * Refreshes the charts of all trackers
     */
    private void refreshAllCharts() {

        // the water chart is shown only once the profile is filled
        if(profileFilled){
            updateWaterChart();
        }

        updateWeightChart();
        updateDietChart();
        updateExerciseChart();
    }

    /**
     * Sets the click listeners on the summary views
     */
    private void setClickListeners(){
        // The water card opens its panel only once the profile is filled.
        if(profileFilled){
            waterLayout.setOnClickListener(this);
        }

        // Listeners are set only on views that exist in the layout the service id chose.
        if (hostActivity.getServiceId() == 2) {
            fillProfileWeightButton.setOnClickListener(this);
            fillProfileGoalButton.setOnClickListener(this);
            editGoalButton.setOnClickListener(this);
        } else {
            weightLayout.setOnClickListener(this);
            closeWeightButton.setOnClickListener(this);
        }

        dietLayout.setOnClickListener(this);
        exerciseLayout.setOnClickListener(this);
        addWeightButton.setOnClickListener(this);
        addDietButton.setOnClickListener(this);
        addWaterButton.setOnClickListener(this);
        addExerciseButton.setOnClickListener(this);
        fillProfileButton.setOnClickListener(this);

    }

    /**
     * Called when a radio button is selected by the user. Based on the selected radio
     * button, sets the date range for the graph data to be shown
     * @param radioGroup Radio group whose selection has been changed.
     * @param checkedId Identifier of the button that was checked
     * */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Routes a range change to the tracker of the group that fired it; the weight card has no
        // range group.
        switch (radioGroup.getId()) {
            case R.id.dietRadioGroupDays:
                applyDateRange(checkedId, TrackerType.DIET.getValue());
                break;
            case R.id.waterRadioGroupDays:
                applyDateRange(checkedId, TrackerType.WATER.getValue());
                break;
            case R.id.exerciseRadioGroupDays:
                applyDateRange(checkedId, TrackerType.EXERCISE.getValue());
                break;
        }
    }

    /**
     * Applies date range specified by the radio button for a specified
     * tracker type
     *
     * @param checkedId Identifier of the button that was checked
     * @param type Type of Tracker
     */
    private void applyDateRange(int checkedId, int type) {
        // The button's tag string picks the range: "1m" is 30 days, "3m" 90 days, and anything
        // else one week. Each refetches with applyClick false, leaving widgets and latest values
        // untouched.
        RadioButton checkedRadioButton = (RadioButton) rootView.findViewById(checkedId);

        if (checkedRadioButton != null) {
            String tagValue = checkedRadioButton.getTag().toString();
            switch (tagValue) {
                case "1m":
                    loadMonthSummary(type);
                    break;
                case "3m":
                    loadQuarterSummary(type);
                    break;
                default:
                    loadWeekSummary(type, false);
                    break;
            }
        }
    }

    /**
     * When any view inside the layout is clicked
     * @param v View Object being clicked
     */
    @Override
    public void onClick(View v) {

        // Summary layouts open or close their panels, add buttons open entry screens or pager
        // pages, and fill-profile buttons open registration.
        switch (v.getId()){

            // weight_layout exists only in the non-2 layout; without a profile it opens
            // registration instead of flipping.
            case R.id.weight_layout:
                // Validates whether profile is not completed and opens the registration
                // steps activity to ensure profile fill and validation
                if (!profileFilled) {
                    openFillProfile();
                } else {
                    hostActivity.sendAnalyticsEvent("UnhideWeightViewSummary", null, false);
                    hostActivity.sendTrackingEvent("UnhideWeightViewSummary", "SummaryTab",
                            consultPrefs.getString("gid", null), null);
                    toggleWeightView();
                }
                break;
            case R.id.close_weight_hidden_view:
                hostActivity.sendAnalyticsEvent("HideWeightViewSummary", null, false);
                hostActivity.sendTrackingEvent("HideWeightViewSummary", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                toggleWeightView();
                break;
            case R.id.onClickFillProfile:
            case R.id.onWeightClickFillProfile:
            case R.id.onGoalClickFillProfile:
                openFillProfile();
                break;
            case R.id.water_layout:
                // isShown is true only while the panel and its ancestors are visible. Opening one
                // panel collapses the other two, so at most one of the three stays open after a
                // click.
                if(waterHiddenView.isShown()){
                    hideWaterView();
                }
                else{
                    hostActivity.sendAnalyticsEvent("UnhideWaterViewSummary", null, false);
                    hostActivity.sendTrackingEvent("UnhideWaterViewSummary", "SummaryTab",
                            consultPrefs.getString("gid", null), null);
                    FlipAnimation.runAnimation(hostActivity,waterHiddenView, R.anim.slide_down,View.VISIBLE);
                    // The range listener is attached on opening, so the setChecked calls in
                    // loadWeekSummary fetch nothing for panels never opened.
                    waterDaysGroup.setOnCheckedChangeListener(this);
                    if(dietHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,dietHiddenView, R.anim.slide_up,View.GONE);
                    }
                    if(exerciseHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,exerciseHiddenView, R.anim.slide_up,View.GONE);
                    }
                }
                break;
            case R.id.diet_layout:
                if(dietHiddenView.isShown()){
                    hideDietView();
                }
                else{
                    hostActivity.sendAnalyticsEvent("UnhideDietViewSummary", null, false);
                    hostActivity.sendTrackingEvent("UnideDietViewSummary", "SummaryTab",
                            consultPrefs.getString("gid", null), null);
                    FlipAnimation.runAnimation(hostActivity,dietHiddenView, R.anim.slide_down,View.VISIBLE);
                    dietDaysGroup.setOnCheckedChangeListener(this);
                    if(exerciseHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,exerciseHiddenView, R.anim.slide_up,View.GONE);
                    }
                    if(waterHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,waterHiddenView, R.anim.slide_up,View.GONE);
                    }
                }
                break;
            case R.id.exercise_layout:
                if(exerciseHiddenView.isShown()){
                    hideExerciseView();
                }
                else{
                    hostActivity.sendAnalyticsEvent("UnhideExerciseViewSummary", null, false);
                    hostActivity.sendTrackingEvent("UnhideExerciseViewSummary", "SummaryTab",
                            consultPrefs.getString("gid", null), null);
                    FlipAnimation.runAnimation(hostActivity,exerciseHiddenView, R.anim.slide_down,View.VISIBLE);
                    exerciseDaysGroup.setOnCheckedChangeListener(this);
                    if(dietHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,dietHiddenView, R.anim.slide_up,View.GONE);
                    }
                    if(waterHiddenView.isShown()){
                        FlipAnimation.runAnimation(hostActivity,waterHiddenView, R.anim.slide_up,View.GONE);
                    }
                }
                break;
            case R.id.onClickAddWeight:
                // if profile is not filled - openRegistration activity
                if(!profileFilled){
                    openFillProfile();
                }
                else{
                    hostActivity.sendAnalyticsEvent("AddWeightBtnSummary", null, false);
                    hostActivity.sendTrackingEvent("AddWeightBtnSummary", "SummaryTab",
                            consultPrefs.getString("gid", null), null);
                    // The current weight string, which may carry a FitBit decimal, is passed to
                    // the dialog.
                    hostActivity.showWeightDialog(currentWeight);
                }
                break;
            case R.id.onClickAddDiet:
                hostActivity.sendAnalyticsEvent("AddDietBtnSummary", null, false);
                hostActivity.sendTrackingEvent("AddDietBtnSummary", "SummaryTab",
                        consultPrefs.getString("gid", null), null);
                // Moves the host's pager to page index 1 with a smooth scroll; the exercise button
                // uses index 2.
                hostActivity.getViewPager().setCurrentItem(1,true);
                break;
            case R.id.onClickAddWater:
                hostActivity.sendAnalyticsEvent("AddWaterBtnSummary", null, false);
                hostActivity.sendTrackingEvent("AddWaterBtnSummary", "SummaryTab",
                        consultPrefs.getString("gid", null), null);
                startActivity(new Intent(hostActivity,UpdateWaterIntakeActivity.class));
                break;
            case R.id.onClickAddExercise:
                hostActivity.sendAnalyticsEvent("AddExerciseBtnSummary", null, false);
                hostActivity.sendTrackingEvent("AddExerciseBtnSummary", "SummaryTab",
                        consultPrefs.getString("gid", null), null);
                hostActivity.getViewPager().setCurrentItem(2,true);
                break;
            case R.id.edit_goal:
                hostActivity.sendAnalyticsEvent("AddGoalBtnSummary", null, false);
                hostActivity.sendTrackingEvent("AddGoalBtnSummary", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                // fieldGoals may still be null if the server has sent no goal list.
                hostActivity.showGoalDialog(currentGoal, fieldGoals);
                break;
        }

    }

    /**
     * Shared by the weight card, the add-weight button and all three fill-profile buttons.
     */
    private void openFillProfile() {
        hostActivity.sendAnalyticsEvent("FillProfileSummary", null, false);
        hostActivity.sendTrackingEvent("FillProfile", "SummaryTab",
                consultPrefs.getString("gid", null), null);
        Intent regSteps = new Intent(hostActivity,RegistrationActivityStep1.class);
        startActivity(regSteps);
    }

    /**
     * Hides the Water view within the Summary card
     */
    private void hideWaterView(){
        // Collapses only; the range listener set when the panel opened stays attached.
        hostActivity.sendAnalyticsEvent("HideWaterViewSummary", null, false);
        hostActivity.sendTrackingEvent("HideWaterViewSummary", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
        FlipAnimation.runAnimation(hostActivity,waterHiddenView, R.anim.slide_up,View.GONE);
    }

    /**
     * Hides the Exercise view within the Summary card
     */
    private void hideExerciseView(){
        hostActivity.sendAnalyticsEvent("HideExerciseViewSummary", null, false);
        hostActivity.sendTrackingEvent("HideExerciseViewSummary", "SummaryTab",
                consultPrefs.getString("gid", null), null);
        FlipAnimation.runAnimation(hostActivity,exerciseHiddenView, R.anim.slide_up,View.GONE);
    }

    /**
     * Hides the Diet view within the Summary card
     */
    private void hideDietView(){
        hostActivity.sendAnalyticsEvent("HideDietViewSummary", null, false);
        hostActivity.sendTrackingEvent("HideDietViewSummary", "SummaryTab",
                consultPrefs.getString("gid", null), null);
        FlipAnimation.runAnimation(hostActivity,dietHiddenView, R.anim.slide_up,View.GONE);
    }

    /**
     * Flips between the weight view and its hidden view within the Summary card
     */
    private void toggleWeightView() {

        // A new animation is built on each call. swapViews is applied only while weightLayout is
        // GONE, which is how the method tells which of the two views is showing; the animation
        // runs on the enclosing card.
        FlipAnimation flipAnimation = new FlipAnimation(weightLayout, weightHiddenView);

        if (weightLayout.getVisibility() == View.GONE)
        {
            flipAnimation.swapViews();
        }

        rootCard.startAnimation(flipAnimation);
    }

    /**
     * Updates Line Chart data for Weight tracker
     */
    private void updateWeightChart() {
        // Labels must be built first, because buildWeightLabels clears and refills the position
        // maps that buildWeightDataSets reads.
        ArrayList<String> chartValues = buildWeightLabels();
        ArrayList<ILineDataSet> weightDataSets = buildWeightDataSets(chartValues.size());
        styleLineChart(new LineData(chartValues, weightDataSets), weightChart, TrackerType.WEIGHT.getValue(), targetWeight);
    }

    /**
     * Updates Bar Chart data for Water tracker
     */
    private void updateWaterChart() {
        // buildWaterLabels sets stackSplitIndex, which buildWaterDataSets reads and then resets,
        // so the two calls must stay in this order.
        ArrayList<String> chartValues = buildWaterLabels();
        ArrayList<IBarDataSet> waterDataSets = buildWaterDataSets(chartValues.size());
        styleBarChart(new BarData(chartValues, waterDataSets), waterChart, TrackerType.WATER.getValue(), waterTarget);
    }

    /**
     * Updates Bar Chart data for Diet tracker
     */
    private void updateDietChart() {
        // Labels and bars both come from dietRecords, so their counts match.
        ArrayList<String> chartValues = buildDietLabels();
        ArrayList<IBarDataSet> dietDataSets = buildDietDataSets(chartValues.size());
        styleBarChart(new BarData(chartValues, dietDataSets), dietChart, TrackerType.DIET.getValue(), dietTarget);
    }

    /**
     * Updates Bar Chart data for Exercise tracker
     */
    private void updateExerciseChart() {
        ArrayList<String> chartValues = buildExerciseLabels();
        ArrayList<IBarDataSet> exerciseDataSets = buildExerciseDataSets(chartValues.size());
        styleBarChart(new BarData(chartValues, exerciseDataSets), exerciseChart, TrackerType.EXERCISE.getValue(), exerciseTarget);
    }

    /**
     * Builds reference labels and sets for the Weight Line Graph
     */
    private ArrayList<String> buildWeightLabels() {

        ArrayList<String> chartValues = new ArrayList<>();
        ArrayList<Long> referenceDates = new ArrayList<>();
        // The TreeSet sorts the days and merges duplicates, so two manual readings on one day give
        // one label.
        TreeSet<Long> dateMillis = new TreeSet<>();

        for (SpeedReading reading : weightEntries) {
            dateMillis.add(reading.getTime());
        }

        referenceDates.addAll(dateMillis);

        // Both maps are cleared so positions from an earlier build do not linger when no synced
        // source is found this time.
        manualWeightValues.clear();
        syncedWeightValues.clear();

        List<SpeedReading> syncedWeights = null;
        //if synced weights available, build the weight label list
        if (fitbitConnected && fitbitWeights.size() > 0) {
            syncedWeights = fitbitWeights;
            for (SpeedReading weight : syncedWeights) {
                dateMillis.add(weight.getTime());
            }
        } else if (googleFitEnabled && googleFitWeights.size() > 0) {
            syncedWeights = googleFitWeights;
            for (Long dateOfMillis : WeightQueries.dateMillis.values()) {
                dateMillis.add(dateOfMillis);
            }
        }

        if (syncedWeights != null) {

            // With a synced source the labels become the union of manual and synced days, and each
            // reading is placed at its day's position. Example: manual readings on days A and C
            // and synced on B and C give labels A, B, C, manual positions 0 and 2, and synced
            // positions 1 and 2.
            referenceDates = new ArrayList<>();
            referenceDates.addAll(dateMillis);

            //map out the manual weights in the reference list
            for (SpeedReading weight : weightEntries) {

                int refIndex = referenceDates.indexOf(weight.getTime());
                if (refIndex != -1) {
                    manualWeightValues.put(refIndex, weight.getSpeed());
                }
            }

            //map out the synced weights in the reference list
            for (SpeedReading weight : syncedWeights) {
                // A reading whose day is missing from the union gets -1 from indexOf and is left
                // off the chart.
                int refIndex = referenceDates.indexOf(weight.getTime());
                if (refIndex != -1) {
                    syncedWeightValues.put(refIndex, weight.getSpeed());
                }
            }
        }

        // Each day becomes a dd/MM label in ascending time order.
        for (Long dateMilli : referenceDates) {
            String dateText = DateTimeUtils.formatMillis(dateMilli, "dd/MM");
            chartValues.add(dateText);
        }

        return chartValues;
    }

    /**
     * Builds reference labels for the Water Bar Graph
     */
    private ArrayList<String> buildWaterLabels() {

        ArrayList<String> chartValues = new ArrayList<>();

        //set reference dates for the water bars; with FitBit, marks where FitBit water data starts
        if(!fitbitConnected){
            // Without FitBit the labels are the dd/MM names in server order.
            for (ActivityEntry waterEntry : waterRecords) {
                chartValues.add(waterEntry.getName());
            }
        }
        else{
            for(ActivityEntry waterEntry: waterRecords){
                chartValues.add(waterEntry.getName());
                // With FitBit the split index is searched once per build: the first record on or
                // after a fixed start date. Records whose date fails to parse are passed over.
                if(stackSplitIndex == -1){
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date waterDate = format.parse(waterEntry.getUnit());
                        Date fitbitWaterStartDate = format.parse("2016-03-04");
                        if(waterDate.equals(fitbitWaterStartDate) || waterDate.after(fitbitWaterStartDate)){
                            stackSplitIndex = waterRecords.indexOf(waterEntry);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return chartValues;
    }

    /**
     * Builds reference labels for the Calories Bar Graph
     */
    private ArrayList<String> buildDietLabels() {

        ArrayList<String> chartValues = new ArrayList<>();

        //set reference labels for the diet bars
        for (WeightEntry dietRecord : dietRecords) {
            chartValues.add(dietRecord.getDate());
        }

        return chartValues;
    }

    /**
     * Builds reference labels for the Exercise Bar Graph
     */
    private ArrayList<String> buildExerciseLabels() {

        ArrayList<String> chartValues = new ArrayList<>();

        //set reference labels for the exercise bars
        for (WeightEntry exerciseRecord : exerciseRecords) {
            chartValues.add(exerciseRecord.getDate());
        }

        return chartValues;
    }

    /**
     * Create a set of entries to be used in computing the drawn line of the Line graph
     */
    private ArrayList<ILineDataSet> buildWeightDataSets(int labelCount) {

        // mainSet holds manual readings and dualSet synced ones; BarEntry is used as an Entry
        // holding a value and its x index.
        ArrayList<Entry> mainSet = new ArrayList<>();
        ArrayList<Entry> dualSet = new ArrayList<>();

        if (fitbitConnected || googleFitEnabled) {

            // With a source connected but no mapped synced readings, the manual readings are
            // plotted by index as one line.
            if (syncedWeightValues.size() == 0) {

                for (int i = 0; i < labelCount; i++) {
                    SpeedReading weightEntry = weightEntries.get(i);
                    mainSet.add(new BarEntry(weightEntry.getSpeed(), i));
                }

            } else {

                // With mapped readings, each label position gets a point only from a source that
                // has a reading that day, so each line can skip days.
                for (int i = 0; i < labelCount; i++) {
                    if(manualWeightValues.get(i) != null){
                        mainSet.add(new BarEntry(manualWeightValues.get(i), i));
                    }
                    if(syncedWeightValues.get(i) != null) {
                        dualSet.add(new BarEntry(syncedWeightValues.get(i), i));
                    }
                }
            }

        } else {

            for (int i = 0; i < labelCount; i++) {
                SpeedReading weightEntry = weightEntries.get(i);
                mainSet.add(new BarEntry(weightEntry.getSpeed(), i));
            }
        }

        ArrayList<ILineDataSet> dataSets;

        // A second line appears only when at least one synced point exists.
        if(dualSet.size() > 0){
            dataSets = createDualLineDataSets(mainSet, dualSet, R.color.weight_clr);
        }
        else{
            dataSets = createLineDataSet(mainSet, "Weight", R.color.weight_clr);
        }

        return dataSets;
    }

    /**
     * Create a set of entries to be used in computing the drawn Water bars
     */
    private ArrayList<IBarDataSet> buildWaterDataSets(int labelCount) {

        ArrayList<BarEntry> mainSet = new ArrayList<>();

        // Without FitBit each bar is the server quantity alone.
        if (!fitbitConnected) {

            for (int i = 0; i < labelCount; i++) {
                ActivityEntry waterRecord = waterRecords.get(i);
                mainSet.add(new BarEntry(waterRecord.getType(), i));
            }

        } else {
            for(int i = 0; i < labelCount; i++){
                ActivityEntry waterRecord = waterRecords.get(i);
                // Stacks only when the FitBit list has the same size as the server list, pairing
                // entries by index rather than by date.
                if(fitbitWaterRecords.size() == waterRecords.size()){
                    int fitbitWaterIntake = fitbitWaterRecords.get(i).getType();
                    // From the split day on, a FitBit amount at or above the manual one adds only
                    // the excess: manual 1200 and FitBit 1500 stack as 1200 and 300. The index
                    // then moves to the next day, until a day with less from FitBit stops it.
                    // Other days stack the full amount: 1200 and 1500.
                    if(i == stackSplitIndex && fitbitWaterIntake >= waterRecord.getType()){
                        int fitbitRem = fitbitWaterIntake - waterRecord.getType();
                        mainSet.add(new BarEntry(new float[]{waterRecord.getType(),fitbitRem}, i));
                        stackSplitIndex = i + 1;
                    } else {
                        mainSet.add(new BarEntry(new float[]{waterRecord.getType(), fitbitWaterIntake}, i));
                    }
                } else{
                    mainSet.add(new BarEntry(waterRecord.getType(), i));
                }

            }


        }

        // Reset so the next buildWaterLabels searches for the split again.
        stackSplitIndex = -1;
        return createBarDataSet(mainSet, R.color.water_clr, "Water Consumed");
    }

    /**
     * Create a set of entries to be used in computing the drawn Bars
     */
    private ArrayList<IBarDataSet> buildDietDataSets(int labelCount) {

        ArrayList<BarEntry> entries = new ArrayList<>();

        // FitBit is preferred when both sources are on. Stacked bars need the synced list to match
        // dietRecords in size; otherwise single bars are drawn.
        if(fitbitConnected || googleFitEnabled) {
            if (fitbitConnected) {
                boolean fitbitFound = false;

                for (int i = 0; i < labelCount; i++) {
                    WeightEntry dietRecord = dietRecords.get(i);
                    if (fitbitDietRecords.size() == dietRecords.size()) {
                        float fitbit = fitbitDietRecords.get(i).getWeight();
                        // The analytics event fires at most once per build, on the first non-zero
                        // FitBit value.
                        if (fitbit != 0 && !fitbitFound) {
                            hostActivity.sendAnalyticsEvent("FitbitDietValueFound", null, false);
                            hostActivity.sendTrackingEvent("FitbitDietValueFound", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            fitbitFound = true;
                        }
                        entries.add(new BarEntry(new float[]{dietRecord.getWeight(), fitbit}, i));
                    } else{
                        entries.add(new BarEntry(dietRecord.getWeight(), i));
                    }
                }
            } else {
                boolean googleFitFound = false;
                for(int i = 0; i < labelCount; i++){
                    WeightEntry dietRecord = dietRecords.get(i);
                    if(googleFitCalories.size() == dietRecords.size()){
                        // CaloriesTask results keep their calories in the distance field.
                        float calories = googleFitCalories.get(i).getDistance();
                        if(calories != 0 && !googleFitFound){
                            hostActivity.sendAnalyticsEvent("GoogleFititDietValueFound", null, false);
                            hostActivity.sendTrackingEvent("GoogleFitDietValueFound", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            googleFitFound = true;
                        }
                        entries.add(new BarEntry(new float[]{dietRecord.getWeight(), calories}, i));
                    } else{
                        entries.add(new BarEntry(dietRecord.getWeight(), i));
                    }
                }
            }
        } else{
            for(int i = 0; i < labelCount; i++){
                WeightEntry dietRecord = dietRecords.get(i);
                entries.add(new BarEntry(dietRecord.getWeight(), i));
            }

        }

        return createBarDataSet(entries, R.color.diet_clr, "Calories Consumed");
    }

    /**
     * Create a set of entries to be used in computing the drawn Bars
     */
    private ArrayList<IBarDataSet> buildExerciseDataSets(int labelCount) {

        ArrayList<BarEntry> entries = new ArrayList<>();

        // Same structure as the diet bars, stacking FitBit activity calories or Google Fit step
        // values onto the server calories.
        if(fitbitConnected || googleFitEnabled) {

            if (fitbitConnected) {

                boolean fitbitFound = false;

                for (int i = 0; i < labelCount; i++) {
                    WeightEntry exerciseRecord = exerciseRecords.get(i);
                    if (fitbitExerciseRecords.size() == exerciseRecords.size()) {
                        float fitbitCalories = fitbitExerciseRecords.get(i).getWeight();
                        if (fitbitCalories != 0 && !fitbitFound) {
                            hostActivity.sendAnalyticsEvent("FitbitExerciseValueFound", null, false);
                            hostActivity.sendTrackingEvent("FitbitExerciseValueFound", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            fitbitFound = true;
                        }
                        entries.add(new BarEntry(new float[]{exerciseRecord.getWeight(), fitbitCalories}, i));
                    } else{
                        entries.add(new BarEntry(exerciseRecord.getWeight(), i));
                    }
                }
            } else{
                boolean googleFitFound = false;
                for(int i = 0; i < labelCount; i++){
                    WeightEntry exerciseRecord = exerciseRecords.get(i);
                    if(googleFitSteps.size() == exerciseRecords.size()){
                        // StepsTask results keep their value in the average field.
                        float stepCalories = googleFitSteps.get(i).getAverage();
                        if(stepCalories != 0 && !googleFitFound){
                            hostActivity.sendAnalyticsEvent("GoogleFitExerciseValueFound", null, false);
                            hostActivity.sendTrackingEvent("GoogleFitExerciseValueFound", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            googleFitFound = true;
                        }
                        entries.add(new BarEntry(new float[]{exerciseRecord.getWeight(), stepCalories}, i));
                    } else{
                        entries.add(new BarEntry(exerciseRecord.getWeight(), i));
                    }
                }
            }
        } else{
            for(int i = 0; i < labelCount; i++){
                WeightEntry exerciseRecord = exerciseRecords.get(i);
                entries.add(new BarEntry(exerciseRecord.getWeight(), i));
            }
        }

        return createBarDataSet(entries, R.color.exercise_clr, "Calories Burnt");
    }

    /**
     * Creates a single line data set in the given color
     */
    private ArrayList<ILineDataSet> createLineDataSet(ArrayList<Entry> entries, String label,
                                                      int color) {

        // DayValueFormatter is set now, but values stay hidden until an entry is selected in the
        // chart.
        LineDataSet entrySet = new LineDataSet(entries, label);
        entrySet.setValueFormatter(new DayValueFormatter());
        int primaryColor = ContextCompat.getColor(hostActivity, color);
        entrySet.setColor(primaryColor);
        entrySet.setCircleColor(primaryColor);
        entrySet.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(entrySet);
        return dataSets;
    }

    private ArrayList<IBarDataSet> createBarDataSet(ArrayList<BarEntry> entries, int color, String label){
        // With FitBit every bar chart gets the two-colour stack style, even where bars hold one
        // value. With Google Fit the water chart keeps the plain style, since it has no Google Fit
        // part.
        int cntValue = ContextCompat.getColor(hostActivity,color);
        int fitbitValue = ContextCompat.getColor(hostActivity,R.color.fitbit_clr);
        BarDataSet dataSet;

        if(fitbitConnected){
            dataSet = new BarDataSet(entries, "");
            dataSet.setColors(new int[]{cntValue,fitbitValue});
            dataSet.setStackLabels(new String[]{"Weightloss","FitBit"});
        }
        else if(googleFitEnabled && color != R.color.water_clr){
            dataSet = new BarDataSet(entries, "");
            dataSet.setColors(new int[]{cntValue,fitbitValue});
            dataSet.setStackLabels(new String[]{"Weightloss","Google Fit"});
        }
        else{
            dataSet = new BarDataSet(entries, label);
            dataSet.setColor(cntValue);
        }

        dataSet.setDrawValues(false);
        // Bars take half of each slot, leaving the other half as space.
        dataSet.setBarSpacePercent(50);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        return dataSets;
    }

    /**
     * Creates the manual weight line and the synced weight line
     */
    private ArrayList<ILineDataSet> createDualLineDataSets(ArrayList<Entry> entries,
            ArrayList<Entry> dualEntries, int color) {

        int cntValue = ContextCompat.getColor(hostActivity,color);
        int fitbitValue = ContextCompat.getColor(hostActivity,R.color.fitbit_clr);
        LineDataSet mainSet = new LineDataSet(entries, "Weightloss");
        mainSet.setColor(cntValue);
        mainSet.setCircleColor(cntValue);
        mainSet.setValueFormatter(new DayValueFormatter());
        mainSet.setDrawValues(false);

        // The synced line is labelled for FitBit when connected, else Google Fit, matching the
        // source buildWeightLabels picked.
        String setLabel = fitbitConnected ? "Fitbit" : "Google Fit";

        LineDataSet reflectionSet = new LineDataSet(dualEntries, setLabel);
        reflectionSet.setColor(fitbitValue);
        reflectionSet.setCircleColor(fitbitValue);
        reflectionSet.setValueFormatter(new DayValueFormatter());
        reflectionSet.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(mainSet);
        dataSets.add(reflectionSet);

        return dataSets;
    }

    /**
     * Sets the data on the weight line chart; the target line is drawn for service 1 only
     */
    private void styleLineChart(LineData data, LineChart chart, int trackerType, String target) {
        // ChartStyler applies the shared look; the target limit line is added before the data is
        // set.
        final LineChart lineChart = ChartStyler.styleLineChart(chart);
        Float targetValue = Float.parseFloat(target);
        if (hostActivity.getServiceId() == 1) {
            lineChart.getAxisLeft().addLimitLine(ChartStyler.createLimitLine(targetValue, target, true));
        }
        lineChart.setData(data);
        lineChart.animateXY(1500, 1500);
        lineChart.setPinchZoom(false);
        lineChart.setScaleMinima(1.0f, 1.0f);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDescription("");
        lineChart.invalidate();
        lineChart.setDrawGridBackground(false);
        lineChart.setPadding(10, 10, 10, 10);
        // Shows the values only while an entry is selected
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
                // Selecting a point shows values for all data sets of the chart; clearing the
                // selection hides them again.
                lineChart.getLineData().setDrawValues(true);
                lineChart.getLineData().setValueFormatter(new DayValueFormatter());
            }

            @Override
            public void onNothingSelected() {
                lineChart.getLineData().setDrawValues(false);
            }
        });
    }

    /**
     * Sets the data on a bar chart with a target line; the axis goes up to 1.5 times the target
     */
    private void styleBarChart(BarData data, BarChart chart, int trackerType, String target) {
        // ChartStyler applies the shared look, and the target is parsed, drawn as a limit line and
        // used to set the axis top before the data is set.
        final BarChart barChart = ChartStyler.styleBarChart(chart);
        Float targetValue = Float.parseFloat(target);
        barChart.getAxisLeft().addLimitLine(ChartStyler.createLimitLine(targetValue, target, false));
        ChartStyler.setTargetAxisTop(barChart, targetValue);
        barChart.setData(data);
        barChart.animateXY(1500, 1500);
        barChart.setPinchZoom(false);
        barChart.setScaleMinima(1.0f, 1.0f);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDescription("");
        barChart.invalidate();
        barChart.setDrawGridBackground(false);
        barChart.setPadding(10, 10, 10, 10);
        // Shows the values only while a bar is selected
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
                barChart.getBarData().setDrawValues(true);
                barChart.getBarData().setValueFormatter(new DayValueFormatter());
            }

            @Override
            public void onNothingSelected() {
                barChart.getBarData().setDrawValues(false);
            }
        });
    }

    /**
     * Runs the weight query off the main thread and handles the result on it; the parameters are
     * (start, end, refresh).
     */
    private class WeightTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeights(params);
        }

        @Override
        protected void onPostExecute(Object object) {
            List<SpeedReading> weightReadings = (List<SpeedReading>) object;
            onWeightsLoaded(weightReadings);
        }

        protected List<SpeedReading> fetchWeights(Object... params) {
            // Written on the background thread and read later in onWeightsLoaded.
            weightRefresh = (boolean) params[2];
            return WeightQueries.readWeightsByDate(params, hostActivity.getGoogleApiClient());
        }

        protected void onWeightsLoaded(List<SpeedReading> weightReadings) {
            super.onPostExecute(weightReadings);

            googleFitWeights = weightReadings;

            // Uses the Google Fit weight as current weight when it is newer than the manual one
            if(weightRefresh && (googleFitWeights.size() > 0 && googleFitWeights.get(googleFitWeights.size() - 1).getTime()
                    > (weightEntries.size() > 0 ? weightEntries.get(weightEntries.size() - 1).getTime() : 0))){
                // Example: a last manual reading on day 3 and a last Google Fit reading of 71.6 on
                // day 5 set currentWeight to "72".
                int googleFitWeightValue = Math.round(weightReadings.get(weightReadings.size() - 1).getSpeed());
                currentWeight = String.valueOf(googleFitWeightValue);
            }

            // The card is redrawn only on a first load, and the chart every time.
            if(weightRefresh){
                updateWeightView();
            }
            updateWeightChart();
        }
    }

    /**
     * Same flow as WeightTask for calories; the parameters are (start, end, label pattern, time
     * unit, refresh).
     */
    private class CaloriesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCalories(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<ActivitySession> calorieSessions = (List<ActivitySession>) result;
            onCaloriesLoaded(calorieSessions);
        }

        protected List<ActivitySession> fetchCalories(Object... dateParams) {
            calorieRefresh = (boolean) dateParams[4];
            return CalorieDataFetcher.fetchBucketedCalories(dateParams, hostActivity.getGoogleApiClient());
        }

        protected void onCaloriesLoaded(List<ActivitySession> calorieSessions) {
            super.onPostExecute(calorieSessions);

            googleFitCalories = calorieSessions;

            // Adds the latest Google Fit calories to today's consumed calories
            if(calorieRefresh && googleFitCalories.size() > 0){
                String googleFitCalorieValue = googleFitCalories.get(googleFitCalories.size() - 1).getDistance().toString();
                // Example: dietConsumed "1200" and a last Google Fit value of 350.7 give 1200 +
                // 350 = 1550, since the cast truncates.
                dietIntake = Integer.parseInt(dietConsumed.trim()) + (int)Float.parseFloat(googleFitCalorieValue);
            }

            if(calorieRefresh){
                updateDietView();
            }
            updateDietChart();
        }
    }

    /**
     * Same flow as CaloriesTask, with an extra integer third parameter that moves the refresh flag
     * to index 5.
     */
    private class StepsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSteps(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<IntervalRecord> stepRecords = (List<IntervalRecord>) result;
            onStepsLoaded(stepRecords);
        }

        protected List<IntervalRecord> fetchSteps(Object... dateParams) {
            stepsRefresh = (boolean)dateParams[5];
            return StepChartData.queryStepBuckets(dateParams, hostActivity.getGoogleApiClient());
        }

        protected void onStepsLoaded(List<IntervalRecord> stepRecords) {
            super.onPostExecute(stepRecords);

            googleFitSteps = stepRecords;

            // Adds the latest Google Fit value to today's burnt calories
            if(stepsRefresh && googleFitSteps.size() > 0){
                String googleFitStepValue = googleFitSteps.get(googleFitSteps.size() - 1).getAverage().toString();
                // Example: exerciseConsumed "300" and a last value of 212.9 give 300 + 212 = 512.
                exerciseBurnt = Integer.parseInt(exerciseConsumed.trim()) + (int)Float.parseFloat(googleFitStepValue);
            }

            if(stepsRefresh){
                updateExerciseView();
            }
            updateExerciseChart();
        }
    }

    /**
     * Loads the synced data from FitBit or Google Fit and refreshes the goal view for service 2
     */
    private void refreshData(Long startDate) {
        // FitBit takes precedence when both sources are on.
        boolean synced = true;
        if (fitbitConnected) {
            loadFitbitData(startDate);
        } else if (googleFitEnabled) {
            loadGoogleFitData(startDate);
        } else {
            synced = false;
        }

        // The goal card is refreshed here only when a sync started, because refreshAllSummaries
        // already covers the unsynced case.
        if (synced && hostActivity.getServiceId() == 2) {
            updateGoalView();
        }
    }

    /**
     * Fetches weight for the last 30 days and diet, water and exercise from the start date from FitBit
     */
    private void loadFitbitData(Long startDate) {
        // Weight uses its own window, today and 29 days back from midnight, as page 1 of three.
        // The other trackers use the summary's start date. The four requests are independent, and
        // their callbacks may finish in any order.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -29);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);

        fetchWeightData(calendar.getTimeInMillis(), System.currentTimeMillis(), true, 1);
        fetchExerciseData(startDate, true);
        fetchDietData(startDate, true);
        fetchWaterData(startDate, true);
    }

    /**
     * Reads weight for the last 3 months and calories and steps from the start date from Google Fit
     */
    private void loadGoogleFitData(Long startDate) {
        // Weight reads three months back from midnight; calories and steps read from the summary's
        // start date.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.MONTH, -3);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);

        Long weightStartDate = calendar.getTimeInMillis();
        Long endDate = System.currentTimeMillis();

        new WeightTask().execute(weightStartDate, endDate, true);
        new CaloriesTask().execute(startDate, endDate, "dd/MM", TimeUnit.DAYS, true);
        // Water has no Google Fit source, so its card and chart are drawn straight from the server
        // values.
        updateWaterView();
        updateWaterChart();
        new StepsTask().execute(startDate, endDate, 1, "dd/MM", TimeUnit.DAYS, true);
    }

    /**
     * Pages FitBit weights backwards. Three pages are fetched, with loopCounter 1, 2 and 3, and
     * the chart is drawn only after the third.
     */
    private void fetchWeightData(final Long startDateMilli, final Long endDateMilli, final boolean applyClick, final int loopCounter){

        // The URL is built from baseUrl with the FitBit user id and both dates as yyyy-MM-dd.
        RequestQueue requestQueue = ((ParseInit)hostActivity.getApplication()).getRequestQueue();
        String startDate = DateTimeUtils.formatMillis(startDateMilli, "yyyy-MM-dd");
        String endDate = DateTimeUtils.formatMillis(endDateMilli, "yyyy-MM-dd");
        String fetchFitbitDataUrl = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/body/log/weight/date/%2$s/%3$s.json",
                fitbitUserId, startDate, endDate);

        // Weight Details HTTP Request
        JsonObjectRequest weightRequest = new JsonObjectRequest(Method.GET,fetchFitbitDataUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray weightsArr = response.isNull("weight") ? null : response.getJSONArray("weight");

                            if(weightsArr != null){
                                for(int i = 0; i < weightsArr.length(); i++){
                                    JSONObject weightData = weightsArr.getJSONObject(i);
                                    String date = weightData.getString("date");
                                    String weightValue = weightData.isNull("weight") ? null
                                            : weightData.getString("weight");

                                    if (weightValue == null) {
                                        continue;
                                    }

                                    // A parse failure here leaves the loop and is caught below, so
                                    // the remaining readings of that page are skipped.
                                    long dateMillis = new SimpleDateFormat("yyyy-MM-dd")
                                            .parse(date).getTime();

                                    SpeedReading fitbitWeight = new SpeedReading();
                                    fitbitWeight.setTime(dateMillis);
                                    fitbitWeight.setSpeed(Float.parseFloat(weightValue));
                                    // Readings accumulate across all pages of the chain.
                                    fitbitWeights.add(fitbitWeight);
                                }

                                // Only page 1, where applyClick is true, may replace
                                // currentWeight, when FitBit's last reading is newer than the last
                                // manual one. The value is not rounded, so 72.6 stays "72.6".
                                if(applyClick && fitbitWeights.size() > 0 &&
                                     (fitbitWeights.get(fitbitWeights.size() - 1).getTime() >
                                            (weightEntries.size() > 0 ?
                                                 weightEntries.get(weightEntries.size() - 1).getTime() : 0))){
                                    currentWeight = String.valueOf(fitbitWeights
                                                              .get(fitbitWeights.size() - 1).getSpeed());
                                }

                                if(applyClick){
                                    updateWeightView();
                                }

                                // Fetch data till loopCounter limit
                                if(loopCounter < 3){

                                    // Each page ends at the previous page's start and reaches 29
                                    // days further back: page 1 covers today back 29 days, page 2
                                    // the span before it, page 3 the span before that.
                                    Calendar calendar = new GregorianCalendar();
                                    calendar.setTimeInMillis(startDateMilli);
                                    calendar.add(Calendar.DAY_OF_MONTH, -29);
                                    calendar.set(Calendar.HOUR_OF_DAY, 00);
                                    calendar.set(Calendar.MINUTE, 00);
                                    calendar.set(Calendar.SECOND, 00);
                                    calendar.set(Calendar.MILLISECOND, 00);

                                    Long nextStartDateMilli = calendar.getTimeInMillis();

                                    fetchWeightData(nextStartDateMilli, startDateMilli, false, loopCounter+1);

                                } else{
                                    // The chart is drawn only after page 3 arrives.
                                    updateWeightChart();
                                }

                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // A 401 clears fitbitConnected for the whole fragment, so later chart builds take
                // the unsynced branches.
                if (networkResponse != null && networkResponse.statusCode == 401) {
                    Log.v(getClass().getName(), "Weight Data - FitBit Token Expired");
                    fitbitConnected = false;
                    if (applyClick) {
                        updateWeightView();
                    }
                    updateWeightChart();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        // A 30-second timeout with one retry.
        weightRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(weightRequest);
    }

    private void fetchExerciseData(final Long startDate, final boolean applyClick){

        // Requests activity calories from the start date to today. On a first load, FitBit's last
        // value is added to the server total.
        RequestQueue requestQueue = ((ParseInit)hostActivity.getApplication()).getRequestQueue();
        String endDate = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        String newStartDate = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String fetchFitbitDataUrl = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/activities/activityCalories/date/%2$s/%3$s.json",
                fitbitUserId, newStartDate, endDate);

        // Exercise Details HTTP Request
        JsonObjectRequest exerciseRequest = new JsonObjectRequest(Method.GET,fetchFitbitDataUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray calArr = response.isNull("activities-activityCalories") ? null : response.getJSONArray("activities-activityCalories");

                            if(calArr != null){

                                // Replaced on each response so it pairs by index with
                                // exerciseRecords.
                                fitbitExerciseRecords = new ArrayList<>();

                                for(int i = 0; i < calArr.length(); i++){

                                    WeightEntry fitbitEntry = new WeightEntry();
                                    JSONObject calorieData = calArr.getJSONObject(i);
                                    // A null value counts as "0" rather than dropping the day,
                                    // which keeps the list in step with FitBit's days.
                                    String calories = calorieData.isNull("value") ? "0"
                                            : calorieData.getString("value");

                                    fitbitEntry.setLabel(calorieData.getString("dateTime"));
                                    fitbitEntry.setWeight(Float.parseFloat(calories));
                                    fitbitExerciseRecords.add(fitbitEntry);
                                }

                                if(applyClick && fitbitExerciseRecords.size() > 0){
                                    String caloriesBurnt = fitbitExerciseRecords
                                            .get(fitbitExerciseRecords.size() - 1).getWeight().toString();
                                    // Example: exerciseConsumed "300" and a last FitBit value of
                                    // 450.0 give 750.
                                    exerciseBurnt = Integer.parseInt(exerciseConsumed.trim()) + (int)Float.parseFloat(caloriesBurnt);
                                }

                                if(applyClick){
                                    updateExerciseView();
                                }
                                updateExerciseChart();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 401) {
                        Log.v(getClass().getName(), "Exercise Data - FitBit Token Expired");
                        // Same 401 handling as the weight request; the card and chart are redrawn
                        // without FitBit.
                        fitbitConnected = false;
                        if(applyClick){
                            updateExerciseView();
                        }
                        updateExerciseChart();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        exerciseRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(exerciseRequest);
    }

    private void fetchDietData(final Long startDate, final boolean applyClick){

        // Same flow as fetchExerciseData, for calories in, feeding fitbitDietRecords and
        // dietIntake.
        RequestQueue requestQueue = ((ParseInit)hostActivity.getApplication()).getRequestQueue();
        String newStartDate = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String endDate = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        String fetchFitbitDataUrl = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/foods/log/caloriesIn/date/%2$s/%3$s.json",
                fitbitUserId, newStartDate, endDate);

        // Diet Details HTTP Request
        JsonObjectRequest dietRequest = new JsonObjectRequest(Method.GET,fetchFitbitDataUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray calArr = response.isNull("foods-log-caloriesIn") ? null
                                    : response.getJSONArray("foods-log-caloriesIn");

                            if(calArr != null){

                                fitbitDietRecords = new ArrayList<>();

                                for(int i = 0; i < calArr.length(); i++){

                                    WeightEntry fitbitEntry = new WeightEntry();
                                    JSONObject calorieData = calArr.getJSONObject(i);
                                    String calories = calorieData.isNull("value") ? "0"
                                            : calorieData.getString("value");

                                    fitbitEntry.setLabel(calorieData.getString("dateTime"));
                                    fitbitEntry.setWeight(Float.parseFloat(calories));
                                    fitbitDietRecords.add(fitbitEntry);
                                }

                                if(applyClick && fitbitDietRecords.size() > 0){
                                    String caloriesConsumed = fitbitDietRecords
                                            .get(fitbitDietRecords.size() - 1).getWeight().toString();
                                    // Example: dietConsumed "1200" and a last FitBit value of
                                    // 640.0 give 1840.
                                    dietIntake = Integer.parseInt(dietConsumed.trim()) + (int)Float.parseFloat(caloriesConsumed);
                                }

                                if(applyClick){
                                    updateDietView();
                                }
                                updateDietChart();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 401) {
                        Log.v(getClass().getName(), "Diet Data - FitBit Token Expired");
                        fitbitConnected = false;
                        if(applyClick){
                            updateDietView();
                        }
                        updateDietChart();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        dietRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(dietRequest);
    }

    private void fetchWaterData(final Long startDate, final boolean applyClick){

        // Same flow as the other FitBit requests, with its own rule for combining today's water
        // values.
        RequestQueue requestQueue = ((ParseInit)hostActivity.getApplication()).getRequestQueue();
        String newStartDate = DateTimeUtils.formatMillis(startDate, "yyyy-MM-dd");
        String endDate = DateTimeUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        String fetchFitbitDataUrl = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/foods/log/water/date/%2$s/%3$s.json",
                fitbitUserId, newStartDate, endDate);

        // Water Details HTTP Request
        JsonObjectRequest waterRequest = new JsonObjectRequest(Method.GET,fetchFitbitDataUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray waterArr = response.isNull("foods-log-water") ? null
                                    : response.getJSONArray("foods-log-water");

                            if(waterArr != null){

                                fitbitWaterRecords = new ArrayList<>();

                                for(int i = 0; i < waterArr.length(); i++){

                                    ActivityEntry fitbitEntry = new ActivityEntry();
                                    JSONObject waterData = waterArr.getJSONObject(i);
                                    // The amount is parsed as a float and truncated: "1893.5"
                                    // becomes 1893.
                                    int fitbitWater = waterData.isNull("value") ? 0
                                            : (int)Float.parseFloat(waterData.getString("value"));
                                    String dateOfEntry = waterData.getString("dateTime");

                                    fitbitEntry.setType(fitbitWater);
                                    fitbitEntry.setUnit(dateOfEntry);
                                    fitbitWaterRecords.add(fitbitEntry);
                                }

                                if(applyClick && fitbitWaterRecords.size() > 0){
                                    String lastEntryDate = fitbitWaterRecords
                                            .get(fitbitWaterRecords.size() - 1).getUnit();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    Date lastEntryDay = dateFormat.parse(lastEntryDate);
                                    Date fitbitWaterStartDate = dateFormat.parse("2016-03-04");
                                    int lastFitbitWater = (int)Float.parseFloat(
                                            String.valueOf(fitbitWaterRecords.get(fitbitWaterRecords.size() - 1).getType()));

                                    // On or after the fixed start date the larger value counts:
                                    // server 1000 and FitBit 1500 give 1500, and server 1800 with
                                    // FitBit 1500 gives 1800. Before it the two are added: 1000 +
                                    // 1500 = 2500. This mirrors the stacking in
                                    // buildWaterDataSets.
                                    if(lastEntryDay.equals(fitbitWaterStartDate) || lastEntryDay.after(fitbitWaterStartDate)){
                                        waterIntake = Math.round(Float.parseFloat(waterConsumed.trim()));
                                        if(lastFitbitWater > waterIntake){
                                            waterIntake = waterIntake + (lastFitbitWater - waterIntake);
                                        }
                                    }
                                    else{
                                        waterIntake = Math.round(Float.parseFloat(waterConsumed.trim())) + lastFitbitWater;
                                    }
                                }

                                if(applyClick){
                                    updateWaterView();
                                }
                                updateWaterChart();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 401) {
                        Log.v(getClass().getName(), "Water Data - FitBit Token Expired");
                        fitbitConnected = false;
                        if(applyClick){
                            updateWaterView();
                        }
                        updateWaterChart();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        waterRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(waterRequest);
    }

    /**
     * Calculates and loads the date range for the previous month i.e from last month's
     * current date to the current date for which tracker data has to be fetched from
     * the server
     */
    private void loadMonthSummary(int type){

        // Logs the summary range event with the user's id
        Map<String, String> startDashParam = new HashMap<>();
        // Same event logging as the week load, under the month event name.
        String gid = consultPrefs.getString("gid", null);
        if (gid != null && !gid.isEmpty()) {
            startDashParam.put("user", gid);
        }
        com.analytics.logging.AnalyticsLogger.logEvent("Summary1MData", startDashParam, false);
        hostActivity.sendTrackingEvent("Summary1MData", "SummaryTab", consultPrefs.getString("gid", null), null);

        Calendar calendar = new GregorianCalendar();
        // 30 days including today, starting at local midnight.
        calendar.add(Calendar.DAY_OF_MONTH,-29);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);

        // applyClick false means only the chosen tracker is refetched and redrawn.
        fetchSummaryData(calendar.getTimeInMillis(), System.currentTimeMillis(),
                false, type);
    }

    /**
     * Calculates and loads the date range for the previous quarter i.e from 3months ago's
     * current date to the current date for which tracker data has to be fetched from
     * the server
     */
    private void loadQuarterSummary(int type){

        // Logs the summary range event with the user's id
        Map<String, String> startDashParam = new HashMap<>();
        String gid = consultPrefs.getString("gid", null);
        if (gid != null && !gid.isEmpty()) {
            startDashParam.put("user", gid);
        }
        com.analytics.logging.AnalyticsLogger.logEvent("Summary3MData", startDashParam, false);
        hostActivity.sendTrackingEvent("Summary3MData", "SummaryTab", consultPrefs.getString("gid", null), null);

        Calendar calendar = new GregorianCalendar();
        // 90 days including today, starting at local midnight.
        calendar.add(Calendar.DAY_OF_MONTH,-89);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);

        fetchSummaryData(calendar.getTimeInMillis(), System.currentTimeMillis(),
                false, type);
    }

    /**
     * Formats chart values as whole numbers; values of zero or less are hidden
     */
    public class DayValueFormatter implements ValueFormatter {

        private DecimalFormat decimalFormat;

        public DayValueFormatter() {
            decimalFormat = new DecimalFormat("###,###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value,Entry entry,int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Values are truncated, not rounded, so 72.9 shows as "72".
            if(value > 0){ return  String.valueOf((int)value); }
            return "";
        }
    }

    /**
     * Initiates the BannerLayout
     */
    private void showBanners() {

        // Appends one card per banner with an image URL; the layout is made visible only if at
        // least one card was added.
        boolean bannerShown = false;
        for (int i = 0; i < banners.size(); i++) {

            TextRecord textRecord = banners.get(i);

            // initialise the imageview for the card banner
            final NetworkImageView imageView = new NetworkImageView(hostActivity);
            // Banners without an image URL are skipped.
            if (textRecord.getLabel() == null || textRecord.getLabel().trim().length() <= 0) {
                continue;
            }

            imageView.setImageUrl(textRecord.getLabel(), hostActivity.getImageLoader());

            // define a card layout and add the image view to it
            final CardView cardView = new CardView(hostActivity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardView.setCardElevation(3);
            cardView.setMaxCardElevation(3);
            cardView.setRadius(5);
            cardView.setPreventCornerOverlap(false);
            cardView.setUseCompatPadding(true);
            cardView.setFocusableInTouchMode(false);
            cardView.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);


            if (textRecord.getUnit() != null && textRecord.getUnit().trim().length() > 0) {
                // The package id becomes both the view id and the launch_package_id tag.
                // BannerClickListener tells banner images from tip buttons by checking for the tip
                // button's id.
                imageView.setId(Integer.parseInt(textRecord.getUnit()));
                imageView.setTag(R.string.launch_package_id, Integer.parseInt(textRecord.getUnit()));
            } else {
                imageView.setTag(R.string.launch_package_id, null);
            }

            if (textRecord.getStatus() != null && textRecord.getStatus().trim().length() > 0) {
                // Kept as a string, which BannerClickListener parses; a banner without it does
                // nothing when clicked.
                imageView.setTag(R.string.launch_type, textRecord.getStatus());
            }

            imageView.setClickable(true);
            imageView.setLayoutParams(imageParams);
            imageView.setOnClickListener(new BannerClickListener());
            cardView.addView(imageView);
            bannerLayout.addView(cardView);
            bannerShown = true;
        }

        if (bannerShown) {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void addTipCard(final ReminderSettings tipRecord) {
        // Cards without body text are not built.
        if (tipRecord.getIconUrl() != null) {

            final LayoutInflater inflater = hostActivity.getLayoutInflater();
            View tipView;

            // define a card layout and add the tip view to it
            CardView cardView = new CardView(hostActivity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardView.setCardElevation(3);
            cardView.setMaxCardElevation(3);
            cardView.setRadius(5);
            cardView.setPreventCornerOverlap(false);
            cardView.setUseCompatPadding(true);
            cardView.setFocusableInTouchMode(false);
            cardView.setLayoutParams(layoutParams);

            // inflate the card with Tips/Deals details
            tipView = inflater.inflate(R.layout.tip_deal_layout, null);
            // parseColor reads the background string, which is "#666666" when none was sent.
            tipView.setBackgroundColor(Color.parseColor(tipRecord.getLabel()));
            TextView tipHeading = (TextView) tipView.findViewById(R.id.tip_heading);
            final ImageView shareIcon = (ImageView) tipView.findViewById(R.id.share_tip);
            tipHeading.setText(tipRecord.getTitle());
            TextView tipTitle = (TextView) tipView.findViewById(R.id.tip_title);
            tipTitle.setText(tipRecord.getSubtitle());
            final TextView actionButton = (TextView) tipView.findViewById(R.id.tip_action_btn);
            actionButton.setText(tipRecord.getLinkUrl());
            actionButton.setPaintFlags(actionButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            final EllipsizingTextView contentView = (EllipsizingTextView) tipView.findViewById(R.id.tip_content);
            contentView.setText(Html.fromHtml(tipRecord.getIconUrl()));
            // Tag 2 marks collapsed and 0 expanded; the Show more handler flips between them.
            contentView.setTag(2);

            // Deal cards get the gift icon and no share button; the other types can be shared.
            if (tipRecord.getEndHour() == CardType.DEAL.getValue()) {
                ImageView tipIcon = (ImageView) tipView.findViewById(R.id.tip_icon);
                tipIcon.setImageResource(R.drawable.ic_card_giftcard_white_48dp);
                shareIcon.setVisibility(View.GONE);
            } else {
                shareIcon.setVisibility(View.VISIBLE);
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Vitalo Coach App");
                        // The body is quoted as sent, including any HTML markup.
                        String tipText = "\"".concat(tipRecord.getIconUrl()).concat("\"");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey buddy, lets get fit together. I" +
                                " found this interesting tip of the day\n\n".concat(tipText).concat("\n\n") +
                                "Download the 'Vitalo Coach\u2019 app - http://vitalo.example/app for daily interesting " +
                                "tips. I'll see you there!");
                        hostActivity.sendAnalyticsEvent("TipShare", null, false);
                        hostActivity.sendTrackingEvent("TipShare", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        startActivity(Intent.createChooser(sendIntent, "Share healthy tips with your friends"));
                    }
                });
            }

            if (tipRecord.getSortOrder() == PageMode.EXPAND.getValue()) {

                // Posted so the line count is read after layout; the button is shown only when the
                // text runs past four lines.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout l = contentView.getLayout();
                        if (l != null) {
                            int lines = l.getLineCount();
                            if (lines > 4) {
                                actionButton.setVisibility(View.VISIBLE);
                            } else {
                                actionButton.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                actionButton.setText("Show more");
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Expanding allows ten lines, and collapsing returns to four.
                        int tagValue = (Integer) contentView.getTag();
                        if (tagValue == 2) {
                            hostActivity.sendAnalyticsEvent("ShowMoreTip", null, false);
                            hostActivity.sendTrackingEvent("ShowMoreTip", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            contentView.setMaxLines(10);
                            actionButton.setText("Show less");
                            contentView.setTag(0);
                        } else {
                            hostActivity.sendAnalyticsEvent("ShowLessTip", null, false);
                            hostActivity.sendTrackingEvent("ShowLessTip", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                            contentView.setMaxLines(4);
                            actionButton.setText("Show more");
                            contentView.setTag(2);
                        }
                    }
                });

            } else if (tipRecord.getSortOrder() == PageMode.NEW_PAGE.getValue()) {

                // The launch type goes on as an Integer tag, which BannerClickListener reads
                // through toString. Action types other than expand and new page leave the button
                // without a listener.
                actionButton.setTag(R.string.launch_type, tipRecord.getMaxCount());
                // Launch type 7 carries a web URL tag and launch type 0 a package id tag;
                // BannerClickListener reads these tags.
                if (tipRecord.getMaxCount() == 7) {
                    actionButton.setTag(R.string.launch_web_url, tipRecord.getNote());
                } else if (tipRecord.getMaxCount() == 0) {
                    actionButton.setTag(R.string.launch_package_id, tipRecord.getStartHour());
                }
                actionButton.setOnClickListener(new BannerClickListener());
            }

            cardView.addView(tipView);
            bannerLayout.addView(cardView);
            // Side padding and visibility are set again for each card added.
            bannerLayout.setPadding(2,0,2,0);
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all cards, then repeats the first load, which rebuilds widgets and banners and
     * restarts sync for all trackers.
     */
    public void reloadBanners() {
        bannerLayout.removeAllViews();
        loadWeekSummary(0, true);
    }

    public class BannerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Views without a launch type tag are ignored.
            if (v.getTag(R.string.launch_type) != null) {

                // toString lets both the String tags from banners and the Integer tags from tips
                // be parsed.
                switch (Integer.parseInt(v.getTag(R.string.launch_type).toString())) {
                    // Type 0 opens package selection; only the analytics event differs between tip
                    // buttons and banner images.
                    case 0:

                        // Tip/Deal Launch Type
                        if (v.getId() == R.id.tip_action_btn) {
                            hostActivity.sendAnalyticsEvent("DealWidgetClick", null, false);
                            hostActivity.sendTrackingEvent("DealWidgetClick", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                        } else {
                            // Banner Launch Type
                            hostActivity.sendAnalyticsEvent("ChoosePackageIntermediateBanner", null, false);
                            hostActivity.sendTrackingEvent("ChoosePackageIntermediateBanner", "SummaryTab",
                                    consultPrefs.getString("gid", null), null);
                        }

                        Intent packagesIntent = new Intent(hostActivity, ChoosePackageIntermediateActivity.class);
                        if (v.getTag(R.string.launch_package_id) != null) {
                            // The package id goes as the "bPId" extra only when a tag exists.
                            packagesIntent.putExtra("bPId", Integer.parseInt(v.getTag(R.string.launch_package_id).toString()));
                        }
                        startActivity(packagesIntent);
                        break;
                    case 1:
                        //choose my plans
                        hostActivity.sendAnalyticsEvent("MyPlansBanner", null, false);
                        hostActivity.sendTrackingEvent("MyPlansBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent myPlansIntents = new Intent(hostActivity, MyPlansActivity.class);
                        startActivity(myPlansIntents);
                        break;
                    case 2:
                        //my counselor
                        hostActivity.sendAnalyticsEvent("MyCounselorBanner", null, false);
                        hostActivity.sendTrackingEvent("MyCounselorBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent doctorInfoIntent = new Intent(hostActivity, MyCounselorActivity.class);
                        startActivity(doctorInfoIntent);
                        break;
                    case 3:
                        //contact support
                        hostActivity.sendAnalyticsEvent("CallUsBanner", null, false);
                        hostActivity.sendTrackingEvent("CallUsBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        hostActivity.dialCustomerSupport();
                        break;
                    case 4:
                        //chat support
                        hostActivity.sendAnalyticsEvent("ZopimChatBanner", null, false);
                        hostActivity.sendTrackingEvent("ZopimChatBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        hostActivity.startLiveChat();
                        break;
                    case 5:
                        //app tour
                        hostActivity.sendAnalyticsEvent("AppTourBanner", null, false);
                        hostActivity.sendTrackingEvent("AppTourBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        hostActivity.startAppTour();
                        break;
                    case 6:
                        //rate app
                        hostActivity.sendAnalyticsEvent("AppRateBanner", null, false);
                        hostActivity.sendTrackingEvent("AppRateBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        hostActivity.rateApp();
                        break;
                    case 7:
                        //open the web view
                        hostActivity.sendAnalyticsEvent("WebViewBanner", null, false);
                        hostActivity.sendTrackingEvent("WebViewBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent webviewActivity = new Intent(hostActivity, ConsultWebViewActivity.class);
                        // Reads the launch_web_url tag that addTipCard sets for launch type 7.
                        webviewActivity.putExtra("wbVwUrl", v.getTag(R.string.launch_web_url).toString());
                        startActivity(webviewActivity);
                        break;
                    case 8:
                        //fitbit
                        hostActivity.sendAnalyticsEvent("FitbitBanner", null, false);
                        hostActivity.sendTrackingEvent("FitbitBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent fitBitIntent = new Intent(hostActivity, FitBitActivity.class);
                        startActivity(fitBitIntent);
                        break;
                    case 9:
                        //referral
                        hostActivity.sendAnalyticsEvent("ReferralBanner", null, false);
                        hostActivity.sendTrackingEvent("ReferralBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent referralIntent = new Intent(hostActivity, ConsultReferralActivity.class);
                        startActivity(referralIntent);
                        break;
                    case 10:
                        //manage devices
                        hostActivity.sendAnalyticsEvent("ConsultAllDevicesBanner", null, false);
                        hostActivity.sendTrackingEvent("ConsultAllDevicesBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent deviceIntent = new Intent(hostActivity, MyDeviceActivity.class);
                        startActivity(deviceIntent);
                        break;
                    case 11:
                        //google fit
                        hostActivity.sendAnalyticsEvent("GoogleFitBanner", null, false);
                        hostActivity.sendTrackingEvent("GoogleFitBanner", "SummaryTab",
                                consultPrefs.getString("gid", null), null);
                        Intent googleFitIntent = new Intent(hostActivity, GoogleFitActivity.class);
                        startActivity(googleFitIntent);
                        break;
                    default:
                        // Any other launch type shows a short error toast.
                        Toast.makeText(hostActivity, "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }
    }

    /**
     * Updates only the field; the goal text changes at the next updateGoalView.
     */
    public void setGoal(String goal) {
        currentGoal = goal;
    }

}
