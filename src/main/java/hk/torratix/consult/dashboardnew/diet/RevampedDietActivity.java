/*
 * Shows one day of a user's diet plan fetched from a server, and lets the user mark meals as
 * complied. The chosen day is held in planDate as epoch seconds and copied into the application's
 * shared timestamp. The header arrows, the date picker and the next-plan button each change that
 * day, redraw the header and call loadPlans. loadPlans stores the account flags from the GET
 * reply, fills the calorie summary and hands the meal array to showMealPlans, which rebuilds the
 * adapter's list or shows one of two empty-state layouts. complyPlans posts compliance for one
 * meal or all meals; any day change or successful update sets reloadFlag, which onBackPressed
 * returns to the caller.
 */
package hk.torratix.consult.dashboardnew.diet;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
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

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.ComplianceStatus;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.RevMealAdapter;
import hk.torratix.consult.message.ComposeMessageActivity;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model.Label;
import hk.torratix.model.MealPlan;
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
 * Helper calls such as showProgressDialog, sendAnalyticsEvent, sendTrackingEvent,
 * getRequestHeaders, handleTokenExpired and dialCustomerSupport are not defined in this class, so
 * they come from ConsultBaseActivity or its ancestors.
 */
public class RevampedDietActivity extends ConsultBaseActivity {
    /**
     * Backing list for the adapter. showMealPlans clears and refills it rather than replacing it.
     */
    private List<MealPlan> dietItems = new ArrayList<>();
    /**
     * Meal ids kept in the same order as dietItems, added only for meals that pass the checks in
     * showMealPlans; complyAllDiet sends this whole list.
     */
    private List<Long> planIds = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Read from the "uid" preference in onCreate, defaulting to 0 when absent; it goes into the
     * plans URL and into the compliance POST body.
     */
    private long userId;
    /**
     * Day being shown, in seconds since the epoch (callers multiply by 1000 before building a
     * Date); every navigation path writes it back to the application timestamp.
     */
    private Long planDate;
    private LinearLayout header;
    private RevMealAdapter dietAdapter;
    /**
     * Set to true after any day change or successful compliance update and never reset here;
     * onBackPressed reports it as the "rev_pg_ref" extra.
     */
    private boolean reloadFlag = false;
    private LinearLayout rootLayout;
    private ImageView dietImage;
    private RelativeLayout nullCaseLayout, nullCaseLayoutPaid;
    private TextView calConsumedText, calLeftText, calAvgText, calTotalText;
    private TextView proteinText, carbsText;
    private ImageView tourImage;
    private CardView notifLayout;
    /**
     * These flags and planType are overwritten by each plans reply; showMealPlans reads isPaid to
     * choose an empty state, and showNotification reads all of them.
     */
    private boolean isProfileFilled;
    private boolean isPlanExpired;
    private boolean isPaid;
    /**
     * Server-supplied "plan_date" string from the last plans reply; complyPlans passes it to
     * DateTimeUtils.isFutureDate to block updates for future days.
     */
    private String planDateString;
    private ProgressBar progressBar;
    private String planType;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Year, month and day of planDate, filled just before the date picker opens so it starts on
     * the current day; month is zero-based, as Calendar returns it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Server value "next_plan_date" from the last reply, parsed as epoch seconds when the
     * next-plan button is tapped; null when the reply has none.
     */
    private String nextPlanDate;

