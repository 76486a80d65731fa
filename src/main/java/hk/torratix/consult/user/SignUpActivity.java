/*
 * Runs the sign-up screen, which offers an email and password form, a Facebook login and a Google
 * sign-in. The email path checks the form, posts to the user-account endpoint, stores the session
 * and user fields in "MyConsultPrefs" and then finishSignUp opens ChooseServiceActivity. The
 * Facebook and Google paths first gather profile details into the shared profile object and the
 * accessToken, provider and successEvent fields. requestThirdPartySignUp then posts to the login
 * endpoint, handleSignUpResponse fills in the rest of profile, saveSession persists it and
 * completeSignUp picks the next screen from serviceId and is_logged_in. Most steps send an
 * analytics event and a tracking event tagged with the "gid" preference.
 */
package hk.torratix.consult.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.model.Transaction;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited helpers for the progress dialog, analytics and tracking events, request
 * headers, token-expiry handling, the Google API client and the header avatars.
 */
public class SignUpActivity extends ConsultBaseActivity {

    /**
     * Created in setupFacebookLogin and given Facebook activity results in onActivityResult, so it
     * must exist before any result arrives.
     */
    private CallbackManager facebookCallbackManager;

    private EditText emailInput;
    private EditText passwordInput;
    private Button signUpButton;
    private LoginButton facebookLoginButton;
    private RelativeLayout googleSignInButton;
    /**
     * Provider token for the third-party request: set from the Facebook login result or by
     * GoogleTokenTask, then read when requestThirdPartySignUp builds its body.
     */
    private String accessToken;
    /**
     * Facebook token expiry as formatted text, sent as "expiryDt"; the Google path never sets it.
     */
    private String expiryDate;
    /**
     * Google account id, sent as the username in the Google third-party request.
     */
    private String googleId;
    /**
     * Either "facebook" or "google", set just before requestThirdPartySignUp runs and sent as
     * "provider".
     */
    private String provider;
    /**
     * Event name that completeSignUp reports on success, set by the Facebook or Google path before
     * its request starts.
     */
    private String successEvent;
    /**
     * Holds the signed-up user across the async steps. By the code, status holds the display name,
     * couponCode the email, orderId the username, currency the image URL, receiptUrl the birth
     * date as day/month/year, remarks the gender, paymentMode the phone, amount the referral code,
     * timestamp the counsellor id and id the user id.
     */
    private Transaction profile = new Transaction();

    private SharedPreferences prefs;
    /**
     * Session values from the latest successful response, kept in fields so saveSession can write
     * them with the profile.
     */
    private String token;
    private String sessionName;
    private String sessionId;
    /**
     * Stays 0 when the response has no service_id, and completeSignUp then sends the user to
     * ChooseServiceActivity instead of a dashboard or registration screen.
     */
    private int serviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before setContentView so the SDK is ready when the layout's Facebook
        // LoginButton is inflated.
        FacebookSdk.sdkInitialize(SignUpActivity.this);
        setContentView(R.layout.activity_sign_up);
        // Session, user and tracking values go to this file. Registration details and notification
        // toggles use separate preference files.
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        setupToolbar();
        // The views must be found before the setup calls below, because those calls attach
        // listeners to them.
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        googleSignInButton = (RelativeLayout) findViewById(R.id.sign_in_button);

        setupFacebookLogin();
        setupGoogleSignIn();
        setupPasswordToggle();

