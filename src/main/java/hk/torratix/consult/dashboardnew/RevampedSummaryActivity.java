/*
 * Shows a daily summary screen: a date header with previous and next arrows and a date picker, a
 * summary fragment for the chosen day, and profile, device, tip, content and referral cards filled
 * from one summary request. The chosen day is kept on the application object as a timestamp in
 * seconds. Every date change writes it there, swaps in a fresh fragment and redraws the header
 * through refreshHeader, which reads it back. loadSummary parses the response and hands widget and
 * content arrays to addWidgets and addContentItems, whose list feeds ContentPagerAdapter. A
 * separate version check, gated by a stored reminder time, can raise an update dialog.
 */
package hk.torratix.consult.dashboardnew;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.CardType;
import hk.torratix.api.PageMode;
import hk.torratix.model.SessionInfo;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.engagement.FitBitActivity;
import hk.torratix.consult.engagement.GoogleFitActivity;
import hk.torratix.consult.engagement.MyDeviceActivity;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.ConsultProfileActivity;
import hk.torratix.consult.user.MyCounselorActivity;
import hk.torratix.consult.user.MyPlansActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model2.ReminderSettings;
import hk.torratix.utils.EllipsizingTextView;
import hk.torratix.widgets.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevampedSummaryActivity extends ConsultBaseActivity {

    /**
     * Filled from dateTimestamp just before the date picker opens and used only as its starting
     * date; the month is zero-based, as Calendar returns it.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * The header's day in seconds since the epoch, not milliseconds, so every use multiplies by
     * 1000 before building a Date. It mirrors the application's timestamp and is reloaded from
     * there by refreshHeader and by both arrow handlers.
     */
    private Long dateTimestamp;
    /**
     * Private preferences opened in onCreate and read by nearly every step: user id, tour flag,
     * tracking id, device credentials, referral code and the update reminder time.
     */
    private SharedPreferences prefs;
    private LinearLayout headerLayout;
    /**
     * Device card whose image, texts and click target loadSummary sets according to which source
     * hasNoConnectedDevice reports.
     */
    private FrameLayout devicesView;
    private RelativeLayout buddyLayout;
    private CardView contentCard;
    private ScrollView summaryScrollView;
    /**
     * Receives one CardView per tip-style widget; addTipCard appends to it and makes it visible.
     */
    private LinearLayout widgetContainer;
    private CardView userHeaderCard;
    private TextView deviceNameView;
    private TextView deviceStatusView;
    private TextView deviceStatusTimeView;
    private TextView deviceConnectView;
    private ImageView deviceImageView;
    /**
     * Starts true and is only ever cleared, in hasNoConnectedDevice, so once Fitbit credentials are found
     * missing it stays false for the life of this instance.
     */
    private boolean fitbitEnabled = true;
    /**
     * Reloaded from the gf_en preference each time hasNoConnectedDevice runs, and consulted only
     * when fitbitEnabled is false, so Fitbit is shown when both are on.
     */
    private boolean googleFitEnabled;
    /**
     * Set from content.view_all_url in the summary response and read when the view-all link is
     * tapped.
     */
    private String viewAllUrl;
    /**
     * Rebuilt by addContentItems and read when pages are built by ContentPagerAdapter, so the
     * adapter always works on the current list.
     */
    private List<SessionInfo> contentItems;
    /**
     * Set from is_profile_filled. It picks the target text, decides whether the buddy card shows,
     * and decides whether a header tap opens the profile screen or the registration screen.
     */
    private boolean profileFilled;
    /**
     * hasPlan and planExpired both start false; the days-left row shows only when hasPlan is true,
     * planExpired is false and plan_days_left is present.
     */
    private boolean hasPlan;
    private ImageView tourImageView;
    private boolean planExpired;
    /**
     * True for two seconds after a BACK press; a second press inside that window sends the user to
     * the home screen.
     */
    private boolean exitPending =  false;

    /**
     * setContentView must run before any findViewById below, and the header and device views must
     * be found before refreshHeader and loadSummary touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revamped_summary);
        prefs = this.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        summaryScrollView = (ScrollView) findViewById(R.id.scrollV_rev_summary);
        headerLayout = (LinearLayout) findViewById(R.id.rev_header);
        widgetContainer = (LinearLayout) findViewById(R.id.widget_view);
        devicesView = (FrameLayout) findViewById(R.id.devices_view);
        contentCard = (CardView) findViewById(R.id.rev_content);
        buddyLayout = (RelativeLayout) findViewById(R.id.rev_buddy);
        deviceNameView = (TextView) devicesView.findViewById(R.id.device_nm_tv);
        deviceStatusView = (TextView) devicesView.findViewById(R.id.device_status_tv);
        deviceStatusTimeView = (TextView) devicesView.findViewById(R.id.device_status_time_tv);
        deviceConnectView = (TextView) devicesView.findViewById(R.id.device_connect_tv);
        deviceImageView = (ImageView) devicesView.findViewById(R.id.device_img);
        tourImageView = (ImageView) findViewById(R.id.rev_summary_tour_iv);
        // Seeds the day from the application. refreshHeader reads it back through
        // getTimestamp, so the two must agree on seconds.
        dateTimestamp = ((ParseInit) getApplication()).updateTimestamp();
        userHeaderCard = (CardView) findViewById(R.id.user_header);
        // Both values are epoch milliseconds. The stored reminder time defaults to 0, so a first
        // launch always runs the version check.
        long dateMillis = Calendar.getInstance().getTimeInMillis();
        long updateTime = getUpdateReminderTime();
        // The shst flag defaults to true, so a fresh install hides the summary behind the tour
        // image until it is tapped once. The tap stores false, so later launches skip straight to
        // the summary.
        if (prefs.getBoolean("shst", true)) {
            summaryScrollView.setVisibility(View.GONE);
            tourImageView.setVisibility(View.VISIBLE);
            tourImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryScrollView.setVisibility(View.VISIBLE);
                    tourImageView.setVisibility(View.GONE);
                    prefs.edit().putBoolean("shst", false).apply();
                }
            });
        } else {
            summaryScrollView.setVisibility(View.VISIBLE);
            tourImageView.setVisibility(View.GONE);
        }
        // Example: after a reminder is saved 24 hours ahead, dateMillis stays below it until then
        // and no version request is sent from here.
        if (dateMillis > updateTime) {
            fetchLatestVersion();
        }
        // The header and the summary request only touch views looked up above, so they can run
        // before the toolbar and drawer are set up.
        refreshHeader();
        loadSummary();

        setupToolbar();
        setupNavigationDrawer();
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second fragment in the same container.
        if (savedInstanceState == null) {
            // During initial setup, plug in the summary fragment.
            RevampedSummaryFragment summaryFragment = new RevampedSummaryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.rev_summ_fragment, summaryFragment).commit();
        }
        // The date row opens the picker, while the arrows get their listeners in refreshHeader.
        headerLayout.findViewById(R.id.date_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Seeds the picker with the day currently shown. Example: dateTimestamp 1,500,000,000 becomes
     * a Date at 1,500,000,000,000 ms, and its year, zero-based month and day become the dialog's
     * starting values.
     */
    private void showDatePicker() {
        Date date = new Date(dateTimestamp * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(RevampedSummaryActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        sendAnalyticsEvent("OpenCalendarRevSummary", null, false);
                        sendTrackingEvent("OpenCalendarRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                        // The Calendar starts from the current moment and only year, month and day
                        // are replaced, so the new timestamp keeps the present time of day.
                        // Dividing by 1000 turns it back into seconds.
                        Calendar selectedDate = Calendar.getInstance();
                        selectedDate.set(year, monthOfYear, dayOfMonth);
                        // Stored on the application before refreshHeader runs, because that
                        // method reloads dateTimestamp from there and would otherwise redraw the
                        // old day.
                        dateTimestamp = selectedDate.getTimeInMillis() / 1000;
                        ((ParseInit) getApplication()).setTimestamp(dateTimestamp);
                        refreshHeader();
                        // A new fragment instance replaces the old one, so it loads data for the
                        // timestamp just stored.
                        getSupportFragmentManager().beginTransaction().replace(R.id.rev_summ_fragment, RevampedSummaryFragment.newInstance()).commit();
                    }
                }, selectedYear, selectedMonth, selectedDay);
        datePickerDialog.show();
    }

    /**
     * Sends one GET for the user's summary and fills the header card, device card, widgets,
     * content pager and buddy card from the reply. The uid preference defaults to 0 when absent
     * and is formatted into the summary URL. The request goes onto the application's shared queue
     * and carries the headers from getRequestHeaders.
     */
    private void loadSummary() {
        RequestQueue requestQueue = ((ParseInit) this.getApplication()).getRequestQueue();
        Long uid = prefs.getLong("uid", 0);
        String summaryUrl = String.format(ApiUrls.summaryPageUrl, uid);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, summaryUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // These views are looked up inside the header card on each response and
                        // are used only within this callback.
                        NetworkImageView userImageView = (NetworkImageView) userHeaderCard.findViewById(R.id.rev_usr_img);
                        TextView userNameView = (TextView) userHeaderCard.findViewById(R.id.rev_usr_nm);
                        TextView noTargetView = (TextView) userHeaderCard.findViewById(R.id.no_target);
                        TextView goalInfoView = (TextView) userHeaderCard.findViewById(R.id.usr_goal_info);
                        LinearLayout infoLinearLayout = (LinearLayout) userHeaderCard.findViewById(R.id.usr_wt_info_layout);
                        TextView currentWeightView = (TextView) userHeaderCard.findViewById(R.id.rev_curr_wt_val);
                        TextView targetWeightView = (TextView) userHeaderCard.findViewById(R.id.rev_targ_wt_val);
                        TextView planNmView = (TextView) userHeaderCard.findViewById(R.id.plan_name);
                        LinearLayout daysLeftLayout = (LinearLayout) userHeaderCard.findViewById(R.id.days_left_layout);
                        TextView daysLeftVw = (TextView) userHeaderCard.findViewById(R.id.days_left_val);
                        TextView goPremiumView = (TextView) userHeaderCard.findViewById(R.id.go_premium_view);
                        try {
                            // optBoolean yields false when the key is missing. That sends the user
                            // down the not-filled path: target hint shown, buddy card hidden,
                            // header tap opening registration.
                            profileFilled = response.optBoolean("is_profile_filled");
                            //get user details
                            JSONObject usrJsObj = response.optJSONObject("profile");
                            if (usrJsObj != null) {
                                String imgUrl = null;
                                if (!usrJsObj.isNull("image"))
                                    imgUrl = usrJsObj.getString("image");
                                // A null or empty image falls back to a gender-specific default
                                // drawable, and passing a null URL makes the view show that
                                // default instead of loading anything.
                                if (imgUrl == null || imgUrl.length() <= 0) {
                                    String gender = "";
                                    if (!usrJsObj.isNull("gender"))
                                        gender = usrJsObj.getString("gender");

                                    if ("female".equalsIgnoreCase(gender))
                                        userImageView.setDefaultImageResId(R.drawable.female_usr);
                                    else if ("male".equalsIgnoreCase(gender))
                                        userImageView.setDefaultImageResId(R.drawable.male_usr);
                                    else
                                        userImageView.setDefaultImageResId(R.drawable.general_usr);

                                    userImageView.setImageUrl(null, getImageLoader());
                                } else
                                    userImageView.setImageUrl(imgUrl, getImageLoader());

                                // getString throws JSONException if name or plan_name is missing.
                                // Control then jumps to the catch below, and the device, widget,
                                // content and buddy parts are left unfilled.
                                userNameView.setText(usrJsObj.getString("name"));
                                planNmView.setText(usrJsObj.getString("plan_name"));
                                // Three cases. A profile that isn't filled shows a not-set hint
                                // whose wording depends on getServiceId. Service id 1 shows
                                // current and target values with a kg suffix. Any other id shows
                                // the goal text.
                                if (!profileFilled) {
                                    if (getServiceId() == 1)
                                        noTargetView.setText("Target weight not set");
                                    else
                                        noTargetView.setText("Target goal not set");
                                    noTargetView.setVisibility(View.VISIBLE);
                                } else if (getServiceId() == 1) {
                                    noTargetView.setVisibility(View.GONE);
                                    goalInfoView.setVisibility(View.GONE);
                                    infoLinearLayout.setVisibility(View.VISIBLE);
                                    String currWtVal = usrJsObj.getString("current_weight");
                                    // A null target weight is shown as 0 kg, while current_weight
                                    // has no such default and throws if missing.
                                    String targWtVal = "0";
                                    if (!usrJsObj.isNull("target_weight"))
                                        targWtVal = usrJsObj.getString("target_weight");
                                    currentWeightView.setText(currWtVal + " kg");
                                    targetWeightView.setText(targWtVal + " kg");
                                } else {
                                    noTargetView.setVisibility(View.GONE);
                                    infoLinearLayout.setVisibility(View.GONE);
                                    goalInfoView.setVisibility(View.VISIBLE);
                                    String gVal = "not set";
                                    if (!usrJsObj.isNull("goal"))
                                        gVal = usrJsObj.getString("goal");
                                    goalInfoView.setText("Current goal: " + gVal);
                                }
                                String pDays = null;
                                if (!usrJsObj.isNull("plan_days_left"))
                                    pDays = usrJsObj.getString("plan_days_left");
                                // Example: hasPlan true, planExpired false and plan_days_left "12"
                                // shows the row with 12 and hides the premium prompt. Any other
                                // combination hides the row and leaves the premium prompt as it
                                // was.
                                if (!hasPlan || planExpired || pDays == null) {
                                    daysLeftLayout.setVisibility(View.GONE);
                                } else {
                                    daysLeftLayout.setVisibility(View.VISIBLE);
                                    goPremiumView.setVisibility(View.GONE);
                                    daysLeftVw.setText(pDays);
                                }
                            }
                            // The header card becomes visible here, after the profile block, and
                            // also in both failure paths, so it appears whatever the outcome.
                            userHeaderCard.setVisibility(View.VISIBLE);
                            userHeaderCard.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendAnalyticsEvent("ProfilePageRevSummary", null, false);
                                    sendTrackingEvent("ProfilePageRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                                    Intent profIntent;
                                    // profileFilled is read at tap time, so the choice follows the
                                    // latest response.
                                    if (profileFilled)
                                        profIntent = new Intent(getApplicationContext(),
                                                ConsultProfileActivity.class);
                                    else
                                        profIntent = new Intent(getApplicationContext(),
                                                RegistrationActivityStep1.class);
                                    startActivity(profIntent);
                                }
                            });
                            // hasNoConnectedDevice also refreshes fitbitEnabled and
                            // googleFitEnabled, so it has to run before the branch below reads
                            // them.
                            if (hasNoConnectedDevice()) {
                                deviceImageView.setImageResource(R.drawable.devices_ic);
                                deviceNameView.setText("Connect with Apps & Devices");
                                deviceStatusView.setText("No app or devices connected");
                                deviceStatusTimeView.setText("Sync app with popular fitness trackers");
                                deviceConnectView.setVisibility(View.VISIBLE);
                                devicesView.setVisibility(View.VISIBLE);
                                devicesView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendAnalyticsEvent("ConnectDeviceRevSummary", null, false);
                                        sendTrackingEvent("ConnectDeviceRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                                        Intent deviceIntent = new Intent(getApplicationContext(), MyDeviceActivity.class);
                                        startActivity(deviceIntent);
                                        overridePendingTransition(0, 0);
                                    }
                                });
                            } else {
                                // In the connected path only the first enabled source, Fitbit
                                // before Google Fit, gets its image, name and click target set.
                                deviceConnectView.setVisibility(View.GONE);
                                deviceStatusTimeView.setVisibility(View.GONE);
                                deviceStatusView.setText("Connected");
                                deviceStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.link_ic, 0, 0, 0);
                                if (fitbitEnabled) {
                                    deviceImageView.setImageResource(R.drawable.device_fitbit);
                                    deviceNameView.setText("Fitbit");
                                    devicesView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendAnalyticsEvent("FitbitConnectedRevSummary", null, false);
                                            sendTrackingEvent("FitbitConnectedRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                                            Intent fitBitIntent = new Intent(getApplicationContext(), FitBitActivity.class);
                                            startActivity(fitBitIntent);
                                            overridePendingTransition(R.anim.slide_in_left, R.anim.flip_to_left);
                                        }
                                    });
                                } else if (googleFitEnabled) {
                                    deviceImageView.setImageResource(R.drawable.device_gfit);
                                    deviceNameView.setText("Google Fit");
                                    devicesView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendAnalyticsEvent("GoogleFitConnectedRevSummary", null, false);
                                            sendTrackingEvent("GoogleFitConnectedRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                                            Intent gFitIntent = new Intent(getApplicationContext(), GoogleFitActivity.class);
                                            startActivity(gFitIntent);
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.flip_to_right);
                                        }
                                    });
                                }
                                devicesView.setVisibility(View.VISIBLE);
                            }
                        /*
						  Cards
						 */
                            JSONArray widgetArray = null;
                            // Widgets and content are optional, and a null or empty array simply
                            // adds nothing.
                            if (!response.isNull("widgets"))
                                widgetArray = response.getJSONArray("widgets");
                            if (widgetArray != null && widgetArray.length() > 0)
                                addWidgets(widgetArray);
                            JSONObject contentObj = null;
                            if (!response.isNull("content"))
                                contentObj = response.getJSONObject("content");
                            if (contentObj != null) {
                                // view_all_url is read with getString and throws if absent, which
                                // also skips the buddy section that follows.
                                viewAllUrl = contentObj.getString("view_all_url");
                                JSONArray contentArray = null;
                                if (!contentObj.isNull("content_list"))
                                    contentArray = contentObj.getJSONArray("content_list");
                                if (contentArray != null && contentArray.length() > 0)
                                    addContentItems(contentArray);
                            }
                        /*
						  Buddy system
						 */
                            if (!profileFilled) {
                                buddyLayout.setVisibility(View.GONE);
                            } else {
                                Drawable imgDrawable = ((ImageView) buddyLayout.findViewById(R.id.buddy_vd)).getDrawable();
                                if (imgDrawable instanceof Animatable) {
                                    ((Animatable) imgDrawable).start();
                                }
                                final JSONObject buddyObject = response.isNull("buddy") ? null : response.getJSONObject("buddy");
                                if (buddyObject != null) {
                                    TextView headerView = (TextView) buddyLayout.findViewById(R.id.friend_header);
                                    TextView contentView = (TextView) buddyLayout.findViewById(R.id.share_msg_tv);
                                    final String headerStr = buddyObject.isNull("msg") ? null : buddyObject.getString("msg");
                                    String contentStr = buddyObject.isNull("share_msg") ? null : buddyObject.getString("share_msg");
                                    // A non-blank msg is placed in the share-message view. A blank
                                    // share_msg is replaced by a default invitation carrying the
                                    // stored referral code, or an empty code if rf_cd was never
                                    // saved.
                                    if (headerStr != null && headerStr.trim().length() > 0)
                                        contentView.setText(headerStr);
                                    if (contentStr == null || contentStr.trim().length() <= 0)
                                        contentStr = String.format("Hey buddy, lets get fit together. Set your goal and track your progress " +
                                                "with an inbuilt diet, exercise and water tracker. Use my referral code %1$s, and get " +
                                                "all this for free along with unlimited free counselling sessions from the fitness experts." +
                                                "\n\nDownload the 'Wellness Hub’ android app - https://wellnesshub.example/get . I’ll see you there!", prefs.getString("rf_cd", ""));
                                    ImageView imageView = (ImageView) findViewById(R.id.share_w_buddy);
                                    if (imageView != null) {
                                        // The final copy lets the click listener capture whichever
                                        // message was chosen above.
                                        final String finalContentStr = contentStr;
                                        imageView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                sendAnalyticsEvent("ShareWithBuddyRevSummary", null, false);
                                                sendTrackingEvent("ShareWithBuddyRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                sharingIntent.setType("text/plain");
                                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wellness Hub App");
                                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalContentStr);
                                                startActivity(Intent.createChooser(sharingIntent, "Refer a friend to Wellness Hub App & get rewarded"));
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure still shows the header card and a generic toast, and
                            // anything set before the failing key stays on screen.
                            userHeaderCard.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only errors with a network response are inspected. A 403 goes to
                // handleTokenExpired and keeps the generic message; 401 and 406 show the server's
                // body text as the toast; other codes keep the default text. The body is decoded
                // with the platform default charset.
                userHeaderCard.setVisibility(View.VISIBLE);
                String errorMessage = "Could not retrieve tracker data";
                NetworkResponse errResponse = error.networkResponse;
                if (errResponse != null) {
                    int responseCode = errResponse.statusCode;
                    String errorResp = new String(errResponse.data);
                    if (responseCode == 403) {
                        handleTokenExpired();
                    } else if (responseCode == 406 || responseCode == 401)
                        errorMessage = errorResp;
                    Log.i(this.getClass().getName(), "Get daily tracker details error : " + errorResp);
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        // A 30-second timeout with zero retries, so a slow summary call fails once instead of
        // being sent again.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Returns true when neither source is on. Fitbit counts as on only while both ac_Tok and
     * usr_id are stored, and one missing value clears its flag. Example: ac_Tok present, usr_id
     * missing and gf_en true gives fitbitEnabled false, googleFitEnabled true, result false.
     */
    private boolean hasNoConnectedDevice() {
        String accessToken = prefs.getString("ac_Tok", null);
        String userId = prefs.getString("usr_id", null);
        if (accessToken == null || userId == null)
            fitbitEnabled = false;
        googleFitEnabled = prefs.getBoolean("gf_en", false);
        return !fitbitEnabled && !googleFitEnabled;
    }

    /**
     * Redraws the header from the application's timestamp rather than the field, so callers must
     * store a new day there first. The pattern gives text like Monday-05-March, split on hyphens
     * into weekday plus a comma, day number and month name. The arrow listeners are set again on
     * each call, replacing the earlier ones.
     */
    private void refreshHeader() {
        dateTimestamp = ((ParseInit) getApplication()).getTimestamp();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE-dd-MMMM");
        // The timestamp is in seconds, so it is scaled to milliseconds; DateFormat.format accepts
        // a Number and treats it as epoch milliseconds.
        String dateStr = sdf.format((Long) (dateTimestamp * 1000));
        TextView dayView = (TextView) headerLayout.findViewById(R.id.current_day);
        TextView dateView = (TextView) headerLayout.findViewById(R.id.current_date);
        TextView monthView = (TextView) headerLayout.findViewById(R.id.current_month);
        dayView.setText(dateStr.split("-")[0].concat(","));
        dateView.setText(dateStr.split("-")[1]);
        monthView.setText(dateStr.split("-")[2]);
        headerLayout.findViewById(R.id.left_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousDay();
            }
        });
        headerLayout.findViewById(R.id.right_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextDay();
            }
        });

    }

    /**
     * Moves the shown day back by 86,400 seconds, so 1,700,000,000 becomes 1,699,913,600. The
     * value is reread from the application first, so the step applies to the stored day even if
     * the field is out of step.
     */
    public void goToPreviousDay() {
        sendAnalyticsEvent("LeftArrowRevSummary", null, false);
        sendTrackingEvent("LeftArrowRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
        dateTimestamp = ((ParseInit) getApplication()).getTimestamp();
        dateTimestamp = dateTimestamp - 24 * 60 * 60;
        ((ParseInit) getApplication()).setTimestamp(dateTimestamp);
        // The fragment is swapped before the header is redrawn, and both rely on the timestamp
        // stored just above.
        getSupportFragmentManager().beginTransaction().replace(R.id.rev_summ_fragment, RevampedSummaryFragment.newInstance()).commit();
        refreshHeader();
    }

    /**
     * Mirrors goToPreviousDay but adds 86,400 seconds, so 1,700,000,000 becomes 1,700,086,400.
     */
    public void goToNextDay() {
        sendAnalyticsEvent("RightArrowRevSummary", null, false);
        sendTrackingEvent("RightArrowRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
        dateTimestamp = ((ParseInit) getApplication()).getTimestamp();
        dateTimestamp = dateTimestamp + 24 * 60 * 60;
        ((ParseInit) getApplication()).setTimestamp(dateTimestamp);
        getSupportFragmentManager().beginTransaction().replace(R.id.rev_summ_fragment, RevampedSummaryFragment.newInstance()).commit();
        refreshHeader();
    }

    /**
     * Attaches a fresh adapter over contentItems on each call and ties the circle indicator to the
     * pager. Up to three pages on each side of the current one are kept alive, and pages sit 20
     * pixels apart.
     */
    private void setupContentPager() {
        ViewPager contentPager = (ViewPager) contentCard.findViewById(R.id.rev_content_viewpager);
        CirclePageIndicator indicator = (CirclePageIndicator) contentCard.findViewById(R.id.rev_content_indicator);
        ContentPagerAdapter pagerAdapter = new ContentPagerAdapter(getSupportFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        indicator.setViewPager(contentPager);
        contentPager.setOffscreenPageLimit(3);
        contentPager.setPageMargin(20);
    }

    /**
     * Turns each widget object into a card. Types missing from CardType.valueList are skipped, as
     * are any fromValue cannot map. Only TIP, DID_YOU_KNOW, FUN_FACT and DEAL build a card, and
     * other known types fall to the default case. A JSONException on one element drops only that
     * element.
     */
    private void addWidgets(JSONArray widgetArray) {
        String bodyText = null;
        for (int idx = 0; idx < widgetArray.length(); idx++) {
            try {
                JSONObject dataObj = widgetArray.getJSONObject(idx);
                int widgetType = dataObj.getInt("widget_type");
                if (!CardType.valueList().contains(widgetType)) {
                    continue;
                }
                CardType cardType = CardType.fromValue(widgetType);
                if (cardType != null) {
                    ReminderSettings reminderSettings = null;
					switch (cardType) {
                        case TIP:
                        case DID_YOU_KNOW:
                        case FUN_FACT:
                        case DEAL:
                            // ReminderSettings carries the widget under its own field names.
                            // Heading goes to title, title to subtitle, text to iconUrl,
                            // background to label (grey 666666 when null), launch_url to note,
                            // button_name to linkUrl, action_type to sortOrder, launch_type to
                            // maxCount, package_id to startHour and the widget type to endHour.
                            // addTipCard reads them back under the same names.
                            reminderSettings = new ReminderSettings();
                            reminderSettings.setTitle(dataObj.isNull("heading") ? null : dataObj.getString("heading"));
                            reminderSettings.setSubtitle(dataObj.isNull("title") ? null : dataObj.getString("title"));
                            bodyText = dataObj.isNull("text") ? null : dataObj.getString("text");
                            reminderSettings.setIconUrl(bodyText);
                            reminderSettings.setLabel(dataObj.isNull("background") ? "#666666" : dataObj.getString("background"));
                            reminderSettings.setNote(dataObj.isNull("launch_url") ? null : dataObj.getString("launch_url"));
                            reminderSettings.setLinkUrl(dataObj.isNull("button_name") ? null : dataObj.getString("button_name"));
                            // optInt gives 0 for a missing action_type, launch_type or package_id,
                            // so an absent launch_type is later handled as launch type 0.
                            reminderSettings.setSortOrder(dataObj.optInt("action_type"));
                            reminderSettings.setMaxCount(dataObj.optInt("launch_type"));
                            reminderSettings.setStartHour(dataObj.optInt("package_id"));
                            reminderSettings.setEndHour(widgetType);
                            addTipCard(reminderSettings);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one flat card from the tip layout and appends it to widgetContainer, but drops the
     * widget before creating anything when it has no body text. The body is rendered as HTML, and
     * the action button shows the button name underlined. Its behaviour depends on sortOrder:
     * EXPAND toggles the line count, NEW_PAGE stores launch tags for BannerClickListener, and any
     * other value leaves it without a listener.
     */
    private void addTipCard(final ReminderSettings reminder) {
        if (reminder.getIconUrl() == null)
            return;
        CardView cardView = new CardView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Elevation, radius and padding are zeroed so the card sits flush in the container like a
        // plain layout.
        cardView.setCardElevation(0);
        cardView.setMaxCardElevation(0);
        cardView.setRadius(0);
        cardView.setPreventCornerOverlap(false);
        cardView.setUseCompatPadding(false);
        cardView.setFocusableInTouchMode(false);
        cardView.setLayoutParams(layoutParams);
        View dealView =
                getLayoutInflater().inflate(R.layout.tip_deal_layout, null);
        TextView headerView = (TextView) dealView.findViewById(R.id.tip_heading);
        ImageView shareButton = (ImageView) dealView.findViewById(R.id.share_tip);
        headerView.setText(reminder.getTitle());
        TextView subTitleView = (TextView) dealView.findViewById(R.id.tip_title);
        subTitleView.setText(reminder.getSubtitle());
        final TextView actionButton = (TextView) dealView.findViewById(R.id.tip_action_btn);
        actionButton.setText(reminder.getLinkUrl());
        actionButton.setPaintFlags(actionButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final EllipsizingTextView contentView = (EllipsizingTextView) dealView.findViewById(R.id.tip_content);
        contentView.setText(Html.fromHtml(reminder.getIconUrl()));
        // The tag records the collapse state: 2 means collapsed to four lines and 0 means
        // expanded, and the show more/less listener flips it.
        contentView.setTag(2);
        // endHour holds the widget type, so this compares it with DEAL. Deals get a gift icon and
        // no share button, while the other three types offer sharing.
        if (reminder.getEndHour() == CardType.DEAL.getValue()) {
            ((ImageView) dealView.findViewById(R.id.tip_icon)).setImageResource(R.drawable.ic_card_giftcard_white_48dp);
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Wellness Hub App");
                    // The shared text is the raw body string in quotes, HTML markup included,
                    // since only the displayed copy went through Html.fromHtml.
                    String content = "\"" + reminder.getIconUrl() + "\"";
                    String message = "Hey buddy, lets get fit together. I found this interesting tip of the day\n\n" +
                            content +
                            "\n\nDownload the 'Wellness Hub’ app - http://wellnesshub.example/tips for daily interesting tips. I'll see you there!";
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendAnalyticsEvent("TipShareRevSummary", null, false);
                    sendTrackingEvent("TipShareRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                    startActivity(Intent.createChooser(sharingIntent, "Share healthy tips with your friends"));
                }
            });
        }
        if (reminder.getSortOrder() == PageMode.EXPAND.getValue()) {
            // The line count is known only after layout, so the check is posted. If the layout is
            // still null the button keeps its current visibility. Example: a body laid out on 6
            // lines shows the button, while one on 3 lines hides it.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    //Must use a runnable since it takes some time to Layout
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
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap switches between 10 and 4 visible lines; the tag is the Integer set
                    // above and is unboxed here.
                    if ((Integer) contentView.getTag() == 2) {
                        sendAnalyticsEvent("ShowMoreTipRevSummary", null, false);
                        sendTrackingEvent("ShowMoreTipRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                        contentView.setMaxLines(10);
                        actionButton.setText("Show less");
                        contentView.setTag(0);
                    } else {
                        sendAnalyticsEvent("ShowLessTipRevSummary", null, false);
                        sendTrackingEvent("ShowLessTipRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                        contentView.setMaxLines(4);
                        actionButton.setText("Show more");
                        contentView.setTag(2);
                    }
                }
            });
        } else if (reminder.getSortOrder() == PageMode.NEW_PAGE.getValue()) {
            // The launch type is kept as a view tag so one listener class can route every banner
            // button.
            actionButton.setTag(R.string.launch_type, reminder.getMaxCount());
            // launch_url is stored only for launch type 7 (the web view), and package_id only for
            // launch type 0.
            if (reminder.getMaxCount() == 7)
                actionButton.setTag(R.string.launch_web_url, reminder.getNote());
            else if (reminder.getMaxCount() == 0)
                actionButton.setTag(R.string.launch_package_id, reminder.getStartHour());
            actionButton.setOnClickListener(new BannerClickListener());
        }
        cardView.addView(dealView);
        widgetContainer.addView(cardView);
        widgetContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Routes a tap by the launch_type tag on the view. Values 1 to 11 each log an analytics and a
     * tracking event, then open a screen or call a base-class helper; any other value shows a
     * generic toast. Views without the tag are ignored.
     */
    public class BannerClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getTag(R.string.launch_type) != null) {
                Intent intent;
                // The tag holds an Integer, and toString followed by parseInt turns it back into
                // the switch value.
                switch (Integer.parseInt(view.getTag(R.string.launch_type).toString())) {
				case 1:
					sendAnalyticsEvent("MyPlansBannerRevampedSummary", null, false);
					sendTrackingEvent("MyPlansBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), MyPlansActivity.class);
					startActivity(intent);
					break;
				case 2:
					sendAnalyticsEvent("MyCounselorBannerRevampedSummary", null, false);
					sendTrackingEvent("MyCounselorBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), MyCounselorActivity.class);
					startActivity(intent);
					break;
				case 3:
					sendAnalyticsEvent("CallUsBannerRevampedSummary", null, false);
					sendTrackingEvent("CallUsBanner", "RevampedSummary", prefs.getString("gid", null), null);
					dialCustomerSupport();
					break;
				case 4:
					sendAnalyticsEvent("ZopimChatBannerRevampedSummary", null, false);
					sendTrackingEvent("ZopimChatBanner", "RevampedSummary", prefs.getString("gid", null), null);
					startLiveChat();
					break;
				case 5:
					sendAnalyticsEvent("AppTourBannerRevampedSummary", null, false);
					sendTrackingEvent("AppTourBanner", "RevampedSummary", prefs.getString("gid", null), null);
					startAppTour();
					break;
				case 6:
					sendAnalyticsEvent("AppRateBannerRevampedSummary", null, false);
					sendTrackingEvent("AppRateBanner", "RevampedSummary", prefs.getString("gid", null), null);
					rateApp();
					break;
				case 7:
					sendAnalyticsEvent("WebViewBannerRevampedSummary", null, false);
					sendTrackingEvent("WebViewBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), ConsultWebViewActivity.class);
					// This relies on the launch_web_url tag, which addTipCard sets only when the
					// launch type is 7.
					intent.putExtra("wbVwUrl", view.getTag(R.string.launch_web_url).toString());
					startActivity(intent);
					break;
				case 8:
					sendAnalyticsEvent("FitbitBannerRevampedSummary", null, false);
					sendTrackingEvent("FitbitBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), FitBitActivity.class);
					startActivity(intent);
					break;
                case 9:
                    sendAnalyticsEvent("ReferralBannerRevampedSummary", null, false);
                    sendTrackingEvent("ReferralBanner", "RevampedSummary", prefs.getString("gid", null), null);
                    intent = new Intent(getApplicationContext(), ConsultReferralActivity.class);
                    startActivity(intent);
                    break;
				case 10:
					sendAnalyticsEvent("ConsultAllDevicesBannerRevampedSummary", null, false);
					sendTrackingEvent("ConsultAllDevicesBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), MyDeviceActivity.class);
					startActivity(intent);
					break;
				case 11:
					sendAnalyticsEvent("GoogleFitBannerRevampedSummary", null, false);
					sendTrackingEvent("GoogleFitBanner", "RevampedSummary", prefs.getString("gid", null), null);
					intent = new Intent(getApplicationContext(), GoogleFitActivity.class);
					startActivity(intent);
					break;
                default:
                    Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_SHORT).show();
                    break;
				}
            }
        }
    }

    /**
     * Replaces contentItems with the usable entries of the array. An entry is skipped when any of
     * image, title, desc, url or tag is null or blank; shares and views default to "0", and
     * tag_url may stay null. The card and pager are set up only when at least one entry survives,
     * so an array of incomplete items leaves the card as it was.
     */
    private void addContentItems(JSONArray contentArray) {
        contentItems = new ArrayList<>(contentArray.length());
        for (int idx = 0; idx < contentArray.length(); idx++) {
            try {
                JSONObject dataObj = contentArray.getJSONObject(idx);
                SessionInfo content = new SessionInfo();
                String image = dataObj.isNull("image") ? null : dataObj.getString("image");
                String title = dataObj.isNull("title") ? null : dataObj.getString("title");
                String description = dataObj.isNull("desc") ? null : dataObj.getString("desc");
                String url = dataObj.isNull("url") ? null : dataObj.getString("url");
                String tag = dataObj.isNull("tag") ? null : dataObj.getString("tag");
                if (image == null || image.trim().length() == 0 ||
                        title == null || title.trim().length() == 0 ||
                        description == null || description.trim().length() == 0 ||
                        url == null || url.trim().length() == 0 ||
                        tag == null || tag.trim().length() == 0) {
                    continue;
                }
                String shares = dataObj.isNull("shares") ? "0" : dataObj.getString("shares");
                String views = dataObj.isNull("views") ? "0" : dataObj.getString("views");
                String tagUrl = dataObj.isNull("tag_url") ? null : dataObj.getString("tag_url");
                // SessionInfo carries the content under other names: image in notes, description
                // in location, url in status, tag in description, tag_url in owner, shares in
                // endTime and views in startTime. ContentRowFragment receives the whole object as
                // a parcelable.
                content.setNotes(image);
                content.setTitle(title);
                content.setLocation(description);
                content.setStatus(url);
                content.setDescription(tag);
                content.setOwner(tagUrl);
                content.setEndTime(shares);
                content.setStartTime(views);
                contentItems.add(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (contentItems.size() > 0) {
            contentCard.setVisibility(View.VISIBLE);
            contentCard.findViewById(R.id.view_all_tv).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsEvent("ViewAllContentRevSummary", null, false);
                    sendTrackingEvent("ViewAllContentRevSummary", "RevampedSummary", prefs.getString("gid", null), null);
                    Intent webViewIntent = new Intent(getApplicationContext(), ConsultWebViewActivity.class);
                    webViewIntent.putExtra("wbVwUrl", viewAllUrl);
                    webViewIntent.putExtra("wbVwTtl", "BLOGS");
                    startActivity(webViewIntent);
                }
            });
            setupContentPager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
               /*
                    If rev_pg_ref is set to true, this screen gets refreshed.
                    If rev_pg_rel is also set to true, this activity is restarted instead of only reloading the header and fragment.
                 */
            case 9281:
                if (data != null && data.getBooleanExtra("rev_pg_ref", false)) {
                    if (data.getBooleanExtra("rev_pg_rel", false)) {
                        // The restart path relaunches this class with CLEAR_TOP, suppresses the
                        // transition and finishes the current instance, so a new onCreate runs
                        // from scratch.
                        Intent intent = new Intent(getApplicationContext(), RevampedSummaryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(0, 0); // this is to make sure that no transition happens when intent occurs
                        finish();
                    } else {
                        refreshHeader();
                        getSupportFragmentManager().beginTransaction().replace(R.id.rev_summ_fragment, RevampedSummaryFragment.newInstance()).commit();
                    }
                }
        }
    }

    /**
     * Asks the server for the newest Android version and passes it to checkForUpdate. A missing
     * app_data object does nothing. A missing version_id or version_description throws and is only
     * printed, and force_update defaults to false. Network errors are logged and never shown.
     * Unlike the summary call, this request keeps Volley's default retry count.
     */
    private void fetchLatestVersion() {
        // Shared request queue
        RequestQueue requestQueue = ((ParseInit) this.getApplication()).getRequestQueue();
        String appVersionUrl = String.format(ApiUrls.latestVersionUrl, "Android");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, appVersionUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject appVersionObject = response.isNull("app_data") ? null : response.getJSONObject("app_data");
                            if (appVersionObject != null) {
                                Long versionId = appVersionObject.getLong("version_id");
                                String updateMessage = appVersionObject.getString("version_description");
                                boolean forceUpdate = appVersionObject.optBoolean("force_update");
                                checkForUpdate(versionId, updateMessage, forceUpdate);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(this.getClass().getName(), "Get app version error : " + error.getMessage());
            }

        }) {

            /*
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsObjRequest);
    }

    /**
     * Compares the installed versionCode with the server's versionId and shows the dialog only
     * when the installed one is lower: installed 40 against server 42 shows it, 42 against 42 does
     * not. A null or empty message is replaced with the update_version_message string. Any
     * exception, including a failed package lookup, is printed and ends the check.
     */
    private void checkForUpdate(Long versionId, String updateMessage, boolean forceUpdate) {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionNumber = pInfo.versionCode;
            if (versionNumber < versionId) {
                if (updateMessage == null || updateMessage.isEmpty())
                    updateMessage = getResources().getString(R.string.update_version_message);
                showUpdateDialog(updateMessage, forceUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an update prompt whose custom title holds a close icon, and UPDATE always opens the
     * store page. When forceUpdate is false, REMIND ME LATER and the close icon both push the next
     * check ahead and dismiss, and back or outside taps cancel it. When true, the negative button
     * is not added, the close icon is hidden and cancelling is disabled, so only UPDATE closes it.
     */
    private void showUpdateDialog(String messageStr, boolean forceUpdate) {
        sendAnalyticsEvent("UpdateAvailableDialogRevSummary", null, false);
        sendTrackingEvent("UpdateAvailableDialog", "RevampedSummary", prefs.getString("gid", null), null);
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.update_dialog_title, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        ImageView cancelBtn = (ImageView) promptsView.findViewById(R.id.remind_me_later);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent("RemindMeLtrCrossRevSummary", null, false);
                sendTrackingEvent("RemindMeLtrCross", "RevampedSummary", prefs.getString("gid", null), null);
                // getUpdateReminderMinutes returns 1440 minutes, so the next check in onCreate is pushed
                // 24 hours ahead.
                scheduleUpdateReminder(getUpdateReminderMinutes());
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.setMessage(messageStr);
        dialog.setCustomTitle(promptsView);
        // Setting update button
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "UPDATE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendAnalyticsEvent("AppUpdateRevSummary", null, false);
                sendTrackingEvent("AppUpdate", "RevampedSummary", prefs.getString("gid", null), null);
                // UPDATE saves no reminder time, so the stored value stays as it was and the next
                // onCreate past it checks again.
                openUpdateUrl(getMarketUrl());
                dialog.dismiss();
            }
        });
        // Setting negative "REMIND ME LATER" button
        if (!forceUpdate) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "REMIND ME LATER", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendAnalyticsEvent("RemindMeLtrBtnRevSummary", null, false);
                    sendTrackingEvent("RemindMeLtrBtn", "RevampedSummary", prefs.getString("gid", null), null);
                    scheduleUpdateReminder(getUpdateReminderMinutes());
                    dialog.dismiss();
                }
            });
        }
        if (forceUpdate) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            cancelBtn.setVisibility(View.GONE);
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.show();
    }

    /**
     * Opens the given URI with ACTION_VIEW. A null URL does nothing, and a failure such as no app
     * handling the scheme is logged instead of propagating.
     */
    private void openUpdateUrl(String updateUrl) {
        Uri targetUrl;
        Intent intent;
        if (updateUrl != null) {
            try {
                targetUrl = Uri.parse(updateUrl);
                intent = new Intent(Intent.ACTION_VIEW, targetUrl);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "is update url correct?" + e);
            }
        }
    }

    /**
     * Stores now plus the given minutes, in epoch milliseconds, as the time before which onCreate
     * skips the version check. Example: 1440 minutes adds 86,400,000 ms.
     */
    private void scheduleUpdateReminder(int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, minute);
        saveUpdateReminderTime(calendar.getTimeInMillis());
    }

    private long getUpdateReminderTime() {
        // Defaults to 0 when nothing was saved, so any current time is past it.
        return prefs.getLong("app_update_rem_time", 0);
    }

    private void saveUpdateReminderTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_update_rem_time", time);
        editor.apply();

    }

    public SharedPreferences getPrefs() {
        // Returns the instance opened in onCreate; it is null before onCreate has run.
        return prefs;
    }

    private String getMarketUrl() {
        // Builds the store URI from this app's own package name, used by the UPDATE button.
        return "market://details?id=" + getPackageName();
    }

    public int getUpdateReminderMinutes() {
        // 1440 minutes is 24 hours; both reminder actions in the update dialog use this value.
        return 1440;
    }

    /**
     * The first press sets exitPending and shows a toast, and a Handler clears the flag and
     * cancels the toast after 2000 ms. A second press inside that window starts the home screen in
     * a new task. The super call is not made, so BACK does not finish this activity directly.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        exitPending = true;
        final Toast toast = Toast.makeText(this, "Tap BACK again to exit", Toast.LENGTH_SHORT);
        toast.show();

        // Each press posts its own reset, and the Handler is created on the UI thread, so the
        // runnable runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
                toast.cancel();
            }
        }, 2000);
    }

    @Override
    protected void onRestart() {
        // Returning to this activity always reruns the version check, without consulting the
        // stored reminder time that onCreate checks.
        super.onRestart();
        fetchLatestVersion();
    }


    /**
     * Pages over contentItems, one ContentRowFragment per entry, with the entry passed under the
     * content key. It reads the activity's field directly, so the list must exist before the
     * adapter is attached.
     */
    public class ContentPagerAdapter extends FragmentPagerAdapter {
        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = new ContentRowFragment();
            //Create a bundle to pass arguments to fragment
            Bundle bundle = new Bundle();
            //pass whole object
            bundle.putParcelable("content", contentItems.get(position));
            // Add the arguments bundle to the fragment
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // A null list would throw here, which is why setupContentPager is called only after
            // addContentItems has built the list.
            return contentItems.size();
        }
    }


}
