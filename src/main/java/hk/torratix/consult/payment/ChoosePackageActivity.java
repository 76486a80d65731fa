/*
 * Runs the plan-confirmation screen. It first checks the stored login and the "pId" extra, then
 * fetches the order for that package and fills the price, address, coupon, reward and referral
 * views from the response. Each user action posts a JSON request on the application's shared
 * Volley queue, shows a progress dialog and updates the views from the reply on the main thread.
 * Those actions are saving an address, applying or removing a coupon, redeeming or removing reward
 * points, and proceeding to pay. The orderId from the first load is shared state that every later
 * request needs, and until it arrives as non-zero those calls stop with a toast. Payment either
 * opens ConsultPaymentActivity with the order details or, after a confirmation dialog, completes
 * the order and opens the success or failure screen.
 */
package hk.torratix.consult.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.utils.EllipsizingTextView;
import hk.torratix.utils.FlipAnimation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are views looked up once in onCreate. The rest are values from preferences, the
 * intent extra or the order response that later requests reuse.
 */
public class ChoosePackageActivity extends ConsultBaseActivity {

    private EditText addressEdit;
    private ImageButton addressIconButton;
    private EllipsizingTextView addressView;
    private TextView packageNameText;
    private TextView mrpText;
    private View addressDivider;
    private LinearLayout addressSubmitLayout;
    /**
     * Server order id set by loadOrderDetails. It stays 0 until a response carries a non-null
     * "order_id", and saveAddress, applyCoupon, removeCoupon, applyRewardPoints and
     * initiatePayment each refuse to send while it is 0.
     */
    private int orderId;
    private Button applyCouponButton;
    /**
     * Its tag is written by loadOrderDetails and onRewardPointsUpdated and read by
     * onClickRewardPointButton. Until one of them sets it, the tag is null.
     */
    private Button applyRewardButton;
    private EditText couponInput;
    private LinearLayout couponLayout;
    private LinearLayout newPriceLayout;
    private View couponDivider;
    private TextView discountedPriceText;
    private TextView couponStatusText;
    private View mrpDivider;
    private TextInputLayout couponInputLayout;
    private CardView addressCard;
    /**
     * Set from "is_add_required" in the order response, where a missing or null value counts as
     * false. When true, onClickProceedToPayment refuses to continue without a displayed address.
     */
    private boolean addressRequired;
    private TextView addressHint;
    private TextView rewardText;
    private TextView refCouponMsgText;
    /**
     * Spacer that shows only while no coupon, reward or referral row sits below the price. Each of
     * those paths hides it, and onCouponRemoved shows it again unless a referral message is
     * present.
     */
    private View bottomMarginSpace;
    private LinearLayout rewardLayout;
    private View rewardDivider;
    private View couponMsgDivider;
    /**
     * Kept after the first load so onCouponRemoved can show the referral message again once a
     * coupon is removed. onCouponApplied hides that text.
     */
    private String referrerMessage;
    private LinearLayout addressDetails;
    private NetworkImageView packageImage;
    /**
     * Comes from the "pId" intent extra, where -1 means the extra was absent. It is used only to
     * build the order URL.
     */
    private int packageId;
    /**
     * Supplies the login values checked in onCreate, the stored screen height and the "gid" value
     * attached to every tracking event.
     */
    private SharedPreferences prefs17;
    /**
     * token, sessionId and sessionName are only checked for presence in onCreate. No request in
     * this class reads them directly.
     */
    private String token;
    private String sessionId;
    private String sessionName;
    /**
     * Stored user id, or 0 when absent. It fills the order URLs and every JSON body sent from
     * here.
     */
    private Long userId15;
    /**
     * Its tag carries the applied coupon code from onCouponApplied to onRemoveClick.
     */
    private TextView removeCouponText;
    /**
     * Package image URL from the order response. A null or empty value falls back to a solid
     * background colour.
     */
    private String imageUrl;

