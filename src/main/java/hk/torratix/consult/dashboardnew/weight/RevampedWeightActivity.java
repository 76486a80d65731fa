/*
 * Shows a user's weight summary and history of logged weights, and lets them log a new weight or
 * change their target weight. onCreate reads the user id from shared preferences, chooses which
 * views show by service id, binds the log list to its adapter and then calls loadWeightLogs. That
 * response fills the text views, runs updateProgressBar for service id 1, and refills the shared
 * log list through showWeightLogs. submitWeightLog and updateWeightGoal post to the server and,
 * when the reply's status is true, set weightUpdated and call loadWeightLogs again; onBackPressed
 * hands that flag back as the activity result. Every request goes through the application's Volley
 * queue and sends the headers from getRequestHeaders.
 */
package hk.torratix.consult.dashboardnew.weight;

import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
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
import hk.torratix.model.Contact;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.WeightLogAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevampedWeightActivity extends ConsultBaseActivity {

    private SharedPreferences prefs;
    /**
     * Read from the "uid" preference in onCreate and falls back to 0 when it is absent; it is put
     * into the detail URL and into both POST bodies.
     */
    private Long userId;
    private Long dayTimestamp;

    private TextView weightChangeValueText;
    private TextView weightChangeLabelText;
    private TextView weightLeftText;
    private TextView bmiText;
    private TextView startWeightText;
    private TextView currentWeightText;
    private TextView targetWeightText;
    private TextView bmiValueText;
    private CoordinatorLayout coordinatorLayout;
    private ImageView weightImage;
    private ProgressBar weightProgress;
    /**
     * Both stay null until the first successful load, and they are passed as-is to the log and
     * goal dialogs, so a dialog opened before then gets null.
     */
    private String currentWeight;
    private String targetWeight;
    private LinearLayout topLayout;
    private LinearLayout editGoalLayout;
    private RelativeLayout targetWeightLayout;
    private RelativeLayout bmiLayout;
    /**
     * Becomes true after any save or goal update the server accepts, and nothing here sets it back
     * to false; onBackPressed returns it to the caller.
     */
    private boolean weightUpdated = false;

    /**
     * The list given to the adapter; showWeightLogs clears and refills this same list and then
     * notifies the adapter, so the field is never reassigned.
     */
    private List<Contact> weightLogs = new ArrayList<Contact>();

    private WeightLogAdapter logAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revamped_weight);

        //Get the shared preferences file and then use it to retrieve the user's details
        prefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        userId = prefs.getLong("uid", 0l);

        // Taken from the application and created there if it is not set yet. getDayTimestamp
        // returns this value.
        dayTimestamp = ((ParseInit) getApplication()).getTimestamp();
        // Only when the application has no timestamp yet is a new one created, so every screen
        // reads the same value from the application.
        if (dayTimestamp == null) {
            dayTimestamp = ((ParseInit) getApplication()).updateTimestamp();
        }

        // handle toolbar
        setupToolbarTitle("WEIGHT");

        // init ui
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        weightImage = (ImageView) findViewById(R.id.weight_img_vd);
        weightProgress = (ProgressBar) findViewById(R.id.rev_weight_progress);

        weightChangeValueText = (TextView) findViewById(R.id.weight_lost_gained_val_tv);
        weightChangeLabelText = (TextView) findViewById(R.id.weight_lost_gained_tv);
        weightLeftText = (TextView) findViewById(R.id.weight_left_tv);
        bmiText = (TextView) findViewById(R.id.bmi_tv);
        startWeightText = (TextView) findViewById(R.id.tv_sw_val);
        currentWeightText = (TextView) findViewById(R.id.tv_cw_val);
        targetWeightText = (TextView) findViewById(R.id.tv_tw_val);
        topLayout = (LinearLayout) findViewById(R.id.wl_top_layout);
        editGoalLayout = (LinearLayout) findViewById(R.id.wl_edit_goal_layout);
        targetWeightLayout = (RelativeLayout) findViewById(R.id.wl_target_wt_layout);
        bmiLayout = (RelativeLayout) findViewById(R.id.bb_bmi_layout);
        bmiValueText = (TextView) findViewById(R.id.bb_bmi_val_tv);

        // Service id 2 hides the progress bar, the top summary, goal editing and the target row,
        // and shows only the BMI row; every other id gets the reverse.
        switch (getServiceId()) {
            default:
                weightProgress.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                editGoalLayout.setVisibility(View.VISIBLE);
                targetWeightLayout.setVisibility(View.VISIBLE);
                bmiLayout.setVisibility(View.GONE);
                break;
            case 2:
                weightProgress.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                editGoalLayout.setVisibility(View.GONE);
                targetWeightLayout.setVisibility(View.GONE);
                bmiLayout.setVisibility(View.VISIBLE);
                break;
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.rv_weight_summary);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        logAdapter = new WeightLogAdapter(this, weightLogs);
        recyclerView.addItemDecoration(
                new WeightLogAdapter.SpacingDecoration(3));
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so the list moves with the screen around it rather than
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(logAdapter);


        // hit api
        loadWeightLogs();
    }

    /**
     * Fetches the weight summary and logs for userId with a GET request; the success listener
     * fills the views and the error listener shows a toast. It runs from onCreate and again after
     * each save the server accepts, so it must leave the screen correct when called more than
     * once.
     */
    private void loadWeightLogs() {
        sendAnalyticsEvent("GetWeightLogs", null, false);
        sendTrackingEvent("GetWeightLogs", "RevampedWeightActivity", prefs.getString("gid", null), null);

        String url = String.format(ApiUrls.weightDetailUrl, userId);


        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    JSONArray weightLogArray = jsonObject.isNull("weight_logs") ? null : jsonObject.getJSONArray("weight_logs");
                    jsonObject.optBoolean("is_profile_filled");
                    jsonObject.optBoolean("is_service_provided");
                    jsonObject.optBoolean("is_plan_expired");
                    jsonObject.optBoolean("payment_status");

                    // Each missing or null field becomes "0", except the postfix label, which gets
                    // its own default text.
                    String weightChange = jsonObject.isNull("weight_lost_gained") ? "0" : jsonObject.getString("weight_lost_gained");
                    String weightChangePostfix = jsonObject.isNull("weight_postfix") ? "kg left/gained" : jsonObject.getString("weight_postfix");
                    String weightLeft = jsonObject.isNull("weight_to_go") ? "0" : jsonObject.getString("weight_to_go");
                    String bmi = jsonObject.isNull("bmi") ? "0" : jsonObject.getString("bmi");

                    String startWeight = jsonObject.isNull("starting_weight") ? "0" : jsonObject.getString("starting_weight");
                    currentWeight = jsonObject.isNull("current_weight") ? "0" : jsonObject.getString("current_weight");
                    targetWeight = jsonObject.isNull("target_weight") ? "0" : jsonObject.getString("target_weight");

                    bmiValueText.setText(bmi);

                    // A current weight of "0" means no weight has been logged yet, so the start
                    // weight is shown and used as the current one.
                    if (currentWeight.equals("0")) {
                        currentWeight = startWeight;
                    }

                    startWeightText.setText(startWeight);
                    currentWeightText.setText(currentWeight);

                    // The goal figures and the progress bar are filled only for service id 1;
                    // other ids get only the start weight, current weight and BMI set above.
                    if (getServiceId() == 1) {
                        targetWeightText.setText(targetWeight);
                        weightChangeValueText.setText(weightChange);
                        weightChangeLabelText.setText(weightChangePostfix);
                        weightLeftText.setText(weightLeft);
                        bmiText.setText(bmi);

                        float currentWt = 0f, targetWt = 0f, startWt = 0f;

                        try {
                            currentWt = Float.parseFloat(currentWeight);
                            targetWt = Float.parseFloat(targetWeight);
                            startWt = Float.parseFloat(startWeight);
                        } catch (NumberFormatException nfe) {
                            currentWt = 0f;
                            targetWt = 0f;
                        }

                        updateProgressBar(currentWt, targetWt, startWt);
                    }

                    // This runs after updateProgressBar has picked the image, so the animation
                    // that showWeightLogs starts plays the image chosen for this response.
                    showWeightLogs(weightLogArray);

                    hideProgressDialog();

                    sendAnalyticsEvent("GetWeightLogsSuccessRevWgt", null, false);
                    sendTrackingEvent("GetWeightLogsSuccessRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                } catch (JSONException e) {
                    sendAnalyticsEvent("GetWeightLogsSuccessExceptionRevWgt", null, false);
                    sendTrackingEvent("GetWeightLogsSuccessExceptionRevWgt", "RevampedWgt", prefs.getString("gid", null), null);
                    Toast.makeText(getApplicationContext(), "Could not retrieve plans data", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();

                sendAnalyticsEvent("GetWeightLogsFailRevWgt", null, false);
                sendTrackingEvent("GetWeightLogsFailRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                String message = "Could not retrieve plans data";
                // networkResponse is null when no HTTP reply came back, such as on a timeout or
                // with no connection, and then only the default message is shown.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {

                    int code = networkResponse.statusCode;
                    String response = new String(networkResponse.data);
                    // A 403 hands off to handleTokenExpired and still shows the default toast; a
                    // 406 or 401 shows the reply body itself as the message.
                    if (code == 403) {
                        handleTokenExpired();

                    } else if (code == 406 || code == 401) {
                        message = response;
                    }

                    Log.i(getClass().getName(), "Plans error : " + response);
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }

        };

        // A 30 second timeout with 0 retries, so a failed load is reported at once and not sent
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f
        ));

        queue.add(request);
    }

    /**
     * Works in whole percentages of the target weight. Example: start 80, target 64, current 72
     * gives a maximum of 25 (16/64) and a current excess of 13 (8/64 = 12.5, rounded), so the bar
     * goes to 25 − 13 = 12 of 25, which is 48%, and the 50% image is chosen.
     */
    private void updateProgressBar(float currentWt, float targetWt, float startWt) {
        // The bar and image change only for a loss goal (start above target). A goal to gain or
        // keep weight leaves both as they are. When any weight fails to parse, start and target
        // both stay 0, so nothing changes here, as with no target at all.
        if (targetWt > 0 && startWt > targetWt) {
            float maxWtChangeAsDec = (startWt - targetWt) / targetWt;
            float maxWtChangeAsPc = maxWtChangeAsDec * 100;
            int maxWtChange = Math.round(maxWtChangeAsPc);
            weightProgress.setMax(maxWtChange);

            // Becomes negative once current is below target: with target 64 and current 60 it is
            // −6, so newProgress is 31, above the maximum of 25.
            float currentWtChangeAsDec = (currentWt - targetWt) / targetWt;
            float currentWtChangeAsPc = currentWtChangeAsDec * 100;
            int currentWtChangePc = Math.round(currentWtChangeAsPc);

            // False only when current is above start (current 90 in the example gives 41, which is
            // more than 25), and then the bar empties and the 0% image is shown.
            if (maxWtChange >= currentWtChangePc) {
                int newProgress = maxWtChange - currentWtChangePc;
                // With three values the bar animates from full down to empty and then up to
                // newProgress over 1.5 seconds.
                ObjectAnimator animation = ObjectAnimator.ofInt(weightProgress, "progress", maxWtChange, 0, newProgress);
                animation.setDuration(1500);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();

                float progressPc = (float) newProgress / maxWtChange;
                // Progress of 0, such as when current equals start, falls through every branch to
                // the 0% image; progress above 100, such as 124 for current 60 in the example,
                // takes the 100% image.
                float progressAtRnDPc = Math.round(progressPc * 100);

                if (progressAtRnDPc > 0 && progressAtRnDPc <= 30) {
                    weightImage.setImageResource(R.drawable.weight_anim_25);

                } else if (progressAtRnDPc > 30 && progressAtRnDPc <= 60) {
                    weightImage.setImageResource(R.drawable.weight_anim_50);

                } else if (progressAtRnDPc > 60 && progressAtRnDPc < 90) {
                    weightImage.setImageResource(R.drawable.weight_anim_75);

                } else if (progressAtRnDPc >= 90 || currentWtChangePc <= 0) {
                    weightImage.setImageResource(R.drawable.weight_anim_100);

                } else {
                    weightImage.setImageResource(R.drawable.weight_anim_0);
                }

            } else {
                weightImage.setImageResource(R.drawable.weight_anim_0);

                ObjectAnimator animation = ObjectAnimator.ofInt(weightProgress, "progress", maxWtChange, 0);
                animation.setDuration(1500);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
            }
        }
    }

    /**
     * Replaces the contents of weightLogs with the entries in logArray and always notifies the
     * adapter at the end, so a null or empty array leaves the list empty. Each entry's date,
     * weight and time are stored in the name, email and phone of a Contact.
     */
    private void showWeightLogs(JSONArray logArray) {
        weightLogs.clear();

        if (logArray != null && logArray.length() > 0) {
            try {
                for (int i = 0; i < logArray.length(); i++) {
                    Contact weightLog = new Contact();
                    JSONObject logObject = logArray.getJSONObject(i);
                    // Missing dates and times get fixed default text, while a missing weight
                    // becomes "0" and is then skipped by the check below.
                    String date = logObject.isNull("date") ? "Mon 01, Jan" : logObject.getString("date");
                    String weight = logObject.isNull("weight") ? "0" : logObject.getString("weight");
                    String time = logObject.isNull("time") ? "00:00" : logObject.getString("time");

                    // Entries with a weight of "0" or an empty weight are left out of the list.
                    if (!weight.equalsIgnoreCase("0") && !weight.isEmpty()) {
                        weightLog.setName(date);
                        weightLog.setEmail(weight);
                        weightLog.setPhone(time);

                        weightLogs.add(weightLog);
                    }
                }

                // The image animation starts only when the array had entries and they were all
                // read; if reading fails part way, the entries added so far stay in the list and
                // the image does not animate.
                animateWeightImage();

            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        logAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the dialog for logging a new weight, seeded with the current weight from the last
     * load.
     */
    public void onClickUpdateWeight(View v) {
        DialogFragment newFragment = LogWeightDialog.newInstance(currentWeight);
        newFragment.show(getFragmentManager(), "updateManually");

        sendAnalyticsEvent("UpdateWeightCTARevWgt", null, false);
        sendTrackingEvent("LogNewWeightInitRevWgt", "RevampedWgt", prefs.getString("gid", null), null);
    }

    /**
     * Opens the goal dialog, seeded with the target weight from the last load.
     */
    public void onClickUpdateWeightGoal(View v) {
        DialogFragment weightGoalDialog = WeightGoalDialog.newInstance(targetWeight);
        weightGoalDialog.show(getFragmentManager(), "updateGoal");

        sendAnalyticsEvent("UpdateGoalCTARevWgt", null, false);
        sendTrackingEvent("UpdateGoalCTARevWgt", "RevampedWgt", prefs.getString("gid", null), null);
    }

    private void animateWeightImage() {
        startDrawableAnimation(weightImage.getDrawable());
    }

    /**
     * Only drawables that implement Animatable are started; any other image is left as it is.
     */
    private void startDrawableAnimation(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Saves one weight entry with a POST request. timeStamp is in seconds and must not be null,
     * since it is unboxed for the comparison; a time later than now shows a warning and sends
     * nothing. When the server's reply has a true status, the screen reloads through
     * loadWeightLogs.
     */
    protected void submitWeightLog(final String weight, final Long timeStamp) {
        sendAnalyticsEvent("LogNewWeightInitRevWgt", null, false);
        sendTrackingEvent("LogNewWeightInitRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

        if (timeStamp > (System.currentTimeMillis() / 1000)) {
            showFutureLogWarning();

        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                // The user id is sent here as a string, while updateWeightGoal sends it as a
                // number.
                jsonObject.put("user_id", String.valueOf(userId));
                jsonObject.put("weight", weight);
                jsonObject.put("timestamp", timeStamp);

            } catch (JSONException j) {
                j.printStackTrace();
            }

            RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiUrls.saveWeightUrl, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // A missing or null status counts as a failure, just like false.
                        boolean status = !jsonObject.isNull("status") && jsonObject.getBoolean("status");
                        if (status) {
                            weightUpdated = true;
                            sendAnalyticsEvent("LogNewWeightSuccessRevWgt", null, false);
                            sendTrackingEvent("LogNewWeightSuccessRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                            Snackbar.make(coordinatorLayout, "New Value Updated Successfully", Snackbar.LENGTH_SHORT).show();
                            loadWeightLogs();

                        } else {
                            sendAnalyticsEvent("LogNewWeightFailRevWgt", null, false);
                            sendTrackingEvent("LogNewWeightFailRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                            Snackbar.make(coordinatorLayout, "Could not update the new value. Please try again!", Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(), "Could not update the new value. Please try again!", Toast.LENGTH_SHORT).show();

                    Log.i(getClass().getName(), "Weight update failed: " + error.getLocalizedMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return getRequestHeaders();
                }

            };

            // Unlike the load, a save is retried once after a 30 second timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f
            ));

            queue.add(request);
        }
    }

    /**
     * Posts a new target weight for userId. When the reply's status is true it sets weightUpdated
     * and calls loadWeightLogs, so the progress bar is recalculated against the new target.
     */
    public void updateWeightGoal(final String weight) {
        sendAnalyticsEvent("ExDetailsRevWgt", null, false);
        sendTrackingEvent("ExDetailsRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("weight", weight);

        } catch (JSONException j) {
            j.printStackTrace();
        }

        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiUrls.saveTargetWeightUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    boolean status = !jsonObject.isNull("status") && jsonObject.getBoolean("status");
                    if (status) {
                        weightUpdated = true;
                        Snackbar.make(coordinatorLayout, "Goal updated successfully", Snackbar.LENGTH_SHORT).show();

                        sendAnalyticsEvent("WeightGoalUpdatedSuccessRevWgt", null, false);
                        sendTrackingEvent("WeightGoalUpdatedSuccessRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                        loadWeightLogs();

                    } else {
                        Snackbar.make(coordinatorLayout, "Goal could not be updated", Snackbar.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    hideProgressDialog();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = "Goal could not be updated";
                NetworkResponse networkResponse = error.networkResponse;
                // Handles errors the same way as the load: 403 goes to handleTokenExpired, 406 or
                // 401 shows the reply body, and any other failure shows the default text.
                if (networkResponse != null) {
                    int code = networkResponse.statusCode;
                    String response = new String(networkResponse.data);
                    if (code == 403) {
                        handleTokenExpired();
                    } else if (code == 406 || code == 401) {
                        message = response;
                    }
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                Log.i(getClass().getName(), "weight goal update failed: " + error.getLocalizedMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f
        ));

        queue.add(request);
    }

    @Override
    public void onBackPressed() {
        // The flag is added to the intent that started this screen, under two keys, and returned
        // with result code 9281.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("rev_pg_ref", weightUpdated);
        resultIntent.putExtra("rev_pg_rel", weightUpdated);

        setResult(9281, resultIntent);
        supportFinishAfterTransition();

        super.onBackPressed();
    }

    /**
     * Opens WeightDetailActivity; overridePendingTransition(0, 0) turns off the transition
     * animation for the switch.
     */
    public void onClickViewMoreWeightDetails(View view) {
        Intent weightDetailsIntent = new Intent(RevampedWeightActivity.this, WeightDetailActivity.class);
        startActivity(weightDetailsIntent);

        overridePendingTransition(0, 0);

        sendAnalyticsEvent("ExDetailsRevWgt", null, false);
        sendTrackingEvent("ExDetailsRevWgt", "RevampedWgt", prefs.getString("gid", null), null);
    }

    /**
     * Returns the timestamp read from the application in onCreate, or the one created there when
     * the application had none.
     */
    public Long getDayTimestamp() {
        return dayTimestamp;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The warning cannot be closed with back or by touching outside it, so only OK dismisses it,
     * and pressing OK also records the analytics and tracking events.
     */
    private void showFutureLogWarning() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Can't add a weight for a time in the future");
        alertDialog.setTitle("Invalid Value");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        sendAnalyticsEvent("LogNewWeightInFutureRevWgt", null, false);
                        sendTrackingEvent("LogNewWeightInFutureRevWgt", "RevampedWgt", prefs.getString("gid", null), null);

                        alertDialog.dismiss();
                    }
                });

        alertDialog.show();
    }
}