    /**
     * Opens the preferences, settles the day to show, binds views and the meal list, then starts
     * the first load with onStart true so the notification card can appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revamped_diet);

        // Private preferences shared with the rest of the consult screens by name; they also hold
        // "gid" for tracking events and "shut" for the compliance tour image.
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        userId = prefs.getLong("uid", 0);

        header = (LinearLayout) findViewById(R.id.rev_header);
        // Uses the application-wide timestamp so the screen opens on the last day viewed; when
        // none is set, updateTimestamp supplies one, and planDate must be non-null before
        // setupHeaderDate multiplies it.
        planDate = ((ParseInit) getApplication()).getTimestamp();
        if (planDate == null) {
            planDate = ((ParseInit) getApplication()).updateTimestamp();
        }

        setupToolbarTitle("DIET");
        setupHeaderDate();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout_diet);
        nullCaseLayout = (RelativeLayout) findViewById(R.id.null_case_layout);
        nullCaseLayoutPaid = (RelativeLayout) findViewById(R.id.null_case_layout_paid);
        dietImage = (ImageView) findViewById(R.id.diet_img_vd);
        tourImage = (ImageView) findViewById(R.id.uncomply_tour_iv);
        progressBar = (ProgressBar) findViewById(R.id.rev_diet_progress);

        calConsumedText = (TextView) findViewById(R.id.cal_consumed_tv);
        notifLayout = (CardView) findViewById(R.id.notif_layout);

        calLeftText = (TextView) findViewById(R.id.cal_left_tv);
        calAvgText = (TextView) findViewById(R.id.cal_avg_tv);
        calTotalText = (TextView) findViewById(R.id.cal_total_tv);
        proteinText = (TextView) findViewById(R.id.tv_protein_val);
        carbsText = (TextView) findViewById(R.id.tv_carbs_val);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_diet_plans);
        // The adapter keeps a reference to dietItems, which is why later reloads mutate that list
        // in place and then call notifyDataSetChanged.
        dietAdapter = new RevMealAdapter(this, dietItems);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) linearLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new RevMealAdapter.BottomSpaceDecoration(3));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(dietAdapter);

        // Issued after the RecyclerView is bound, because a fast reply calls showMealPlans, which
        // notifies this adapter and touches the layouts looked up above.
        loadPlans(true);

        // Tapping the date area of the header opens the date picker preset to planDate and logs
        // the opening as both an analytics and a tracking event.
        View dateLayout = header.findViewById(R.id.date_layout);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RevampedDietActivity.this.showDatePicker();
                sendAnalyticsEvent("OpenCalendarRevDiet", null, false);
                sendTrackingEvent("OpenCalendarRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
            }
        });
    }

    /**
     * Redraws the three header text views from planDate and re-attaches the arrow listeners;
     * callers invoke it after each change of planDate so the header always matches the loaded day.
     */
    private void setupHeaderDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE-dd-MMMM");
        // planDate is in seconds, so it is scaled to milliseconds for Date; the pattern uses the
        // device's default locale and time zone.
        String strDate = sdf.format(new Date(planDate * 1000));
        TextView currentDay = (TextView) header.findViewById(R.id.current_day);
        TextView currentDate = (TextView) header.findViewById(R.id.current_date);
        TextView currentMonth = (TextView) header.findViewById(R.id.current_month);
        // The formatted string is a day name, two-digit day of month and month name joined by
        // hyphens, so splitting on "-" yields exactly three parts in that order, with a comma
        // added after the day name.
        currentDay.setText(strDate.split("-")[0] + ",");
        currentDate.setText(strDate.split("-")[1]);
        currentMonth.setText(strDate.split("-")[2]);

