/*
 * Shows one day's exercise plans for the stored user, fetched with Volley from a plans endpoint
 * keyed by user id and a day timestamp in seconds. It also lets the user mark exercises complied,
 * move between days, run a stopwatch and follow promotional prompts. The day lives in planDate and
 * is mirrored into the application object through setTimestamp. Every date change (the arrows, the
 * date picker, the next-plan button) writes it there, redraws the header and calls loadPlans,
 * whose callback fills the list, calorie figures, video fragment and empty-state layouts.
 * refreshOnReturn records whether anything changed and is handed back to the caller when the back
 * key finishes the screen.
 */
package hk.torratix.consult.dashboardnew.exercise;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.youtube.player.YouTubePlayer;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.ComplianceStatus;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.RevExerciseAdapter;
import hk.torratix.consult.message.ComposeMessageActivity;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model.OrderDetails;
import hk.torratix.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods taking a single View (complyAllExercise, startStopTimer, resetTimer,
 * onClickViewMoreExerciseDetails) are not attached to any listener in this class; their signature
 * is the one layout click attributes require.
 */
public class RevampedExerciseActivity extends ConsultBaseActivity {

    /**
     * Set to true whenever the shown day changes or a compliance update succeeds; onBackPressed
     * returns it as the "rev_pg_ref" extra.
     */
    private boolean refreshOnReturn = false;
    private SharedPreferences prefs;
    /**
     * userId comes from the "uid" preference and is 0 when that key is absent. planDate is a Unix
     * time in seconds, since it is multiplied by 1000 before becoming a Date, so one day is 86400.
     */
    private Long userId, planDate;
    /**
     * The same list instance is handed to the adapter in onCreate. populateExercises clears and
     * refills it in place rather than replacing it, and complyExercises indexes it by adapter
     * position.
     */
    private List<OrderDetails> exercisePlans = new ArrayList<>();
    /**
     * Ids of the rows in exercisePlans, in the same order; this is the list complyAllExercise
     * sends.
     */
    private List<Long> planIds = new ArrayList<>();
    private RevExerciseAdapter adapter;
    private LinearLayout headerLayout, rootLayout;
    private RelativeLayout noPlanLayout, noPlanPaidLayout;
    private TextView burntText, leftText, avgText, totalText;
    /**
     * Copied from the last successful plans response and read later by populateExercises and
     * showNotification; they keep the previous response's values until the next success.
     */
    private boolean profileFilled, planExpired, paymentStatus;
    private ProgressBar progressBar;
    /**
     * nextPlanDate holds a seconds timestamp as text. currentPlanDate is the server's plan date
     * string that complyExercises checks with DateTimeUtils.isFutureDate.
     */
    private String planType, nextPlanDate, currentPlanDate;
    private CardView notifLayout;
    /**
     * The player and its ready flag are only stored and returned through the public accessors
     * below; nothing else in this class reads them.
     */
    private YouTubePlayer youtubePlayer;
    private boolean playerReady;
    //timer
    private Chronometer timer;
    /**
     * Holds the SystemClock.elapsedRealtime reading taken at the last stop, not a duration. Zero
     * means the timer has not been stopped since creation or the last reset, which startStopTimer
     * treats as a fresh start.
     */
    private long timerElapsed;
    private CoordinatorLayout coordinatorLayout;
    private ImageView exerciseImage, tourImage;
    /**
     * Seeded only in showDatePicker as the dialog's initial values; the month is zero-based, as
     * Calendar returns it.
     */
    private int pickerDay, pickerMonth, pickerYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revamped_exercise);
        // This private preferences file supplies "uid" and "gid" and later holds the "shut" flag
        // for the tour image.
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        userId = prefs.getLong("uid", 0);

        headerLayout = (LinearLayout) findViewById(R.id.rev_header);

        // The day is read from the application object so a date already chosen there carries over;
        // updateTimestamp supplies one when none is stored yet.
        planDate = ((ParseInit) getApplication()).getTimestamp();
        if (planDate == null) {
            planDate = ((ParseInit) getApplication()).updateTimestamp();
        }
        setupToolbarTitle("EXERCISE");
        // Must run after headerLayout is found and planDate is set, because it formats planDate
        // into views under headerLayout.
        setupDateHeader();

        rootLayout = (LinearLayout) findViewById(R.id.root_layout_exercise);
        noPlanLayout = (RelativeLayout) findViewById(R.id.null_case_layout);
        noPlanPaidLayout = (RelativeLayout) findViewById(R.id.null_case_layout_paid);
        timer = (Chronometer) findViewById(R.id.chronometer);
        progressBar = (ProgressBar) findViewById(R.id.rev_exercise_progress);
        notifLayout = (CardView) findViewById(R.id.notif_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        exerciseImage = (ImageView) findViewById(R.id.ex_img_vd);
        tourImage = (ImageView) findViewById(R.id.uncomply_tour_iv);
        burntText = (TextView) findViewById(R.id.cal_burnt_tv);
        leftText = (TextView) findViewById(R.id.cal_left_tv);
        avgText = (TextView) findViewById(R.id.cal_avg_tv);
        totalText = (TextView) findViewById(R.id.cal_total_tv);

        RecyclerView planView = (RecyclerView) findViewById(R.id.rv_exercise_plans);
        adapter = new RevExerciseAdapter(this, exercisePlans);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        planView.setLayoutManager(llm);
        // Nested scrolling is off so the list moves with its scrolling parent; fixed size tells
        // RecyclerView that adapter changes do not alter the view's own dimensions.
        planView.setNestedScrollingEnabled(false);
        planView.setHasFixedSize(true);
        planView.setAdapter(adapter);

        // True is passed only here, so the promotional banner is built on the first load of the
        // screen and not after later date changes.
        loadPlans(true);

        headerLayout.findViewById(R.id.date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
                // Each user action reports the same event name twice: through sendAnalyticsEvent
                // and through sendTrackingEvent with the "gid" preference, which is null when
                // unset.
                sendAnalyticsEvent("OpenCalendarRevEx", null, false);
                sendTrackingEvent("OpenCalendarRevEx", "RevampedEx", prefs.getString("gid", null), null);
            }
        });
    }

    private void setupDateHeader() {
        // The pattern gives a hyphen-joined day name, two-digit day and full month name in the
        // default locale, e.g. "Monday-05-March", split below into "Monday,", "05" and "March".
        // This split relies on those names containing no hyphen.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE-dd-MMMM");
        String dateRaw = sdf.format(new Date(planDate * 1000));
        TextView cdayTv = (TextView) headerLayout.findViewById(R.id.current_day);
        TextView cdateTv = (TextView) headerLayout.findViewById(R.id.current_date);
        TextView cmonthTv = (TextView) headerLayout.findViewById(R.id.current_month);
        cdayTv.setText(dateRaw.split("-")[0].concat(","));
        cdateTv.setText(dateRaw.split("-")[1]);
        cmonthTv.setText(dateRaw.split("-")[2]);

        // Listeners are reattached on every call; each new listener replaces the old one, so
        // repeated header refreshes do not stack clicks.
        headerLayout.findViewById(R.id.left_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousDay();
            }
        });
        headerLayout.findViewById(R.id.right_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextDay();
            }
        });
    }

    public void showPreviousDay() {
        sendAnalyticsEvent("LeftArrowRevEx", null, false);
        sendTrackingEvent("LeftArrowRevEx", "RevampedEx", prefs.getString("gid", null), null);
        // The shared timestamp, not the field, is the starting point, so the step is taken from
        // whatever day the application holds: 1700000000 becomes 1699913600.
        planDate = ((ParseInit) getApplication()).getTimestamp();
        planDate -= 86400;
        ((ParseInit) getApplication()).setTimestamp(planDate);
        // The dialog is hidden by loadPlans' callbacks. The header is redrawn straight away from
        // the new planDate, without waiting for the response.
        showProgressDialog("Loading...");
        loadPlans(false);
        setupDateHeader();
        refreshOnReturn = true;
    }

    public void showNextDay() {
        sendAnalyticsEvent("RightArrowRevEx", null, false);
        sendTrackingEvent("RightArrowRevEx", "RevampedEx", prefs.getString("gid", null), null);
        planDate = ((ParseInit) getApplication()).getTimestamp();
        // Same flow as showPreviousDay but one day forward: 1700000000 becomes 1700086400.
        planDate += 86400;
        ((ParseInit) getApplication()).setTimestamp(planDate);
        showProgressDialog("Loading...");
        loadPlans(false);
        setupDateHeader();
        refreshOnReturn = true;
    }

    private void loadPlans(final boolean showBanner) {
        ((ParseInit) getApplication()).setTimestamp(planDate);
        sendAnalyticsEvent("GetPlansForExerciseInit", null, false);
        sendTrackingEvent("GetPlansForExerciseInit", "ExercisePlans", prefs.getString("gid", null), null);
        // The URL template is filled with the user id and then the seconds timestamp.
        String url = String.format(ApiUrls.EXERCISE_PLANS_URL, userId, planDate);
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // optBoolean yields false for missing keys, so a response without these flags
                    // reads as unfilled profile, unexpired plan and unpaid.
                    profileFilled = jsonObject.optBoolean("is_profile_filled");
                    planExpired = jsonObject.optBoolean("is_plan_expired");
                    paymentStatus = jsonObject.optBoolean("payment_status");
                    planType = jsonObject.isNull("plan_type") ? null : jsonObject.getString("plan_type");
                    JSONArray exercisePlans = jsonObject.isNull("exercise_list") ? null : jsonObject.getJSONArray("exercise_list");
                    nextPlanDate = jsonObject.isNull("next_plan_date") ? null : jsonObject.getString("next_plan_date");
                    // A null exercise list with a next date shows the paid empty layout with a
                    // jump button and returns early, so the video, calorie figures and list keep
                    // what they showed before. A null list without a next date falls through to
                    // populateExercises, which picks an empty layout from paymentStatus.
                    if (exercisePlans == null && nextPlanDate != null) {
                        hideProgressDialog();
                        noPlanPaidLayout.setVisibility(View.VISIBLE);
                        noPlanLayout.setVisibility(View.GONE);
                        rootLayout.setVisibility(View.GONE);
                        TextView noPlanText = (TextView) noPlanPaidLayout.findViewById(R.id.no_plan_text);
                        Button noPlanButton = (Button) noPlanPaidLayout.findViewById(R.id.no_plan_btn);
                        noPlanText.setText("Sorry! No plan available for today");
                        noPlanButton.setText("Take me to next available plan");
                        noPlanButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The next date is parsed as a seconds timestamp and becomes
                                    // the new day. If it is not a number, the current day is
                                    // simply requested again.
                                    planDate = Long.parseLong(nextPlanDate);
                                    ((ParseInit) getApplication()).setTimestamp(planDate);
                                    setupDateHeader();
                                    loadPlans(false);
                                    refreshOnReturn = true;
                                    sendAnalyticsEvent("NoPlansGoNxtRevEx", null, false);
                                    sendTrackingEvent("NoPlansGoNxtRevEx", "RevampedEx", prefs.getString("gid", null), null);
                                } catch (NumberFormatException nfe) {
                                    loadPlans(false);
                                }
                            }
                        });
                        return;
                    }
                    // video_id may be null. The fragment replaces whatever the container held, and
                    // each successful load adds one back-stack entry.
                    ExerciseVideoFragment videoFrag = ExerciseVideoFragment.newInstance(jsonObject.isNull("video_id") ? null : jsonObject.getString("video_id"));
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.youtubeplayerfragment, videoFrag)
                            .addToBackStack(null)
                            .commit();
                    // Missing or null figures become "0", so updateCalorieStats receives a numeric
                    // string for each of them.
                    String caloriesBurnt = jsonObject.isNull("cal_burnt") ? "0" : jsonObject.getString("cal_burnt");
                    String caloriesLeft = jsonObject.isNull("cal_left") ? "0" : jsonObject.getString("cal_left");
                    String caloriesAvg = jsonObject.isNull("cal_avg") ? "0" : jsonObject.getString("cal_avg");
                    String caloriesTotal = jsonObject.isNull("cal_total") ? "0" : jsonObject.getString("cal_total");
                    currentPlanDate = jsonObject.isNull("plan_date") ? null : jsonObject.getString("plan_date");

                    sendAnalyticsEvent("GetPlansForExerciseSuccess", null, false);
                    sendTrackingEvent("GetPlansForExerciseSuccess", "RevampedEx", prefs.getString("gid", null), null);
                    // totalText is set here; updateCalorieStats sets the other three labels.
                    totalText.setText(caloriesTotal);
                    updateCalorieStats(caloriesBurnt, caloriesTotal, caloriesLeft, caloriesAvg);
                    populateExercises(exercisePlans);
                    if (showBanner) {
                        showNotification();
                    }
                    hideProgressDialog();
                } catch (JSONException e) {
                    hideProgressDialog();
                    sendAnalyticsEvent("GetPlansForExerciseSuccessException", null, false);
                    sendTrackingEvent("GetPlansForExerciseSuccessException", "RevampedEx", prefs.getString("gid", null), null);
                    Toast.makeText(getApplicationContext(),
                            "Could not retrieve plans data", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every network failure shows the unpaid empty layout; rootLayout visibility is
                // not changed here.
                hideProgressDialog();
                showNoPlansView();
                sendAnalyticsEvent("GetPlansForExerciseFail", null, false);
                sendTrackingEvent("GetPlansForExerciseFail", "RevampedEx", prefs.getString("gid", null), null);
                String errMsg = "Could not retrieve plans data";
                // networkResponse is null when no HTTP response arrived, for example on a timeout,
                // and then only the generic message is shown. 403 hands off to handleTokenExpired;
                // 401 and 406 use the raw response body as the toast text.
                NetworkResponse error = volleyError.networkResponse;
                if (error != null) {
                    int errorCode = error.statusCode;
                    // The body bytes are decoded with the platform default charset.
                    String errorBody = new String(error.data);
                    if (errorCode == 403) {
                        handleTokenExpired();
                    } else if (errorCode == 406 || errorCode == 401) {
                        errMsg = errorBody;
                    }
                    Log.i(getClass().getName(), "Plans error : " + errorBody);
                }
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // A 30 second timeout, zero retries and a backoff multiplier of 1.0: a slow response fails
        // once and goes straight to the error listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f));

        queue.add(jsObjRequest);
    }

    private void populateExercises(JSONArray exercisePlans) {
        // Both lists are cleared and filled together, which keeps planIds aligned with
        // exercisePlans.
        this.exercisePlans.clear();
        planIds.clear();
        if (exercisePlans != null && exercisePlans.length() > 0) {
            rootLayout.setVisibility(View.VISIBLE);
            noPlanPaidLayout.setVisibility(View.GONE);
            noPlanLayout.setVisibility(View.GONE);

            try {
                for (int i = 0; i < exercisePlans.length(); i++) {
                    OrderDetails exercise = new OrderDetails();
                    JSONObject planObject = exercisePlans.getJSONObject(i);
                    // Entries without an id are skipped, and so are entries whose name is missing
                    // or only whitespace. Example: three entries with ids 4, null and 7 and names
                    // "Squat", "Lunge" and " " yield one row and planIds [4].
                    Long id = planObject.isNull("id") ? null : planObject.getLong("id");
                    if (id != null) {
                        exercise.setId(id);
                        String name = planObject.isNull("name") ? null : planObject.getString("name");
                        if (name == null || name.trim().isEmpty()) {
                            continue;
                        }
                        exercise.setName(name);
                        // optString yields "" and optInt yields 0 for a missing key, so none of
                        // these setters' inputs can throw.
                        exercise.setDescription(planObject.optString("description"));
                        exercise.setDuration(planObject.optString("duration"));
                        exercise.setReps(planObject.optString("reps"));
                        exercise.setSets(planObject.optString("sets"));
                        exercise.setCompliance(planObject.optInt("compliance"));
                        exercise.setRestTime(planObject.optString("restTime"));
                        exercise.setRestIcon(planObject.optInt("restIcon"));
                        exercise.setCalBurnt(planObject.optString("cal_burnt"));

                        planIds.add(exercise.getId());
                        this.exercisePlans.add(exercise);
                    }
                }
                // Restarts the animated drawable currently set on exerciseImage.
                refreshExerciseImage();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            rootLayout.setVisibility(View.GONE);
            // Unpaid users get the refresh layout; paid users get a prompt whose button opens the
            // message composer.
            if (!paymentStatus) {
                showNoPlansView();
            } else {
                noPlanPaidLayout.setVisibility(View.VISIBLE);
                noPlanLayout.setVisibility(View.GONE);
                TextView noPlanText = (TextView) noPlanPaidLayout.findViewById(R.id.no_plan_text);
                Button noPlanButton = (Button) noPlanPaidLayout.findViewById(R.id.no_plan_btn);
                noPlanText.setText("Oops! Your plans are not uploaded by your counselor");
                noPlanButton.setText("Message your counselor");
                noPlanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent composeIntent = new Intent(getApplicationContext(), ComposeMessageActivity.class);
                        startActivity(composeIntent);
                        overridePendingTransition(0, 0);
                        sendAnalyticsEvent("NoPlansMsgCRevEx", null, false);
                        sendTrackingEvent("NoPlansMsgCRevEx", "RevampedEx", prefs.getString("gid", null), null);
                    }
                });
            }
        }
        // Runs in every branch, including the empty one, so the list view clears when no rows
        // remain.
        adapter.notifyDataSetChanged();
    }

    private void showNoPlansView() {
        noPlanLayout.setVisibility(View.VISIBLE);
        noPlanPaidLayout.setVisibility(View.GONE);
        // The click listener is reattached each time this view is shown.
        final ImageView refreshButton = (ImageView) noPlanLayout.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh icon animates only when its drawable is Animatable; the reload
                // starts either way.
                Drawable drawable = refreshButton.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                loadPlans(false);
                sendAnalyticsEvent("NoPlansRefreshRevEx", null, false);
                sendTrackingEvent("NoPlansRefreshRevEx", "RevampedEx", prefs.getString("gid", null), null);
            }
        });
    }

    private void updateCalorieStats(String caloriesBurnt, String caloriesTotal, String caloriesLeft, String caloriesAvg) {
        burntText.setText(caloriesBurnt);
        leftText.setText(caloriesLeft);
        avgText.setText(caloriesAvg);

        // Burnt is parsed before total. If burnt fails to parse, total is never parsed and stays
        // 0; if total fails, burnt is reset to 0. In both cases the image block below is skipped.
        float cBurnt = 0, cTotal = 0;

        try {
            cBurnt = Float.parseFloat(caloriesBurnt);
            cTotal = Float.parseFloat(caloriesTotal);
        } catch (NumberFormatException exception) {
            cBurnt = 0;
        }

        double percentage = 0.0;

        // With a zero or unparsed total the image keeps its previous drawable. Examples: 180 burnt
        // of 400 is 45% and picks the 50 image; 360 of 400 is exactly 90% and picks the 100 image;
        // 0 of 400 picks the 0 image.
        if (cTotal > 0) {
            percentage = (cBurnt / cTotal) * 100;
            if (percentage > 0 && percentage <= 30) {
                exerciseImage.setImageResource(R.drawable.exercise_anim_25);
            } else if (percentage > 30 && percentage <= 60) {
                exerciseImage.setImageResource(R.drawable.exercise_anim_50);
            } else if (percentage > 60 && percentage < 90) {
                exerciseImage.setImageResource(R.drawable.exercise_anim_75);
            } else if (percentage >= 90) {
                exerciseImage.setImageResource(R.drawable.exercise_anim_100);
            } else {
                exerciseImage.setImageResource(R.drawable.exercise_anim_0);
            }
        }

        // The bar's max is the total truncated to an int, so "512.7" gives 512. The progress then
        // runs 512 to 0 to the burnt value over 2000 ms. Burnt and total must parse as floats
        // here, and no catch surrounds these two parses.
        int max = (int) Float.parseFloat(caloriesTotal.trim());
        progressBar.setMax(max);

        // ObjectAnimator drives the bar through its setProgress setter. ProgressBar clamps
        // progress to its max, so a burnt value above the total shows a full bar.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", max, 0, (int) Float.parseFloat(caloriesBurnt.trim()));
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * A single-row change passes that row's adapter position and its earlier status. A
     * previousStatus of -99, as complyAllExercise passes, means the call covers every listed
     * exercise, and position is then never used.
     */
    public void complyExercises(final List<Long> exerciseIds, final int complianceStatus,
                                final int position, final int previousStatus) {
        // An empty id list returns without any request, e.g. complyAllExercise on a day with no
        // rows.
        if (exerciseIds.size() == 0) return;
        // Future plan dates are refused locally: a single row is set back to previousStatus, the
        // dialog is shown, and nothing is sent.
        if (DateTimeUtils.isFutureDate(currentPlanDate)) {
            if (previousStatus != -99) {
                exercisePlans.get(position).setCompliance(previousStatus);
                adapter.notifyDataSetChanged();
            }
            showFutureDialog();
            return;
        }
        // The body carries the id array, the status value, the user id and the seconds plan date.
        // A JSONException here is only logged, and the partly filled body is still sent.
        JSONObject requestData = new JSONObject();
        try {
            JSONArray planArray = new JSONArray();
            for (Long planId : exerciseIds) {
                planArray.put(planId);
            }
            requestData.put("plans", planArray);
            requestData.put("complied", complianceStatus);
            requestData.put("user_id", userId);
            requestData.put("plan_date", planDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only multi-id updates show the blocking dialog. The callbacks call hideProgressDialog in
        // every case.
        if (exerciseIds.size() > 1) {
            showProgressDialog("Processing...");
        }
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest requestObject = new JsonObjectRequest(Request.Method.POST, ApiUrls.COMPLY_PLANS_URL, requestData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();
                        boolean status;
                        try {
                            // A missing or null "status" counts as failure.
                            status = response.isNull("status") ? false : response.getBoolean("status");
                            if (status) {
                                refreshOnReturn = true;
                                sendAnalyticsEvent("ComplyAllExerciseRevampedSuccess", null, false);
                                sendTrackingEvent("ComplyAllExerciseRevampedSuccess", "RevampedEx", prefs.getString("gid", null), null);
                                Snackbar.make(coordinatorLayout, "Status updated successfully", Snackbar.LENGTH_SHORT).show();

                                // Same "0" defaulting as loadPlans, so updateCalorieStats gets
                                // numeric strings.
                                String caloriesBurnt = response.isNull("cal_burnt") ? "0" : response.getString("cal_burnt");
                                String caloriesLeft = response.isNull("cal_left") ? "0" : response.getString("cal_left");
                                String caloriesAvg = response.isNull("cal_avg") ? "0" : response.getString("cal_avg");
                                String caloriesTotal = response.isNull("cal_total") ? "0" : response.getString("cal_total");
                                updateCalorieStats(caloriesBurnt, caloriesTotal, caloriesLeft, caloriesAvg);
                                refreshExerciseImage();

                                // In the all-rows case every row is set to COMPLIED, whatever
                                // complianceStatus was passed. Otherwise only the row at position
                                // takes the new status.
                                if (previousStatus == -99) {
                                    for (OrderDetails exercisePlan : exercisePlans) {
                                        exercisePlan.setCompliance(ComplianceStatus.COMPLIED.getValue());
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    exercisePlans.get(position).setCompliance(complianceStatus);
                                    adapter.notifyDataSetChanged();
                                }
                                // The tour image appears after a COMPLIED update while "shut" is
                                // true, which is its default. Tapping it stores false, so it is
                                // not shown again.
                                if (complianceStatus == ComplianceStatus.COMPLIED.getValue()
                                        && prefs.getBoolean("shut", true)) {
                                    tourImage.setVisibility(View.VISIBLE);
                                    tourImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tourImage.setVisibility(View.GONE);
                                            prefs.edit().putBoolean("shut", false).apply();
                                        }
                                    });
                                } else {
                                    tourImage.setVisibility(View.GONE);
                                }
                            } else {
                                // On a refused update the single row reverts. The all-rows case
                                // changed nothing locally before the request, so nothing reverts.
                                if (previousStatus != -99) {
                                    exercisePlans.get(position).setCompliance(previousStatus);
                                    adapter.notifyDataSetChanged();
                                }
                                sendAnalyticsEvent("ComplyAllExerciseRevampedFail", null, false);
                                sendTrackingEvent("ComplyAllExerciseRevampedFail", "RevampedEx", prefs.getString("gid", null), null);
                                Snackbar.make(coordinatorLayout, "Could not mark status. Please try again!",
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed success body reverts like a refusal but shows no
                            // message.
                            if (previousStatus != -99) {
                                exercisePlans.get(position).setCompliance(previousStatus);
                                adapter.notifyDataSetChanged();
                            }
                            hideProgressDialog();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The row is reverted first; the HTTP status handling then matches
                        // loadPlans' error listener.
                        if (previousStatus != -99) {
                            exercisePlans.get(position).setCompliance(previousStatus);
                            adapter.notifyDataSetChanged();
                        }
                        hideProgressDialog();
                        String errMsg = "Could not mark status. Please try again!";
                        NetworkResponse error = volleyError.networkResponse;
                        if (error != null) {
                            int errorCode = error.statusCode;
                            String errorBody = new String(error.data);
                            if (errorCode == 403) {
                                handleTokenExpired();
                            } else if (errorCode == 406 || errorCode == 401) {
                                errMsg = errorBody;
                            }
                            Log.i(getClass().getName(), "Mark complied error: " + errorBody);
                        }
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT)
                                .show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // A 50 second timeout with one retry at the same timeout (multiplier 1.0), so the POST can
        // be sent twice if the first attempt times out.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                1,
                1.0f));

        queue.add(requestObject);
    }

    private void showFutureDialog() {
        sendAnalyticsEvent("FutureExercisePlanDialog", null, false);
        sendTrackingEvent("FutureExercisePlanDialog", "RevampedEx", prefs.getString("gid", null), null);
        // The dialog is built with create() so that the button listener below can hold it and
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("You cannot mark complied/non-complied for future dates!");
        dialog.setTitle("FUTURE PLAN");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void complyAllExercise(View view) {
        sendAnalyticsEvent("ComplyAllRevEx", null, false);
        sendTrackingEvent("ComplyAllRevEx", "RevampedEx", prefs.getString("gid", null), null);
        // Complied is passed as 1, and the -99 pair selects the all-rows path in complyExercises.
        complyExercises(planIds, 1, -99, -99);
    }

    public void startStopTimer(View view) {
        // A null tag means stopped. The tag toggles between 1 (running) and null together with the
        // start/stop icon.
        if (view.getTag() == null) {
            if (timerElapsed == 0) {
                timer.setBase(SystemClock.elapsedRealtime());
            } else {
                // shift the base by the paused duration so the count resumes
                long delta = SystemClock.elapsedRealtime() - timerElapsed;
                // Example: base 1000, stopped at 5000 so timerElapsed is 5000, resumed at 8000.
                // The delta of 3000 moves the base to 4000, and the display reads 8000 - 4000 =
                // 4000 ms, the time run before the pause.
                timer.setBase(timer.getBase() + delta);
            }
            timer.start();
            view.setTag(1);
            ((ImageView) view).setImageResource(R.drawable.stop_ic);
            sendAnalyticsEvent("StartTimerRevEx", null, false);
            sendTrackingEvent("StartTimerRevEx", "RevampedEx", prefs.getString("gid", null), null);
        } else {
            timer.stop();
            // Records the stop instant that the resume branch subtracts from the current clock.
            timerElapsed = SystemClock.elapsedRealtime();
            view.setTag(null);
            ((ImageView) view).setImageResource(R.drawable.start_ic);
            sendAnalyticsEvent("StopTimerRevEx", null, false);
            sendTrackingEvent("StopTimerRevEx", "RevampedEx", prefs.getString("gid", null), null);
        }
    }

    /**
     * Moves the base and clears timerElapsed. The running state and the button tag are left as
     * they are.
     */
    public void resetTimer(View view) {
        // After a reset while stopped, the next start takes the fresh-base branch because
        // timerElapsed is 0. While running, the display restarts from zero at once.
        timer.setBase(SystemClock.elapsedRealtime());
        timerElapsed = 0;
        sendAnalyticsEvent("ResetTimerRevEx", null, false);
        sendTrackingEvent("ResetTimerRevEx", "RevampedEx", prefs.getString("gid", null), null);
    }

    private void refreshExerciseImage() {
        // Only Animatable drawables are started; any other drawable is left as it is.
        startAnimation(exerciseImage.getDrawable());
    }

    private void startAnimation(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The launching intent is reused as the result data, carrying whether the caller should
        // refresh.
        intent.putExtra("rev_pg_ref", refreshOnReturn);
        // The result code 9281 is what the caller receives with that intent.
        setResult(9281, intent);
        supportFinishAfterTransition();
        super.onBackPressed();
    }

    public YouTubePlayer getYoutubePlayer() {
        return youtubePlayer;
    }

    public void setYoutubePlayer(YouTubePlayer youtubePlayer) {
        this.youtubePlayer = youtubePlayer;
    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    public void setPlayerReady(boolean playerReady) {
        this.playerReady = playerReady;
    }

    /**
     * Opens the detail screen with no extras attached and no transition animation.
     */
    public void onClickViewMoreExerciseDetails(View view) {
        startActivity(new Intent(getApplicationContext(), ExerciseDetailActivity.class));
        overridePendingTransition(0, 0);
        sendAnalyticsEvent("ExDetailsRevEx", null, false);
        sendTrackingEvent("ExDetailsRevEx", "RevampedEx", prefs.getString("gid", null), null);
    }

    private void showNotification() {
        notifLayout.setVisibility(View.VISIBLE);
        TextView text = (TextView) notifLayout.findViewById(R.id.notif_text);
        ImageView dismiss = (ImageView) notifLayout.findViewById(R.id.dismiss_notif_iv);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifLayout.setVisibility(View.GONE);
                sendAnalyticsEvent("DismissNotifRevEx", null, false);
                sendTrackingEvent("DismissNotifRevEx", "RevampedEx", prefs.getString("gid", null), null);
            }
        });
        // The branches are tested in order and the first match wins, with plan types compared
        // case-insensitively. Example: paid, not expired and "Customized" fails the first three
        // and shows the upload message with no text listener. A null or unrecognised plan type
        // hides the card unless the user is both paid and expired.
        if (paymentStatus && planExpired) {
            text.setText("You're on right track to achieve your fitness goal. Call now to get latest plans");
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialCustomerSupport();
                    sendAnalyticsEvent("InitCallRevExPE", null, false);
                    sendTrackingEvent("InitCallRevExPE", "RevampedEx", prefs.getString("gid", null), null);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Customized") && profileFilled && !paymentStatus) {
            text.setText("Stay on track with expert advice from your counselor. Call now to get latest plans");
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialCustomerSupport();
                    sendAnalyticsEvent("InitCallRevExP", null, false);
                    sendTrackingEvent("InitCallRevExP", "RevampedEx", prefs.getString("gid", null), null);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Standard") && !profileFilled) {
            text.setText("Tell us more about yourself and get a free counselling session");
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), RegistrationActivityStep1.class));
                    sendAnalyticsEvent("InitRegRevExNP", null, false);
                    sendTrackingEvent("InitRegRevExNP", "RevampedEx", prefs.getString("gid", null), null);
                }
            });
        } else if (paymentStatus && planType != null && (planType.equalsIgnoreCase("Standard") || planType.equalsIgnoreCase("Customized"))) {
            text.setText("Your personalized plans will be uploaded after your first counselling session");
        } else if (planType != null && paymentStatus && planType.equalsIgnoreCase("Personalized")) {
            text.setText("Having more friends is motivating. Get your buddy now");
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), ConsultReferralActivity.class));
                    sendAnalyticsEvent("InitReffRevExPaid", null, false);
                    sendTrackingEvent("InitReffRevExPaid", "RevampedEx", prefs.getString("gid", null), null);
                }
            });
        } else {
            notifLayout.setVisibility(View.GONE);
        }
    }

    private void showDatePicker() {
        // planDate is in seconds, so it is scaled to milliseconds for Date.
        Date currentTime = new Date(planDate * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        pickerYear = c.get(Calendar.YEAR);
        pickerMonth = c.get(Calendar.MONTH);
        pickerDay = c.get(Calendar.DATE);

        // DatePicker reports a zero-based month, which matches Calendar.set below.
        DatePickerDialog picker = new android.app.DatePickerDialog(RevampedExerciseActivity.this, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                sendAnalyticsEvent("OpenCalendarSelectedRevEx", null, false);
                sendTrackingEvent("OpenCalendarSelectedRevEx", "RevampedEx", prefs.getString("gid", null), null);
                Calendar calendar = Calendar.getInstance();
                // set changes only the date fields of getInstance's current time, so the new
                // planDate is the chosen day at the present clock time, not at midnight.
                calendar.set(year, month, dayOfMonth);
                planDate = calendar.getTimeInMillis() / 1000;
                ((ParseInit) getApplication()).setTimestamp(planDate);
                loadPlans(false);
                setupDateHeader();
                refreshOnReturn = true;
            }
        }, pickerYear, pickerMonth, pickerDay);
        picker.show();
    }

    /**
     * Returns the "MyConsultPrefs" instance opened in onCreate; it is null before onCreate runs.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }
}
