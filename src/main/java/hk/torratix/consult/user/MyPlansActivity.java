/*
 * Shows the signed-in user's purchased plan and call schedule, and sends the user to login, the
 * package chooser or the profile form when those are missing. onCreate reads the session from the
 * "MyConsultPrefs" store and then starts two independent GET requests on the app's request queue.
 * The first fills the plan card (package name, image, amount, enrolment and expiry dates) and sets
 * the profile, payment and expiry flags. The second adds one row per scheduled call. Both error
 * handlers treat status codes the same way: 403 goes to handleTokenExpired, and for 401 and 406
 * the server's body is shown as the message.
 */
package hk.torratix.consult.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.Keys;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User purchased plans are shown here
 */
public class MyPlansActivity extends ConsultBaseActivity
{
    /**
     * Holds the session values read in onCreate and the "gid" value that is passed to every
     * tracking event on this screen.
     */
    private SharedPreferences prefs;
    /**
     * Read with a default of 0, which onCreate treats as not logged in; it goes into both request
     * URLs.
     */
    private Long userId;
    private String authToken, sessionName, sessionId;
    private CardView callDetailsCard;
    private RelativeLayout enrolLayout, expiryLayout, paymentLayout, mrpLayout;
    private Button buyNowButton, renewButton;
    private LinearLayout callScheduleLayout;
    private TextView enrolDateText, expireDateText, amountText, mrpText, packageNameText;
    private NetworkImageView planImage;
    /**
     * Set only from a plan response that contains order details, and all false until then; so a
     * Buy Now tap before that response arrives takes the profile branch.
     */
    private boolean profileFilled, servicesProvided, planExpired, paymentDone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plans);
        prefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);

        // Set when the screen was opened from a notification; the click is logged before the login
        // check, so it is recorded even for a logged-out user.
        if(getIntent().getBooleanExtra("nClicked", false))
        {
            sendAnalyticsEvent("NotifClicked3", null, false);
            sendTrackingEvent("NotifClicked", "MyPlans", prefs.getString("gid", null), null);
        }
        authToken = prefs.getString("token", null);
        sessionName = prefs.getString("sessNm", null);
        sessionId = prefs.getString("sessId", null);
        userId = prefs.getLong("uid", 0L);
        // A missing value (a null string or uid 0) sends the user to login and returns before any
        // request is queued or any view is looked up.
        if(userId == 0 || authToken == null || sessionId == null || sessionName == null) // user is not logged in, login first
        {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(MyPlansActivity.this, ConsultLoginActivity.class));
            finish();
            return;
        }
        // The plan request's handlers close this dialog; the call schedule request never touches
        // it.
        showProgressDialog("Loading...");
        // Both requests are queued before the view fields below are assigned; Volley posts its
        // callbacks to the main thread, so they cannot run until onCreate has returned and those
        // fields are set.
        loadPurchasedPlan();
        loadCallSchedule();

        setupNavigationDrawer();
        setupToolbarTitle("My Plan");
        setupPlanImage();

        enrolLayout = (RelativeLayout) findViewById(R.id.enrol_layout);
        expiryLayout = (RelativeLayout) findViewById(R.id.expiry_layout);
        paymentLayout = (RelativeLayout) findViewById(R.id.payment_layout);
        mrpLayout = (RelativeLayout) findViewById(R.id.mrp_layout);

        buyNowButton = (Button) findViewById(R.id.buy_now_btn);
        renewButton = (Button) findViewById(R.id.renew_pln_btn);

        enrolDateText = (TextView) findViewById(R.id.enrol_date);
        expireDateText = (TextView) findViewById(R.id.expire_date);
        amountText = (TextView) findViewById(R.id.amount_val);
        mrpText = (TextView) findViewById(R.id.mrp_val);
        packageNameText = (TextView) findViewById(R.id.package_nm);

        callScheduleLayout = (LinearLayout) findViewById(R.id.call_schedule);
        callDetailsCard = (CardView) findViewById(R.id.call_details);

        sendAnalyticsEvent("MyPlans", null, false);
        trackScreenView("MyPlans");
    }

    // Set up of plan image
    private void setupPlanImage()
    {
        planImage = (NetworkImageView) findViewById(R.id.plan_image);
        // This is the cached display height in pixels; when nothing is stored yet (0), the y of
        // the point returned by saveDisplaySize is used as the height.
        int displayHeightPixs = prefs.getInt(Keys.DisplayHeight, 0);
        if(displayHeightPixs == 0)
        {
            displayHeightPixs = saveDisplaySize(MyPlansActivity.this).y;
        }
        // The image is 30% of the screen height; for example, a 1920 px display gives (int)(0.30 *
        // 1920) = 576 px.
        int imageHeight = (int) (0.30 * displayHeightPixs);
        planImage.getLayoutParams().height = imageHeight;
    }

    // Buy Now button click handler
    public void onBuyNowClick(View v)
    {
        sendAnalyticsEvent("MyPlanBuy", null, false);
        sendTrackingEvent("MyPlanBuy", "MyPlans", prefs.getString("gid", null), null);
        // profileFilled comes from the plan response and is false until it arrives, so an early
        // tap goes to the profile form.
        if(profileFilled) // if user has filled profile show him available packages
        {
            sendAnalyticsEvent("MyPlanBuyChoosePackage", null, false);
            sendTrackingEvent("MyPlanBuyChoosePackage", "MyPlans", prefs.getString("gid", null), null);
            startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
        }
        else
        {
            sendAnalyticsEvent("MyPlanBuyProfile", null, false);
            sendTrackingEvent("MyPlanBuyProfile", "MyPlans", prefs.getString("gid", null), null);
            Toast.makeText(getApplicationContext(), "Please fill your profile first", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), RegistrationActivityStep1.class));
        }
    }

    // Renew plan button click handler
    public void onRenewClick(View v)
    {
        sendAnalyticsEvent("MyPlanRenew", null, false);
        sendTrackingEvent("MyPlanRenew", "MyPlans", prefs.getString("gid", null), null);
        // Unlike Buy Now, renewal skips the profile check; the button is made visible only when
        // the profile is filled and payment is done.
        startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
    }

    // purchased plan details fetch request
    private void loadPurchasedPlan()
    {
        // The application object is cast to ParseInit to reach its request queue.
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // The URL takes the service id and the user id, in that order.
        String url = String.format(ApiUrls.packagesUrl, getServiceId(), userId);

        // Volley runs both listeners on the main thread, which is why they update views directly.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // display response
                try
                {
                    if(response != null)
                    {
                        // optJSONObject gives null both when "order_dtl" is absent and when it is
                        // not an object, and either case is handled as having no plan to show.
                        JSONObject orderDetails = response.optJSONObject("order_dtl"); // null if plan is not purchased

                        if(orderDetails == null) // show choose package screen
                        {
                            String notPurchased = response.optString("plans_message");

                            // optString returns "" for a missing key and the text "null" for a
                            // JSON null, so both count as no message and get the default text; any
                            // real message is shown as is and logged as a purchase for another
                            // service.
                            if(notPurchased == null || notPurchased.equals("null") || notPurchased.length() < 1) // plan not purchased
                            {
                                notPurchased = "You haven't purchased any plan yet";
                                sendAnalyticsEvent("MyPlanNoPlanPurchased", null, false);
                                sendTrackingEvent("MyPlanNoPlanPurchased", "MyPlans", prefs.getString("gid", null), null);
                            }
                            else // something else is purchased
                            {
                                sendAnalyticsEvent("MyPlanPurchasedForOtherService", null, false);
                                sendTrackingEvent("MyPlanPurchasedForOtherService", "MyPlans", prefs.getString("gid", null), null);
                            }
                            // The dialog is closed here because finish() ends this screen right
                            // after the chooser is started.
                            hideProgressDialog();
                            Toast.makeText(getApplicationContext(), notPurchased, Toast.LENGTH_LONG).show();
                            startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
                            finish();
                        }
                        else
                        {
                            // optBoolean gives false for a missing key, so a sparse response reads
                            // as not filled, not paid and not expired.
                            profileFilled = response.optBoolean("is_profile_filled");
                            servicesProvided = response.optBoolean("is_service_provided");
                            planExpired = response.optBoolean("is_plan_expired");
                            paymentDone = response.optBoolean("payment_status");
                            // Unlike the enrolment date and the amount, which come from order_dtl,
                            // this is read from the top level of the response; optLong gives 0
                            // when it is missing, and the expiry text is then not set.
                            Long expiryDt = response.optLong("expiry_date");

                            // The detail rows, the renew button and the call card are shown only
                            // when the profile is filled and payment is done; otherwise the user
                            // is sent to choose a package.
                            if(profileFilled && paymentDone)
                            {
                                enrolLayout.setVisibility(View.VISIBLE);
                                expiryLayout.setVisibility(View.VISIBLE);
                                paymentLayout.setVisibility(View.VISIBLE);
                                renewButton.setVisibility(View.VISIBLE);
                                callDetailsCard.setVisibility(View.VISIBLE);
                                // The renewal prompt needs both conditions; an expired plan whose
                                // services are still provided only gets the highlighted expiry
                                // date.
                                if(!servicesProvided && planExpired) // plan purchased , but services are expired
                                {
                                    showPlanExpiredDialog();
                                }
                            }
                            else // profile not filled or payment not done
                            {
                                Toast.makeText(getApplicationContext(), "You haven't purchased any plan yet", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
                                finish();
                            }
                            String packageName = null;
                            // isNull is true for both a missing key and a JSON null, so getString
                            // only runs on a value that is present.
                            if(!orderDetails.isNull("pkg_name"))
                            {
                                packageName = orderDetails.getString("pkg_name");
                            }

                            if(packageName != null && packageName.trim().length() > 0)
                            {
                                // Html.fromHtml renders any markup in the name; a blank name
                                // leaves the layout's own text in place.
                                packageNameText.setText(Html.fromHtml(packageName));
                            }

                            String imageUrl = null;
                            if(!orderDetails.isNull("image_url"))
                            {
                                imageUrl = orderDetails.getString("image_url");
                            }

                            if(imageUrl != null && imageUrl.length() > 0)
                            {
                                planImage.setImageUrl(imageUrl, getImageLoader());
                            }
                            else
                            {
                                // default image background
                                planImage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.def_pkg_bg_clr));
                                // Passing a null URL clears any image already set on the view, so
                                // the default background colour shows.
                                planImage.setImageUrl(null, getImageLoader());
                            }
                            // optDouble returns NaN when the key is missing or not numeric.
                            // Double.equals treats NaN as equal to NaN (unlike ==), so this test
                            // works. The amount is then truncated, so 1499.99 shows as "Rs. 1499".
                            Double orderAmount = orderDetails.optDouble("orderAmt");
                            if(!orderAmount.equals(Double.NaN))
                            {
                                amountText.setText("Rs. " + orderAmount.intValue());
                                amountText.setVisibility(View.VISIBLE);
                            }
                            Long enrolDt = orderDetails.optLong("enrollment_dt");
                            String dtFormat = "dd MMM yyyy";
                            SimpleDateFormat dateFormat = new SimpleDateFormat(dtFormat, Locale.getDefault());
                            // Server times are in seconds and Date expects milliseconds, hence the
                            // ×1000 (1500 becomes 1,500,000). A 0 means missing and leaves the
                            // text untouched.
                            if(enrolDt != 0)
                            {
                                enrolDateText.setText(dateFormat.format(new Date(enrolDt * 1000)));
                                enrolDateText.setVisibility(View.VISIBLE);
                            }
                            if(expiryDt != 0)
                            {
                                expireDateText.setText(dateFormat.format(new Date(expiryDt * 1000)));
                                expireDateText.setVisibility(View.VISIBLE);
                            }
                            // The expiry colour follows the server's flag; expiryDt is not
                            // compared with the current time.
                            if(planExpired) // highlight expiry date
                            {
                                expireDateText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.get_premium));
                            }
                            hideProgressDialog(); // dismiss loading dialog
                        }
                    }
                }
                catch (JSONException exc)
                {
                    // A parse failure stops filling the card partway but still closes the loading
                    // dialog.
                    exc.printStackTrace();
                    hideProgressDialog(); // dismiss loading dialog
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // error occurred while fetching data
                hideProgressDialog(); // dismiss loading dialog
                String errorMessage = "Could not retrieve packages data";
                // networkResponse is null when no HTTP reply came back, for example after a
                // timeout or with no connection; only the generic message is shown then.
                if(error.networkResponse != null)
                {
                    int errCode = error.networkResponse.statusCode;
                    String data = new String(error.networkResponse.data);

                    // After handleTokenExpired returns, the generic toast below is still shown.
                    if(errCode == 403) // token expired
                    {
                        handleTokenExpired();
                    }
                    else
                    {
                        // For 401 and 406, the raw response body becomes the toast text, decoded
                        // with the platform default charset.
                        if(errCode == 406 || errCode == 401) // user is not authorized
                        {
                            errorMessage = data;
                        }
                    }
                    Log.i(this.getClass().getName(), "Get packages details error : " + data);
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
            {
                // Both requests send the headers returned by getRequestHeaders.
                return getRequestHeaders();
            }
        };
        // The first attempt has a 30 s timeout and there is one retry; Volley grows the timeout by
        // the 1.0 multiplier, so the retry waits 30000 + 30000 × 1.0 = 60000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(jsObjRequest);
    }

    // call schedule fetch request
    private void loadCallSchedule()
    {
        sendTrackingEvent("CallSchedInit", "MyPlans", prefs.getString("gid", null), null);
        sendAnalyticsEvent("CallSchedInit", null, false);
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // Only the user id goes into this URL, so the schedule does not depend on getServiceId.
        String url = String.format(ApiUrls.callsUrl, userId);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // display response
                try
                {
                    if(response != null)
                    {
                        // getJSONArray throws when "calls" is missing, which leads to the
                        // exception event instead of success. An empty array adds no rows and
                        // still logs success.
                        JSONArray calls = response.getJSONArray("calls");
                        String dtFormat = "EEE, dd MMM - HH:mm";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(dtFormat, Locale.getDefault());
                        // Rows are appended in the order the server sends them.
                        for(int i = 0 ; i < calls.length() ; i++)
                        {
                            JSONObject callTime = calls.getJSONObject(i);
                            long date = callTime.getLong("date_time");
                            int hasPassed = callTime.getInt("has_passed");
                            // date_time is in seconds and is scaled to milliseconds, then
                            // formatted in the device locale as weekday, day, month and 24-hour
                            // time.
                            String dateString = dateFormat.format(new Date(date * 1000));

                            // get call schedule text
                            TextView tv = new TextView(getApplicationContext());
                            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, 10); // bottom margin
                            tv.setLayoutParams(lp);
                            // Padding and margins are raw pixels, not dp, so they look smaller on
                            // denser screens.
                            tv.setPadding(8, 12, 12, 12);
                            tv.setText(dateString);
                            tv.setGravity(Gravity.CENTER_VERTICAL);

                            // has_passed must be exactly 1 to count as a past call; any other
                            // value, 0 included, is styled as upcoming.
                            if (hasPassed == 1)
                            {
                                tv.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.tick_grn), null);
                            } else
                            {
                                tv.setTextColor(getApplicationContext().getResources().getColor(R.color.dark_grey));
                                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.tick_white), null);
                            }
                            callScheduleLayout.addView(tv);

                            // Separators go only between rows, so n calls get n − 1 lines; for
                            // example, 3 calls get 2.
                            if (i < (calls.length() - 1)) // no need to show break line after last entry
                            {
                                // call time separator line
                                View separator = new View(getApplicationContext());
                                // A full-width view one pixel high serves as the divider line.
                                ViewGroup.MarginLayoutParams sepLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                sepLayoutParams.setMargins(0, 10, 0, 10); // top and bottom margins
                                separator.setLayoutParams(sepLayoutParams);
                                separator.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.grey));
                                callScheduleLayout.addView(separator);
                            }
                        }
                        sendTrackingEvent("CallSchedSuccess", "MyPlans", prefs.getString("gid", null), null); // success status
                        sendAnalyticsEvent("CallSchedSuccess", null, false);
                    }
                }
                catch (JSONException exc)
                {
                    exc.printStackTrace();
                    // Reached when an entry lacks a required field or has the wrong type; rows
                    // added before the failure stay on screen.
                    sendTrackingEvent("CallSchedSuccessButException", "MyPlans", prefs.getString("gid", null), null); // exception occurred status
                    sendAnalyticsEvent("CallSchedSuccessButException", null, false);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // error occurred while fetching data
                sendTrackingEvent("CallSchedFailed", "MyPlans", prefs.getString("gid", null), null); // failed status
                sendAnalyticsEvent("CallSchedFailed", null, false);
                String errorMessage = "Could not retrieve call schedule data";
                // Same status handling as the plan request, but this handler leaves the loading
                // dialog to the plan request.
                if(error.networkResponse != null)
                {
                    int errCode = error.networkResponse.statusCode;
                    String data = new String(error.networkResponse.data);

                    if(errCode == 403) // token expired
                    {
                        handleTokenExpired();
                    }
                    else
                    {
                        if(errCode == 406 || errCode == 401) // user is not authorized
                        {
                            errorMessage = data;
                        }
                    }
                    Log.i(this.getClass().getName(), "Call schedule get error : " + data);
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
            {
                return getRequestHeaders();
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(jsObjRequest);
    }

    // asks the user to renew an expired plan
    private void showPlanExpiredDialog()
    {
        // Built with the activity rather than the application context, because a dialog needs an
        // activity window.
        final AlertDialog dialog = new AlertDialog.Builder(MyPlansActivity.this).create();
        dialog.setMessage("It seems your plan has expired. Kindly renew to continue using this service.");
        dialog.setTitle("PLAN EXPIRED");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Renew opens the package chooser but keeps this screen in the back stack beneath it.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "RENEW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                sendAnalyticsEvent("MyCoachPlanExpiryRenew", null, false);
                sendTrackingEvent("MyCoachPlanExpiryRenew", "MyCounsellor", prefs.getString("gid", null), null);
                startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
            }
        });
        // Cancel only logs and dismisses; because the dialog is cancelable, back or an outside tap
        // also closes it, without logging.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                sendAnalyticsEvent("MyCoachPlanExpiryCancel", null, false);
                sendTrackingEvent("MyCoachPlanExpiryCancel", "MyCounsellor", prefs.getString("gid", null), null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