        trackScreenView("Signup");
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsEvent("SignupBackPress", null, false);
                    sendTrackingEvent("SignupBackPress", "Signup", prefs.getString("gid", null), null);
                    onBackPressed();
                    overridePendingTransition(0, 0);
                }
            });
            ab.setTitle("SIGN UP");
        }
    }

    /**
     * Takes a View so it can serve as a click handler for the sign-up button. When the form is
     * invalid it passes null to showSignUpError, so no toast appears: the field errors set by
     * validateForm are already showing. The failure is still recorded.
     */
    public void onSignUp(View view) {
        if (!validateForm()) {
            showSignUpError(null);
            return;
        }

        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();

        sendAnalyticsEvent("SignUpInit", null, false);
        sendTrackingEvent("SignUpInit", "Signup", prefs.getString("gid", null), null);
        requestEmailSignUp(password, email);
    }

    /**
     * Checks both fields every time instead of stopping at the first failure, so both error
     * markers can appear together. For example, an empty email and an empty password set both
     * errors and return false. A field that passes has its error cleared, which removes any marker
     * left from an earlier attempt.
     */
    private boolean validateForm() {
        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        boolean status = true;

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Enter a valid email address");
            status = false;
        } else {
            emailInput.setError(null);
        }

        if (password.isEmpty()) {
            passwordInput.setError("Password cannot be blank");
            status = false;
        } else {
            passwordInput.setError(null);
        }

        return status;
    }

    /**
     * Used by every failure path in this class. A null message skips the toast, but the button is
     * still enabled again and the SignUpFailed events are still sent.
     */
    private void showSignUpError(String errorMessage) {
        if(errorMessage != null) {
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
        signUpButton.setEnabled(true);
        sendAnalyticsEvent("SignUpFailed", null, false);
        sendTrackingEvent("SignUpFailed", "Signup", prefs.getString("gid", null), null);
    }

    /**
     * Completes the email path once the response has been stored. It clears any leftover
     * registration details, turns "shOnPr" off, starts the registration service and opens
     * ChooseServiceActivity. finish() then removes this screen, so pressing back does not return
     * to the form.
     */
    private void finishSignUp(Long userId){
        // Close Registration
        getSharedPreferences("CnsltRegPrefs", MODE_PRIVATE).edit().clear().apply();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shOnPr", false);
        editor.apply();

        SharedPreferences notifPrefs = getSharedPreferences("CnsltNotifPrefs", MODE_PRIVATE);
        // Writes a default of true for this user's notification toggle only when no value exists
        // yet, so an earlier choice survives. For user id 42 the key is "42togl".
        if (!notifPrefs.contains(userId.toString().concat("togl"))) {
            SharedPreferences.Editor notifEditor = notifPrefs.edit();
            notifEditor.putBoolean(userId.toString().concat("togl"), true);
            notifEditor.apply();
        }

        // Start registration service
        new RegistrationReceiverStarter(this).startRegistrationService();

        sendAnalyticsEvent("SignUpSuccess", null, false);
        sendTrackingEvent("SignUpSuccess", "Signup", prefs.getString("gid", null), null);

        startActivity(new Intent(SignUpActivity.this, ChooseServiceActivity.class));

        finish();
    }
    /**
     * Takes the password first and the email second, matching the call in onSignUp. It enqueues a
     * POST on the application's shared Volley queue and shows the progress dialog; both listeners
     * hide the dialog again.
     */
    private void requestEmailSignUp(final String password, String emailAddress) {
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
            body.put("email", emailAddress);
        } catch (JSONException ex) {
            ex.printStackTrace();
            showSignUpError("Sign Up Failed");
        }

        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiUrls.userAccountUrl,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();

                        // A null response only hides the dialog and leaves the form as it is.
                        if (response != null) {
                            try {
                                // getString and getLong throw JSONException when "token",
                                // "session_name", "session_id", "user_id", "username" or
                                // "user_mail" is missing, which sends the user to the failure
                                // toast.
                                token = response.getString("token");
                                sessionName = response.getString("session_name");
                                sessionId = response.getString("session_id");
                                String refCode = response.optString("ref_code");

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("sessId", sessionId);
                                editor.putString("sessNm", sessionName);
                                editor.putString("token", token);
                                // optString returns an empty string, not null, for a missing
                                // "ref_code", so the length check is what skips it, and any code
                                // stored earlier under "rf_cd" stays.
                                if (refCode != null && refCode.length() > 0)
                                    editor.putString("rf_cd", refCode);

                                Long userId = response.getLong("user_id");
                                editor.putLong("uid", userId);
                                editor.putString("uNm", response.getString("username"));
                                editor.putString("uMail", response.getString("user_mail"));
                                editor.apply();

                                // Runs after apply(), which updates the in-memory preferences at
                                // once, so later reads of "uid" or the session already see the new
                                // values.
                                finishSignUp(userId);
                            } catch (JSONException ex) {
                                showSignUpError("Sign Up Failed");
                                ex.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();
                        String message = "Sign Up Failed";

                        // Volley leaves networkResponse null when no HTTP reply arrives, such as
                        // on a timeout. The generic message is then shown.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            String apiResponse = new String(networkResponse.data);
                            // A 403 hands over to the inherited token-expiry handling and keeps
                            // the generic toast. A 406 shows "Account already exists", and a 401
                            // shows the server's body as the toast text.
                            if (statusCode == 403) {
                                handleTokenExpired();
                            } else if (statusCode == 401 || statusCode == 406) {
                                message = (statusCode == 406)?"Account already exists":apiResponse;
                            }
                            Log.i(getClass().getName(), "Sign up error : " + apiResponse);
                        }

                        showSignUpError(message);
                    }
                }
        ) {
            // Sends the inherited request headers with this request.
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // Gives the first attempt 30 seconds before Volley's default retry count and backoff
        // multiplier take over. The third-party request allows 60 seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);

        // The dialog is shown after the request is queued. Either listener or onStop hides it.
        showProgressDialog("Signing up...");
    }

    @Override
    protected void onStop() {
        // Hides the progress dialog when the activity is no longer visible, so it does not stay
        // attached to a stopped screen.
        super.onStop();
        hideProgressDialog();
    }

    /**
     * Opens the login screen without finishing this one, so pressing back there returns to
     * sign-up.
     */
    public void loginClick(final View view) {
        sendAnalyticsEvent("LoginBtn", null, false);
        sendTrackingEvent("LoginBtn", "Signup", prefs.getString("gid", null), null);

        startActivity(new Intent(SignUpActivity.this, ConsultLoginActivity.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Lets the user tap the icon at the right end of the password field to show or hide the text.
     * The view tag records the current state and starts as hide_pass, meaning masked. The code
     * reads getCompoundDrawables()[2], so the field needs a right-hand drawable from the layout.
     */
    private void setupPasswordToggle() {
        passwordInput.setTag(R.id.hide_pass);
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int right = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Treats a release as an icon tap when its raw X is at or beyond the field's
                    // right edge minus the width of the right drawable.
                    if(event.getRawX() >= (passwordInput.getRight() -
                            passwordInput.getCompoundDrawables()[right].getBounds().width())) {

                        // When the text is shown, this masks it again and puts back the show_pass
                        // icon. Otherwise it reveals the text and shows the hide_pass icon, so the
                        // icon always offers the opposite of the current state.
                        if(passwordInput.getTag().equals(R.id.show_pass)){
                            passwordInput.setTag(R.id.hide_pass);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.show_pass),
                                    null);
                            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        } else {
                            passwordInput.setTag(R.id.show_pass);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.hide_pass),
                                    null);
                            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }

                        // Consumes the release so it is not also handled as an ordinary tap in the
                        // text.
                        return true;
                    }
                }
                // Any other touch is left to the EditText, so typing and cursor placement keep
                // working.
                return false;
            }
        });
    }

    /**
     * Builds the body for a third-party account from the fields set earlier by the Facebook or
     * Google path, and posts it to the login endpoint. Both shown callers pass a null password;
     * JSONObject.put with a null value removes the key, so "password" is left out of the body. On
     * success, handleSignUpResponse does all the work, including hiding the dialog through
     * completeSignUp.
     */
    private void requestThirdPartySignUp(String userName, String password, final boolean thirdParty) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", userName);
            body.put("password", password);
            body.put("third_party", thirdParty);
            body.put("accessToken", accessToken);
            body.put("expiryDt", expiryDate);
            body.put("provider", provider);
            // The display name comes from the profile's status, which the Facebook callback or the
            // Google handler filled in.
            body.put("name", profile.getStatus());
        } catch (JSONException ex) {
            ex.printStackTrace();
            showSignUpError("Sign Up Failed");
        }

        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiUrls.loginUrl,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSignUpResponse(response, thirdParty);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();
                        String message = "Sign Up Failed";

                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            String apiResponse = new String(networkResponse.data);
                            // Unlike the email path, both 406 and 401 show the server's body as
                            // the toast text.
                            if (statusCode == 403) {
                                handleTokenExpired();
                            } else if (statusCode == 406 || statusCode == 401) {
                                message = apiResponse;
                            }
                            Log.i(getClass().getName(), "SignUp error : " + apiResponse);
                        }
                        showSignUpError(message);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // Allows 60 seconds for the first attempt, twice the email path's timeout, before the
        // default retries apply.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Swaps the first two slash-separated parts, turning month/day/year into day/month/year. For
     * example, "08/25/1990" becomes "25/08/1990". Input with fewer than three parts, such as
     * "08/25", causes an index error that is caught, and null is returned.
     */
    private String formatFacebookBirthday(final String birthday) {
        String[] parts = birthday.split("/");
        try {
            return parts[1] + "/" + parts[0] + "/" + parts[2];
        }
        catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Writes the session and the profile to "MyConsultPrefs". Optional values are written only
     * when non-null and non-empty, so older values under those keys stay otherwise. For
     * third-party sign-ups it also puts the name, birth date, age and gender into "CnsltRegPrefs"
     * for the registration steps.
     */
    private void saveSession(final boolean thirdParty) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sessId", sessionId);
        edit.putString("sessNm", sessionName);
        edit.putString("token", token);
        // serviceId is saved even when it is 0, so a missing service_id clears any earlier choice.
        edit.putInt("sv_id", serviceId);
        edit.putLong("uid", profile.getId());
        edit.putString("uNm", profile.getOrderId());
        edit.putString("uMail", profile.getCouponCode());
        if (profile.getTimestamp() != null)
            edit.putLong("cId", profile.getTimestamp());
        if (profile.getCurrency() != null && profile.getCurrency().length() > 0)
            edit.putString("uImg", profile.getCurrency());
        if (profile.getPaymentMode() != null && profile.getPaymentMode().length() > 0)
            edit.putString("uPh", profile.getPaymentMode());
        if (profile.getStatus() != null && profile.getStatus().length() > 0)
            edit.putString("uFNm", profile.getStatus());
        if (profile.getAmount() != null && profile.getAmount().length() > 0)
            edit.putString("rf_cd", profile.getAmount());

        if(thirdParty) {
            final SharedPreferences.Editor registrationEdit = getSharedPreferences("CnsltRegPrefs", Context.MODE_PRIVATE).edit();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(profile.getStatus())) {
                registrationEdit.putString("fNm", profile.getStatus());
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(profile.getReceiptUrl())) {
                registrationEdit.putString("dob", profile.getReceiptUrl());
                // calculateAge expects day/month/year, which both birthday formatters produce.
                registrationEdit.putInt("age", calculateAge(profile.getReceiptUrl()));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(profile.getRemarks())) {
                registrationEdit.putString("gen", profile.getRemarks());
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(profile.getCurrency())) {
                edit.putString("uImg", profile.getCurrency());
            }

            // Runs on a worker thread and uploads the picture once it downloads. The upload reads
            // "uid" and the session from prefs, so this editor stores them first.
            edit.apply();
            downloadProfilePicture(profile.getCurrency());

            registrationEdit.apply();
        }
        // Commits the session values when thirdParty is false; for third-party sign-ups they were
        // already applied above.
        edit.apply();
    }

    /**
     * Finishes a third-party sign-up after saveSession. It hides the dialog, sets the same
     * onboarding flag and notification default as finishSignUp (keyed by the profile id), starts
     * the registration service, reports successEvent, hides the keyboard and opens the next
     * screen. With serviceId 0 it opens ChooseServiceActivity and returns. Otherwise isRegistered
     * true opens the summary and false opens RegistrationActivityStep1.
     */
    private void completeSignUp(final boolean thirdParty, final boolean isRegistered) {
        hideProgressDialog();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shOnPr", false);
        editor.apply();

        SharedPreferences notifPrefs = getSharedPreferences("CnsltNotifPrefs", MODE_PRIVATE);
        if (!notifPrefs.contains(profile.getId().toString().concat("togl"))) {
            SharedPreferences.Editor notifEditor = notifPrefs.edit();
            notifEditor.putBoolean(profile.getId().toString().concat("togl"), true);
            notifEditor.apply();
        }

        new RegistrationReceiverStarter(this).startRegistrationService();

        sendAnalyticsEvent(successEvent, null, false);
        sendTrackingEvent(successEvent, "Signup", prefs.getString("gid", null), null);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any open soft keyboard before moving on, using the decor view's window token so
        // it works whichever field had focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (serviceId == 0) { // No Service Chosen
            startActivity(new Intent(SignUpActivity.this, ChooseServiceActivity.class));
            return;
        } else {
            if (isRegistered) {
                startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class)); // Open The Summary Page
            } else {
                startActivity(new Intent(SignUpActivity.this, RegistrationActivityStep1.class));
            }
        }

        // Only non-third-party sign-ups finish here. On the third-party path the activity stays
        // open, and the picture upload's success listener calls finish() instead.
        if (!thirdParty)
            finish();
    }

    /**
     Reverses the parts of a dash-separated date into a slash-separated one.
     **/
    private String formatGoogleBirthday(final String birthday) {
        // Example: "1990-08-25" splits into "1990", "08" and "25", and the method returns
        // "25/08/1990". Fewer than three parts lead to null through the caught index error.
        String[] parts = birthday.split("-");
        try {
            return parts[2] + "/" + parts[1] + "/" + parts[0];
        }
        catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Returns whole years between the given day/month/year date and now by flooring the
     * millisecond difference divided by 3.156E10. For example, a difference of 1.0E12 ms gives
     * 31.69, which becomes 31. Non-numeric parts throw NumberFormatException, and fewer than three
     * parts throw an index exception.
     */
    private int calculateAge(final String birthday) {
        Calendar dob = Calendar.getInstance();
        String[] parts = birthday.split("/");
        // Reads the day from parts[0], the month from parts[1] (Calendar counts months from 0) and
        // the year from parts[2].
        dob.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
        double diff = new Date().getTime() - dob.getTimeInMillis();
        return (int) Math.floor(diff / 3.156E10);
    }

    /**
     * Reads the login reply into the session fields and the profile, then runs saveSession
     * followed by completeSignUp, because completeSignUp relies on the saved values. Required keys
     * are read with getString or getLong, so a missing one ends in the failure toast. Optional
     * keys are checked with isNull and stored as null, or 0 for service_id.
     */
    private void handleSignUpResponse(final JSONObject response, final boolean thirdParty) {
        if (response != null) {
            try {
                token = response.getString("token");
                sessionName = response.getString("session_name");
                sessionId = response.getString("session_id");
                profile.setId(response.getLong("user_id"));
                profile.setCouponCode(response.getString("user_mail"));
                profile.setOrderId(response.getString("username"));
                profile.setTimestamp(response.isNull("counsellor_id")?null:response.getLong("counsellor_id"));
                profile.setPaymentMode(response.isNull("user_phone")?null:response.getString("user_phone"));
                profile.setAmount(response.isNull("ref_code")? null :response.getString("ref_code"));
                serviceId = response.isNull("service_id")? 0 :response.getInt("service_id");

                // Third-party sign-ups keep the image and name taken from the provider. Only other
                // replies take them from the server.
                if (!thirdParty) {
                    profile.setCurrency(response.isNull("user_image")?null:response.getString("user_image"));
                    profile.setStatus(response.isNull("name")?null:response.getString("name"));
                }

                // optBoolean gives false when "is_logged_in" is absent, which leads to
                // RegistrationActivityStep1 when a service is set.
                final boolean isRegistered = response.optBoolean("is_logged_in");

                saveSession(thirdParty);
                completeSignUp(thirdParty, isRegistered);
            } catch (JSONException ex) {
                showSignUpError("Sign Up Failed");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes sure the inherited Google API client exists, then wires the custom button. Each click
     * signs out of Google first, so the account chooser appears again instead of reusing the last
     * account. The request code 9001 must match the case in onActivityResult.
     */
    private void setupGoogleSignIn(){
        if (getGoogleApiClient() == null){
            initFitnessApi();
        }

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent("GooglePlusSignUpInit", null, false);
                sendTrackingEvent("GooglePlusSignUpInit", "Signup", prefs.getString("gid", null), null);
                if (getGoogleApiClient() != null) {
                    Auth.GoogleSignInApi.signOut(getGoogleApiClient());
                }
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent((getGoogleApiClient()));
                startActivityForResult(signInIntent, 9001);
            }
        });
    }

    /**
     * Logs out any existing Facebook session so the button always starts a fresh login, and asks
     * for profile, email, birthday and friends permissions. After a successful login a Graph "me"
     * request fetches the profile, and its callback starts the third-party request with the email
     * as the username.
     */
    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logOut();

        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                sendAnalyticsEvent("FacebookSignUpInit", null, false);
                sendTrackingEvent("FacebookSignUpInit", "Signup", prefs.getString("gid", null), null);
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                showProgressDialog("Authenticating...");

                                // Builds the large picture URL from the Graph base URL and the
                                // user id. saveSession later downloads and uploads this picture.
                                String profilePicUrl = ApiUrls.facebookGraphUrl + object.optString("id") + "/picture?type=large";
                                String birthday = object.optString("birthday");
                                String email = object.optString("email");
                                String gender = object.optString("gender");

                                profile.setStatus(object.optString("name"));
                                profile.setCouponCode(email);
                                // optString returns an empty string for missing fields, so the
                                // length checks turn missing values into null. For example, a
                                // gender of "male" is stored as "Male".
                                profile.setReceiptUrl((birthday == null || birthday.length() == 0) ? null : formatFacebookBirthday(birthday));
                                profile.setRemarks((gender == null || gender.length() == 0) ? null : gender.substring(0, 1).toUpperCase() + gender.substring(1));
                                profile.setCurrency(profilePicUrl);

                                accessToken = loginResult.getAccessToken().getToken();
                                // Uses a fixed English locale, so day and month names do not
                                // follow the device language.
                                expiryDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                                        .format(loginResult.getAccessToken().getExpires());

                                // successEvent and provider are set before the request starts,
                                // because requestThirdPartySignUp and completeSignUp read them.
                                successEvent = "FacebookSignUpSuccess";
                                provider = "facebook";

                                requestThirdPartySignUp(email, null, true);
                            }
                        }
                );

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender, birthday");
                // executeAsync runs the Graph call off the main thread and delivers onCompleted on
                // the main thread.
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Clears the half-started Facebook session so the next tap begins a new login.
                LoginManager.getInstance().logOut();
                sendAnalyticsEvent("FacebookSignUpCancel", null, false);
                sendTrackingEvent("FacebookSignUpCancel", "Signup", prefs.getString("gid", null), null);
            }

            @Override
            public void onError(FacebookException exception) {
                // Only reports the error; no dialog was shown yet, so there is nothing to hide.
                sendAnalyticsEvent("FacebookSignUpError", null, false);
                sendTrackingEvent("FacebookSignUpError", "Signup", prefs.getString("gid", null), null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resCode, Intent data){
        super.onActivityResult(requestCode, resCode, data);
        if (resCode == RESULT_OK) {
            switch (requestCode) {
                case 9001:
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleGoogleSignInResult(result);
                    break;
                case 64206: // Facebook login request code
                    facebookCallbackManager.onActivityResult(requestCode, resCode, data);
                    break;
            }
        }
    }

    /**
     * Continues only when sign-in succeeded and the Plus API is connected; otherwise it returns
     * without feedback. It fills in the profile from the Google account and Plus person, then gets
     * the GET_ACCOUNTS permission if needed before fetching a token.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            if (getGoogleApiClient().hasConnectedApi(Plus.API)) {
                showProgressDialog("Authenticating...");

                final Person person = Plus.PeopleApi.getCurrentPerson(getGoogleApiClient());
                final GoogleSignInAccount account = result.getSignInAccount();

                googleId = account.getId();

                // Update profile photo
                Uri profilePicUrl = account.getPhotoUrl();
                if (profilePicUrl != null)
                    profile.setCurrency(profilePicUrl.getScheme() + "://" + profilePicUrl.getHost() + profilePicUrl.getPath());

                if (person != null) {
                    String birthday = person.getBirthday();

                    profile.setReceiptUrl((birthday == null)? null:formatGoogleBirthday(birthday));
                    profile.setStatus(person.getDisplayName());
                    // Genders other than male and female leave the gender unchanged.
                    switch(person.getGender()) {
                        case Person.Gender.MALE:
                            profile.setRemarks("Male");
                            break;
                        case Person.Gender.FEMALE:
                            profile.setRemarks("Female");
                            break;
                    }
                }

                successEvent = "GooglePlusSignUpSuccess";

                // From Android M onward, GET_ACCOUNTS has to be granted at run time before
                // GoogleTokenTask can read the account name; older versions grant it at install
                // and go straight to the token.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
                    if(hasPermission == PackageManager.PERMISSION_GRANTED) {
                        fetchGoogleToken();
                    } else if(!shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS)) {
                        final AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.setMessage("Please provide access to your account information in order to login through Google. " +
                                "You can give permission by going to -\n\n" +
                                "Settings->Apps->Wellness Desk->Permissions\n\n" +
                                "and then enable the Contacts option.\n" +
                                "Otherwise you can also use Email or Facebook for login/signup");
                        dialog.setTitle("Request Permission");
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                hideProgressDialog();
                                requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, 9020);
                            }
                        });

                        dialog.show();
                    } else {
                        requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, 9020);
                    }
                }
                else{
                    fetchGoogleToken();
                }
            }
        }
    }

    /**
     * Runs the token fetch on a worker thread, because GoogleAuthUtil.getToken blocks and may not
     * be called on the main thread.
     */
    private void fetchGoogleToken(){
        new GoogleTokenTask().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 9020: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchGoogleToken();
                } else {
                    Toast.makeText(getApplicationContext(), "Cannot login unless permission is granted", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Starts the download on a worker thread. The upload that follows reads "uid" from prefs,
     * which saveSession applied before this call.
     */
    private void downloadProfilePicture(final String url) {
        new ProfilePictureTask().execute(url);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, Base64-encodes it and posts it with the user
     * id from prefs, defaulting to 0 if "uid" is missing. The file name is the current time in
     * milliseconds, such as "123456.jpg" under "/pictures/". This method is called from the
     * download task's worker thread, but Volley delivers both listeners on the main thread, so the
     * avatar update and finish() run there.
     */
    private void uploadProfilePicture(final Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String targetUri = "/pictures/" + fileName;

        JSONObject body = new JSONObject();
        try {
            body.put("file", encodedImage);
            body.put("filename", fileName);
            body.put("target_uri", targetUri);
            body.put("filemime", "image/jpeg");
            body.put("filesize", imageBytes.length);
            body.put("user_id", prefs.getLong("uid", 0L));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiUrls.userPictureUrl,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // The header avatars are updated only when the inherited first avatar
                            // view exists; the second is assumed to exist alongside it.
                            if (headerAvatarOne != null) {
                                headerAvatarOne.setImageBitmap(bitmap);
                                headerAvatarTwo.setImageBitmap(bitmap);
                            }
                            // Closes the sign-up screen that completeSignUp left open on the
                            // third-party path.
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = "Could not update the picture.Please try later!";

                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            String apiResponse = new String(networkResponse.data);
                            int statusCode = networkResponse.statusCode;
                            if (statusCode == 403) {
                                handleTokenExpired();
                            } else if (statusCode == 406 || statusCode == 401) {
                                message = apiResponse;
                            }
                            Log.i(getClass().getName(), "User picture error: " + apiResponse);
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Downloads the image at the given URL, decodes it and uploads it, all within doInBackground.
     * The stream is closed in the finally block whether or not the decode succeeds.
     */
    class ProfilePictureTask extends AsyncTask<String, Void, Object> {

        @Override
        protected Object doInBackground(String[] params) {
            return downloadImage(params);
        }

        protected Object downloadImage(String[] params) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new URL(params[0]).openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, and nothing is uploaded
                // then.
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null)
                    uploadProfilePicture(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Gets an OAuth token for the signed-in Google account on a worker thread, then starts the
     * third-party request on the main thread. On an IO or auth failure the exception is logged,
     * and accessToken keeps whatever value it already had.
     */
    class GoogleTokenTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Reads the account name through the Plus API; this is why GET_ACCOUNTS is
                // requested first.
                String email = Plus.AccountApi.getAccountName(getGoogleApiClient());
                String scope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me";
                accessToken = GoogleAuthUtil.getToken(SignUpActivity.this, email, scope);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread. The request uses googleId as the username and
            // the accessToken field as it stands.
            provider = "google";
            requestThirdPartySignUp(googleId, null, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_consult, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without changes, so the menu is shown as inflated.
        return true;
    }
}
