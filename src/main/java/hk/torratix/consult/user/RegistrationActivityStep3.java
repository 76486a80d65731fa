/*
 * Collects the third registration step (day slot, time slot, phone number and, when enabled, a
 * diet preference) and then posts the full profile, built from values earlier steps stored in the
 * registration preferences, to the user profile endpoint. onCreate rebuilds the day and time
 * option maps from JSON intent extras and copies their labels into arrays. Tapping a read-only
 * field binds a spinner and opens it, and a pick writes the label back and resolves its map key.
 * onClickProceed validates and saves the inputs, then submitProfile sends the request; a positive
 * reply stores name and phone in the consult preferences and opens the summary screen.
 */
package hk.torratix.consult.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivityStep3 extends ConsultBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner daySpinner, timeSpinner, dietSpinner;
    private EditText dayText, timeText, dietText, phoneText;


    private String[] dayLabels, timeLabels;
    private LinkedHashMap<Integer, String> dayMap, timeMap;
    /**
     * Positions of the last picks, reused to preselect each spinner when it is reopened; they stay
     * -1 until the user picks something.
     */
    private int selectedDayIndex = -1, selectedTimeIndex = -1;
    private List<String> dietPrefs = new ArrayList<>();
    private boolean dietPrefEnabled;
    /**
     * dayId and timeId hold the map key of the chosen label; 0 means nothing chosen and fails
     * validation, so an option whose key is 0 can never pass.
     */
    private int selectedDietIndex = -1, dayId = 0, timeId = 0;

    private String token, sessionId, sessionName;
    private SharedPreferences regPrefs, consultPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity_step3);

        regPrefs = getSharedPreferences("CnsltRegPrefs", MODE_PRIVATE);
        consultPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        token = consultPrefs.getString("token", null);
        sessionId = consultPrefs.getString("sessId", null);
        sessionName = consultPrefs.getString("sessNm", null);

        // All three stored session values must be present; otherwise a toast is shown, the login
        // screen is started and this screen finishes without building any views.
        if(token != null && sessionId != null && sessionName != null) {
            TextView trackerName = (TextView) findViewById(R.id.heading_reg3);
            if(getServiceId() == 1)
                trackerName.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.royal_blue));
            String dayStr = getIntent().getStringExtra("dayMap");
            String timeStr = getIntent().getStringExtra("timeMap");
            Gson gson = new Gson();
            // The TypeToken makes Gson build a LinkedHashMap with Integer keys, keeping the order
            // of the JSON entries, which becomes the order of the spinner labels.
            Type type = new TypeToken<LinkedHashMap<Integer, String>>(){}.getType();
            dayMap = gson.fromJson(dayStr, type);
            timeMap = gson.fromJson(timeStr, type);
            dayLabels = new String[dayMap.size()];
            timeLabels = new String[timeMap.size()];
            View btnProceed = findViewById(R.id.btn_proceed);
            changeButtonBackground(btnProceed);
            setupToolbarTitle("PREFERENCES");
            // Replaces the empty default list; this list backs the diet spinner adapter.
            dietPrefs = getIntent().getStringArrayListExtra("dietPref");
            dayText = (EditText) findViewById(R.id.spinnerTxt1);
            timeText = (EditText) findViewById(R.id.spinnerTxt2);
            phoneText = (EditText) findViewById(R.id.spinnerTxt3);
            daySpinner = (Spinner) findViewById(R.id.spinner1);
            timeSpinner = (Spinner) findViewById(R.id.spinner2);

            // The diet row is only shown and wired when the extra is true; otherwise dietSpinner
            // and dietText stay null, and restore and validation skip them via the same flag.
            dietPrefEnabled = getIntent().getBooleanExtra("isDietPref", false);
            if(dietPrefEnabled) {
                (findViewById(R.id.input_diet_layout)).setVisibility(View.VISIBLE);
                dietSpinner = (Spinner) findViewById(R.id.spinner4);
                dietText = (EditText) findViewById(R.id.spinnerTxt4);
                dietText.setInputType(InputType.TYPE_NULL);
                dietText.setOnClickListener(this);
            }

            // TYPE_NULL keeps the soft keyboard from opening, so these fields act as buttons that
            // open their spinners.
            dayText.setInputType(InputType.TYPE_NULL);
            timeText.setInputType(InputType.TYPE_NULL);
            dayText.setOnClickListener(this);
            timeText.setOnClickListener(this);

            loadSavedInputs();
            sendAnalyticsEvent("RegStep3", null, true);
            trackScreenView("RegStep3");
        } else {
            (Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_SHORT)).show();
            startActivity(new Intent(getApplicationContext(), ConsultLoginActivity.class));
            finish();
        }


    }

    /**
     * Restores the phone and diet text saved by an earlier successful validation; day and time are
     * not restored, so dayId and timeId start at 0 and must be picked again.
     */
    private void loadSavedInputs() {
        phoneText.setText(regPrefs.getString("phN", ""));
        if(dietPrefEnabled)
            dietText.setText(regPrefs.getString("dPref", ""));
        fillSpinnerLabels();
    }

    private void fillSpinnerLabels() {
        for(int i = 0; i < dayMap.size(); i++) {
            // Values are copied in map iteration order, so label i is the value of the i-th map
            // entry.
            dayLabels[i] = new ArrayList<>(dayMap.values()).get(i);
        }
        for(int j = 0; j < timeMap.size(); j++) {
            timeLabels[j] = new ArrayList<>(timeMap.values()).get(j);
        }
    }

    @Override
    public void onClick(View v) {

        if(v == dayText) {
            // Each tap builds a fresh adapter from dayLabels, opens the dropdown, then preselects
            // the previous pick from selectedDayIndex before attaching the listener.
            ArrayAdapter<String> adaptDays=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, dayLabels);
            daySpinner.setAdapter(adaptDays);
            daySpinner.performClick();
            adaptDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            daySpinner.setSelection(selectedDayIndex, false);
            daySpinner.setOnItemSelectedListener(this);
        }
        else if(v == timeText) {
            ArrayAdapter<String> adaptTime=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, timeLabels);
            timeSpinner.setAdapter(adaptTime);
            timeSpinner.performClick();
            adaptTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeSpinner.setSelection(selectedTimeIndex, false);
            timeSpinner.setOnItemSelectedListener(this);
        }
        else if(v == dietText) {
            ArrayAdapter<String> adaptDiet=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, dietPrefs);
            dietSpinner.setAdapter(adaptDiet);
            dietSpinner.performClick();
            adaptDiet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dietSpinner.setSelection(selectedDietIndex, false);
            dietSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The picked label is shown in the text field and its key is found by scanning the map for
        // an equal value. For example, with {3:"Mon", 5:"Tue"}, picking "Tue" sets dayId to 5;
        // with duplicate labels the last matching entry's key wins.
        if(parent == daySpinner) {
            String item = daySpinner.getSelectedItem().toString();
            selectedDayIndex = position;
            dayText.setText(item);
            for(Map.Entry<Integer, String> entry : dayMap.entrySet()) {
                if(entry.getValue().equals(item))
                    dayId = entry.getKey();
            }
        } else if(parent == timeSpinner) {
            String item = timeSpinner.getSelectedItem().toString();
            selectedTimeIndex = position;
            timeText.setText(item);
            for(Map.Entry<Integer, String> entry : timeMap.entrySet()) {
                if(entry.getValue().equals(item))
                    timeId = entry.getKey();
            }
        } else if(parent == dietSpinner) {
            String item = dietSpinner.getSelectedItem().toString();
            selectedDietIndex = position;
            dietText.setText(item);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        (Toast.makeText(this, "Nothing Selected", Toast.LENGTH_SHORT)).show();
    }

    /**
     * Every field is checked so that all errors show at once. Phone and diet values are queued in
     * the editor as they pass, but they are written only when all checks pass, so a partial
     * failure saves nothing.
     */
    private boolean validateInputs() {

        boolean valid = true;
        SharedPreferences.Editor editor = regPrefs.edit();

        // Non-empty text alone is not enough, because dayId stays 0 until a spinner pick resolves
        // a key.
        if(dayText.getText().toString().trim().isEmpty() || dayId == 0) {
            dayText.setError("Please select at least one day slot");
            valid = false;
        } else
            dayText.setError(null);

        if(timeText.getText().toString().trim().isEmpty() || timeId == 0) {
            timeText.setError("Please select at least one time slot");
            valid = false;
        } else
            timeText.setError(null);

        if(phoneText.getText().toString().trim().isEmpty()) {
            phoneText.setError("Please enter your valid number");
            valid = false;
        } else if (phoneText.getText().toString().trim().length() != 10) {
            phoneText.setError("It should be a 10 digit number");
            valid = false;
        } else {
            phoneText.setError(null);
            editor.putString("phN", phoneText.getText().toString());
        }

        if(dietPrefEnabled) {
            if(dietText.getText().toString().trim().isEmpty()) {
                dietText.setError("Please select at least one diet preference");
                valid = false;
            } else {
                dietText.setError(null);
                editor.putString("dPref", dietText.getText().toString());
            }
        }

        if(valid)
            editor.apply();

        return valid;
    }

    public void onClickProceed(View v) {
        // Analytics for ending this step and starting the submission fire only after validation
        // passes.
        if(validateInputs()) {
            com.analytics.logging.AnalyticsLogger.endEvent("RegStep3");
            sendAnalyticsEvent("SbmitProfileInitStep3", null, false);
            sendTrackingEvent("SbmitProfileInit", "SbmitProfileStep3", consultPrefs.getString("gid", null), null);
            submitProfile();
        }
    }

    private void submitProfile() {
        JSONObject profileData = new JSONObject();
        try {

            // Values from earlier steps are read from the registration preferences, with missing
            // ones sent as empty strings. The exception is activeness, which defaults to null, and
            // org.json's put removes the key for a null value, so it is then omitted.
            profileData.put("name", regPrefs.getString("fNm", ""));
            profileData.put("gender", regPrefs.getString("gen", ""));
            profileData.put("height", regPrefs.getString("htF", ""));
            profileData.put("height_inch", regPrefs.getString("htI", ""));
            profileData.put("phone", regPrefs.getString("phN", ""));
            // getFormattedDob needs a stored dob with at least two slashes; its array index
            // exception is not a JSONException and is not caught here.
            profileData.put("dob", getFormattedDob());
            profileData.put("current_weight", regPrefs.getString("cWt", ""));
            profileData.put("days_pref", dayId);
            profileData.put("time_pref", timeId);
            profileData.put("user_id", consultPrefs.getLong("uid", 0L));
            profileData.put("diet_pref", regPrefs.getString("dPref", ""));
            // Service 1 sends target_weight; any other service sends goal_bb instead.
            if(getServiceId() == 1)
                profileData.put("target_weight", regPrefs.getString("tWt", ""));
            else
                profileData.put("goal_bb", regPrefs.getString("goal_bb", ""));
            profileData.put("workout", regPrefs.getString("workout", ""));
            profileData.put("activeness", regPrefs.getString("activeness", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = ((ParseInit)getApplication()).getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST
                , ApiUrls.USER_PROFILE_URL
                , profileData
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                // For a null response the dialog is hidden, but neither the success path nor the
                // failure path runs.
                if(response != null) {
                    // optBoolean yields false when the key is missing or not a boolean, so such a
                    // reply counts as a failure.
                    boolean isProfileFilled = response.optBoolean("is_profile_filled");
                    if (isProfileFilled)
                        onProfileSubmitted();
                    else
                        onSubmitFailed("Sorry ! Profile couldn't be submitted");
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();
                        String msg = "Sorry ! Profile couldn't be submitted";
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            // The body is decoded with the platform default charset.
                            String data = new String(networkResponse.data);
                            // A 403 triggers the token-expired handling and still shows the
                            // generic message. A 406 or 401 shows the server body as the message,
                            // and any other status keeps the generic text.
                            if (statusCode == 403)
                                handleTokenExpired();
                            else if(statusCode == 406 || statusCode == 401)
                                msg = data;
                            Log.i(getClass().getName(), "Reg Form could not be submitted: " + data);
                        }
                        onSubmitFailed(msg);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // 30-second timeout with zero retries, so the POST is never resent automatically after a
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        requestQueue.add(request);
        // The dialog is shown after enqueueing; Volley delivers callbacks on the main thread after
        // this method returns, so hideProgressDialog cannot run before this.
        showProgressDialog("Submitting profile data...");
    }

    private void onSubmitFailed(String msg) {
        // A null message skips the toast, but the failure is still logged to analytics and
        // tracking.
        if(msg != null)
            (Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT)).show();
        sendAnalyticsEvent("SbmitProfileFailedStep3", null, false);
        sendTrackingEvent("SbmitProfileFailed", "SbmitProfileStep3", consultPrefs.getString("gid", null), null);

    }

    private void onProfileSubmitted() {
        (Toast.makeText(getApplicationContext(), "Profile Submitted Successfully", Toast.LENGTH_SHORT)).show();
        String uFNm = regPrefs.getString("fNm", null);
        String uPh = regPrefs.getString("phN", null);
        SharedPreferences.Editor editor = consultPrefs.edit();
        // Missing or empty values are not copied, so any earlier uFNm or uPh in the consult
        // preferences is kept.
        if(uFNm != null && !uFNm.isEmpty())
            editor.putString("uFNm", uFNm);
        if(uPh != null && !uPh.isEmpty())
            editor.putString("uPh", uPh);
        editor.apply();
        sendAnalyticsEvent("SbmitProfileSuccessStep3", null, false);
        sendTrackingEvent("SbmitProfileSuccess", "SbmitProfileStep3", consultPrefs.getString("gid", null), null);
        startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
        sessionStarted = true;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides a dialog still showing when the screen stops, for example while a submission is
        // pending.
        hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration_activity_step3, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    // Converts the stored dd/MM/yyyy date of birth into yyyy-MM-dd
    private String getFormattedDob() {
        String dob = regPrefs.getString("dob", "");
        // Example: "14/03/1990" splits into ["14","03","1990"] and becomes "1990-03-14".
        String[] dobArray = dob.split("/");
        return dobArray[2] + "-" + dobArray[1] + "-" + dobArray[0];
    }
}