    /**
     * Checks the login, then the package extra, starts the order load and looks up all views. Both
     * early exits return before any view lookup, so code after them must not assume the fields are
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package);
        setupNavigationDrawer();
        setupToolbarTitle("Confirm your Plan");

        // getLong returns 0 and getString returns null when a key is absent, which is exactly what
        // the check below tests for.
        prefs17 = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        token = prefs17.getString("token", null);
        sessionId = prefs17.getString("sessId", null);
        sessionName = prefs17.getString("sessNm", null);
        userId15 = prefs17.getLong("uid", 0);

        // A single missing login value is enough to redirect. finish() drops this screen so Back
        // doesn't return to it without a session, and the return keeps the order load from running
        // with no user.
        if (userId15 == 0 || token == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed",
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), ConsultLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // -1 is the default when the "pId" extra is missing. In that case the user is sent back to
        // ChoosePackageIntermediateActivity and this screen closes.
        packageId = getIntent().getIntExtra("pId", -1);
        if (packageId == -1) {
            Toast.makeText(this, "Select atleast 1 plan", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The request is only queued here. Volley delivers its reply on the main thread after
        // onCreate returns, so the view fields assigned below are already set when the listener
        // uses them.
        loadOrderDetails();
        sizePackageImage();
        addressHint = (TextView) findViewById(R.id.address_hint);
        mrpText = (TextView) findViewById(R.id.textViewMrp);
        packageNameText = (TextView) findViewById(R.id.package_nm);
        rewardText = (TextView) findViewById(R.id.rp_text);
        refCouponMsgText = (TextView) findViewById(R.id.ref_cpn_msg);
        addressEdit = (EditText) findViewById(R.id.address_text);
        addressIconButton = (ImageButton) findViewById(R.id.address_icon_btn);
        addressCard = (CardView) findViewById(R.id.address_layout);
        addressView = (EllipsizingTextView) findViewById(R.id.address_view);
        mrpDivider = findViewById(R.id.mrpDivider);
        rewardDivider = findViewById(R.id.rpDivider);
        couponMsgDivider = findViewById(R.id.cpnMsgDivider);
        addressDivider = findViewById(R.id.addressDivider);
        bottomMarginSpace = findViewById(R.id.bottom_margin_space);
        couponInputLayout = (TextInputLayout) findViewById(R.id.input_coupon_layout);
        rewardLayout = (LinearLayout) findViewById(R.id.rp_layout);
        addressDetails = (LinearLayout) findViewById(R.id.address_details);

        addressSubmitLayout = (LinearLayout) findViewById(R.id.address_submit_layout);
        newPriceLayout = (LinearLayout) findViewById(R.id.new_price_layout);
        couponDivider = findViewById(R.id.couponDivider);
        discountedPriceText = (TextView) findViewById(R.id.discountedPriceText);
        couponStatusText = (TextView) findViewById(R.id.coupon_status);
        removeCouponText = (TextView) findViewById(R.id.remove);
        couponLayout = (LinearLayout) findViewById(R.id.coupon_layout);

        applyCouponButton = (Button) findViewById(R.id.apply_cpn_btn);
        changeButtonBackground(applyCouponButton);
        changeButtonBackground(findViewById(R.id.btn_proceed_to_pay));

        applyRewardButton = (Button) findViewById(R.id.apply_reward_btn);
        couponInput = (EditText) findViewById(R.id.input_coupon);
        // Screen events are logged once per creation, and only after both checks have passed.
        sendAnalyticsEvent("ChoosePackage", null, false);
        trackScreenView("ChoosePackage");
    }

    // The package image takes 30% of the stored (or measured) screen height.
    private void sizePackageImage() {
        packageImage = (NetworkImageView) findViewById(R.id.package_img);
        // A stored height of 0 means none was saved. In that case saveDisplaySize measures the
        // display and its y value is used.
        int height = prefs17.getInt(ScreenKeys.heightKey, 0);
        if (height == 0) {
            height = ConsultBaseActivity.saveDisplaySize(this).y;
        }
        // For example, a height of 1921 px gives (int)(0.3 * 1921) = 576 px, since the cast drops
        // the fraction.
        packageImage.getLayoutParams().height = (int) (0.3 * height);
    }

    /**
     * Only the text in addressView counts, which is filled from the order response or by
     * onAddressSave. Text typed into addressEdit but never saved does not pass this check, and the
     * check is skipped when no address is required.
     */
    public void onClickProceedToPayment(View view) {
        if (addressRequired) {
            if (addressView.getText().toString().trim().length() < 1) {
                addressView.setError("Address required");
                return;
            }
        }
        initiatePayment();
        sendAnalyticsEvent("InitOrder", null, true);
        sendTrackingEvent("InitOrder", "ChoosePackage", prefs17.getString("gid", null), null);
    }

