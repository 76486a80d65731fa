/*
 * Runs the login screen, which signs a user in by email and password, Facebook or Google, and also
 * holds a forgot-password form. Each login path fills the shared userProfile and the token fields,
 * then calls sendLoginRequest, which posts to the login endpoint. handleLoginResponse copies the
 * reply into the profile, saveSession writes it to shared preferences, and navigateAfterLogin
 * picks the next screen. For Facebook and Google logins it also stores name, date of birth, age
 * and gender in a second preferences file, and downloads the provider's picture to upload it again
 * as base64 JPEG. The forgot-password form only changes which views are visible, and it is undone
 * by inflating the layout again and rebinding every view and listener.
 */
package hk.torratix.consult.user;

import android.Manifest;
import android.app.Activity;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
import hk.torratix.consult.onboarding.OnBoardingFragmentActivity;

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
 * Builds on ConsultBaseActivity, which supplies the progress dialog, the analytics and tracking
 * calls, the request headers, the Google API client, handleTokenExpired and the header avatar
 * views used here.
 */
public class ConsultLoginActivity extends ConsultBaseActivity {

    /**
     * These view references are reassigned each time the layout is inflated again, in
     * onBackPressed and in the reset-success dialog, so listeners must be attached to the new
     * instances after that.
     */
    private EditText emailInput,passwordInput;
    private Button loginButton,submitButton;
    private TextView forgotPwdText,forgotPwdLink;
    private LinearLayout signUpLayout, socialButtonLayout;
    private RelativeLayout googleSignInLayout;
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private ActionBar actionBar;
    /**
     * sendLoginRequest reads accessToken, tokenExpiry and provider from these fields rather than
     * from parameters, so each social path sets them before it calls sendLoginRequest; loginEvent
     * is read later by navigateAfterLogin for analytics.
     */
    private String googleEmail,accessToken,provider,tokenExpiry,authToken, sessionId, sessionName,loginEvent;
    private SharedPreferences consultPrefs;
    /**
     * Set true when a login request is queued and false again in showLoginError or
     * navigateAfterLogin; it is carried across activity recreation through onSaveInstanceState.
     */
    private boolean loginPending;
    /**
     * Holds 0 when the server sends a null service_id, and navigateAfterLogin sends a user with 0
     * to ChooseServiceActivity.
     */
    private int serviceId;
    /**
     * A Transaction used as the profile holder: status holds the display name, couponCode the
     * email, receiptUrl the birth date as dd/mm/yyyy, remarks the gender, currency the image URL,
     * id the user id, orderId the username, timestamp the counsellor id, paymentMode the phone and
     * amount the ref code.
     */
    private Transaction userProfile = new Transaction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, because the layout being inflated contains the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_consult_login);
        setupToolbar();
        // restore pending login flag on orientation change
        if (savedInstanceState != null) {
            loginPending = savedInstanceState.getBoolean("login_pending");
        }
        // initiate shared preferences
        consultPrefs = this.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        // grab resources for future manipulation
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        submitButton = (Button) findViewById(R.id.btn_submit);
        forgotPwdText = (TextView) findViewById(R.id.fgt_pwd_text);
        forgotPwdLink = (TextView) findViewById(R.id.link_fgt_pwd);
        signUpLayout = (LinearLayout) findViewById(R.id.sign_up_layout);
        socialButtonLayout = (LinearLayout) findViewById(R.id.social_btn_layout);
        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        googleSignInLayout = (RelativeLayout) findViewById(R.id.sign_in_button);
        // facebook login
        setupFacebookLogin();
        // google sign-in
        setupGoogleSignIn();
        // password visibility toggle
        setupPasswordToggle();
        // The screen view is reported once per creation, not again when the layout is reinflated.
        sendAnalyticsEvent("Login",null,false);
        trackScreenView("Login");
    }

    /**
     * Creates the Google API client through initFitnessApi when none exists yet; the click handler
     * starts the sign-in intent, and the result comes back through onActivityResult.
     */
    private void setupGoogleSignIn(){
        if (getGoogleApiClient() == null){
            initFitnessApi();
        }
        googleSignInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent("GooglePlusLoginInit",null,false);
                sendTrackingEvent("GooglePlusLoginInit","Login",consultPrefs.getString("gid",null),null);
                if (getGoogleApiClient() != null){
                    // Clears the previously signed-in Google account before the new sign-in intent
                    // is built.
                    Auth.GoogleSignInApi.signOut(getGoogleApiClient());
                }
                Intent googleIntent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
                // Request code 9001 must match the case in onActivityResult that hands the result
                // to handleGoogleSignIn.
                startActivityForResult(googleIntent, 9001);
            }
        });
    }

    /**
     * On success a Graph "me" request fetches the profile, and its callback fills userProfile and
     * the token fields, then logs in with the Facebook email as username and no password.
     */
    private void setupFacebookLogin(){
        // facebook api
        callbackManager = CallbackManager.Factory.create();
        // Any cached session is logged out first, so each tap goes through the full login.
        LoginManager.getInstance().logOut(); // try logging out any existing logged in sessions
        // The email permission is needed because the Facebook email becomes the login username
        // sent to the server.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendAnalyticsEvent("FacebookLoginInit",null,false);
                sendTrackingEvent("FacebookLoginInit","Login",consultPrefs.getString("gid",null),null);
                // The callback runs later on completion of the Graph request, which is why the
                // progress dialog is shown only inside it.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        showProgressDialog("Authenticating...");
                        String facebookId = object.optString("id"); // user FB id
                        // The picture URL is built from the Facebook id, ApiUrls.facebookGraphUrl
                        // + id + "/picture?type=large", and is stored in currency for the upload
                        // after login.
                        String userImgUrl = ApiUrls.facebookGraphUrl + facebookId + "/picture?type=large";
                        // optString returns an empty string for a missing key, so a missing
                        // birthday gives a null date of birth; otherwise convertSlashDate swaps
                        // the first two parts, turning "AA/BB/CCCC" into "BB/AA/CCCC".
                        String fbBirthday = object.optString("birthday");
                        String fbEmail = object.optString("email"); // user Email ID
                        String fbGender = object.optString("gender"); // user Gender
                        // The Facebook display name is also sent to the server as "name" in the
                        // login payload.
                        userProfile.setStatus(object.optString("name")); // user Name
                        userProfile.setCouponCode(fbEmail);
                        // set user dob
                        userProfile.setReceiptUrl((fbBirthday == null || fbBirthday.length() == 0) ? null : convertSlashDate(fbBirthday));
                        // set user gender
                        try {
                            // Capitalises the first letter, so "male" becomes "Male"; a missing
                            // gender comes back empty, substring then throws, and the catch leaves
                            // remarks unchanged.
                            userProfile.setRemarks((fbGender == null) ? null : fbGender.substring(0, 1).toUpperCase() + fbGender.substring(1));
                        }catch (StringIndexOutOfBoundsException e){
                        }
                        userProfile.setCurrency(userImgUrl);
                        // grab access token and expiry
                        accessToken = loginResult.getAccessToken().getToken();
                        // Uses a fixed English locale, so day and month names do not follow the
                        // device language.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        // Formats the expiry as day name, day, month, year, time and zone, using
                        // the device's default time zone.
                        tokenExpiry = dateFormat.format(loginResult.getAccessToken().getExpires());
                        loginEvent = "FacebookLoginSuccess";
                        provider = "facebook";
                        // send login request
                        sendLoginRequest(fbEmail,null,true);
                    }
                });
                Bundle parameters = new Bundle();
                // These are the Graph fields whose values the callback above reads.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                // Returns at once; the login itself continues in onCompleted.
                request.executeAsync();
            }
            @Override
            public void onCancel() {
                // Logs out so the next tap starts a clean Facebook login.
                LoginManager.getInstance().logOut();
                sendAnalyticsEvent("FacebookLoginCancel",null,false);
                sendTrackingEvent("FacebookLoginCancel","Login",consultPrefs.getString("gid",null),null);
            }
            @Override
            public void onError(FacebookException error) {
                // Only analytics are sent; the user sees no message here.
                sendAnalyticsEvent("FacebookLoginError",null,false);
                sendTrackingEvent("FacebookLoginError","Login",consultPrefs.getString("gid",null),null);
            }
        });
    }

    /**
     * The tag records the state, R.id.hide_pass when masked and R.id.show_pass when visible, and a
     * tap on the right-hand drawable flips both the tag and the drawable.
     */
    private void setupPasswordToggle(){
        // set tag
        passwordInput.setTag(R.id.hide_pass);
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    // touch on the right drawable
                    if (event.getRawX() >= passwordInput.getRight() - passwordInput.getCompoundDrawables()[2].getBounds().width()) {
                        // When the text is shown, tapping masks it and shows the show_pass icon;
                        // otherwise it reveals the text and shows the hide_pass icon.
                        if (passwordInput.getTag().equals(R.id.show_pass)){
                            // hide password
                            passwordInput.setTag(R.id.hide_pass);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(getApplicationContext(),R.drawable.show_pass),null);
                            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }else{
                            // show password
                            passwordInput.setTag(R.id.show_pass);
                            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(getApplicationContext(),R.drawable.hide_pass),null);
                            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                        // Consumes only taps on the icon; other touches return false so normal
                        // cursor handling and typing still work.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; it opens sign-up with no transition
     * animation.
     */
    public void signUp(View v){
        sendAnalyticsEvent("SignUpBtn",null,false);
        sendTrackingEvent("SignUpBtn","Signup",consultPrefs.getString("gid",null),null);
        startActivity(new Intent(this, SignUpActivity.class));
        overridePendingTransition(0,0);
    }

    /**
     * Disables the button so a second tap cannot queue another request; showLoginError or
     * navigateAfterLogin enables it again.
     */
    public void login(View v) {
        // validateForm only validates the fields. On failure it passes null, so no toast
        // appears; only the field errors are shown.
        if(!validateForm()){
            showLoginError(null);
            return;
        }
        // disable login button
        loginButton.setEnabled(false);
        // show progress dialog
        showProgressDialog("Authenticating...");
        // login
        String username = emailInput.getText().toString().trim();
        // The password is trimmed too, so leading and trailing spaces are never sent.
        String password = passwordInput.getText().toString().trim();
        sendAnalyticsEvent("LoginInit",null,false);
        sendTrackingEvent("LoginInit","Login",consultPrefs.getString("gid",null),null);
        loginEvent = "LoginSuccess";
        // An email login passes thirdParty false, which later lets the server's name and image
        // replace the profile values.
        sendLoginRequest(username, password,false);
    }

    /**
     * Switches the same layout into reset mode by hiding the login controls and showing
     * submitButton; onBackPressed treats a visible submitButton as the sign that this mode is on.
     */
    public void forgotPwd(View v){
        // initiate forgot password flow
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("FORGOT PASSWORD?");
        }
        passwordInput.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        forgotPwdText.setVisibility(View.VISIBLE);
        forgotPwdLink.setVisibility(View.GONE);
        signUpLayout.setVisibility(View.GONE);
        socialButtonLayout.setVisibility(View.GONE);
        findViewById(R.id.acl_or_layout).setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        sendAnalyticsEvent("FgtPwdInit",null,false);
        sendTrackingEvent("FgtPwdInit","FgtPwd",consultPrefs.getString("gid",null),null);
    }

    /**
     * Applies the same email check as validateForm before requesting a reset.
     */
    public void submitEmail(View v){
        final String email = emailInput.getText().toString().trim();
        if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            sendAnalyticsEvent("FgtPwd",null,false);
            sendTrackingEvent("FgtPwdEmailSubmit","FgtPwd",consultPrefs.getString("gid",null),null);
            requestPasswordReset(email);
        } else {
            emailInput.setError("Enter a valid email address");
        }
    }

    /**
     * The back arrow calls onBackPressed, so it either leaves reset mode or opens onboarding.
     */
    @Override
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsEvent("LoginBackPress",null,false);
                    sendTrackingEvent("LoginBackPress","Login",consultPrefs.getString("gid",null),null);
                    onBackPressed();
                }
            });
            actionBar.setTitle("LOGIN");
        }
    }

    /**
     * With org.json, put with a null value drops the key, so an email login omits accessToken,
     * expiryDt and provider unless a social path set them earlier, and a social login omits the
     * password.
     */
    private void sendLoginRequest(String u, String pass, final boolean thirdParty) {
        // prepare json obj
        JSONObject loginParams = new JSONObject();
        try {
            loginParams.put("username", u);
            loginParams.put("password", pass);
            loginParams.put("third_party", thirdParty);
            loginParams.put("accessToken", accessToken);
            loginParams.put("expiryDt", tokenExpiry);
            loginParams.put("provider", provider);
            loginParams.put("name", userProfile.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
            showLoginError("Login Failed");
        }

        // Uses the app-wide Volley queue held by the ParseInit application.
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

        // Marked pending only once the payload is built, just before the request is queued.
        loginPending = true;

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(JsonObjectRequest.Method.POST, ApiUrls.loginUrl, loginParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // handle response
                                handleLoginResponse(response, thirdParty);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A 403 calls handleTokenExpired and still shows the generic
                                // message; a 406 or 401 shows the server's response body as the
                                // toast text.
                                String errMsg = "Login Failed";
                                if (error.networkResponse != null) {
                                    int httpCd = error.networkResponse.statusCode;
                                    // The body bytes are decoded with the platform default
                                    // charset.
                                    String errorBody = new String(error.networkResponse.data);
                                    if (httpCd == 403) {
                                        handleTokenExpired();
                                    } else if (httpCd == 406 || httpCd == 401) {
                                        errMsg = errorBody;
                                    }
                                    Log.i(this.getClass().getName(), "Login error : " + errorBody);
                                }
                                showLoginError(errMsg);
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Supplies the shared request headers from the base activity.
                        return getRequestHeaders();
                    }
                };

        // Volley grows the timeout by timeout times multiplier on each retry, so with 60000 ms,
        // one retry and multiplier 1 the retry waits 120000 ms, up to about 180 s in all.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000,
                1,1);

        jsonObjectRequest.setRetryPolicy(retryPolicy);
        // add to request queue
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Turns "AA/BB/CCCC" into "BB/AA/CCCC"; input with fewer than three slash-separated parts
     * gives null.
     */
    private String convertSlashDate(String strDt){
        String data[] = strDt.split("/");
        String dateDayFirst = null;
        try {
            dateDayFirst = data[1]+"/"+data[0]+"/"+data[2];
        } catch (IndexOutOfBoundsException e) {
        }
        return dateDayFirst;
    }

    /**
     * Reorders "Y-M-D" into "D/M/Y"; input with fewer than three dash-separated parts gives null.
     */
    private String convertDashDate(String strDt){
        String data[] = strDt.split("-");
        String dateDayFirst = null;
        try {
            dateDayFirst = data[2]+"/"+data[1]+"/"+data[0];
        } catch (IndexOutOfBoundsException e) {
        }
        return dateDayFirst;
    }

    /**
     * Expects dd/mm/yyyy and throws if the string lacks three numeric parts; saveSession calls it
     * only with a non-blank date.
     */
    private int computeAge(String dobStrDate) {
        Calendar dob = Calendar.getInstance();
        String[] chnDob = dobStrDate.split("/");
        // dd/mm/yyyy
        dob.set(Integer.parseInt(chnDob[2]),Integer.parseInt(chnDob[1])-1,Integer.parseInt(chnDob[0]));

        Date today = new Date();

        long diff = today.getTime() - dob.getTime().getTime();
        double msInYear = 3.156e+10; // ms in a year on average
        // Whole years by floor division: a difference of 1e12 ms gives 1e12 / 3.156e10 = 31.69, so
        // 31.
        return (int) Math.floor(diff / msInYear);
    }

    /**
     * Required keys are token, session_name, session_id, user_id, user_mail and username; if any
     * is missing getString throws and the catch shows "Login Failed". A null response is ignored.
     */
    private void handleLoginResponse(JSONObject response,boolean thirdParty) {
        if (response != null) {
            // handle login response
            try {
                authToken = response.getString("token");
                sessionName = response.getString("session_name");
                sessionId = response.getString("session_id");
                // Optional keys are checked with isNull first so a JSON null maps to 0 or null
                // instead of throwing.
                serviceId = response.isNull("service_id") ? 0 : response.getInt("service_id");
                userProfile.setId(response.getLong("user_id"));
                userProfile.setCouponCode(response.getString("user_mail"));
                userProfile.setOrderId(response.getString("username"));
                userProfile.setTimestamp(response.isNull("counsellor_id") ? null : response.getLong("counsellor_id"));
                userProfile.setPaymentMode(response.isNull("user_phone") ? null : response.getString("user_phone"));
                userProfile.setAmount(response.isNull("ref_code") ? null : response.getString("ref_code"));
                // Only email logins take the server's image and name; social logins keep the
                // values from the provider.
                if (!thirdParty) {
                    userProfile.setCurrency(response.isNull("user_image") ? null : response.getString("user_image"));
                    userProfile.setStatus(response.isNull("name") ? null : response.getString("name"));
                }
                // optBoolean gives false when the key is absent, which routes the user to the
                // registration flow.
                boolean isUserLoggedIn = response.optBoolean("is_logged_in");
                // save session
                saveSession(thirdParty);
                // analytics, tracking, notification, onboarding
                navigateAfterLogin(thirdParty, isUserLoggedIn);
            } catch (JSONException e) {
                showLoginError("Login Failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the email under the key "name", without the custom headers that the login request
     * adds.
     */
    private void requestPasswordReset(final String email){
        // instantiate the request queue
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

        JSONObject result = new JSONObject();
        try {
            result.put("name", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(JsonObjectRequest.Method.POST, ApiUrls.REQUEST_PASSWORD_URL, result,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    hideProgressDialog();
                                    boolean status = false;
                                    try {
                                        // A false status shows a toast; a missing status key is
                                        // only logged.
                                        status = response.getBoolean("status");
                                        if (status){
                                            // password request successful.show dialog saying email sent successfully
                                            showResetSuccessDialog(email);
                                        }else{
                                            Toast.makeText(getApplicationContext(), "Request for new password failed", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                String errMsg = "Something unexpected occurred";
                                if (error.networkResponse != null) {
                                    int httpCd = error.networkResponse.statusCode;
                                    String errorBody = new String(error.networkResponse.data);
                                    // A 406 is reported to the user as an unregistered email, and
                                    // a 401 shows the server's body.
                                    if (httpCd == 403) {
                                        handleTokenExpired();
                                    } else if (httpCd == 406) {
                                        errMsg = email + " is not registered with us";
                                    }else if (httpCd == 401){
                                        errMsg = errorBody;
                                    }
                                    Log.i(this.getClass().getName(), "Forgot password error : " + errorBody);
                                }
                                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
        // A 30 s timeout with zero retries, so the reset request is sent once.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                0,
                0);

        jsonObjectRequest.setRetryPolicy(retryPolicy);

        // add to request queue
        requestQueue.add(jsonObjectRequest);
        // Volley delivers callbacks on the main thread, so the dialog is up before either listener
        // can hide it.
        showProgressDialog("Requesting server for new password...");
    }

    /**
     * The OK button rebuilds the login layout and rebinds everything, as onBackPressed does,
     * because setContentView replaces every view that the fields pointed to.
     */
    private void showResetSuccessDialog(String user){
        final AlertDialog successAlert = new AlertDialog.Builder(this).create();
        successAlert.setMessage("Password reset link has been sent to your email \""+user+"\". Please follow the instructions and login again.");
        successAlert.setTitle("Email send successfully");
        successAlert.setCancelable(true);
        successAlert.setCanceledOnTouchOutside(true);
        successAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // launch login screen
                setContentView(R.layout.activity_consult_login);
                setupToolbar();
                emailInput = (EditText) findViewById(R.id.input_email);
                passwordInput = (EditText) findViewById(R.id.input_password);
                loginButton = (Button) findViewById(R.id.btn_login);
                submitButton = (Button) findViewById(R.id.btn_submit);
                forgotPwdText = (TextView) findViewById(R.id.fgt_pwd_text);
                forgotPwdLink = (TextView) findViewById(R.id.link_fgt_pwd);
                signUpLayout = (LinearLayout) findViewById(R.id.sign_up_layout);
                socialButtonLayout = (LinearLayout) findViewById(R.id.social_btn_layout);
                facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
                googleSignInLayout = (RelativeLayout) findViewById(R.id.sign_in_button);
                setupFacebookLogin();
                setupGoogleSignIn();
                setupPasswordToggle();
                successAlert.dismiss();
            }
        });
        successAlert.show();
    }

    /**
     * Session values always go to MyConsultPrefs; optional values are written only when non-empty,
     * so a stored value for that key stays when the server sends none.
     */
    private void saveSession(boolean is3rd){
        SharedPreferences.Editor editor = consultPrefs.edit();
        editor.putString("sessId",sessionId);
        editor.putString("sessNm",sessionName);
        editor.putString("token",authToken);
        editor.putInt("sv_id",serviceId);
        editor.putLong("uid", userProfile.getId());
        editor.putString("uNm", userProfile.getOrderId());
        editor.putString("uMail", userProfile.getCouponCode());
        if (userProfile.getTimestamp() != null){
            editor.putLong("cId",userProfile.getTimestamp());
        }
        if (userProfile.getCurrency() != null && userProfile.getCurrency().length() > 0){
            editor.putString("uImg",userProfile.getCurrency());
        }
        if (userProfile.getPaymentMode() != null && userProfile.getPaymentMode().length() > 0){
            editor.putString("uPh",userProfile.getPaymentMode());
        }
        if (userProfile.getStatus() != null && userProfile.getStatus().length() > 0) {
            editor.putString("uFNm",userProfile.getStatus());
        }
        if (userProfile.getAmount() != null && userProfile.getAmount().length() > 0){
            editor.putString("rf_cd",userProfile.getAmount());
        }
        if (is3rd){
            // Facebook and Google logins also record name, date of birth, derived age and gender
            // in CnsltRegPrefs.
            SharedPreferences regPrefs = this.getSharedPreferences("CnsltRegPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor regEditor = regPrefs.edit();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(userProfile.getStatus())){
                regEditor.putString("fNm",userProfile.getStatus());
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(userProfile.getReceiptUrl())){
                regEditor.putString("dob", userProfile.getReceiptUrl());
                // The birth date is dd/mm/yyyy here, which is the form computeAge parses.
                regEditor.putInt("age",computeAge(userProfile.getReceiptUrl()));
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(userProfile.getRemarks())) {
                regEditor.putString("gen", userProfile.getRemarks());
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(userProfile.getCurrency())) {
                editor.putString("uImg", userProfile.getCurrency());
            }
            // The upload sends the session, so it is stored before the download starts.
            editor.apply();
            // The download runs on a background thread and then calls uploadPicture.
            loadProfileImage(userProfile.getCurrency());
            regEditor.apply();
        }
        editor.apply();
    }

    /**
     * Resets the in-flight state, writes the onboarding flag and the default notification toggle,
     * starts the registration service and sends analytics, then picks the next screen by serviceId
     * and isUserLoggedIn.
     */
    private void navigateAfterLogin(boolean is3rd, boolean isUserLoggedIn){
        // set boolean flags
        loginButton.setEnabled(true);
        loginPending = false;
        hideProgressDialog();
        // set showOnboarding to false
        SharedPreferences.Editor sharedPrefEditor = consultPrefs.edit();
        sharedPrefEditor.putBoolean("shOnPr",false);
        sharedPrefEditor.apply();
        SharedPreferences notifSettings = this.getSharedPreferences("CnsltNotifPrefs", Context.MODE_PRIVATE);
        // The toggle key is the user id followed by "togl", so user 42 uses "42togl"; it is
        // written only when absent, so an earlier choice is kept.
        if (!notifSettings.contains(userProfile.getId().toString().concat("togl"))){
            // make sure toggle is checked
            SharedPreferences.Editor sharedPrefNotif = notifSettings.edit();
            sharedPrefNotif.putBoolean(userProfile.getId().toString().concat("togl"), true);
            sharedPrefNotif.apply();
        }
        new RegistrationReceiverStarter(this).startRegistrationService();
        // analytics
        sendAnalyticsEvent(loginEvent,null,false);
        sendTrackingEvent(loginEvent,"Login",consultPrefs.getString("gid",null),null);
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor view's window token closes whatever keyboard is open, whichever field had
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // the service id not set, need to chose service
        if (serviceId == 0){
            startActivity(new Intent(this,ChooseServiceActivity.class));
            return;
        }
        // service id set. check if user logged in
        if (isUserLoggedIn){
            // user already logged in, go to main dashboard
            startActivity(new Intent(this,RevampedSummaryActivity.class));
        }else{
            // user not yet logged in, go to registration flow
            startActivity(new Intent(this,RegistrationActivityStep1.class));
        }
        // keep this activity for third-party logins
        if (!is3rd){
            // For social logins the activity stays open, and the success listener in uploadPicture
            // later calls finish.
            finish();
        }
    }

    /**
     * A null message skips the toast but still re-enables the button, clears loginPending, hides
     * the dialog and reports the failure.
     */
    private void showLoginError(String errorTxt) {
        if (errorTxt != null){
            Toast.makeText(getBaseContext(), errorTxt, Toast.LENGTH_LONG).show();
        }
        loginButton.setEnabled(true);
        loginPending = false;
        hideProgressDialog();
        sendAnalyticsEvent("LoginFailed",null,false);
        sendTrackingEvent("LoginFailed","Login",consultPrefs.getString("gid",null),null);
    }

    /**
     * Both fields are checked every time so both errors can show together; a field that passes has
     * its earlier error cleared.
     */
    private boolean validateForm() {
        boolean valid = true;
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Enter a valid email address");
            valid = false;
        } else {
            emailInput.setError(null);
        }
        if (password.isEmpty()){
            passwordInput.setError("Password cannot be blank");
            valid = false;
        } else {
            passwordInput.setError(null);
        }
        return valid;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps loginPending across configuration changes; onCreate reads it back.
        outState.putBoolean("login_pending", loginPending);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the progress dialog when the activity is no longer visible.
        hideProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // A visible submit button means reset mode is on, so back restores the login layout
        // instead of leaving.
        if (submitButton.isShown()){
            setContentView(R.layout.activity_consult_login);
            setupToolbar();
            emailInput = (EditText) findViewById(R.id.input_email);
            passwordInput = (EditText) findViewById(R.id.input_password);
            loginButton = (Button) findViewById(R.id.btn_login);
            submitButton = (Button) findViewById(R.id.btn_submit);
            forgotPwdText = (TextView) findViewById(R.id.fgt_pwd_text);
            forgotPwdLink = (TextView) findViewById(R.id.link_fgt_pwd);
            signUpLayout = (LinearLayout) findViewById(R.id.sign_up_layout);
            socialButtonLayout = (LinearLayout) findViewById(R.id.social_btn_layout);
            facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
            googleSignInLayout = (RelativeLayout) findViewById(R.id.sign_in_button);
            setupFacebookLogin();
            setupGoogleSignIn();
            setupPasswordToggle();
            return;
        }
        // Otherwise it opens onboarding with the ldOnbor extra and does not call super, so this
        // activity is not finished here.
        Intent intent = new Intent(this,OnBoardingFragmentActivity.class);
        intent.putExtra("ldOnbor",true);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are not handled at all, for Google or Facebook.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9001:
                    // grab signin intent
                    showProgressDialog("Authenticating...");
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleGoogleSignIn(result);
                    break;
                // This request code is forwarded to the Facebook callbackManager, which then
                // invokes the callbacks registered in setupFacebookLogin.
                case 64206:
                    callbackManager.onActivityResult(requestCode,resultCode,data);
                    break;
            }
        }
    }

    private void handleGoogleSignIn(GoogleSignInResult result) {
        // Needs both a successful sign-in and a connected Plus API, since the birthday, name and
        // gender come from the Plus person.
        if (result.isSuccess() && getGoogleApiClient().hasConnectedApi(Plus.API)){
            Person person = Plus.PeopleApi.getCurrentPerson(getGoogleApiClient());
            // set instance vars
            GoogleSignInAccount acct = result.getSignInAccount();
            googleEmail = acct.getEmail();
            // set profile img url
            Uri pImg = acct.getPhotoUrl();
            if (pImg != null)
                userProfile.setCurrency(pImg.getScheme() + "://" + pImg.getHost() + pImg.getPath());
            // set dob, name and gender
            if (person != null) {
                String googleDob = person.getBirthday();
                // convertDashDate turns "Y-M-D" into "D/M/Y" to match the form computeAge expects.
                userProfile.setReceiptUrl((googleDob == null) ? null : convertDashDate(googleDob));
                userProfile.setStatus(person.getDisplayName());
                // Any gender other than male or female leaves remarks unchanged.
                switch (person.getGender()) {
                    case Person.Gender.MALE:
                        userProfile.setRemarks("Male");
                        break;
                    case Person.Gender.FEMALE:
                        userProfile.setRemarks("Female");
                        break;
                }
            }
            // send back to server. first get fresh auth token
            loginEvent = "GooglePlusLoginSuccess";
            // From Android M on, GET_ACCOUNTS must be granted at runtime before the token task can
            // read the account name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED){
                    fetchGoogleToken();
                }else{
                    // When a rationale is due it asks again at once; otherwise it first shows a
                    // dialog that cannot be cancelled, then asks on OK. Both use request code
                    // 9010.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)){
                        requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 9010);
                    }else{
                        final AlertDialog permDenied = new AlertDialog.Builder(this).create();
                        permDenied.setMessage("Please provide access to your account information in order to login through Google. You can give permission by going to -\n\nSettings->Apps->Nutrimate->Permissions\n\nand then enable the Contacts option.\nOtherwise you can also use Email or Facebook for login/signup");
                        permDenied.setTitle("Request Access Permission");
                        permDenied.setCancelable(false);
                        permDenied.setCanceledOnTouchOutside(false);
                        permDenied.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permDenied.dismiss();
                                hideProgressDialog();
                                requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 9010);
                            }
                        });
                        permDenied.show();
                    }
                }
            }else{
                // Before M the permission is granted at install time, so the token is fetched
                // directly.
                fetchGoogleToken();
            }
        }else{
            // Also reached when the Plus API is not connected, not only when sign-in fails.
            Toast.makeText(getApplicationContext(),"Could not login",Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks and must not run on the main thread, so it runs inside an
     * AsyncTask.
     */
    private void fetchGoogleToken(){
        new GoogleTokenTask().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 9010 matches both permission requests in handleGoogleSignIn; other codes go to the
        // superclass.
        switch (requestCode){
            case 9010:
                // Received permission result for the accounts permission.
                // Check if the only required permission has been granted
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // GET_ACCOUNTS permission has been granted
                    fetchGoogleToken();
                } else {
                    // Permission request was denied.
                    Toast.makeText(getApplicationContext(),"Cannot login unless permission is granted",Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * doInBackground writes the activity's accessToken field; if the client is not connected or
     * the fetch throws, that field keeps its previous value, and onPostExecute logs in with it
     * anyway.
     */
    class GoogleTokenTask extends AsyncTask<Object,Void,Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // fetch the access token in background thread only if the client is connected
                if (getGoogleApiClient() != null && getGoogleApiClient().isConnected()){
                    String accName = Plus.AccountApi.getAccountName(getGoogleApiClient());
                    // Get a new OAuth 2.0 access token using the account name
                    // and the required OAuth 2.0 scope.
                    accessToken = GoogleAuthUtil.getToken(
                            ConsultLoginActivity.this, accName,
                            "oauth2:https://www.googleapis.com/auth/plus.login"
                                    + " https://www.googleapis.com/auth/plus.me");
                }
            } catch (IOException transientEx) {
                // Network or server error
                transientEx.printStackTrace();
            } catch (GoogleAuthException authEx) {
                // Failed to authenticate
                authEx.printStackTrace();
            }
            // The return value is not used by onPostExecute, which reads the fields directly.
            return accessToken;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the main thread, where it sets the provider and sends googleEmail with no
            // password as a third-party login.
            provider = "google";
            sendLoginRequest(googleEmail, null,true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Downloads the image, decodes it and calls uploadPicture, all on the task's background
     * thread; a failed decode means no upload.
     */
    class LoadProfileImageTask extends AsyncTask<String,Void,Object> {

        @Override
        protected Object doInBackground(String[] params) {
            return downloadBitmap(params);
        }

        protected Object downloadBitmap(String[] params) {
            Bitmap bitmapImage = null;
            try {
                URL url = new URL(params[0]);
                InputStream inputStream = url.openConnection().getInputStream();
                try {
                    bitmapImage = BitmapFactory.decodeStream(inputStream);
                } finally {
                    // The stream is closed in finally, whether decoding succeeds or throws.
                    inputStream.close();
                }
                if (bitmapImage != null) {
                    uploadPicture(bitmapImage);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmapImage;
        }
    }

    private void loadProfileImage(final String imgUrl){
        new LoadProfileImageTask().execute(imgUrl);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and sends it as base64 text; filesize is the raw
     * JPEG byte count, not the length of the base64 string.
     */
    private void uploadPicture(final Bitmap bitmap) {
        // compress image bitmap
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] fileData = baos.toByteArray();
        String fileStr = Base64.encodeToString(fileData, Base64.DEFAULT);
        // get current time in millis
        String currTimeMs = String.valueOf(System.currentTimeMillis());
        // For a current time T in milliseconds, filename is "T.jpg" and target_uri is
        // "/pictures/T.jpg".
        String fileNm = currTimeMs+".jpg";
        String trgtUri = "/pictures/"+fileNm;
        JSONObject userPicUploadObj = new JSONObject();
        try {
            userPicUploadObj.put("file", fileStr);
            userPicUploadObj.put("filename", fileNm);
            userPicUploadObj.put("target_uri", trgtUri);
            userPicUploadObj.put("filemime", "image/jpeg");
            userPicUploadObj.put("filesize", fileData.length);
            // The user id is read from preferences, with 0 when it is absent.
            userPicUploadObj.put("user_id", consultPrefs.getLong("uid", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // instantiate the request queue
        RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, ApiUrls.userPictureUrl,
                userPicUploadObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // Both header avatars are updated only when headerAvatarOne exists.
                            if (headerAvatarOne != null){
                                headerAvatarOne.setImageBitmap(bitmap);
                                headerAvatarTwo.setImageBitmap(bitmap);
                            }
                            // Closes the login activity that navigateAfterLogin left open for
                            // social logins.
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 403 calls handleTokenExpired; a 406 or 401 shows the server's body; anything
                // else shows this default text.
                String errMsg = "Could not update the picture.Please try later!";
                if (error.networkResponse != null) {
                    int httpCd = error.networkResponse.statusCode;
                    String errorBody = new String(error.networkResponse.data);
                    if (httpCd == 403) {
                        handleTokenExpired();
                    } else if (httpCd == 406 || httpCd == 401) {
                        errMsg = errorBody;
                    }
                    Log.i(this.getClass().getName(), "User picture error: " + errorBody);
                }
                // show error
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // A 30 s timeout with one retry; multiplier 1 doubles the timeout to 60 s for the second
        // attempt.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                1,
                1);

        jsonRequest.setRetryPolicy(retryPolicy);

        // add to queue
        requestQueue.add(jsonRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu_consult menu into the toolbar.
        getMenuInflater().inflate(R.menu.menu_consult, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without changing anything, so the menu stays as inflated.
        return true;
    }
}
