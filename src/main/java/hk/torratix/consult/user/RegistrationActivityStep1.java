/*
 * Shows the first registration form, collecting name, birthday, gender, height, weights, goal,
 * workout and activeness, and sends the user on to step two once every check passes. On creation
 * it fills the form from the local "CnsltRegPrefs" store, then starts two Volley GET requests. One
 * fetches the user's server profile and overwrites both the form and the store. The other fetches
 * the option lists that feed the pickers and decide which optional sections are visible. Pick-only
 * fields cannot be typed into: a tap opens a spinner, date picker or feet/inch dialog, and the
 * result is written back as text. validateInputs reads that text and saves it only when everything
 * is valid, and onClickNext forwards the fetched preference lists to step two.
 */
package hk.torratix.consult.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivityStep1 extends ConsultBaseActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Text fields of the form. Those set to TYPE_NULL in onCreate change only through pickers, the
     * target-weight click handler or loaded values.
     */
    private EditText nameEditText, birthdayEditText,
            genderEditText, heightEditText,
            currentWeightEditText, targetWeightEditText, goalEditText,
            workoutEditText, activenessEditText;
    /**
     * Whole years since the birthday, set by the date picker or calculateAge. 0 means no birthday
     * has been chosen yet, and it blocks both validation and the target-weight estimate.
     */
    private int age = 0;
    /**
     * Filled by loadDropdownOptions. These four lists are not shown on this screen but are
     * forwarded to step two by onClickNext, and they stay empty until the dropdown response
     * arrives.
     */
    private ArrayList<String> weightLossPrefs = new ArrayList<>();
    private ArrayList<String> dietPrefs = new ArrayList<>();
    private ArrayList<String> cuisinePrefs = new ArrayList<>();
    private ArrayList<String> mealRpPrefs = new ArrayList<>();
    /**
     * Choices for the goal, workout and activeness spinners, appended by loadDropdownOptions.
     */
    private ArrayList<String> goalArray = new ArrayList<>();
    private ArrayList<String> workoutArray = new ArrayList<>();
    private ArrayList<String> activenessArray = new ArrayList<>();
    /**
     * Day and time options keyed by server id. LinkedHashMap keeps the server's order when Gson
     * serializes them for step two.
     */
    private LinkedHashMap<Integer, String> dayPrefs = new LinkedHashMap<>();
    private LinkedHashMap<Integer, String> timePrefs = new LinkedHashMap<>();

    /**
     * Formats birthdays as dd/MM/yyyy and parses the latest allowed date. It is assigned at the
     * end of onCreate and used only from later callbacks.
     */
    private SimpleDateFormat dateFormat;
    private DatePickerDialog datePickerDialog;
    private Spinner genderSpinner, goalSpinner,
            workoutSpinner, activenessSpinner;
    private ScrollView scrollView;
    private boolean isDietPref;
    /**
     * Set from the dropdown response. It chooses between the target-weight field and the goal
     * field, both for layout visibility and in validateInputs.
     */
    private boolean isTargetWeightEnabled;
    /**
     * Draft of this form under short keys such as fNm, dob, age, gen, htF, htI, cWt, tWt and
     * goal_bb.
     */
    private SharedPreferences regPrefs;
    /**
     * Matched case-insensitively against the gender text; index 0 also selects the formula branch
     * in calculateTargetWeight.
     */
    private final String[] genderArray = {"Male", "Female"};
    /**
     * Position of the current text in each spinner list, used to preselect that entry when the
     * spinner reopens. -1 until a match or a pick sets it.
     */
    private int genderIndex = -1, goalIndex = -1, workoutIndex = -1, activenessIndex = -1;
    private SharedPreferences myConsultPrefs;
    /**
     * Session values read from MyConsultPrefs in onCreate; userId is inserted into the profile
     * URL.
     */
    private String token, sessionId, sessionName;
    private Long userId;
    /**
     * Service variant read from MyConsultPrefs, 0 when unset. Values 1 and 2 change the header
     * color, activeness visibility and which profile fields are loaded.
     */
    private int svId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step1);
        setupToolbarWithBack();

        // Two stores: regPrefs holds this form's draft, and myConsultPrefs holds the session and
        // service settings.
        regPrefs = getSharedPreferences("CnsltRegPrefs", Context.MODE_PRIVATE);
        myConsultPrefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        svId = myConsultPrefs.getInt("sv_id", 0);

        nameEditText = (EditText) findViewById(R.id.input_full_name);
        currentWeightEditText = (EditText) findViewById(R.id.input_current_weight);
        targetWeightEditText = (EditText) findViewById(R.id.input_target_weight);

        // The target weight cannot be typed. It is filled by the estimate in its click handler,
        // and grey text marks it as derived.
        targetWeightEditText.setInputType(InputType.TYPE_NULL);
        targetWeightEditText.setTextColor(getResources().getColor(R.color.grey));

        birthdayEditText = (EditText) findViewById(R.id.input_birthday);
        genderEditText = (EditText) findViewById(R.id.input_gender);
        heightEditText = (EditText) findViewById(R.id.input_height);
        goalEditText = (EditText) findViewById(R.id.input_goal);
        workoutEditText = (EditText) findViewById(R.id.input_workout);
        activenessEditText = (EditText) findViewById(R.id.input_activeness);

        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        goalSpinner = (Spinner) findViewById(R.id.goalSpinner);
        workoutSpinner = (Spinner) findViewById(R.id.workoutSpinner);
        activenessSpinner = (Spinner) findViewById(R.id.activenessSpinner);

        TextView skipRegTxt = (TextView) findViewById(R.id.skip_txt_reg1);
        skipRegTxt.setPaintFlags(skipRegTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView extrInfoHeader = (TextView) findViewById(R.id.extra_info_heading);
        // Only service 1 recolors the extra-info header.
        if (svId == 1) {
            extrInfoHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.royal_blue));
        }
        scrollView = (ScrollView) findViewById(R.id.scrollViewStep1);
        // TYPE_NULL suppresses the soft keyboard, so these fields act as buttons whose taps are
        // routed to onClick by setupListeners.
        birthdayEditText.setInputType(InputType.TYPE_NULL);
        heightEditText.setInputType(InputType.TYPE_NULL);
        genderEditText.setInputType(InputType.TYPE_NULL);
        goalEditText.setInputType(InputType.TYPE_NULL);
        workoutEditText.setInputType(InputType.TYPE_NULL);
        activenessEditText.setInputType(InputType.TYPE_NULL);
        View btnNext = findViewById(R.id.btn_next);
        changeButtonBackground(btnNext);
        setupListeners();
        // Saved draft values appear first; loadProfile later overwrites most of them when its
        // response arrives.
        loadSavedValues();

        token = myConsultPrefs.getString("token", null);
        sessionId = myConsultPrefs.getString("sessId", null);
        sessionName = myConsultPrefs.getString("sessNm", null);
        // userId must be read before loadProfile builds its URL just below; a missing value falls
        // back to 0.
        userId = myConsultPrefs.getLong("uid", 0L);

        // Both requests run asynchronously, and their callbacks fill fields, lists and visibility
        // later on the main thread.
        loadProfile();
        loadDropdownOptions();
        // initialize for dob calculation
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        // Opens the "RegStep1" analytics event; onClickNext ends the event of the same name
        // through AnalyticsLogger.endEvent.
        sendAnalyticsEvent("RegStep1", null, true);
        trackScreenView("RegStep1");
    }

    @Override
    public void setupToolbarWithBack() {
        // The up arrow and home icon are both turned off and the title is fixed, so this screen is
        // left through back, the skip link or Next.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle("PERSONAL INFORMATION");
        }
    }

    /**
     * Logs the tap to both analytics channels, then shows a cancelable dialog explaining why
     * profile data is asked for; OK simply dismisses it.
     */
    public void onWhyInfoClick(View view) {

        sendAnalyticsEvent("RegStep1WhyInfo", null, false);
        sendTrackingEvent("RegStep1WhyInfo", "RegStep1", myConsultPrefs.getString("gid", null), null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        String msgText = "We use this as your profile information and will calculate your BMR (Basal Metabolic Rate). BMR is used to determine your calorie count for activities. This will help us in customizing your diet and exercise plan. Please be as accurate as possible.";
        alertDialog.setMessage(msgText);
        alertDialog.setTitle("YOUR PROFILE");
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Lets the default handling close this screen, then opens the summary screen in its place.
        // The skip link also ends up here.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
        finish();
    }

    /**
     * Refills the form from regPrefs; missing keys give empty text and age 0.
     */
    private void loadSavedValues() {
        nameEditText.setText(regPrefs.getString("fNm", ""));
        currentWeightEditText.setText(regPrefs.getString("cWt", ""));
        targetWeightEditText.setText(regPrefs.getString("tWt", ""));
        birthdayEditText.setText(regPrefs.getString("dob", ""));
        age = regPrefs.getInt("age", 0);
        genderEditText.setText(regPrefs.getString("gen", ""));
        goalEditText.setText(regPrefs.getString("goal_bb", ""));
        String hF = regPrefs.getString("htF", "");
        // Height is rebuilt only when feet were saved, e.g. htF "5" and htI "7" give 5' 7", the
        // same format that the height dialog writes.
        if (!hF.isEmpty()) {
            String hI = regPrefs.getString("htI", "");
            heightEditText.setText(hF + "' " + hI + "\"");
        }
    }

    /**
     * Routes taps on the pick-only fields to onClick, attaches the target-weight estimator and
     * builds the birthday dialog once, preset to today.
     */
    private void setupListeners() {
        birthdayEditText.setOnClickListener(this);
        genderEditText.setOnClickListener(this);
        heightEditText.setOnClickListener(this);
        goalEditText.setOnClickListener(this);
        workoutEditText.setOnClickListener(this);
        activenessEditText.setOnClickListener(this);


        // Today's date is only the dialog's first position; onClick moves it back 30 years before
        // each show.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        targetWeightEditText.setOnClickListener(new View.OnClickListener() {

            boolean canCalculate;

            @Override
            public void onClick(View v) {
                // An estimate needs a current weight, a gender, a nonzero age and a height all
                // present.
                canCalculate = !currentWeightEditText.getText().toString().trim().isEmpty()
                        && !genderEditText.getText().toString().isEmpty()
                        && (age != 0) && !heightEditText.getText().toString().trim().isEmpty();
                // Example: 68 kg, Male, 5' 5" gives 65.1 cm-based target, cut by 5% to 61.845 in
                // calculateTargetWeight, and the field shows 62.
                if (canCalculate) {
                    float currentWeight = Float.parseFloat(currentWeightEditText.getText().toString().trim());
                    String h = heightEditText.getText().toString().trim();
                    String gender = genderEditText.getText().toString();
                    double targetWeight = calculateTargetWeight(currentWeight, h, gender);
                    targetWeightEditText.setText(String.valueOf(Math.round(targetWeight)));
                } else if (genderEditText.getText().toString().trim().isEmpty()) {
                    genderEditText.setError("Please select your gender");
                } else if (heightEditText.getText().toString().trim().isEmpty()) {
                    genderEditText.setError(null);
                    heightEditText.setError("Please select your height");
                } else if (birthdayEditText.getText().toString().trim().isEmpty() || (age > 100) || (age == 0)) {
                    genderEditText.setError(null);
                    heightEditText.setError(null);
                    birthdayEditText.setError("Please enter a valid birthday");
                } else if (currentWeightEditText.getText().toString().trim().isEmpty()) {
                    genderEditText.setError(null);
                    heightEditText.setError(null);
                    birthdayEditText.setError(null);
                    currentWeightEditText.setError("Please enter your current weight");
                }
            }
        });

        // The birthday dialog is built once and reused; onClick adjusts its limits and start date
        // before each show.
        datePickerDialog = new DatePickerDialog(RegistrationActivityStep1.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // set selected date into textview
                        Calendar c = Calendar.getInstance();
                        // set keeps the current time of day from Calendar.getInstance, so the age
                        // is measured from now to that moment on the chosen date.
                        c.set(year, monthOfYear, dayOfMonth);
                        birthdayEditText.setText(dateFormat.format(c.getTime()));
                        Date currentDate = new Date();
                        // Example: a birthday about 25 years and 6 months ago gives about 8.047E11
                        // ms, which divided by 3.156E10 is about 25.5 and floors to 25.
                        long diff = currentDate.getTime() - c.getTime().getTime();
                        // approximate milliseconds per year
                        age = (int) Math.floor(((double) diff / 3.156E10));
                    }
                }, year, month, day);
    }

    public void onClickNext(View view) {
        // Moves on only after validateInputs has passed and saved the draft; otherwise the field
        // errors it set stay visible and nothing else happens.
        if (validateInputs()) {
            com.analytics.logging.AnalyticsLogger.endEvent("RegStep1");
            Intent intent = new Intent(this, RegistrationActivityStep2.class);
            Gson gson = new Gson();
            // Gson writes each map as a JSON object whose integer ids become string keys, in
            // insertion order, e.g. {"3":"name"}.
            String dayPrefsJson = gson.toJson(dayPrefs);
            String timePrefsJson = gson.toJson(timePrefs);
            // The lists are sent as they stand; if the dropdown request has not answered yet they
            // are empty.
            intent.putStringArrayListExtra("weightArray", weightLossPrefs);
            intent.putStringArrayListExtra("dietPref", dietPrefs);
            intent.putStringArrayListExtra("cuisinePref", cuisinePrefs);
            intent.putStringArrayListExtra("mealRpPref", mealRpPrefs);
            intent.putExtra("isDietPref", isDietPref);
            intent.putExtra("dayMap", dayPrefsJson);
            intent.putExtra("timeMap", timePrefsJson);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // The latest birthday allowed is 31 Dec 2005, and the picker opens at today minus 30
        // years. If parsing fails, the picker shows without either setting.
        if (view == birthdayEditText) {
            // 31st dec 2005
            Date maxDate = null;
            try {
                maxDate = dateFormat.parse("31/12/2005");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (maxDate != null) {
                datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
                Calendar c = new GregorianCalendar();
                c.add(Calendar.YEAR, -30);
                datePickerDialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            datePickerDialog.show();
        } else if (view == genderEditText) {

            // Finds the list position matching the current text, ignoring case; with no match the
            // previous index is kept.
            for (int i = 0; i < genderArray.length; i++) {
                if (genderEditText.getText().toString().equalsIgnoreCase(genderArray[i])) {
                    genderIndex = i;
                }
            }
            // A new adapter is made on each tap, and performClick opens the spinner's dropdown, so
            // the spinner serves as the popup for the text field.
            ArrayAdapter genderArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, genderArray);
            genderSpinner.setAdapter(genderArrayAdapter);
            genderSpinner.performClick();

            // Drop down layout style - list view with radio button
            genderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Preselects the matching entry without animation and attaches the listener, so that
            // picks reach onItemSelected.
            genderSpinner.setSelection(genderIndex, false);
            genderSpinner.setOnItemSelectedListener(this);

        } else if (view == heightEditText) {
            // Height dialog: feet run 4 to 7 without wrapping and inches 0 to 11 with wrapping.
            // Both always start at 5' 5", not at the current value.
            final Dialog dialog = new Dialog(this);
            dialog.setTitle("Height");
            dialog.setContentView(R.layout.height_dialog);

            final NumberPicker feetPicker = (NumberPicker) dialog.findViewById(R.id.feetPicker);
            final NumberPicker inchPicker = (NumberPicker) dialog.findViewById(R.id.inchPicker);
            Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
            Button okBtn = (Button) dialog.findViewById(R.id.ok);
            feetPicker.setMinValue(4);
            feetPicker.setMaxValue(7);
            feetPicker.setValue(5);
            inchPicker.setMinValue(0);
            inchPicker.setMaxValue(11);
            inchPicker.setValue(5);
            feetPicker.setWrapSelectorWheel(false);
            inchPicker.setWrapSelectorWheel(true);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the feet' inches" format, such as 6' 0", which validateInputs and
                    // heightToCm split on the apostrophe and the double quote.
                    heightEditText.setText(String.valueOf(feetPicker.getValue()) + "' "
                            + String.valueOf(inchPicker.getValue()) + "\"");
                    dialog.dismiss();
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (view == goalEditText) {
            // Same pattern as gender. goalArray stays empty until loadDropdownOptions answers, so
            // the dropdown has no entries before then.
            String goalText = goalEditText.getText().toString();
            for (int i = 0; i < goalArray.size(); i++) {
                if (goalText.equalsIgnoreCase(goalArray.get(i))) {
                    goalIndex = i;
                }
            }
            ArrayAdapter goalArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, goalArray);
            goalSpinner.setAdapter(goalArrayAdapter);
            goalSpinner.performClick();

            // Drop down layout style - list view with radio button
            goalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            goalSpinner.setSelection(goalIndex, false);
            goalSpinner.setOnItemSelectedListener(this);
        } else if (view == workoutEditText) {
            // Same matching and popup steps, over the workout list from the server.
            String workoutText = workoutEditText.getText().toString();
            for (int i = 0; i < workoutArray.size(); i++) {
                if (workoutText.equalsIgnoreCase(workoutArray.get(i))) {
                    workoutIndex = i;
                }
            }
            ArrayAdapter workoutArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, workoutArray);
            workoutSpinner.setAdapter(workoutArrayAdapter);
            workoutSpinner.performClick();

            // Drop down layout style - list view with radio button
            workoutArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            workoutSpinner.setSelection(workoutIndex, false);
            workoutSpinner.setOnItemSelectedListener(this);
        } else if (view == activenessEditText) {
            // Same matching and popup steps, over the activeness list from the server.
            String activenessText = activenessEditText.getText().toString();
            for (int i = 0; i < activenessArray.size(); i++) {
                if (activenessText.equalsIgnoreCase(activenessArray.get(i))) {
                    activenessIndex = i;
                }
            }
            ArrayAdapter activenessArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, activenessArray);
            activenessSpinner.setAdapter(activenessArrayAdapter);
            activenessSpinner.performClick();

            // Drop down layout style - list view with radio button
            activenessArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            activenessSpinner.setSelection(activenessIndex, false);
            activenessSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent == genderSpinner) {
            genderIndex = pos;
            genderEditText.setText(genderSpinner.getSelectedItem().toString());
        } else if (parent == goalSpinner) {
            goalIndex = pos;
            String selection = goalSpinner.getSelectedItem().toString();
            goalEditText.setText(selection);
            // A goal of "Lose fat" or "Build Muscle", in any case, hides the activeness section,
            // which also drops it from validation. Any other goal shows it.
            if (selection.equalsIgnoreCase("Lose fat") || selection.equalsIgnoreCase("Build Muscle")) {
                findViewById(R.id.input_activeness_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.input_activeness_layout).setVisibility(View.VISIBLE);
            }
        } else if (parent == workoutSpinner) {
            workoutIndex = pos;
            workoutEditText.setText(workoutSpinner.getSelectedItem().toString());
        } else if (parent == activenessSpinner) {
            activenessIndex = pos;
            activenessEditText.setText(activenessSpinner.getSelectedItem().toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only shows a short toast; the field text and stored index are left as they were.
        Toast.makeText(this, "Nothing Selected", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Values
     * are staged in one editor and written only when all checks pass, so a failed attempt leaves
     * the stored draft unchanged.
     */
    private boolean validateInputs() {
        boolean allValid = true;
        SharedPreferences.Editor editor = regPrefs.edit();

        if (nameEditText.getText().toString().trim().isEmpty()) {
            nameEditText.setError("Please enter your full name");
            allValid = false;
        } else {
            nameEditText.setError(null);
            editor.putString("fNm", nameEditText.getText().toString());
        }

        // A valid age is 1 to 100; 0 means it was never set.
        if (birthdayEditText.getText().toString().trim().isEmpty() || (age > 100) || (age == 0)) {
            birthdayEditText.setError("Please enter a valid birthday");
            allValid = false;
        } else {
            birthdayEditText.setError(null);
            editor.putString("dob", birthdayEditText.getText().toString());
            editor.putInt("age", age);
        }

        if (genderEditText.getText().toString().trim().isEmpty()) {
            genderEditText.setError("Please select your gender");
            allValid = false;
        } else {
            genderEditText.setError(null);
            editor.putString("gen", genderEditText.getText().toString());
        }

        if (heightEditText.getText().toString().trim().isEmpty()) {
            heightEditText.setError("Please select your height");
            allValid = false;
        } else {
            heightEditText.setError(null);
            // Example: "5' 7"" splits on ' into "5" and " 7"". The trimmed "7"" then splits on "
            // to give "7", so htF is 5 and htI is 7.
            String h = heightEditText.getText().toString().trim();
            String[] arr = h.split("'");
            String feet = arr[0];
            String inches = arr[1];
            String[] inch = inches.trim().split("\"");
            String inchValue = inch[0];
            editor.putString("htF", feet);
            editor.putString("htI", inchValue);
        }

        String currentWeight = currentWeightEditText.getText().toString().trim();
        if (currentWeight.isEmpty()) {
            currentWeightEditText.setError("Please enter your current weight");
            allValid = false;
        } else {
            currentWeightEditText.setError(null);
            editor.putString("cWt", currentWeightEditText.getText().toString());
        }
        // Target weight is required only when the server enabled it; otherwise the goal is
        // required instead.
        if (isTargetWeightEnabled) {
            String targetWeight = targetWeightEditText.getText().toString().trim();
            if (targetWeight.isEmpty()) {
                targetWeightEditText.setError("Please enter your target weight");
                allValid = false;
            } else {
                targetWeightEditText.setError(null);
                editor.putString("tWt", targetWeightEditText.getText().toString());
            }
            // allValid can be true here only if both weights were non-empty, so neither parse sees
            // an empty string. For example, a target of 70 with a current weight of 65 is rejected
            // with a toast.
            if (allValid && Float.parseFloat(targetWeight) > Float.parseFloat(currentWeight)) {
                allValid = false;
                Toast.makeText(getApplicationContext(), "Target weight cannot be greater than your Current weight", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (goalEditText.getText().toString().trim().isEmpty()) {
                goalEditText.setError("Please select your goal");
                allValid = false;
            } else {
                goalEditText.setError(null);
                editor.putString("goal_bb", goalEditText.getText().toString());
            }
        }

        // Workout is required in every case.
        if (workoutEditText.getText().toString().trim().isEmpty()) {
            workoutEditText.setError("Please select workout");
            allValid = false;
        } else {
            workoutEditText.setError(null);
            editor.putString("workout", workoutEditText.getText().toString());
        }

        // Activeness is required only while its layout is visible, which depends on svId and the
        // chosen goal.
        if ((findViewById(R.id.input_activeness_layout).getVisibility() == View.VISIBLE)) {
            if (activenessEditText.getText().toString().trim().isEmpty()) {
                activenessEditText.setError("Please select your activeness");
                allValid = false;
            } else {
                activenessEditText.setError(null);
                editor.putString("activeness", activenessEditText.getText().toString());
            }
        }
        if (allValid) {
            // apply writes to disk in the background, while the new values are visible to readers
            // of regPrefs at once.
            editor.apply();
        }
        return allValid;
    }

    /**
     * Fetches the form option lists and appends them to the fields. It is called once, from
     * onCreate, so the lists start empty and hold no duplicates from earlier calls.
     */
    private void loadDropdownOptions() {

        // The URL template is filled with the constant 1 as its only argument.
        String fetchUrl = String.format(ApiUrls.dropdownsUrl, 1);

        // The app-wide request queue from the Application subclass, shared with loadProfile.
        final RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest jsonDropdownRequest = new JsonObjectRequest(Request.Method.GET,
                fetchUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Keys read with get... are required. A missing one throws
                            // JSONException, stops the rest of the parsing and shows a toast,
                            // while entries already added stay in their lists.
                            JSONObject dropdowns = response.getJSONObject("profile_dtl");

                            JSONArray weightLossPrefArray = dropdowns.getJSONArray("wt_loss_pref");
                            for (int index = 0; index < weightLossPrefArray.length(); index++) {
                                // Each array element is cast to String before it is added.
                                weightLossPrefs.add((String) weightLossPrefArray.get(index));
                            }
                            JSONArray dietPrefArray = dropdowns.getJSONArray("diet_pref");
                            for (int index = 0; index < dietPrefArray.length(); index++) {
                                dietPrefs.add((String) dietPrefArray.get(index));
                            }
                            JSONArray cuisinePrefArray = dropdowns.getJSONArray("cuisine_pref");
                            for (int index = 0; index < cuisinePrefArray.length(); index++) {
                                cuisinePrefs.add((String) cuisinePrefArray.get(index));
                            }
                            JSONArray mealRpPrefArray = dropdowns.getJSONArray("ml_rp_pref");
                            for (int index = 0; index < mealRpPrefArray.length(); index++) {
                                mealRpPrefs.add((String) mealRpPrefArray.get(index));
                            }
                            JSONArray goalPrefArray = dropdowns.getJSONArray("field_goal_bb");
                            for (int index = 0; index < goalPrefArray.length(); index++) {
                                goalArray.add((String) goalPrefArray.get(index));
                            }
                            JSONArray workoutArr = dropdowns.getJSONArray("field_workout");
                            for (int index = 0; index < workoutArr.length(); index++) {
                                workoutArray.add((String) workoutArr.get(index));
                            }
                            JSONArray activenessPrefArray = dropdowns.getJSONArray("field_activeness");
                            for (int index = 0; index < activenessPrefArray.length(); index++) {
                                activenessArray.add((String) activenessPrefArray.get(index));
                            }
                            JSONArray daysPrefArray = dropdowns.getJSONArray("days_pref");
                            for (int index = 0; index < daysPrefArray.length(); index++) {
                                // Day and time entries are objects whose id string is parsed into
                                // the map key; a later entry with the same id replaces the earlier
                                // name.
                                JSONObject object = daysPrefArray.getJSONObject(index);
                                String name = object.getString("name");
                                int id = Integer.parseInt(object.getString("id"));
                                dayPrefs.put(id, name);
                            }
                            JSONArray timePrefArray = dropdowns.getJSONArray("time_pref");
                            for (int index = 0; index < timePrefArray.length(); index++) {
                                JSONObject object = timePrefArray.getJSONObject(index);
                                String name = object.getString("name");
                                int id = Integer.parseInt(object.getString("id"));
                                timePrefs.put(id, name);
                            }
                            // optBoolean yields false for a missing flag, so by default the goal
                            // field is shown instead of the target weight.
                            isDietPref = dropdowns.optBoolean("is_diet_pref");
                            isTargetWeightEnabled = dropdowns.optBoolean("is_target_wgt");
                            if (isTargetWeightEnabled) {
                                findViewById(R.id.input_target_weight_layout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.input_goal_layout).setVisibility(View.VISIBLE);
                            }
                            // Service 1 shows activeness here; onItemSelected may hide it again
                            // after a goal is picked.
                            if (svId == 1) {
                                findViewById(R.id.input_activeness_layout).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Default toast text. For 401 and 406 the raw server body replaces it, and 403
                // also calls handleTokenExpired before the default toast.
                String errPref = "Could not retrieve drop down items for the form";
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    // The error body is decoded with the platform's default charset for logging
                    // and, in some cases, for the toast.
                    String errorMsg = new String(error.networkResponse.data);
                    if (status == 403) {
                        handleTokenExpired();
                    } else if ((status == 406) || (status == 401)) {
                        errPref = errorMsg;
                    }
                    Log.i(this.getClass().getName(), "Dropdown error :" + errorMsg);
                }
                Toast.makeText(getApplicationContext(), errPref, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both requests send the headers built by getRequestHeaders in the base activity.
                return getRequestHeaders();
            }
        };

        // 30-second timeout and no retries for this request.
        jsonDropdownRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonDropdownRequest);
    }


    /**
     * Fetches the stored profile for userId, shows it in the form and mirrors it into regPrefs. A
     * progress dialog covers the wait, and both callbacks hide it.
     */
    private void loadProfile() {

        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();
        String url = String.format(ApiUrls.userProfileViewUrl, userId);
        JsonObjectRequest profileLoadRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject fullResponse) {
                        if (fullResponse != null) {
                            try {
                                // A response without a "user-profile" object changes nothing, but
                                // the progress dialog is still hidden below.
                                JSONObject response = fullResponse.optJSONObject("user-profile");
                                if (response != null) {
                                    // Absent or null fields become ScreenKeys.emptyValue, except
                                    // name, which stays null, and height_inch, which becomes "0".
                                    String name = null, gender, height, heightInch, targetWeight, phoneNumber, dob,
                                            workout, activeness, goal, dietPref, dietPreference,
                                            dietPreferenceBb, currentWeightBb, currentWeightReg;

                                    if (!response.isNull("name")) {
                                        name = response.getString("name");
                                    }
                                    if (!response.isNull("gender")) {
                                        gender = response.getString("gender");
                                    } else {
                                        gender = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("user_phone")) {
                                        phoneNumber = response.getString("user_phone");
                                    } else {
                                        phoneNumber = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("height")) {
                                        height = response.getString("height");
                                    } else {
                                        height = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("height_inch")) {
                                        heightInch = response.getString("height_inch");
                                    } else {
                                        heightInch = "0";
                                    }
                                    if (!response.isNull("current_weight")) {
                                        currentWeightReg = response.getString("current_weight");
                                    } else {
                                        currentWeightReg = ScreenKeys.emptyValue;
                                    }

                                    if (!response.isNull("current_weight_bb")) {
                                        currentWeightBb = response.getString("current_weight_bb");
                                    } else {
                                        currentWeightBb = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("target_weight")) {
                                        targetWeight = response.getString("target_weight");
                                    } else {
                                        targetWeight = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("goal_bb")) {
                                        goal = response.getString("goal_bb");
                                    } else {
                                        goal = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("workout")) {
                                        workout = response.getString("workout");
                                    } else {
                                        workout = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("activeness")) {
                                        activeness = response.getString("activeness");
                                    } else {
                                        activeness = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("diet_preference")) {
                                        dietPreference = response.getString("diet_preference");
                                    } else {
                                        dietPreference = ScreenKeys.emptyValue;
                                    }

                                    if (!response.isNull("diet_preference_bb")) {
                                        dietPreferenceBb = response.getString("diet_preference_bb");
                                    } else {
                                        dietPreferenceBb = ScreenKeys.emptyValue;
                                    }
                                    if (!response.isNull("dob")) {
                                        dob = response.getString("dob");
                                    } else {
                                        dob = ScreenKeys.emptyValue;
                                    }

                                    // These replace whatever loadSavedValues showed, including
                                    // values the user may have picked before the response arrived.
                                    nameEditText.setText(name);
                                    genderEditText.setText(gender);
                                    birthdayEditText.setText(dob);
                                    targetWeightEditText.setText(targetWeight);
                                    goalEditText.setText(goal);
                                    workoutEditText.setText(workout);
                                    activenessEditText.setText(activeness);
                                    // Feet saved locally win over the server height for display,
                                    // but the editor below stores the server height under htF
                                    // anyway.
                                    String heightFeet = regPrefs.getString("htF", height);
                                    if (heightFeet != null && !heightFeet.isEmpty()) {
                                        heightEditText.setText(heightFeet + "' " + heightInch + "\"");
                                    }
                                    SharedPreferences.Editor editor = regPrefs.edit();
                                    editor.putString("fNm", name);
                                    editor.putString("gen", gender);
                                    editor.putString("dob", dob);
                                    editor.putString("phN", phoneNumber);
                                    editor.putString("tWt", targetWeight);
                                    editor.putString("goal_bb", goal);
                                    editor.putString("workout", workout);
                                    editor.putString("activeness", activeness);
                                    editor.putString("htF", height);
                                    editor.putString("htI", heightInch);
                                    // Age is derived only from a real dob string, which
                                    // calculateAge reads as day/month/year separated by slashes.
                                    if (dob != null && !dob.equals(ScreenKeys.emptyValue)) {
                                        age = calculateAge(dob);
                                        editor.putInt("age", age);
                                    }
                                    // svId 2 takes diet_preference and current_weight_bb, and svId
                                    // 1 takes diet_preference_bb and current_weight. Any other
                                    // value leaves dPref, cWt and the weight field unchanged.
                                    if (2 == svId) {
                                        editor.putString("dPref", dietPreference);
                                        editor.putString("cWt", currentWeightBb);
                                        currentWeightEditText.setText(currentWeightBb);
                                    } else if (1 == svId) {
                                        editor.putString("dPref", dietPreferenceBb);
                                        editor.putString("cWt", currentWeightReg);
                                        currentWeightEditText.setText(currentWeightReg);
                                    }
                                    editor.apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for both a null and a non-null response, and also after a
                        // JSONException.
                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();
                        String errPref = "Could not retrieve profile data";
                        if (error.networkResponse != null) {
                            int status = error.networkResponse.statusCode;
                            String errorMsg = new String(error.networkResponse.data);
                            if (status == 403) {
                                handleTokenExpired();
                            } else if ((status == 406) || (status == 401)) {
                                errPref = errorMsg;
                            }
                            Log.i(this.getClass().getName(), "Get user profile error : " + errorMsg);
                        }
                        Toast.makeText(getApplicationContext(), errPref, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // Uses Volley's default retry count, unlike the dropdown request, which has none.
        profileLoadRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(profileLoadRequest);
        // Shown after queuing. Volley delivers callbacks on the main thread, so hideProgressDialog
        // cannot run before this show.
        showProgressDialog("Getting Profile Data...");
    }

    /**
     * Estimates a target in kg from height in cm. Male uses cm minus 100; any other gender uses cm
     * minus 100 above age 30 and cm minus 105 at 30 or under. When the current weight is at most 4
     * above that figure, the figure is lowered by 5%. Example: Female, age 25, 5' 5", 80 kg gives
     * 165.1 minus 105, so 60.1; since 80 minus 60.1 is more than 4, 60.1 is returned and shown as
     * 60.
     */
    private double calculateTargetWeight(float currentWeight, String heightStr, String gender) {

        double height = heightToCm(heightStr);
        double targetWeight;
        if (gender.equals(genderArray[0])) {
            targetWeight = height - 100;
        } else {
            if (age > 30) {
                targetWeight = height - 100;
            } else {
                targetWeight = height - 105;
            }
        }
        if ((double) currentWeight - targetWeight <= 4) {
            targetWeight = targetWeight - targetWeight / 20;
        }
        return targetWeight;
    }

    /**
     * Splits the date on "/" as day, month, year and lowers the month by one, since Calendar
     * months start at 0. It then divides by the same year length as the date picker and also
     * stores the result in the age field.
     */
    private int calculateAge(String dob) {

        Calendar dobCalendar = Calendar.getInstance();
        String[] arr = dob.split("/");
        // Calendar months are zero-based
        dobCalendar.set(Integer.parseInt(arr[2]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[0]));
        Date currentDate = new Date();
        long diff = currentDate.getTime() - dobCalendar.getTime().getTime();
        // approximate milliseconds per year
        age = (int) Math.floor(((double) diff / 3.156E10));

        return age;
    }

    /**
     * Converts a feet' inches" string to centimeters as total inches times 2.54, e.g. 5' 5" is 65
     * inches, or 165.1 cm.
     */
    private double heightToCm(String heightStr) {
        double height;
        String[] arr = heightStr.split("'");
        String feet = arr[0];
        String inches = arr[1];
        String[] inch = inches.trim().split("\"");
        String inchValue = inch[0];
        int inchInt = Integer.parseInt(inchValue);
        int feetInt = Integer.parseInt(feet);
        height = (feetInt * 12 + inchInt) * 2.54;
        return height;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown unchanged.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration_activity_step1, menu);
        return true;
    }

    @Override
    protected void onRestart() {
        // When the inherited sessionStarted flag is set, coming back to this screen jumps to the
        // summary screen and closes this one.
        if (sessionStarted) {
            startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
            finish();
        }
        super.onRestart();
    }

    /**
     * Logs the skip to both analytics channels, then leaves through onBackPressed, which closes
     * this screen and opens the summary screen.
     */
    public void onClickSkipRegStep1(View view) {
        sendAnalyticsEvent("RegStep1Skip", null, false);
        sendTrackingEvent("RegStep1Skip", "RegStep1", myConsultPrefs.getString("gid", null), null);
        onBackPressed();
    }
}