    /**
     * GETs the order for this user and package and applies it to the views. The listener reads
     * fields in a fixed order: profile check, address, name, price and coupon, reward, referral
     * message, available points, image. A JSONException from any required key aborts the rest,
     * leaving later views as laid out.
     */
    private void loadOrderDetails() {
        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        // The arguments go in the order userId15 then packageId, which must match the placeholders
        // in ApiUrls.orderUrl.
        String reqUrl = String.format(ApiUrls.orderUrl, userId15, packageId);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, reqUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // getBoolean throws when "is_profile_filled" is absent, and the
                                // catch below only prints the trace, so no other field gets
                                // applied.
                                boolean isProfileFilled = response.getBoolean("is_profile_filled");
                                // The registration screen opens on top of this one without
                                // finishing it. The return leaves every order view unfilled.
                                if (!isProfileFilled) {
                                    Toast.makeText(getApplicationContext(), "Please fill your profile first",
                                            Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), RegistrationActivityStep1.class);
                                    startActivity(intent);
                                    return;
                                }
                                // isNull is true both for a missing key and for JSON null, so each
                                // of these fields falls back to null, 0 or false instead of
                                // throwing.
                                imageUrl = response.isNull("image_url") ? null : response.getString("image_url");
                                orderId = response.isNull("order_id") ? 0 : response.getInt("order_id");
                                String origAmount = response.isNull("original_amount") ? null : response.getString("original_amount");
                                String pkgName = response.isNull("pkg_name") ? null : response.getString("pkg_name");
                                addressRequired = response.isNull("is_add_required") ? false : response.getBoolean("is_add_required");
                                String userAddress = response.isNull("address") ? null : response.getString("address");
                                // With an address on file, the view shows it, the icon switches to
                                // edit and the edit box is pre-filled, so editing starts from the
                                // saved text. An empty address leaves the card's views as laid
                                // out.
                                if (addressRequired) {
                                    addressCard.setVisibility(View.VISIBLE);
                                    if (userAddress != null && userAddress.length() > 0) {
                                        addressView.setText(userAddress);
                                        addressIconButton.setImageResource(R.drawable.ic_mode_edit_black_36dp);
                                        addressEdit.setText(userAddress);
                                        addressHint.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    addressHint.setVisibility(View.GONE);
                                    addressCard.setVisibility(View.GONE);
                                }
                                if (pkgName != null && pkgName.trim().length() > 0) {
                                    // Html.fromHtml renders any markup in the package name rather
                                    // than showing the tags.
                                    packageNameText.setText(Html.fromHtml(pkgName));
                                }
                                // The original price always stays in mrpText, while discounted
                                // prices go to discountedPriceText. An "amount" that differs from
                                // the original means a coupon is already on the order, so the
                                // coupon rows are shown as after a successful applyCoupon. For
                                // example, original "999" with amount "799" shows "Rs. 799".
                                // optString gives "" for a missing amount, which also counts as
                                // different.
                                if (origAmount != null) {
                                    mrpText.setText("Rs. " + origAmount);
                                    String finalAmount = response.optString("amount");
                                    if (!origAmount.equals(finalAmount)) {
                                        String couponCode = response.optString("coupon_code");
                                        String coupMsg = response.optString("msg");
                                        onCouponApplied(coupMsg, true, finalAmount, couponCode);
                                    }
                                }
                                String reward = response.isNull("reward") ? null : response.getString("reward");
                                if (reward != null && reward.length() > 0) {
                                    // A positive reward means points are already used on this
                                    // order. Passing apply as true with no available-points value
                                    // makes onRewardPointsUpdated show "<reward> points used ",
                                    // label the button REMOVE and set tag 2. For example, reward
                                    // "50" shows "50 points used ".
                                    Double rewardPoints = Double.parseDouble(reward);
                                    String finalAmount = response.optString("amount");
                                    if (rewardPoints > 0) {
                                        rewardLayout.setVisibility(View.VISIBLE);
                                        rewardDivider.setVisibility(View.VISIBLE);
                                        bottomMarginSpace.setVisibility(View.GONE);
                                        onRewardPointsUpdated(null, true, finalAmount, reward, null, true);
                                    } else {
                                        // A zero or negative reward hides the new-price row and
                                        // its divider.
                                        newPriceLayout.setVisibility(View.GONE);
                                        couponDivider.setVisibility(View.GONE);
                                    }
                                }
                                // Stored in the field so onCouponRemoved can show it again after
                                // onCouponApplied has hidden it.
                                referrerMessage = response.isNull("referrer_coupon_message") ? null : response.getString("referrer_coupon_message");
                                if (referrerMessage != null && referrerMessage.length() > 0) {
                                    refCouponMsgText.setText(referrerMessage);
                                    refCouponMsgText.setVisibility(View.VISIBLE);
                                    couponMsgDivider.setVisibility(View.VISIBLE);
                                    bottomMarginSpace.setVisibility(View.GONE);
                                }
                                // getDouble also accepts a numeric string. A value that is not
                                // numeric throws, which ends the listener at this point.
                                Double availablePoints = response.isNull("available_reward_points") ? null : response.getDouble("available_reward_points");
                                if (availablePoints != null && availablePoints > 0) {
                                    rewardLayout.setVisibility(View.VISIBLE);
                                    // availablePoints is a Double, so 150 shows as "150.0 points
                                    // available".
                                    // Points already used on this order keep the REMOVE state
                                    // (tag 2) set above.
                                    if (!Integer.valueOf(2).equals(applyRewardButton.getTag())) {
                                        rewardText.setText(availablePoints + " points available");
                                        applyRewardButton.setTag(1);
                                    }
                                    rewardDivider.setVisibility(View.VISIBLE);
                                    bottomMarginSpace.setVisibility(View.GONE);
                                }
                                // With a null URL, NetworkImageView fetches nothing, leaving the
                                // default package background colour visible.
                                if (imageUrl != null && imageUrl.length() > 0) {
                                    packageImage.setImageUrl(imageUrl, getImageLoader());
                                } else {
                                    packageImage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.def_pkg_bg_clr));
                                    packageImage.setImageUrl(null, getImageLoader());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 403 hands off to handleTokenExpired and still shows the default toast. A 406
                // or 401 uses the response body as the message text, and other statuses, or a
                // failure with no response such as a timeout, keep the default.
                String errorMsg = "Could not retrieve order data";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Get user order error : " + result);
                }
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from the base activity's getRequestHeaders, as they do for every
                // request in this class.
                return getRequestHeaders();
            }
        };
        // Sets a 30 s timeout with one retry. With a backoff multiplier of 1, Volley adds the
        // current timeout again, so the retry may wait 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        queue.add(request);
    }

    /**
     * Swaps the read-only address for the edit box and slides in the save/cancel row. The edit box
     * keeps whatever text it last had, which is the saved address after a load or save.
     */
    public void onAddressBtnClick(View view) {
        if (view.getId() == R.id.address_icon_btn) {
            addressIconButton.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            addressEdit.setVisibility(View.VISIBLE);
            addressDivider.setVisibility(View.VISIBLE);
            FlipAnimation.runAnimation(this, addressSubmitLayout, R.anim.slide_down, View.VISIBLE);
        }
    }

    /**
     * Blank or whitespace-only text is rejected before any UI change. Otherwise the views switch
     * back and show the new text before the request is sent, and neither request callback changes
     * them afterwards.
     */
    public void onAddressSave(View view) {
        if (addressEdit.getText().toString().trim().length() < 1) {
            addressEdit.setError("Empty Address");
            return;
        }
        sendAnalyticsEvent("AddressSaveInit", null, false);
        sendTrackingEvent("AddressSaveInit", "ChoosePackage", prefs17.getString("gid", null), null);
        FlipAnimation.runAnimation(this, addressSubmitLayout, R.anim.slide_up, View.GONE);
        addressIconButton.setVisibility(View.VISIBLE);
        addressView.setVisibility(View.VISIBLE);
        addressEdit.setVisibility(View.GONE);
        addressDivider.setVisibility(View.GONE);
        // Copying the text into addressView is what satisfies the required-address check in
        // onClickProceedToPayment. Clearing addressView's error below also removes any error that
        // check had set.
        addressView.setText(addressEdit.getText().toString());
        addressIconButton.setImageResource(R.drawable.ic_mode_edit_black_36dp);
        addressEdit.setError(null);
        addressView.setError(null);
        saveAddress(addressEdit.getText().toString());
    }

    /**
     * Restores the read-only view without touching addressEdit. The discarded text stays in the
     * box and reappears on the next edit.
     */
    public void onAddressCancel(View view) {
        FlipAnimation.runAnimation(this, addressSubmitLayout, R.anim.slide_up, View.GONE);
        addressIconButton.setVisibility(View.VISIBLE);
        addressView.setVisibility(View.VISIBLE);
        addressEdit.setVisibility(View.GONE);
        addressDivider.setVisibility(View.GONE);
    }

    /**
     * Needs both the order id and the user id. If either is 0, only the failure toast is shown and
     * no request is made.
     */
    private void saveAddress(final String address) {
        if (orderId != 0 && userId15 != 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("address", address);
                jsonObject.put("order_id", orderId);
                jsonObject.put("user_id", userId15);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ParseInit application = (ParseInit) getApplication();
            RequestQueue queue = application.getRequestQueue();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    ApiUrls.saveOrderAddressUrl, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Each callback hides the dialog first, since showProgressDialog runs
                            // right after the request is queued.
                            hideProgressDialog();
                            if (response != null) {
                                try {
                                    // getString throws when "msg" is absent, so the failure events
                                    // in the catch fire with no toast. A missing or null "status"
                                    // counts as false.
                                    String msg = response.getString("msg");
                                    boolean status = !response.isNull("status") && response.getBoolean("status");
                                    if (status) {
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                        sendAnalyticsEvent("AddressSaveSuccess", null, false);
                                        sendTrackingEvent("AddressSaveSuccess", "ChoosePackage", prefs17.getString("gid", null), null);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Sorry ! Address couldn't be saved", Toast.LENGTH_SHORT).show();
                                        sendAnalyticsEvent("AddressSaveFailure", null, false);
                                        sendTrackingEvent("AddressSaveFailure", "ChoosePackage", prefs17.getString("gid", null), null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sendAnalyticsEvent("AddressSaveFailure", null, false);
                                    sendTrackingEvent("AddressSaveFailure", "ChoosePackage", prefs17.getString("gid", null), null);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sendAnalyticsEvent("AddressSaveFailure", null, false);
                    sendTrackingEvent("AddressSaveFailure", "ChoosePackage", prefs17.getString("gid", null), null);
                    hideProgressDialog();
                    String errorMsg = "Sorry ! Address couldn't be saved";
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        String result = new String(networkResponse.data);
                        if (statusCode == 403) {
                            handleTokenExpired();
                        } else if (statusCode == 406 || statusCode == 401) {
                            errorMsg = result;
                        }
                        Log.i(getClass().getName(), "Address could not be saved: " + result);
                    }
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return getRequestHeaders();
                }
            };
            // Sets a 50 s timeout with one retry. Under a multiplier of 1, the retry's timeout
            // grows to 100 s.
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
            queue.add(request);
            // Showing the dialog after add still works, because Volley posts callbacks to the main
            // thread and none can run before this method returns.
            showProgressDialog("Saving Address...");
        } else {
            Toast.makeText(getApplicationContext(), "Sorry ! Address couldn't be saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard using the decor view's window token, then trims the code. An empty
     * code only sets the field error and sends nothing.
     */
    public void onClickApplyCoupon(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        final String couponCode = couponInput.getText().toString().trim();
        if (couponCode.isEmpty()) {
            couponInput.setError("Please enter a valid coupon");
        } else {
            Map<String, String> props = new HashMap<>();
            props.put("Coupon_Code", couponCode);
            sendAnalyticsEvent("ApplyCpn", props, false);
            sendTrackingEvent("ApplyCpn", "ChoosePackage", prefs17.getString("gid", null), null);
            applyCoupon(couponCode);
        }
    }

    /**
     * Posts the code with the order and user ids to applyCouponUrl. removeCoupon uses the same URL
     * and adds "remove_coupon". The reply's order amount becomes the new price through
     * onCouponApplied, which toasts the server's "msg" instead when status is false.
     */
    private void applyCoupon(final String couponCode) {
        // orderId stays 0 until the order load succeeds, so a coupon applied before that reply is
        // refused with a toast.
        if (orderId == 0) {
            Toast.makeText(getApplicationContext(), "Sorry ! Coupon couldn't be applied", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("coupon_code", couponCode);
            jsonObject.put("order_id", orderId);
            jsonObject.put("user_id", userId15);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.applyCouponUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();
                        if (response != null) {
                            try {
                                String msg = response.getString("msg");
                                boolean status = !response.isNull("status") && response.getBoolean("status");
                                // Both "msg" and "order" are required here. getString and
                                // getJSONObject throw if either is missing, and the catch only
                                // prints the trace, so the user sees no message.
                                JSONObject jsonOrder = response.getJSONObject("order");
                                if (jsonOrder != null) {
                                    String amount = jsonOrder.optString("amount");
                                    onCouponApplied(msg, status, amount, couponCode);
                                } else {
                                    onApplyCouponFailed("Something unexpected occurred", couponCode);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the same status handling as loadOrderDetails, but the outcome goes to
                // onApplyCouponFailed so a failure event is tracked along with the toast.
                hideProgressDialog();
                String errorMsg = "Sorry ! Coupon couldn't be applied";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Coupon could not be applied: " + result);
                }
                onApplyCouponFailed(errorMsg, couponCode);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        queue.add(request);
        showProgressDialog("Applying Coupon...");
    }

    /**
     * Sends the code back with "remove_coupon" set. From the reply, only msg and status are used,
     * and the order object is only required to be present.
     */
    private void removeCoupon(final String couponCode) {
        if (orderId == 0) {
            Toast.makeText(getApplicationContext(), "Sorry ! Coupon couldn't be removed", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("coupon_code", couponCode);
            jsonObject.put("order_id", orderId);
            jsonObject.put("user_id", userId15);
            jsonObject.put("remove_coupon", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.applyCouponUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();
                        if (response != null) {
                            try {
                                String msg = response.getString("msg");
                                boolean status = !response.isNull("status") && response.getBoolean("status");
                                JSONObject jsonOrder = response.getJSONObject("order");
                                if (jsonOrder != null) {
                                    onCouponRemoved(msg, status, couponCode);
                                } else {
                                    onRemoveCouponFailed("Something unexpected occurred", couponCode);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Uses the same status handling as the other requests, with the outcome passed to
                // onRemoveCouponFailed.
                String errorMsg = "Sorry ! Coupon couldn't be removed";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Coupon could not be removed: " + result);
                }
                onRemoveCouponFailed(errorMsg, couponCode);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        queue.add(request);
        showProgressDialog("Removing Coupon...");
    }

    /**
     * Toasts the message when one is given and tracks ApplyCpnFailed with the code. The coupon
     * views are not changed.
     */
    private void onApplyCouponFailed(String msg, String couponCode) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        Map<String, String> props = new HashMap<>();
        props.put("Coupon_Code", couponCode);
        sendAnalyticsEvent("ApplyCpnFailed", props, false);
        sendTrackingEvent("ApplyCpnFailed", "ChoosePackage", prefs17.getString("gid", null), null);
    }

    /**
     * Works like onApplyCouponFailed but tracks RemoveCpnFailed. The applied-coupon row stays
     * visible, so the user can try removing it again.
     */
    private void onRemoveCouponFailed(String msg, String couponCode) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        Map<String, String> props = new HashMap<>();
        props.put("Coupon_Code", couponCode);
        sendAnalyticsEvent("RemoveCpnFailed", props, false);
        sendTrackingEvent("RemoveCpnFailed", "ChoosePackage", prefs17.getString("gid", null), null);
    }

    /**
     * A null msg skips everything. With status true, it reverses onCouponApplied's visibility
     * changes, clears the input and restores the referral message if one was loaded. With status
     * false, it only toasts msg.
     */
    private void onCouponRemoved(String msg, boolean status, String couponCode) {
        if (msg != null) {
            if (status) {
                mrpDivider.setVisibility(View.VISIBLE);
                couponInputLayout.setVisibility(View.VISIBLE);
                newPriceLayout.setVisibility(View.GONE);
                couponDivider.setVisibility(View.GONE);
                couponMsgDivider.setVisibility(View.GONE);
                couponLayout.setVisibility(View.GONE);
                applyCouponButton.setVisibility(View.VISIBLE);
                bottomMarginSpace.setVisibility(View.VISIBLE);
                couponInput.setText("");
                // Restoring the referral text hides the bottom spacer again, undoing the VISIBLE
                // set a few lines above.
                if (referrerMessage != null && referrerMessage.length() > 0) {
                    refCouponMsgText.setText(referrerMessage);
                    refCouponMsgText.setVisibility(View.VISIBLE);
                    couponMsgDivider.setVisibility(View.VISIBLE);
                    bottomMarginSpace.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            Map<String, String> props = new HashMap<>();
            props.put("Coupon_Code", couponCode);
            sendAnalyticsEvent("RemoveCpnSuccess", props, false);
            sendTrackingEvent("RemoveCpnSuccess", "ChoosePackage", prefs17.getString("gid", null), null);
        }
    }

    /**
     * Called from applyCoupon's reply and also from loadOrderDetails when the order already
     * carries a discount. With status true, it hides the coupon input and shows the coupon row,
     * message and new price, so amount "799" shows "Rs. 799". With status false, only the message
     * is toasted.
     */
    private void onCouponApplied(String msg, boolean status, String amount, String couponCode) {
        if (msg != null) {
            if (status) {
                mrpDivider.setVisibility(View.GONE);
                couponInputLayout.setVisibility(View.GONE);
                newPriceLayout.setVisibility(View.VISIBLE);
                couponDivider.setVisibility(View.VISIBLE);
                couponMsgDivider.setVisibility(View.VISIBLE);
                couponLayout.setVisibility(View.VISIBLE);
                couponStatusText.setText(msg);
                // The code is stored on the remove text's tag so onRemoveClick can send it back.
                removeCouponText.setTag(couponCode);
                discountedPriceText.setText("Rs. " + amount);
                applyCouponButton.setVisibility(View.GONE);
                bottomMarginSpace.setVisibility(View.GONE);
                // The referral message gives way to the coupon message, and onCouponRemoved brings
                // it back.
                if (refCouponMsgText.getVisibility() == View.VISIBLE) {
                    refCouponMsgText.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            Map<String, String> props = new HashMap<>();
            props.put("Coupon_Code", couponCode);
            sendAnalyticsEvent("ApplyCpnSuccess", props, false);
            sendTrackingEvent("ApplyCpnSuccess", "ChoosePackage", prefs17.getString("gid", null), null);
        }
    }

    // The button tag is 1 when points can be redeemed and 2 when they can be removed.
    public void onClickRewardPointButton(View view) {
        // Other views sharing this click handler are ignored. The cast unboxes the tag, so it must
        // already have been set, and any value other than 1 or 2 does nothing.
        if (view.getId() == R.id.apply_reward_btn) {
            int tag = (Integer) view.getTag();
            if (tag == 1) {
                sendAnalyticsEvent("ApplyRwdPointInit", null, false);
                sendTrackingEvent("ApplyRwdPointInit", "ChoosePackage", prefs17.getString("gid", null), null);
                applyRewardPoints(true);
            } else if (tag == 2) {
                sendAnalyticsEvent("RemoveRwdPointInit", null, false);
                sendTrackingEvent("RemoveRwdPointInit", "ChoosePackage", prefs17.getString("gid", null), null);
                applyRewardPoints(false);
            }
        }
    }

    /**
     * apply true sends "use_reward": true to use points, and false releases them. The reply's
     * amount, used reward and available points go to onRewardPointsUpdated with the same flag,
     * which then picks the button state.
     */
    private void applyRewardPoints(final boolean apply) {
        // The same orderId precondition as the coupon requests applies. Its toast says "applied"
        // even when removal was asked for.
        if (orderId == 0) {
            Toast.makeText(getApplicationContext(), "Sorry ! Points couldn't be applied", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("use_reward", apply);
            jsonObject.put("order_id", orderId);
            jsonObject.put("user_id", userId15);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.rewardUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();
                        if (response != null) {
                            try {
                                String msg = response.getString("msg");
                                boolean status = !response.isNull("status") && response.getBoolean("status");
                                JSONObject jsonOrder = response.getJSONObject("order");
                                if (jsonOrder != null) {
                                    String amount = jsonOrder.optString("amount");
                                    String reward = jsonOrder.optString("reward");
                                    String availPoints = jsonOrder.optString("available_reward_points");
                                    onRewardPointsUpdated(msg, status, amount, reward, availPoints, apply);
                                } else {
                                    onRewardPointsError(!apply ? "Sorry ! Points couldn't be removed" : "Sorry ! Points couldn't be applied", apply);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // The default message follows the direction of the request. A 406 or 401 body
                // replaces it, as it does for the other requests.
                String errorMsg = "Sorry ! Points couldn't be applied";
                if (!apply) errorMsg = "Sorry ! Points couldn't be removed";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Reward points error: " + result);
                }
                onRewardPointsError(errorMsg, apply);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        queue.add(request);
        // The dialog text follows the same direction flag.
        if (apply) {
            showProgressDialog("Applying reward points...");
        } else {
            showProgressDialog("Removing reward points...");
        }
    }

    /**
     * When status is true and apply is set with a non-empty reward, shows points used, the REMOVE
     * label, tag 2 and the new-price row. Otherwise a non-empty availPoints shows points
     * available, the REDEEM label and tag 1, so removing with "150" gives "150 points available ".
     * The price then becomes "Rs. " + amount. On status false, only msg is toasted.
     */
    private void onRewardPointsUpdated(String msg, boolean status, String amount,
                                       String reward, String availPoints, boolean apply) {
        if (status) {
            if (apply && reward != null && reward.length() > 0) {
                rewardText.setText(reward + " points used ");
                applyRewardButton.setText("REMOVE");
                applyRewardButton.setTag(2);
                newPriceLayout.setVisibility(View.VISIBLE);
                couponDivider.setVisibility(View.VISIBLE);
            } else if (availPoints != null && availPoints.length() > 0) {
                rewardText.setText(availPoints + " points available ");
                applyRewardButton.setText("REDEEM");
                applyRewardButton.setTag(1);
            }
            discountedPriceText.setText("Rs. " + amount);
        } else if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        // The spacer is hidden on every outcome, including a rejected request.
        bottomMarginSpace.setVisibility(View.GONE);
        // props is sent empty, unlike the coupon events, which carry the code.
        HashMap<String, String> props = new HashMap<>();
        String successEvent = apply ? "ApplyRwdPointSuccess" : "RemoveRwdPointSuccess";
        sendAnalyticsEvent(successEvent, props, false);
        sendTrackingEvent(successEvent, "ChoosePackage", prefs17.getString("gid", null), null);
    }

    /**
     * Toasts the message and tracks the apply or remove error with the order id as a property. The
     * reward row and button tag are left unchanged, so the same action can be tried again.
     */
    private void onRewardPointsError(String msg, boolean apply) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        String errorEvent = apply ? "ApplyRwdPointError" : "RemoveRwdPointError";
        Map<String, String> props = new HashMap<>();
        props.put("Order_Id", String.valueOf(orderId));
        sendAnalyticsEvent(errorEvent, props, false);
        sendTrackingEvent(errorEvent, "ChoosePackage", prefs17.getString("gid", null), null);
    }

    /**
     * POSTs to the initiate URL with no body, with orderId and then userId15 filling its
     * placeholders. The reply's "order_dtl" object decides the next step. A true flag opens
     * ConsultPaymentActivity with the object as the "orderDet" JSON string, while a false or
     * missing flag asks for confirmation before calling completeOrder.
     */
    private void initiatePayment() {
        if (orderId == 0) {
            Toast.makeText(getApplicationContext(), "Sorry ! Payment couldn't be initiated", Toast.LENGTH_SHORT).show();
            return;
        }

        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        String reqUrl = String.format(ApiUrls.orderInitiateUrl, orderId, userId15);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, reqUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideProgressDialog();
                        if (response != null) {
                            try {
                                JSONObject jsonOrder = response.getJSONObject("order_dtl");
                                if (jsonOrder != null) {
                                    sendAnalyticsEvent("InitOrderSuccess", null, false);
                                    sendTrackingEvent("InitOrderSuccess", "ChoosePackage", prefs17.getString("gid", null), null);
                                    boolean goToPayU = jsonOrder.optBoolean("send_to_payu");
                                    if (!goToPayU) {
                                        showOrderConfirmDialog();
                                    } else {
                                        // This screen is not finished, so Back from the payment
                                        // screen returns here.
                                        Intent intent = new Intent(getApplicationContext(), ConsultPaymentActivity.class);
                                        intent.putExtra("orderDet", jsonOrder.toString());
                                        startActivity(intent);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Sorry ! Payment couldn't be initiated", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                String errorMsg = "Sorry ! Payment couldn't be initiated";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Initiate order error : " + result);
                }
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // No retries and no backoff, so Volley sends this POST once and waits up to 40 s for the
        // reply.
        request.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0f));
        queue.add(request);
        showProgressDialog("Processing the order...");
    }

    /**
     * OK dismisses the dialog and calls completeOrder. CANCEL, Back or a touch outside just closes
     * it, leaving the user on this screen with the order already initiated.
     */
    private void showOrderConfirmDialog() {
        sendAnalyticsEvent("OrderDialog", null, false);
        sendTrackingEvent("OrderDialog", "ConsultPage", prefs17.getString("gid", null), null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("Would you like to proceed with this order?");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                sendTrackingEvent("OrderInit", "Order", prefs17.getString("gid", null), null);
                sendAnalyticsEvent("OrderInit", null, false);
                completeOrder();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * POSTs the order-success URL for this order and user. The reply's "status" picks
     * PaymentSuccessActivity or PaymentFailureActivity, with a missing status counting as false.
     * CLEAR_TOP with SINGLE_TOP reuses an instance of that screen already on the back stack and
     * removes everything above it, and finish() then closes this screen.
     */
    private void completeOrder() {
        ParseInit application = (ParseInit) getApplication();
        RequestQueue queue = application.getRequestQueue();
        String reqUrl = String.format(ApiUrls.orderSuccessUrl, orderId, userId15);
        JsonObjectRequest orderRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // The dialog is hidden only for a non-null reply. Otherwise it stays
                            // until onStop hides it.
                            hideProgressDialog();
                            Intent intent = new Intent();
                            boolean status = response.optBoolean("status");
                            if (status) {
                                intent.setClass(getApplicationContext(), PaymentSuccessActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), PaymentFailureActivity.class);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the same status handling as the other requests. The user stays on this
                // screen and can proceed again, which starts over from initiatePayment.
                hideProgressDialog();
                String errorMsg = "Could not retrieve packages data";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    String result = new String(networkResponse.data);
                    if (statusCode == 403) {
                        handleTokenExpired();
                    } else if (statusCode == 406 || statusCode == 401) {
                        errorMsg = result;
                    }
                    Log.i(getClass().getName(), "Get packages details error : " + result);
                }
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        };
        // Like initiatePayment, this makes a single attempt with no retry, here with a 30 s
        // timeout.
        orderRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
        queue.add(orderRequest);
        showProgressDialog("Processing...");
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the back events are still sent after that.
        super.onBackPressed();
        sendAnalyticsEvent("ConfirmPackageBack", null, false);
        sendTrackingEvent("ConfirmPackageBack", "ConfirmPackage", prefs17.getString("gid", null), null);
    }

    @Override
    protected void onStop() {
        // A progress dialog from a request still in flight is hidden when the screen stops. The
        // request itself keeps running, and its listener still fires later.
        super.onStop();
        hideProgressDialog();
    }

    /**
     * Sends the code stored on the tag by onCouponApplied. This text is only visible inside the
     * coupon row that method shows.
     */
    public void onRemoveClick(View view) {
        String couponCode = (String) removeCouponText.getTag();
        removeCoupon(couponCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared consult menu, and returning true displays it.
        getMenuInflater().inflate(R.menu.menu_consult, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown with no changes specific to this screen.
        return true;
    }

}
