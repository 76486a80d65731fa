/*
 * Shows the signed-in user's assigned counselor and lets them rate that counselor, message them,
 * chat, call support or go to premium registration. onCreate checks the login values in
 * "MyConsultPrefs" and sends the user to login if any is missing; otherwise it fills the
 * disclaimer, then queues a GET for the counselor using the stored uid. The response either shows
 * an overlay or fills the details view, and stores the counselor's id, mail and picture back into
 * the same preferences. rateCounsellor reads that stored id back, so a rating can only be posted
 * after a successful load. A progress dialog is shown before each request and hidden on every
 * response path and in onStop.
 */
package hk.torratix.consult.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.chat.CircularImageView;
import hk.torratix.consult.message.MyMessagesActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCounselorActivity extends ConsultBaseActivity {

    /**
     * Holds the login values and the counselor fields written by loadCounsellor; disPrefs only
     * supplies the disclaimer texts.
     */
    private SharedPreferences consultPrefs;
    private SharedPreferences disPrefs;
    /**
     * The login values are read once in onCreate; a uid of 0 is the default and counts as "not
     * logged in".
     */
    private Long userId;
    private String token;
    private String sessionName;
    private String sessionId;

    /**
     * Set from each counselor response; together they decide between the overlay and the details
     * view.
     */
    private boolean isProfileFilled;
    private boolean isServiceProvided;
    private boolean isPlanExpired;

    private View coachDetailsView;
    private RelativeLayout overlayLayout;
    private LinearLayout buttonsLayout;
    private TextView nameText;
    private TextView typeText;
    private TextView introText;
    private TextView ratingText;
    private RatingBar ratingBar;
    private TextView disclaimerText;
    private CircularImageView coachImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rev_my_counselor);

        consultPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        disPrefs = getSharedPreferences("MyDisPrefs", MODE_PRIVATE);
        token = consultPrefs.getString("token", null);
        sessionName = consultPrefs.getString("sessNm", null);
        sessionId = consultPrefs.getString("sessId", null);
        userId = consultPrefs.getLong("uid", 0L);
        // Returning right after finish() skips all view lookups and network calls, so nothing
        // below runs without a full set of credentials.
        if (userId == 0L || token == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
            return;
        }

        // Stays up until loadCounsellor's listeners hide it; each branch of both listeners,
        // including the JSONException path, calls hideProgressDialog.
        showProgressDialog("Loading...");
        // Must run before loadCounsellor, because its success branch makes disclaimerText visible
        // and would fail on a null view.
        showDisclaimer();
        setupNavigationDrawer();
        setupToolbarTitle("My Counselor");

        coachDetailsView = findViewById(R.id.coach_details);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
        buttonsLayout = (LinearLayout) findViewById(R.id.btn_view);
        nameText = (TextView) findViewById(R.id.name_text);
        typeText = (TextView) findViewById(R.id.type_text);
        introText = (TextView) findViewById(R.id.intro);
        ratingBar = (RatingBar) findViewById(R.id.rating_val);
        ratingText = (TextView) findViewById(R.id.rating_text);
        coachImage = (CircularImageView) findViewById(R.id.coach_img);

        // The response arrives later on the main thread, after the listener below is registered,
        // so its programmatic setRating reaches the listener with fromUser false.
        loadCounsellor();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Without this check, filling the bar from the server value would post that same
                // value back as a new rating.
                if (fromUser) {
                    Map<String, String> map = new HashMap<>();
                    map.put("Rating", String.valueOf(rating));
                    sendAnalyticsEvent("CounselorRated", map, false);
                    sendTrackingEvent("CounselorRated", "MyCounsellor", consultPrefs.getString("gid", null), null);
                    rateCounsellor(rating);
                }
            }
        });

        trackScreenView("MyCounsellor");
        sendAnalyticsEvent("MyCounsellor", null, false);
    }

    private void showDisclaimer() {
        disclaimerText = (TextView) findViewById(R.id.amc_disclaimer);
        String disStr = disPrefs.getString("disclaimer_choose_plan", null);
        // A blank or missing choose-plan text leaves the view's current visibility and text
        // unchanged.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(disStr)) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText("Disclaimer: " + disStr);
        }
        String testimonial = disPrefs.getString("disclaimer_testimonial", null);
        // The testimonial is appended after whatever text the view already holds; with both texts
        // present the result is "Disclaimer: X", a blank line, then "Y".
        if (org.apache.commons.lang3.StringUtils.isNotBlank(testimonial)) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(disclaimerText.getText() + "\n \n" + testimonial);
        }
    }

    /**
     * These public handlers take a View, the signature Android requires for layout onClick
     * handlers; each logs an analytics and a tracking event with the stored "gid" before acting.
     */
    public void onMsgClick(View v) {
        sendAnalyticsEvent("MyCounselorMessageList", null, false);
        sendTrackingEvent("MyCounselorMessageList", "MyCounsellor", consultPrefs.getString("gid", null), null);
        startActivity(new Intent(getApplicationContext(), MyMessagesActivity.class));
    }

    public void onChatClick(View v) {
        sendAnalyticsEvent("MyCounselorChatBtn", null, false);
        sendTrackingEvent("MyCounselorChatBtn", "MyCounsellor", consultPrefs.getString("gid", null), null);
        startLiveChat();
    }

    public void onCallClick(View v) {
        sendAnalyticsEvent("MyCounselorCallBtn", null, false);
        sendTrackingEvent("MyCounselorCallBtn", "MyCounsellor", consultPrefs.getString("gid", null), null);
        dialCustomerSupport();
    }

    public void onGetPremiumClick(View view) {
        sendAnalyticsEvent("GetPremiumMyCoach", null, false);
        sendTrackingEvent("GetPremiumMyCoach", "MyCounsellor", consultPrefs.getString("gid", null), null);
        startActivity(new Intent(getApplicationContext(), RegistrationActivityStep1.class));
    }

    private void rateCounsellor(float rating) {
        // "cId" is written only by loadCounsellor's details branch; 0 means that branch never ran
        // or the response carried no uid.
        long counsellorId = consultPrefs.getLong("cId", 0L);
        if (counsellorId == 0L)
            Toast.makeText(getApplicationContext(), "Could not post rating. Please try again!", Toast.LENGTH_SHORT).show();
        else
            postRating(counsellorId, rating);
    }

    private void loadCounsellor() {
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // Inserts userId into the counsellorUrl format string.
        String myCounsellorUrl = String.format(ApiUrls.counsellorUrl, userId);
        final JsonObjectRequest counsellorRequest = new JsonObjectRequest(Request.Method.GET, myCounsellorUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // optBoolean yields false for a missing key, so a response without these flags
                    // ends in the overlay.
                    isProfileFilled = response.optBoolean("is_profile_filled");
                    isServiceProvided = response.optBoolean("is_service_provided");
                    isPlanExpired = response.optBoolean("is_plan_expired");
                    // The details view is shown only when the profile is filled and either a
                    // service is provided or the plan is expired; for example, filled, not
                    // provided and not expired gives the overlay.
                    if (!isProfileFilled) {
                        hideProgressDialog();
                        overlayLayout.setVisibility(View.VISIBLE);
                        coachDetailsView.setVisibility(View.GONE);
                    } else if (!isServiceProvided && !isPlanExpired) {
                        hideProgressDialog();
                        overlayLayout.setVisibility(View.VISIBLE);
                        coachDetailsView.setVisibility(View.GONE);
                    } else {
                        // optLong returns 0 when "uid" is absent; that 0 is stored and later makes
                        // rateCounsellor refuse to post.
                        long cId = response.optLong("uid");
                        // isNull is true for a missing key as well as a JSON null, so getString is
                        // reached only when a value is present.
                        String cName = response.isNull("name") ? null : response.getString("name");
                        String cType = response.isNull("counsellor_type") ? null : response.getString("counsellor_type");
                        String cMail = response.isNull("mail") ? null : response.getString("mail");
                        Double rating = response.isNull("rating") ? null : response.getDouble("rating");
                        String coachImg = response.isNull("counsellor_image") ? null : response.getString("counsellor_image");
                        String intro = response.isNull("intro") ? null : response.getString("intro");
                        // All getters run before this editor, so a JSONException from a mistyped
                        // value leaves the stored counselor fields unchanged.
                        SharedPreferences.Editor editor = consultPrefs.edit();
                        editor.putLong("cId", cId);
                        editor.putString("cMail", cMail);
                        editor.putString("cPic", coachImg);
                        editor.apply();
                        // The rating bar and its label appear only with a non-empty name, so a
                        // counselor without a name cannot be rated from this screen.
                        if (cName != null && !cName.isEmpty()) {
                            nameText.setText(cName);
                            nameText.setVisibility(View.VISIBLE);
                            ratingText.setVisibility(View.VISIBLE);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                        if (cType != null && !cType.isEmpty()) {
                            typeText.setText(cType);
                            typeText.setVisibility(View.VISIBLE);
                        }
                        if (intro != null && !intro.isEmpty()) {
                            introText.setText(Html.fromHtml(intro));
                            introText.setVisibility(View.VISIBLE);
                            // disclaimerText is assigned in showDisclaimer, which onCreate
                            // runs before this request is queued.
                            disclaimerText.setVisibility(View.VISIBLE);
                        }
                        // Converts through the decimal string, e.g. 4.5 becomes "4.5" and then
                        // 4.5f; this call fires the listener with fromUser false.
                        if (rating != null)
                            ratingBar.setRating(Float.parseFloat(rating.toString()));
                        if (coachImg != null && !coachImg.isEmpty())
                            coachImage.setImageUrl(coachImg, getImageLoader());
                        else {
                            // The default resource is set before the URL is cleared, so it is
                            // already in place when the view is given no URL.
                            coachImage.setDefaultImageResId(R.drawable.counselor);
                            coachImage.setImageUrl(null, getImageLoader());
                        }
                        coachImage.setVisibility(View.VISIBLE);
                        coachDetailsView.setVisibility(View.VISIBLE);
                        buttonsLayout.setVisibility(View.VISIBLE);
                        hideProgressDialog();
                    }
                } catch (JSONException e) {
                    // Reached when getString or getDouble finds a value of the wrong type; the
                    // dialog is hidden and the overlay and details keep their previous visibility.
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                String message = "Could not retrieve counselor data";
                // networkResponse is null for failures with no HTTP reply, such as timeouts, so
                // only the generic message is shown.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int responseCode = networkResponse.statusCode;
                    String errorRes = new String(networkResponse.data);
                    // On 403 the token handler runs and the generic toast still appears; on 401 or
                    // 406 the server's body text replaces the message.
                    if (responseCode == 403)
                        handleTokenExpired();
                    else if (responseCode == 406 || responseCode == 401)
                        message = errorRes;
                    Log.i(getClass().getName(), "Get counselor details error : " + errorRes);
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Every request from this screen takes its headers from the shared
                // getRequestHeaders, so both calls carry the same session details.
                return getRequestHeaders();
            }
        };
        // Allows 30 seconds per attempt with Volley's default retry count and backoff.
        counsellorRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(counsellorRequest);
    }

    /**
     * Posts the rating with the counselor as entity_id and the current userId as user_id.
     */
    private void postRating(Long counsellorId, Float rating) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("entity_id", counsellorId);
            // The numeric entity type is sent as is, alongside the counselor id as entity_id.
            jsonObject.put("entity_type", 1);
            jsonObject.put("rating", rating);
            jsonObject.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Could not post rating. Please try again!", Toast.LENGTH_SHORT).show();
        }
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        final JsonObjectRequest postRatingRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.ratingUrl, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The success toast needs "status" to be present and true; false or missing
                    // ends silently apart from hiding the dialog.
                    boolean ratingStatus = !response.isNull("status") && response.getBoolean("status");
                    if (ratingStatus)
                        Toast.makeText(getApplicationContext(), "Rating posted successfully", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Hides the dialog shown at the end of postRating; responses are delivered later
                // on the main thread, so the show always happens first.
                hideProgressDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                String message = "Something unexpected occurred";
                // A connection failure gets its own message, but a 401 or 406 body below still
                // overrides it.
                if (error instanceof NoConnectionError)
                    message = "Please ensure you are connected to Internet";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int responseCode = networkResponse.statusCode;
                    String errorRes = new String(networkResponse.data);
                    if (responseCode == 403)
                        handleTokenExpired();
                    else if (responseCode == 406 || responseCode == 401)
                        message = errorRes;
                    Log.i(this.getClass().getName(), "Rate counselor error: " + errorRes);
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // Allows 50 seconds and a single retry, so a slow post is repeated at most once.
        postRatingRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRatingRequest);
        showProgressDialog("Posting new rating...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any dialog still up when the screen stops, for example if the user leaves before a
        // request completes.
        hideProgressDialog();
    }
}
