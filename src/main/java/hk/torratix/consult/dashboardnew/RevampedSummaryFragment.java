/*
 * Shows a daily tracker dashboard with four tiles (diet, exercise, water, weight) filled from one
 * GET request. onCreateView binds the views, wires each tile's click to its detail screen with a
 * shared-icon transition, and calls loadTrackerData with an app-wide timestamp. The Volley
 * callbacks then set text, a progress bar and a bucketed animated icon per tile, passing the
 * weight bar to updateWeightProgress. The host must be a RevampedSummaryActivity, which supplies
 * prefs, service id, request headers, analytics and token-expiry handling. Every response path
 * ends by revealing rootLayout and calling startIconAnimations, which starts whichever drawables
 * the tiles hold by then.
 */
package hk.torratix.consult.dashboardnew;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import hk.torratix.consult.dashboardnew.diet.RevampedDietActivity;
import hk.torratix.consult.dashboardnew.exercise.RevampedExerciseActivity;
import hk.torratix.consult.dashboardnew.water.RevampedWaterActivity;
import hk.torratix.consult.dashboardnew.weight.RevampedWeightActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RevampedSummaryFragment extends Fragment implements View.OnClickListener {
    /**
     * Flags copied from the latest tracker response by onResponse; profileFilled decides whether
     * the weight and water tiles are shown and filled.
     */
    private boolean profileFilled, serviceProvided, planExpired, paymentStatus;
    private ImageView dietIcon, exerciseIcon, waterIcon, weightIcon;
    /**
     * Captured by startIconAnimations from the icons at the moment it runs, so they hold the
     * bucket images chosen in onResponse.
     */
    private Drawable dietDrawable, exerciseDrawable, waterDrawable, weightDrawable;
    /**
     * Host activity, set in onAttach; source of prefs, service id, headers, analytics calls and,
     * through its application, the request queue and timestamp.
     */
    private RevampedSummaryActivity summaryActivity;
    private LinearLayout weightLayout, waterLayout, exerciseLayout, dietLayout;
    /**
     * rootLayout is revealed only once a response or an error arrives; the no-profile layouts hold
     * the three fill-profile buttons.
     */
    private LinearLayout goalNoProfileLayout, weightNoProfileLayout, waterNoProfileLayout, rootLayout;
    private TextView dietValText, dietUnitText, exerciseValText, exerciseUnitText, weightValText, weightUnitText;
    private TextView waterValText, waterUnitText, dietTitle, exerciseTitle, waterTitle, weightTitle;
    private ProgressBar dietProgress, exerciseProgress, weightProgress, waterProgress;

    /**
     * Factory that sets showPD to true in the arguments; onCreateView falls back to false only
     * when no arguments are present.
     */
    public static RevampedSummaryFragment newInstance() {
        RevampedSummaryFragment fragment = new RevampedSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showPD", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity,
        // and every later step relies on this activity's helpers.
        summaryActivity = (RevampedSummaryActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment framework adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_revamped_summary, container, false);

        boolean showPD = false;
        if (getArguments() != null) {
            showPD = getArguments().getBoolean("showPD", false);
        }
        rootLayout = view.findViewById(R.id.root_layout_tracker_daily);
        goalNoProfileLayout = view.findViewById(R.id.rev_goal_layout_no_profile);
        weightNoProfileLayout = view.findViewById(R.id.rev_weight_layout_no_profile);
        waterNoProfileLayout = view.findViewById(R.id.rev_water_layout_no_profile);
        weightLayout = view.findViewById(R.id.rev_weight_layout);
        waterLayout = view.findViewById(R.id.rev_water_layout);
        dietLayout = view.findViewById(R.id.rev_diet_layout);
        exerciseLayout = view.findViewById(R.id.rev_exercise_layout);
        dietValText = view.findViewById(R.id.diet_val);
        dietUnitText = view.findViewById(R.id.diet_val_postfix);
        exerciseValText = view.findViewById(R.id.exercise_val);
        exerciseUnitText = view.findViewById(R.id.exercise_val_postfix);
        weightValText = view.findViewById(R.id.weight_val);
        weightUnitText = view.findViewById(R.id.weight_val_postfix);
        waterValText = view.findViewById(R.id.water_val);
        waterUnitText = view.findViewById(R.id.water_val_postfix);

        dietProgress = view.findViewById(R.id.rev_diet_progress);
        exerciseProgress = view.findViewById(R.id.rev_exercise_progress);
        weightProgress = view.findViewById(R.id.rev_weight_progress);
        waterProgress = view.findViewById(R.id.rev_water_progress);

        dietTitle = view.findViewById(R.id.diet_title);
        exerciseTitle = view.findViewById(R.id.exercise_title);
        waterTitle = view.findViewById(R.id.water_title);
        weightTitle = view.findViewById(R.id.weight_title);
        // A single listener, this fragment, serves the three fill-profile buttons; onClick tells
        // them apart by view id.
        View fpBtn = view.findViewById(R.id.no_goal_btn);
        fpBtn.setOnClickListener(this);
        fpBtn = view.findViewById(R.id.no_weight_btn);
        fpBtn.setOnClickListener(this);
        fpBtn = view.findViewById(R.id.no_water_btn);
        fpBtn.setOnClickListener(this);

        dietIcon = view.findViewById(R.id.diet_vd);
        exerciseIcon = view.findViewById(R.id.exercise_vd);
        waterIcon = view.findViewById(R.id.water_vd);
        weightIcon = view.findViewById(R.id.weight_vd);
        // Uses the application's shared timestamp so the request asks for that day; when none is
        // stored yet, updateTimestamp supplies one.
        Long timestamp = ((ParseInit) summaryActivity.getApplication()).getTimestamp();
        if (timestamp == null) {
            timestamp = ((ParseInit) summaryActivity.getApplication()).updateTimestamp();
        }
        // The request is queued here, before the click listeners are set, but Volley delivers its
        // callbacks later on the main thread, after onCreateView has returned and all view fields
        // are bound.
        loadTrackerData(timestamp, showPD);
        // Each tile opens its detail screen for a result with the same request code 9281, using
        // the tile's icon as the shared element named by transition_string, then logs an analytics
        // event and a tracking event carrying the stored gid.
        dietLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RevampedDietActivity.class);
                String transitionName = getString(R.string.transition_string);
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), dietIcon, transitionName);
                ActivityCompat.startActivityForResult(getActivity(), intent, 9281,
                        options.toBundle());
                summaryActivity.sendAnalyticsEvent("DietRevSummary", null, false);
                summaryActivity.sendTrackingEvent("DietRevSummary", "RevampedSummary", summaryActivity.getPrefs().getString("gid", null), null);
            }
        });
        // Same pattern as the diet tile, with the water icon as the shared element.
        waterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RevampedWaterActivity.class);
                String transitionName = getString(R.string.transition_string);
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), waterIcon, transitionName);
                ActivityCompat.startActivityForResult(getActivity(), intent, 9281,
                        options.toBundle());
                summaryActivity.sendAnalyticsEvent("WaterRevSummary", null, false);
                summaryActivity.sendTrackingEvent("WaterRevSummary", "RevampedSummary", summaryActivity.getPrefs().getString("gid", null), null);
            }
        });
        // Same pattern as the diet tile, with the weight icon as the shared element.
        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RevampedWeightActivity.class);
                String transitionName = getString(R.string.transition_string);
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), weightIcon, transitionName);
                ActivityCompat.startActivityForResult(getActivity(), intent, 9281,
                        options.toBundle());
                summaryActivity.sendAnalyticsEvent("WeightRevSummary", null, false);
                summaryActivity.sendTrackingEvent("WeightRevSummary", "RevampedSummary", summaryActivity.getPrefs().getString("gid", null), null);
            }
        });
        // Same pattern as the diet tile, with the exercise icon as the shared element.
        exerciseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RevampedExerciseActivity.class);
                String transitionName = getString(R.string.transition_string);
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), exerciseIcon, transitionName);
                ActivityCompat.startActivityForResult(getActivity(), intent, 9281,
                        options.toBundle());
                summaryActivity.sendAnalyticsEvent("ExerciseRevSummary", null, false);
                summaryActivity.sendTrackingEvent("ExerciseRevSummary", "RevampedSummary", summaryActivity.getPrefs().getString("gid", null), null);
            }
        });
        return view;
    }

    /**
     * Builds the daily-tracker URL from the stored uid (0 when absent) and the timestamp, in that
     * order of format arguments, and queues a GET whose callbacks fill the tiles. The request
     * carries the host's headers, a 30 second timeout and no retries.
     */
    private void loadTrackerData(Long timestamp, boolean showProgress) {

        RequestQueue requestQueue = ((ParseInit) summaryActivity.getApplication()).getRequestQueue();
        Long userId = summaryActivity.getPrefs().getLong("uid", 0);
        String url = String.format(ApiUrls.dailyTrackerUrl, userId, timestamp);
        JsonObjectRequest tReq = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optBoolean yields false for a missing key, so an incomplete response is
                        // treated as no profile, no service, and so on.
                        profileFilled = response.optBoolean("is_profile_filled");
                        serviceProvided = response.optBoolean("is_service_provided");
                        planExpired = response.optBoolean("is_plan_expired");
                        paymentStatus = response.optBoolean("payment_status");
                        try {
                            JSONObject dietJson = response.optJSONObject("diet");
                            JSONObject exerciseJson = response.optJSONObject("exercise");
                            JSONObject weightJson = response.optJSONObject("weight");
                            JSONObject waterJson = response.optJSONObject("water");
                            // Without a profile, the weight and water tiles stay as the layout
                            // defines them and the goal prompt is hidden only when the service id
                            // is 1. With a profile, all three prompts are hidden and the weight
                            // and water tiles are shown and filled.
                            if (!profileFilled) {
                                if (summaryActivity.getServiceId() == 1) {
                                    goalNoProfileLayout.setVisibility(View.GONE);
                                }
                            } else {
                                goalNoProfileLayout.setVisibility(View.GONE);
                                weightNoProfileLayout.setVisibility(View.GONE);
                                waterNoProfileLayout.setVisibility(View.GONE);
                                weightLayout.setVisibility(View.VISIBLE);
                                waterLayout.setVisibility(View.VISIBLE);
                                if (waterJson != null) {
                                    // A null or missing value becomes the string "0"; getString
                                    // turns a number into its string form, so both "1500" and 1500
                                    // parse below.
                                    String waterCurrentVal = waterJson.isNull("current") ? "0" : waterJson.getString("current");
                                    String waterTargetVal = waterJson.isNull("target") ? "0" : waterJson.getString("target");
                                    float waterCurrent = 0, waterTarget = 0;
                                    // The tile is updated only when the current string is not
                                    // exactly "0"; a value such as "0.0" still goes through.
                                    if (!waterCurrentVal.equals("0")) {
                                        try {
                                            // If either string fails to parse, both values drop to
                                            // 0, so no icon bucket is chosen and the bar gets a
                                            // max of 0.
                                            waterCurrent = Float.parseFloat(waterCurrentVal);
                                            waterTarget = Float.parseFloat(waterTargetVal);
                                        } catch (NumberFormatException ignored) {
                                            waterCurrent = 0;
                                            waterTarget = 0;
                                        }
                                        // Buckets the percentage into five icons: above 0 up to 30
                                        // gives 25, above 30 up to 60 gives 50, above 60 and below
                                        // 90 gives 75, 90 or more gives 100, anything else gives
                                        // 0. Example: 1500 of 2000 ml is 75 percent, so
                                        // water_anim_75. With a target of 0 the icon keeps its
                                        // layout drawable.
                                        if (waterTarget > 0) {
                                            double achvDB = waterCurrent / waterTarget * 100;
                                            if (achvDB > 0 && achvDB <= 30) {
                                                waterIcon.setImageResource(R.drawable.water_anim_25);
                                            } else if (achvDB > 30 && achvDB <= 60) {
                                                waterIcon.setImageResource(R.drawable.water_anim_50);
                                            } else if (achvDB > 60 && achvDB < 90) {
                                                waterIcon.setImageResource(R.drawable.water_anim_75);
                                            } else if (achvDB >= 90) {
                                                waterIcon.setImageResource(R.drawable.water_anim_100);
                                            } else {
                                                waterIcon.setImageResource(R.drawable.water_anim_0);
                                            }
                                        }
                                        // At or past target, the raw current string is shown with
                                        // the achieved title and the unit text keeps its layout
                                        // value; otherwise the rounded remainder is shown, e.g.
                                        // 2000 - 1500 gives "500 ml left to drink".
                                        float waterRemVal = waterTarget - waterCurrent;
                                        if (waterRemVal <= 0) {
                                            waterValText.setText(waterCurrentVal);
                                            waterTitle.setText("Water Target Achieved !");
                                        } else {
                                            waterValText.setText(String.valueOf(Math.round(waterRemVal)));
                                            waterUnitText.setText(" ml left to drink");
                                        }
                                        // The bar uses the values parsed above, rounded to whole
                                        // numbers.
                                        waterProgress.setMax(Math.round(waterTarget));
                                        // Three values make the bar start full, drain to 0, then
                                        // fill to the current value over 2 seconds; with target
                                        // 2000 and current 1500 it runs 2000, 0, 1500.
                                        ObjectAnimator animation = ObjectAnimator.ofInt(waterProgress, "progress", Math.round(waterTarget), 0, Math.round(waterCurrent));
                                        animation.setDuration(2000);
                                        animation.setInterpolator(new LinearInterpolator());
                                        animation.start();
                                    }
                                }

                                if (weightJson != null) {
                                    // A current of "0", or a null one, falls back to the starting
                                    // weight, so a user with no logged weight is measured from
                                    // where they began.
                                    String weightCurrentVal = weightJson.isNull("current") ? "0" : weightJson.getString("current");
                                    String weightTargetVal = weightJson.isNull("target") ? "0" : weightJson.getString("target");
                                    String weightStartingVal = weightJson.isNull("starting_weight") ? "0" : weightJson.getString("starting_weight");
                                    if (weightCurrentVal.equals("0")) {
                                        weightCurrentVal = weightStartingVal;
                                    }
                                    float weightCurrent = 0, weightTarget = 0, weightStarting = 0;
                                    // Any unparsable value zeroes all three, which makes
                                    // updateWeightProgress return at once because starting is then
                                    // not above target.
                                    try {
                                        weightCurrent = Float.parseFloat(weightCurrentVal);
                                        weightTarget = Float.parseFloat(weightTargetVal);
                                        weightStarting = Float.parseFloat(weightStartingVal);
                                    } catch (NumberFormatException ignored) {
                                        weightStarting = 0;
                                        weightTarget = 0;
                                        weightCurrent = 0;
                                    }
                                    // Service id 2 shows the current weight itself; any other id
                                    // shows the rounded amount left to lose, e.g. 75.4 - 70 gives
                                    // 5, or 0 with the goal title once current is at or below
                                    // target.
                                    if (summaryActivity.getServiceId() == 2) {
                                        weightUnitText.setText(" kg");
                                        weightValText.setText(weightCurrentVal);
                                    } else {
                                        weightUnitText.setText(" kg to lose");
                                        float weightDeficit = weightCurrent - weightTarget;
                                        if (weightDeficit > 0) {
                                            weightValText.setText(String.valueOf(Math.round(weightDeficit)));
                                        } else {
                                            weightValText.setText("0");
                                            weightTitle.setText("Goal Achieved !");
                                        }
                                    }
                                    // The bar and icon are computed from the parsed floats, not
                                    // from the displayed string.
                                    updateWeightProgress(weightCurrent, weightTarget, weightStarting);
                                }
                            }
                            // Diet is filled whether or not the profile is filled, with the same
                            // guard, bucket, remainder and animation rules as water, counted in
                            // calories.
                            if (dietJson != null) {
                                String dietCurrentVal = dietJson.isNull("current") ? "0" : dietJson.getString("current");
                                String dietTargetVal = dietJson.isNull("target") ? "0" : dietJson.getString("target");
                                if (!dietCurrentVal.equals("0")) {
                                    float dietCurrent = 0, dietTarget = 0;
                                    try {
                                        dietCurrent = Float.parseFloat(dietCurrentVal);
                                        dietTarget = Float.parseFloat(dietTargetVal);
                                    } catch (NumberFormatException ignored) {
                                        dietCurrent = 0;
                                        dietTarget = 0;
                                    }
                                    if (dietTarget > 0) {
                                        double achvDB = dietCurrent / dietTarget * 100;
                                        if (achvDB > 0 && achvDB <= 30) {
                                            dietIcon.setImageResource(R.drawable.diet_anim_25);
                                        } else if (achvDB > 30 && achvDB <= 60) {
                                            dietIcon.setImageResource(R.drawable.diet_anim_50);
                                        } else if (achvDB > 60 && achvDB < 90) {
                                            dietIcon.setImageResource(R.drawable.diet_anim_75);
                                        } else if (achvDB >= 90) {
                                            dietIcon.setImageResource(R.drawable.diet_anim_100);
                                        } else {
                                            dietIcon.setImageResource(R.drawable.diet_anim_0);
                                        }
                                    }
                                    float dietRemVal = dietTarget - dietCurrent;
                                    if (dietRemVal <= 0) {
                                        dietValText.setText(dietCurrentVal);
                                        dietTitle.setText("Diet Target Achieved !");
                                    } else {
                                        dietValText.setText(String.valueOf(Math.round(dietRemVal)));
                                        dietUnitText.setText(" calories left to consume");

                                    }
                                    dietProgress.setMax(Math.round(dietTarget));
                                    ObjectAnimator animation = ObjectAnimator.ofInt(dietProgress, "progress", Math.round(dietTarget), 0, Math.round(dietCurrent));
                                    animation.setDuration(2000);
                                    animation.setInterpolator(new LinearInterpolator());
                                    animation.start();
                                }
                            }
                            // Same rules as diet, comparing burned calories with the exercise
                            // target.
                            if (exerciseJson != null) {
                                String exerciseCurrentVal = exerciseJson.isNull("current") ? "0" : exerciseJson.getString("current");
                                String exerciseTargetVal = exerciseJson.isNull("target") ? "0" : exerciseJson.getString("target");
                                if (!exerciseCurrentVal.equals("0")) {
                                    float exerciseCurrent = 0, exerciseTarget = 0;
                                    try {
                                        exerciseCurrent = Float.parseFloat(exerciseCurrentVal);
                                        exerciseTarget = Float.parseFloat(exerciseTargetVal);
                                    } catch (NumberFormatException ignored) {
                                        exerciseCurrent = 0;
                                        exerciseTarget = 0;
                                    }
                                    if (exerciseTarget > 0) {
                                        double achvDB = exerciseCurrent / exerciseTarget * 100;
                                        if (achvDB > 0 && achvDB <= 30) {
                                            exerciseIcon.setImageResource(R.drawable.exercise_anim_25);
                                        } else if (achvDB > 30 && achvDB <= 60) {
                                            exerciseIcon.setImageResource(R.drawable.exercise_anim_50);
                                        } else if (achvDB > 60 && achvDB < 90) {
                                            exerciseIcon.setImageResource(R.drawable.exercise_anim_75);
                                        } else if (achvDB >= 90) {
                                            exerciseIcon.setImageResource(R.drawable.exercise_anim_100);
                                        } else {
                                            exerciseIcon.setImageResource(R.drawable.exercise_anim_0);
                                        }
                                    }
                                    float exerciseRemVal = exerciseTarget - exerciseCurrent;
                                    if (exerciseRemVal <= 0) {
                                        exerciseValText.setText(exerciseCurrentVal);
                                        exerciseTitle.setText("Exercise Target Achieved !");
                                    } else {
                                        exerciseValText.setText(String.valueOf(Math.round(exerciseRemVal)));
                                        exerciseUnitText.setText(" calories left to burn");
                                    }
                                    exerciseProgress.setMax(Math.round(exerciseTarget));
                                    ObjectAnimator animation = ObjectAnimator.ofInt(exerciseProgress, "progress", Math.round(exerciseTarget), 0, Math.round(exerciseCurrent));
                                    animation.setDuration(2000);
                                    animation.setInterpolator(new LinearInterpolator());
                                    animation.start();
                                }
                            }
                            // The root stays hidden until this point; the icon animations start
                            // only after every bucket drawable has been set, so each tile animates
                            // the image chosen above.
                            rootLayout.setVisibility(View.VISIBLE);
                            startIconAnimations();
                        } catch (JSONException jsonErr) {
                            rootLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(summaryActivity,
                                    "Something unexpected occurred",
                                    Toast.LENGTH_SHORT)
                                    .show();
                            jsonErr.printStackTrace();
                            startIconAnimations();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The screen is revealed and the icons started before the toast, so the
                        // layout appears even when the request fails.
                        rootLayout.setVisibility(View.VISIBLE);
                        startIconAnimations();
                        String errorText = "Could not retrieve tracker data";
                        NetworkResponse networkResponse = error.networkResponse;
                        // networkResponse is null when no HTTP reply arrived, e.g. on a timeout,
                        // and then only the default text is shown.
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            // The body bytes are decoded with the platform default charset.
                            String body = new String(networkResponse.data);
                            // 403 hands off to the host's token-expiry handling but still toasts
                            // the default text; 401 and 406 show the server body as the message;
                            // any other code keeps the default text.
                            if (statusCode == 403) {
                                summaryActivity.handleTokenExpired();
                            } else if (statusCode == 406 || statusCode == 401) {
                                errorText = body;
                            }
                            Log.i(getClass().getName(), "Get daily tracker details error : " + body);
                        }
                        Toast.makeText(summaryActivity,
                                errorText,
                                Toast.LENGTH_SHORT)
                                .show();

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are fetched from the host each time Volley asks for them, so they carry
                // its values at send time.
                return summaryActivity.getRequestHeaders();
            }
        };
        int socketTimeout = 30000;// 30 seconds
        // 30 000 ms timeout, zero retries and a backoff multiplier of 1, so a slow request fails
        // once and goes straight to the error listener.
        tReq.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1f));
        requestQueue.add(tReq);
    }

    /**
     * Scales the weight bar in percent of the target weight, for loss goals only. The total is
     * (starting - target) / target * 100 and the current is (current - target) / target * 100,
     * both rounded; the bar shows how much of the total has been lost. Example: starting 80,
     * target 70, current 75 gives a total of 14 (10/70), a current of 7 (5/70), progress 7 of 14
     * and icon bucket 50.
     */
    private void updateWeightProgress(float weightCurrent, float weightTarget, float weightStarting) {
        // Returns without touching the bar or icon unless starting is strictly above target, which
        // excludes gain or maintain goals and all-zero parsed values.
        if (!(weightStarting > weightTarget)) {
            return;
        }
        Float totalProgress = weightStarting - weightTarget;
        Float totalAchvDB = totalProgress / weightTarget * 100;
        int totalPB = Math.round(totalAchvDB);
        weightProgress.setMax(totalPB);
        Float currentProgress = weightCurrent - weightTarget;
        Float currentAchvDB = currentProgress / weightTarget * 100;
        int currentPB = Math.round(currentAchvDB);
        // When current is at or below starting in these units, remProg is the share lost so far.
        // If current is below target, currentPB is negative and remProg exceeds totalPB, e.g. a
        // current of 68 gives -3, so 17 of 14.
        if (totalPB >= currentPB) {
            int remProg = totalPB - currentPB;
            ObjectAnimator animation = ObjectAnimator.ofInt(weightProgress, "progress", totalPB, 0, remProg);
            animation.setDuration(1500);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
            float remProgVal = remProg;
            // The lost share in percent picks the icon with the same thresholds as the other
            // tiles; the currentPB check matters only when the share rounds to 0 or below, and
            // then gives the full icon when current is at or below target in these units.
            float remProgDB = (remProgVal / totalPB) * 100;
            float bwCmp = Math.round(remProgDB);
            if (bwCmp > 0 && bwCmp <= 30) {
                weightIcon.setImageResource(R.drawable.weight_anim_25);
            } else if (bwCmp > 30 && bwCmp <= 60) {
                weightIcon.setImageResource(R.drawable.weight_anim_50);
            } else if (bwCmp > 60 && bwCmp < 90) {
                weightIcon.setImageResource(R.drawable.weight_anim_75);
            } else if (bwCmp >= 90 || currentPB <= 0) {
                weightIcon.setImageResource(R.drawable.weight_anim_100);
            } else {
                weightIcon.setImageResource(R.drawable.weight_anim_0);
            }
        } else {
            // Current is above the starting weight, so the empty icon is used and the bar drains
            // from full to 0.
            weightIcon.setImageResource(R.drawable.weight_anim_0);
            ObjectAnimator animation = ObjectAnimator.ofInt(weightProgress, "progress", totalPB, 0);
            animation.setDuration(1500);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        }

    }

    @Override
    public void onResume() {
        // No reload happens here; tracker data is fetched only when onCreateView runs.
        super.onResume();
    }

    /**
     * Reads each icon's current drawable and starts it only if it is Animatable, leaving other
     * drawables as they are. Every callback path calls it after the bucket images are chosen.
     */
    private void startIconAnimations() {
        dietDrawable = dietIcon.getDrawable();
        exerciseDrawable = exerciseIcon.getDrawable();
        waterDrawable = waterIcon.getDrawable();
        weightDrawable = weightIcon.getDrawable();
        if (dietDrawable instanceof Animatable) {
            ((Animatable) dietDrawable).start();
        }
        if (exerciseDrawable instanceof Animatable) {
            ((Animatable) exerciseDrawable).start();
        }
        if (waterDrawable instanceof Animatable) {
            ((Animatable) waterDrawable).start();
        }
        if (weightDrawable instanceof Animatable) {
            ((Animatable) weightDrawable).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles only the three fill-profile buttons registered in onCreateView; clicks from any
        // other id do nothing.
        int vId = v.getId();
        if (vId == R.id.no_goal_btn || vId == R.id.no_water_btn || vId == R.id.no_weight_btn) {
            openFillProfile();
        }
    }

    /**
     * Logs the analytics and tracking events, then starts the first registration step as a plain
     * activity, not for a result.
     */
    private void openFillProfile() {
        summaryActivity.sendAnalyticsEvent("FillProfileRevSummary", null, false);
        summaryActivity.sendTrackingEvent("FillProfileRevSummary", "RevampedSummary", summaryActivity.getPrefs().getString("gid", null), null);
        startActivity(new Intent(summaryActivity, RegistrationActivityStep1.class));
    }

}