        // Listeners are set again on each header refresh, replacing the previous ones, so each tap
        // moves one day from whatever timestamp is current.
        header.findViewById(R.id.left_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousDay();
            }
        });

        header.findViewById(R.id.right_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextDay();
            }
        });
    }

    /**
     * Steps back one day: takes the application timestamp rather than the field, subtracts 86400
     * seconds, stores it, reloads with a progress dialog and redraws the header.
     */
    public void goToPreviousDay() {
        sendAnalyticsEvent("LeftArrowRevDiet", null, false);
        sendTrackingEvent("LeftArrowRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
        // Reading from the application keeps arrow navigation in step with any other screen that
        // changed the shared timestamp.
        planDate = ((ParseInit) getApplication()).getTimestamp();
        planDate -= 86400;
        ((ParseInit) getApplication()).setTimestamp(planDate);

        // loadPlans(false) hides this dialog in both its success and error listeners, so the
        // dialog lasts only until the reply arrives.
        showProgressDialog("Loading...");
        loadPlans(false);

        setupHeaderDate();
        // Marks the day change so the calling screen is told to refresh when the user goes back.
        reloadFlag = true;
    }

    /**
     * Mirror of goToPreviousDay that adds 86400 seconds (one day) instead of subtracting it.
     */
    public void goToNextDay() {
        sendAnalyticsEvent("RightArrowRevDiet", null, false);
        sendTrackingEvent("RightArrowRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
        planDate = ((ParseInit) getApplication()).getTimestamp();
        planDate += 86400;
        ((ParseInit) getApplication()).setTimestamp(planDate);

        showProgressDialog("Loading...");
        loadPlans(false);

        setupHeaderDate();
        reloadFlag = true;
    }

    /**
     * Copies planDate into the application timestamp, then fetches that day's plans for userId
     * with a Volley GET; onStart is true only for the first load from onCreate and decides whether
     * the notification card is shown.
     */
    private void loadPlans(final boolean onStart) {
        ((ParseInit) getApplication()).setTimestamp(planDate);

        sendAnalyticsEvent("GetPlansForRevDiet", null, false);
        sendTrackingEvent("GetPlansForRevDiet", "RevDiet", prefs.getString("gid", null), null);

        // ApiUrls.dietPlanUrl is a format string that takes the user id and the day in epoch
        // seconds, in that order.
        String url = String.format(ApiUrls.dietPlanUrl, userId, planDate);
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest getPlansRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray mealArray;
                try {
                    // optBoolean yields false for missing keys, so an absent flag reads as not
                    // filled, not expired or not paid.
                    isProfileFilled = response.optBoolean("is_profile_filled");
                    isPlanExpired = response.optBoolean("is_plan_expired");
                    isPaid = response.optBoolean("payment_status");
                    planType = response.isNull("plan_type") ? null : response.getString("plan_type");

                    // A null "diet_list" with a non-null "next_plan_date" selects the next-plan
                    // state below; a null list without that date falls through to
                    // showMealPlans(null).
                    mealArray = response.isNull("diet_list") ? null : response.getJSONArray("diet_list");
                    nextPlanDate = response.isNull("next_plan_date") ? null : response.getString("next_plan_date");

                    // This state returns early, so the calorie summary, showMealPlans and
                    // showNotification are all skipped, even when onStart is true.
                    if (mealArray == null && nextPlanDate != null) {
                        //show Next button case
                        hideProgressDialog();
                        nullCaseLayoutPaid.setVisibility(View.VISIBLE);
                        nullCaseLayout.setVisibility(View.GONE);
                        rootLayout.setVisibility(View.GONE);
                        TextView noPlanMsg = (TextView) nullCaseLayoutPaid.findViewById(R.id.no_plan_text);
                        Button actionBtn = (Button) nullCaseLayoutPaid.findViewById(R.id.no_plan_btn);
                        noPlanMsg.setText("Sorry! No plan available for today");
                        actionBtn.setText("Take me to next available plan");
                        actionBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The server date is taken as epoch seconds; the header is
                                    // redrawn and the plans for that day are loaded in place, with
                                    // no progress dialog.
                                    planDate = Long.parseLong(nextPlanDate);
                                    ((ParseInit) getApplication()).setTimestamp(planDate);
                                    setupHeaderDate();
                                    loadPlans(false);
                                    reloadFlag = true;
                                    sendAnalyticsEvent("NoPlansGoNxtRevDiet", null, false);
                                    sendTrackingEvent("NoPlansGoNxtRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
                                } catch (NumberFormatException ignored) {
                                    // When the stored value is not a number, the current day is
                                    // simply requested again.
                                    loadPlans(false);
                                }
                            }
                        });
                        return;
                    }

                    // Each summary value defaults to the string "0" when null; a missing key still
                    // throws JSONException from getString, which the catch below turns into a
                    // toast.
                    String calConsumed = response.isNull("cal_consumed") ? "0" : response.getString("cal_consumed");
                    String calLeft = response.isNull("cal_left") ? "0" : response.getString("cal_left");
                    String calAvg = response.isNull("cal_avg") ? "0" : response.getString("cal_avg");
                    String calTotal = response.isNull("cal_total") ? "0" : response.getString("cal_total");
                    String proteins = response.isNull("total_protein") ? "0" : response.getString("total_protein");
                    String carbs = response.isNull("total_carbs") ? "0" : response.getString("total_carbs");
                    // Stored for complyPlans, which uses it to refuse updates on future days.
                    planDateString = response.isNull("plan_date") ? null : response.getString("plan_date");

                    // The same event name was already sent before the request; this second pair
                    // records the successful parse, under the "RevampedDiet" category instead of
                    // "RevDiet".
                    sendAnalyticsEvent("GetPlansForRevDiet", null, false);
                    sendTrackingEvent("GetPlansForRevDiet", "RevampedDiet", prefs.getString("gid", null), null);

                    // Fills the consumed, left and average labels and the progress bar; the total,
                    // protein and carbs labels are set directly below.
                    updateCalorieSummary(calConsumed, calTotal, calLeft, calAvg);
                    calTotalText.setText(calTotal);
                    proteinText.setText(proteins);
                    carbsText.setText(carbs);
                    // showMealPlans reads isPaid, so the flags above must be set before it runs.
                    showMealPlans(mealArray);

                    // The notification card is built only on the first load, so later day changes
                    // keep or hide it as the user left it.
                    if (onStart) {
                        showNotification();
                    }

                    hideProgressDialog();

                } catch (JSONException e) {
                    // Any malformed field before or during showMealPlans lands here; the layouts
                    // stay as they were and only a toast is shown.
                    hideProgressDialog();
                    sendAnalyticsEvent("GetPlansForRevDietSuccessException", null, false);
                    sendTrackingEvent("GetPlansForRevDietSuccessException", "RevampedDiet", prefs.getString("gid", null), null);
                    Toast.makeText(getApplicationContext(), "Could not retrieve plans data", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure (timeout, no connection or HTTP error) switches to the
                // unpaid empty layout with its refresh button.
                hideProgressDialog();
                showNullCaseLayout();

                sendAnalyticsEvent("GetPlansForRevDietFail", null, false);
                sendTrackingEvent("GetPlansForRevDietFail", "RevampedDiet", prefs.getString("gid", null), null);

                String toastMsg = "Could not retrieve plans data";
                // networkResponse is null when no HTTP reply arrived, so the generic message is
                // used; otherwise the body is decoded with the platform default charset for
                // logging.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String errorOutput = new String(networkResponse.data);
                    // 403 triggers the token-expiry handling, and the generic toast still follows;
                    // for 406 and 401 the server's body text becomes the toast message.
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        toastMsg = errorOutput;
                    }
                    Log.i(this.getClass().getName(), "Plans error : " + errorOutput);
                }
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            // Every request carries the headers built by getRequestHeaders, which the Volley
            // request reads when it is sent.
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // 30 second timeout with zero retries, so a slow reply fails once instead of being sent
        // again.
        getPlansRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        requestQueue.add(getPlansRequest);
    }

    /**
     * Writes the three summary texts, then picks the diet image from the share of calories
     * consumed and animates the progress bar towards the consumed amount.
     */
    private void updateCalorieSummary(String consumed, String total, String left, String avg) {
        calConsumedText.setText(consumed);
        calLeftText.setText(left);
        calAvgText.setText(avg);

        float consumedCount = 0;
        float totalCount = 0;

        // Non-numeric input leaves the unparsed value at 0; if total fails to parse, the image
        // branch below is skipped and the bar's maximum becomes 0.
        try {
            consumedCount = Float.parseFloat(consumed);
            totalCount = Float.parseFloat(total);
        } catch (NumberFormatException ignored) {
        }

        if (totalCount > 0) {
            // Worked case: consumed "450" and total "1500" give 30.0, which falls in the first
            // band and shows diet_anim_25; consumed "1400" gives about 93.3 and shows
            // diet_anim_100; consumed "0" gives 0 and shows diet_anim_0.
            double diff = ((consumedCount / totalCount) * 100);
            if (diff > 0 && diff <= 30) {
                dietImage.setImageResource(R.drawable.diet_anim_25);
            } else if (diff > 30 && diff <= 60) {
                dietImage.setImageResource(R.drawable.diet_anim_50);
            } else if (diff > 60 && diff < 90) {
                dietImage.setImageResource(R.drawable.diet_anim_75);
            } else if (diff >= 90) {
                dietImage.setImageResource(R.drawable.diet_anim_100);
            } else {
                dietImage.setImageResource(R.drawable.diet_anim_0);
            }
        }

        // The float total is truncated to an int, so a total of "1500.9" sets the maximum to 1500.
        int maxCount = (int) totalCount;
        progressBar.setMax(maxCount);

        // The bar's progress runs from full down to 0 and then up to the consumed count over two
        // seconds, at constant speed.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", maxCount, 0, (int) consumedCount);
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * Rebuilds dietItems and planIds from the server array, dropping incomplete meals; with no
     * usable meals it shows the paid or unpaid empty state according to isPaid, and it always
     * finishes by notifying the adapter.
     */
    public void showMealPlans(JSONArray mealArray) {
        dietItems.clear();
        planIds.clear();

        // A non-empty array shows the meal list first; if every meal is then dropped, the
        // recursive call below switches to an empty state.
        if (mealArray != null && mealArray.length() > 0) {
            rootLayout.setVisibility(View.VISIBLE);
            nullCaseLayoutPaid.setVisibility(View.GONE);
            nullCaseLayout.setVisibility(View.GONE);
            // This outer try only covers getJSONObject failing on an element that is not an
            // object, which aborts the rest of the loop.
            try {
                for (int i = 0; i < mealArray.length(); i++) {
                    MealPlan mealPlanItem = new MealPlan();
                    JSONObject mealObject = mealArray.getJSONObject(i);
                    // A JSONException inside one meal, such as a missing "kcal", "cmpliance" or
                    // "diet" key, drops that meal alone and the loop goes on to the next.
                    try {
                    mealPlanItem.setId(mealObject.getLong("id"));

                    // A meal needs a non-blank "meal" name, a non-blank "time" and a non-null
                    // "icon"; missing any of them skips it before it reaches the lists.
                    String name = mealObject.isNull("meal") ? null : mealObject.getString("meal");
                    if (name == null || name.trim().isEmpty()) {
                        continue;
                    }
                    mealPlanItem.setName(name);
                    String type = mealObject.isNull("time") ? null : mealObject.getString("time");
                    if (type == null || type.trim().isEmpty()) {
                        continue;
                    }
                    // An icon value of -1, whether null in the reply or sent as -1, counts as
                    // missing.
                    int position = mealObject.isNull("icon") ? -1 : mealObject.getInt("icon");
                    if (position == -1) {
                        continue;
                    }
                    mealPlanItem.setPosition(position);
                    mealPlanItem.setType(type);
                    // "kcal" is stored as the description, "cmpliance" as the count and
                    // "mShowMiss" as the active flag; the last defaults to false when absent.
                    mealPlanItem.setDescription(mealObject.getString("kcal"));
                    mealPlanItem.setCount(mealObject.getInt("cmpliance"));
                    mealPlanItem.setActive(mealObject.optBoolean("mShowMiss"));

                    // Each element of "diet" is itself an array of strings; each kept group
                    // becomes one list of labels on the meal.
                    JSONArray dietArray = mealObject.getJSONArray("diet");
                    boolean skippedGroup = false;
                    for (int j = 0; j < dietArray.length(); j++) {
                        JSONArray foodGroup = dietArray.getJSONArray(j);
                        List<Label> labels = new ArrayList<>();
                        boolean endsBlank = false;
                        for (int k = 0; k < foodGroup.length(); k++) {
                            String item = foodGroup.getString(k);
                            // endsBlank follows only the latest entry, because each non-blank string
                            // resets it. So a group is skipped when its last entry is blank:
                            // ["Oats", ""] is skipped, while ["", "Oats"] is kept with one label.
                            if (item == null || item.trim().isEmpty()) {
                                endsBlank = true;
                                continue;
                            }
                            endsBlank = false;

                            Label label = new Label();
                            label.setText(item);
                            labels.add(label);
                        }
                        // A group whose last entry is blank adds nothing to the meal, even if
                        // earlier entries were filled.
                        if (endsBlank) {
                            skippedGroup = true;
                            continue;
                        }
                        mealPlanItem.getItems().add(labels);
                    }
                    // A meal is dropped only when at least one group was skipped and none
                    // survived; a meal with an empty "diet" array is kept with no groups.
                    if (skippedGroup && mealPlanItem.getItems().size() == 0) {
                        continue;
                    }
                    // Both lists grow together here, keeping ids and items at the same indices for
                    // complyAllDiet and the adapter.
                    dietItems.add(mealPlanItem);
                    planIds.add(mealPlanItem.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The recursive call with null clears the lists, shows the empty state for the
                // current isPaid and notifies the adapter, so returning here is enough.
                if (dietItems.isEmpty()) {
                    showMealPlans(null);
                    return;
                }

                // Starts the diet image drawable only when it is Animatable; the image itself was
                // chosen earlier in updateCalorieSummary.
                animateDietImage();

                TextView complyAll = (TextView) findViewById(R.id.comply_all);
                LinearLayout complyAllLayout = (LinearLayout) findViewById(R.id.comply_all_layout);
                // Comply-all is greyed and made unclickable when the last kept meal has a position
                // of 3 or more; otherwise it takes the diet colour and accepts taps.
                boolean complyDisabled = dietItems.get(dietItems.size() - 1).getPosition() >= 3;
                if (complyDisabled) {
                    complyAllLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.rev_divider));
                    complyAll.setClickable(false);
                } else {
                    complyAllLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.rev_diet));
                    complyAll.setClickable(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Unpaid users get the refresh layout; paid users get the counselor layout, whose
            // button opens the message composer.
            if (!isPaid) {
                showNullCaseLayout();
            } else {
                //No plans paid case
                nullCaseLayoutPaid.setVisibility(View.VISIBLE);
                nullCaseLayout.setVisibility(View.GONE);
                rootLayout.setVisibility(View.GONE);
                TextView noPlanMsg = (TextView) nullCaseLayoutPaid.findViewById(R.id.no_plan_text);
                Button actionBtn = (Button) nullCaseLayoutPaid.findViewById(R.id.no_plan_btn);
                noPlanMsg.setText("Oops! Your plans are not uploaded by your counselor");
                actionBtn.setText("Message your counselor");
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ComposeMessageActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        sendAnalyticsEvent("NoPlansMsgCRevDiet", null, false);
                        sendTrackingEvent("NoPlansMsgCRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
                    }
                });
            }
        }

        // Runs for both the filled and the empty outcome, so the list always reflects the cleared
        // or refilled dietItems.
        dietAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the unpaid empty layout and hides the others; its refresh button reloads the same day
     * with no progress dialog.
     */
    private void showNullCaseLayout() {
        nullCaseLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        nullCaseLayoutPaid.setVisibility(View.GONE);

        // Declared final so the click listener can read its drawable; if the drawable is
        // Animatable it is started while the reload runs.
        final ImageView refreshButton = (ImageView) nullCaseLayout.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Drawable drawable = refreshButton.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                loadPlans(false);

                sendAnalyticsEvent("NoPlansRefreshRevDiet", null, false);
                sendTrackingEvent("NoPlansRefreshRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
            }
        });
    }

    /**
     * Used after a list load and after a successful compliance update to replay the diet image's
     * animation.
     */
    private void animateDietImage() {
        startAnimation(dietImage.getDrawable());
    }

    /**
     * Returns the launching intent with "rev_pg_ref" set to reloadFlag under result code 9281, so
     * the caller can tell whether anything changed here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra("rev_pg_ref", reloadFlag);
        setResult(9281, intent);
        supportFinishAfterTransition();
        super.onBackPressed();
    }

    /**
     * Drawables that are not Animatable are ignored, so a plain image causes no error.
     */
    private void startAnimation(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Bound to the comply-all view; sends every id in planIds with status 1, and -99 for position
     * and oldStatus marks this as the all-meals case.
     */
    public void complyAllDiet(View view) {
        sendAnalyticsEvent("ComplyAllRevDiet", null, false);
        sendTrackingEvent("ComplyAllRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
        complyPlans(planIds, 1, -99, -99);
    }

    /**
     * Informational dialog with a single OK button; tapping outside or pressing back also
     * dismisses it.
     */
    private void showFuturePlanDialog() {
        sendAnalyticsEvent("FutureDietPlanDialogRevDiet", null, false);
        sendTrackingEvent("FutureDietPlanDialog", "RevampedDiet", prefs.getString("gid", null), null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("You cannot mark complied/non-complied for future dates!");
        alertDialog.setTitle("FUTURE PLAN");
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts one compliance status for the given meal ids; position indexes dietItems and oldStatus
     * is that item's earlier position, both -99 for the all-meals case. Each failure path puts the
     * single item back to oldStatus; success sets item positions and refreshes the summary.
     */
    public void complyPlans(List<Long> planIdList, final int status, final int position, final int oldStatus) {

        // An empty list sends nothing, so comply-all on a day with no usable meals does nothing.
        if (planIdList.size() == 0) {
            return;
        }

        // The check uses the server's planDateString rather than planDate; on a future day the
        // single item is put back to oldStatus and no request is sent.
        if (DateTimeUtils.isFutureDate(planDateString)) {
            if (oldStatus != -99) {
                dietItems.get(position).setPosition(oldStatus);
                dietAdapter.notifyDataSetChanged();
            }
            showFuturePlanDialog();
            return;
        }

        // Body fields: "plans" (the id array), "complied" (the status), "user_id" and "plan_date"
        // as epoch seconds; a JSONException leaves any fields not yet added out of the body.
        JSONObject updateRequestBody = new JSONObject();
        try {
            JSONArray mealIdArray = new JSONArray();
            for (Long id : planIdList) {
                mealIdArray.put(id);
            }
            updateRequestBody.put("plans", mealIdArray);
            updateRequestBody.put("complied", status);
            updateRequestBody.put("user_id", userId);
            updateRequestBody.put("plan_date", planDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress dialog appears only for multi-id updates, though the listeners call
        // hideProgressDialog in every case.
        if (planIdList.size() > 1) {
            showProgressDialog("Processing...");
        }

        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.updatePlansUrl, updateRequestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    // A missing or null "status" counts as failure, sending the reply to the else
                    // branch.
                    boolean success = !response.isNull("status") && response.getBoolean("status");
                    if (success) {
                        // Marks the data as changed for onBackPressed, then refreshes the calorie
                        // summary from the totals in this reply.
                        reloadFlag = true;
                        sendAnalyticsEvent("ComplyDietRevampedSuccess", null, false);
                        sendTrackingEvent("ComplyDietRevampedSuccess", "DietPlans", prefs.getString("gid", null), null);
                        Snackbar.make(coordinatorLayout, "Status updated successfully", Snackbar.LENGTH_SHORT).show();
                        String calConsumed = response.isNull("cal_consumed") ? "0" : response.getString("cal_consumed");
                        String calLeft = response.isNull("cal_left") ? "0" : response.getString("cal_left");
                        String calAvg = response.isNull("cal_avg") ? "0" : response.getString("cal_avg");
                        String calTotal = response.isNull("cal_total") ? "0" : response.getString("cal_total");
                        updateCalorieSummary(calConsumed, calTotal, calLeft, calAvg);

                        animateDietImage();

                        // All-meals case: every item's position becomes 2. Single case: an old
                        // position of 1 becomes 2, and any other value becomes 1.
                        if (oldStatus == -99) {
                            for (MealPlan mealPlan : dietItems) {
                                mealPlan.setPosition(2);
                                dietAdapter.notifyDataSetChanged();
                            }
                        } else {
                            dietItems.get(position).setPosition(oldStatus != 1 ? 1 : 2);
                            dietAdapter.notifyDataSetChanged();
                        }

                        // The tour image is shown after a complied update while the "shut"
                        // preference is true, which is its default; tapping it stores false, so it
                        // stops appearing after the first dismissal.
                        if ((status == (ComplianceStatus.COMPLIED.getValue())) && prefs.getBoolean("shut", true)) {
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
                        // status false from the server: the single item is put back to oldStatus
                        // before the failure snackbar is shown.
                        if (oldStatus != -99) {
                            dietItems.get(position).setPosition(oldStatus);
                            dietAdapter.notifyDataSetChanged();
                        }
                        sendAnalyticsEvent("ComplyDietRevampedFail", null, false);
                        sendTrackingEvent("ComplyDietRevampedFail", "DietPlans", prefs.getString("gid", null), null);
                        Snackbar.make(coordinatorLayout, "Could not mark status. Please try again!", Snackbar.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A malformed success reply also puts the item back and hides the dialog, but
                    // shows no message.
                    if (oldStatus != -99) {
                        dietItems.get(position).setPosition(oldStatus);
                        dietAdapter.notifyDataSetChanged();
                    }
                    hideProgressDialog();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same status-code handling as the plans request: 403 runs token-expiry handling,
                // 406 and 401 show the server's body text, and all other failures show the generic
                // text.
                if (oldStatus != -99) {
                    dietItems.get(position).setPosition(oldStatus);
                    dietAdapter.notifyDataSetChanged();
                }

                hideProgressDialog();

                String toastMsg = "Could not mark status. Please try again!";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String errorOutput = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        toastMsg = errorOutput;
                    }
                    Log.i(this.getClass().getName(), "Mark complied error: " + errorOutput);
                }
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // 50 second timeout with one retry; Volley's retry re-sends the same POST body.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        requestQueue.add(postRequest);
    }

    /**
     * Bound to a view in the layout; opens DietDetailsActivity with no transition animation.
     */
    public void onClickViewMoreDietDetails(View view) {
        Intent intent = new Intent(getApplicationContext(), DietDetailsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);

        sendAnalyticsEvent("DietDetailsRevDiet", null, false);
        sendTrackingEvent("DietDetailsRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
    }

    /**
     * Shows the notification card with text and an action chosen from the flags of the last plans
     * reply, or hides it when no rule matches; its dismiss icon only hides the card.
     */
    private void showNotification() {
        notifLayout.setVisibility(View.VISIBLE);
        TextView notifText = (TextView) notifLayout.findViewById(R.id.notif_text);

        ImageView cancelNotifIv = (ImageView) notifLayout.findViewById(R.id.dismiss_notif_iv);
        cancelNotifIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifLayout.setVisibility(View.GONE);
                sendAnalyticsEvent("DismissNotifRevDiet", null, false);
                sendTrackingEvent("DismissNotifRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
            }
        });

        // Branches are tested in order and the first match wins; a paid user whose plan has
        // expired gets the call prompt here, whatever the plan type.
        if (isPaid && isPlanExpired) {
            notifText.setText("You're on right track to achieve your fitness goal. Call now to get latest plans");
            notifText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialCustomerSupport();
                    sendAnalyticsEvent("InitCallRevDietPE", null, false);
                    sendTrackingEvent("InitCallRevDietPE", "RevampedDiet", prefs.getString("gid", null), null);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Customized") && isProfileFilled && !isPaid) {
            notifText.setText("Stay on track with expert advice from your counselor. Call now to get latest plans");
            notifText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialCustomerSupport();
                    sendAnalyticsEvent("InitCallRevDietP", null, false);
                    sendTrackingEvent("InitCallRevDietP", "RevampedDiet", prefs.getString("gid", null), null);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Standard") && !isProfileFilled) {
            notifText.setText("Tell us more about yourself and get a free counselling session");
            notifText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), RegistrationActivityStep1.class);
                    startActivity(intent);

                    sendAnalyticsEvent("InitRegRevDietNP", null, false);
                    sendTrackingEvent("InitRegRevDietNP", "RevampedDiet", prefs.getString("gid", null), null);
                }
            });
        } else if (isPaid && planType != null && (planType.equalsIgnoreCase("Standard") || planType.equalsIgnoreCase("Customized"))) {
            // This branch sets only the text and attaches no click listener of its own.
            notifText.setText("Your personalized plans will be uploaded after your first counselling session");
        } else if (planType != null && isPaid && planType.equalsIgnoreCase("Personalized")) {
            notifText.setText("Having more friends is motivating. Get your buddy now");
            notifText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), ConsultReferralActivity.class);
                    startActivity(intent);

                    sendAnalyticsEvent("InitReffRevDietPaid", null, false);
                    sendTrackingEvent("InitReffRevDietPaid", "RevampedDiet", prefs.getString("gid", null), null);
                }
            });
        } else {
            // Reached when planType is null or matches none of the rules above, for example an
            // unpaid user with a "Personalized" plan.
            notifLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker preset to planDate; choosing a date stores it as the new day, reloads
     * the plans and redraws the header.
     */
    private void showDatePicker() {
        Date date = new Date(planDate * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        RevampedDietActivity.this.sendAnalyticsEvent("OpenCalendarSelectedRevDiet", null, false);
                        sendTrackingEvent("OpenCalendarSelectedRevDiet", "RevampedDiet", prefs.getString("gid", null), null);
                        Calendar cal = Calendar.getInstance();
                        // cal.set changes only the date fields, so the new day keeps the current
                        // time of day from Calendar.getInstance.
                        cal.set(year, monthOfYear, dayOfMonth);
                        // Integer division drops the milliseconds, giving epoch seconds like the
                        // rest of the screen.
                        planDate = cal.getTimeInMillis() / 1000;
                        ((ParseInit) getApplication()).setTimestamp(planDate);
                        loadPlans(false);
                        setupHeaderDate();
                        reloadFlag = true;
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Returns the preferences opened in onCreate; the value is null if called before onCreate has
     * run.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }
}
