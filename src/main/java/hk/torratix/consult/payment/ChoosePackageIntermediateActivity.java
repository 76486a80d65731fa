/*
 * Shows the plans a logged-in user can buy for the current service and lets them pick one.
 * onCreate needs a stored user id, token and both session values; without them it sends the user
 * to login and stops. Otherwise it fetches packages with Volley, copies each JSON package into a
 * Measurement and adds one styled RadioButton per package, using the package id as the button id.
 * A PackageSelectionListener fills the detail panel from the matching Measurement whenever a
 * button becomes checked. onSelectClick passes the checked id to ChoosePackageActivity, or, when
 * the server reports an unfilled profile, stores it under pId_ch and opens registration.
 */
package hk.torratix.consult.payment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import hk.torratix.model.Measurement;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.dashboard.MainFragmentActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePackageIntermediateActivity extends ConsultBaseActivity{

    private Long userId;
    /**
     * Taken from the latest packages response. A missing flag reads as false.
     */
    private boolean profileFilled;
    private SharedPreferences prefs;
    private RadioGroup radioGroup;
    /**
     * packageCount is the size of packages and bounds the loops in addPackageButtons and the
     * listener. preselectedPackageId comes from the bPId extra, where -1 means none.
     */
    private int packageCount, preselectedPackageId;
    /**
     * Each Measurement holds one package in reused fields: id, lowValue for original price,
     * highValue for price, name for image URL, unit for description, category for duration text,
     * label for package name and description for colour string.
     */
    private LinkedList<Measurement> packages;
    private TextView nameView, durationView, mrpView, priceView, descView;
    private NetworkImageView imageView;
    private LinearLayout priceLayout;
    private String accessToken, sessionName, sessionId;
    private SharedPreferences disclaimerPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package_intermediate);
        prefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        disclaimerPrefs = getSharedPreferences("MyDisPrefs", MODE_PRIVATE);

        // When the screen was opened from a notification, that click is logged first.
        boolean clicked = getIntent().getBooleanExtra("nClicked", false);
        if(clicked){
            sendAnalyticsEvent("NotifClicked5", null, false);
            sendTrackingEvent("NotifClicked", "ChoosePackageIntermediate", prefs.getString("gid",null), null);
        }

        accessToken = prefs.getString("token", null);
        sessionName = prefs.getString("sessNm", null);
        sessionId = prefs.getString("sessId", null);

        // A stored id of 0 is treated the same as not logged in.
        userId = prefs.getLong("uid", 0);
        // All four values are required. The return skips all view binding and the request, so
        // nothing below runs without a session.
        if(userId == 0 || accessToken == null || sessionId == null|| sessionName == null){
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
            return;
        }
        String disclaimerText = disclaimerPrefs.getString("disclaimer_choose_plan", null);
        // The disclaimer view is shown only for non-blank text and otherwise keeps its layout
        // visibility.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(disclaimerText)){
            TextView disclaimerView = (TextView) findViewById(R.id.cpi_disclaimer);
            disclaimerView.setVisibility(View.VISIBLE);
            disclaimerView.setText("Disclaimer: "+disclaimerText);
        }

        // Hidden again by addPackageButtons, by a JSON parse failure or by the error listener.
        showProgressDialog("Loading...");
        sendAnalyticsEvent("ChosePackageIntermediate", null, false);
        trackScreenView("ChosePackageIntermediate");
        preselectedPackageId = getIntent().getIntExtra("bPId", -1);

        nameView = (TextView)findViewById(R.id.pkg_name);
        durationView = (TextView)findViewById(R.id.pkg_duration);
        mrpView = (TextView)findViewById(R.id.pkg_mrp);
        priceView = (TextView)findViewById(R.id.pkg_price);
        descView = (TextView)findViewById(R.id.pkg_desc);
        radioGroup = (RadioGroup)findViewById(R.id.pkg_radio_group);
        priceLayout = (LinearLayout)findViewById(R.id.price_layout);
        changeButtonBackground(findViewById(R.id.pkg_btn));

        setupNavigationDrawer();
        setupToolbarTitle("Choose your Plan");
        // Runs before the request so the image has its height before any package image loads.
        sizePackageImage();
        loadPackages();
    }

    // Sizes the package image to 18% of the saved (or actual) screen height
    private void sizePackageImage(){
        imageView = (NetworkImageView) findViewById(R.id.pkg_img);
        // A saved height of 0 means none is cached, so the display size is measured through
        // saveDisplaySize. For example, 1920 px gives (int)(1920 × 0.18) = 345 px.
        int heightSaved = prefs.getInt(ScreenKeys.heightKey, 0);
        double height = (heightSaved == 0)? saveDisplaySize(this).y : heightSaved;
        LayoutParams params = imageView.getLayoutParams();
        // The params object is changed in place. Because this runs from onCreate before the first
        // layout pass, the new height is used.
        params.height = (int) (height * .18);
    }

    // Loads the available packages for the current service and user
    private void loadPackages() {
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // The service id and user id fill the packages URL template in that order.
        String url = String.format(ApiUrls.packagesUrl, getServiceId(), userId);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != response) {
                            try {
                                // A missing is_profile_filled gives false, which sends a later
                                // selection to registration.
                                profileFilled = response.optBoolean("is_profile_filled");
                                // A missing packages array throws. The catch then hides the
                                // dialog, and no buttons are added.
                                JSONArray jsonArray = response.getJSONArray("packages");
                                packageCount = jsonArray.length();
                                packages = new LinkedList<>();
                                for (int i = 0; i < packageCount; i++) {
                                    Measurement pkg = new Measurement();
                                    JSONObject json = jsonArray.getJSONObject(i);

                                    // optDouble gives NaN for a missing price. Its intValue is 0,
                                    // so the button and panel show "Rs 0".
                                    Double mrp = json.optDouble("original_price");
                                    Double price = json.optDouble("price");
                                    String packageName = json.optString("pkg_name");
                                    String description = json.optString("description");
                                    String durationText = json.isNull("duration_text") ? "" : json.getString("duration_text");
                                    String color = json.optString("color");
                                    // getInt throws for a missing id, and because the whole loop
                                    // shares one try, the entire list is dropped.
                                    int id = json.getInt("id");
                                    // A null image_url stays null and later selects the default
                                    // image background.
                                    String imageUrl = json.isNull("image_url") ? null : json.getString("image_url");

                                    pkg.setId(id);
                                    pkg.setLowValue(mrp);
                                    pkg.setHighValue(price);
                                    pkg.setName(imageUrl);
                                    pkg.setUnit(description);
                                    pkg.setCategory(durationText);
                                    pkg.setLabel(packageName);
                                    pkg.setDescription(color);
                                    packages.add(pkg);
                                }
                                addPackageButtons();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideProgressDialog();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 403 runs handleTokenExpired and keeps the generic message. 401 and 406
                        // show the response body as the message. Any other status, or no response
                        // at all, shows the generic text. A toast is shown in every case.
                        hideProgressDialog();
                        String msg = "Could not retrieve packages data";
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            // The body is decoded with the platform default charset.
                            String res = new String(networkResponse.data);
                            if (statusCode == 403)
                                handleTokenExpired();
                            else if (statusCode == 406 || statusCode == 401)
                                msg = res;
                            Log.i(getClass().getName(), "Get packages details error : "+res);
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from the base activity's getRequestHeaders.
                return getRequestHeaders();
            }
        };
        // Uses a 30 s timeout and one retry. A backoff multiplier of 1 keeps the retry's timeout
        // at 30 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(jsObjRequest);
    }

    // Adds one radio button per package, each 15% of the screen height
    private void addPackageButtons() {
        RadioButton rb;
        int heightSaved = prefs.getInt(ScreenKeys.heightKey, 0);
        double height = (heightSaved == 0)? saveDisplaySize(this).y : heightSaved;
        // Each button gets 15% of the screen height; 1920 px gives (int)288.0 = 288 px.
        double pkgHeight = height * .15;
        // The listener must be installed before buttons are added. Adding a checked RadioButton
        // makes the group record its id and call the listener, which fills the detail panel.
        radioGroup.setOnCheckedChangeListener(new PackageSelectionListener());
        for (int i = 0; i < packageCount; i++) {
            Measurement pkg = packages.get(i);
            rb = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.height = (int) pkgHeight;
            // With no preselection, the first button is checked. Every other button, and also the
            // first when a package is preselected, gets a 15 px top margin.
            if (i == 0 && (preselectedPackageId == -1)) {
                rb.setChecked(true);
                radioGroup.setOnCheckedChangeListener(new PackageSelectionListener());
            } else {
                params.setMargins(0, 15, 0, 0);
            }
            rb.setPadding(4, 0, 4, 0);
            rb.setGravity(Gravity.CENTER);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setTextColor(getResources().getColor(R.color.dark_grey));
            // Services 1 and 2 get their own selector background, and other service ids keep the
            // default button background. API 16 and later use setBackground, while older versions
            // use setBackgroundDrawable.
            switch (getServiceId()){
                case 1:
                    if (Build.VERSION.SDK_INT >= 16) {
                        rb.setBackground(ContextCompat.getDrawable(this, R.drawable.pkg_selector));
                    } else {
                        rb.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.pkg_selector));
                    }
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT >= 16) {
                        rb.setBackground(ContextCompat.getDrawable(this, R.drawable.pkg_selector_bb));
                    } else {
                        rb.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.pkg_selector_bb));
                    }
                    break;
            }
            // Only the button whose package id matches is checked. If none matches, nothing is
            // checked and the panel stays empty until the user picks.
            if (preselectedPackageId != -1) {
                if (preselectedPackageId == pkg.getId()) {
                    rb.setChecked(true);
                    radioGroup.setOnCheckedChangeListener(new PackageSelectionListener());
                }
            }
            // Set before addView so the group records the package id. getCheckedRadioButtonId then
            // returns a package id for both the listener and onSelectClick.
            rb.setId(pkg.getId());
            // Shows the name, then the price as whole rupees in bold. A price of 499.0 gives "Rs
            // 499".
            rb.setText(Html.fromHtml(pkg.getLabel() + "<br/><br/><b>Rs " + pkg.getHighValue().intValue() + "</b>"));
            rb.setLayoutParams(params);
            radioGroup.addView(rb);
        }
        hideProgressDialog();
    }

    public void onSelectClick(View v){
        // With nothing checked this is -1. findViewById(-1) returns null, which leads to the toast
        // below.
        int selectedRbId = radioGroup.getCheckedRadioButtonId();
        RadioButton selectedRb = (RadioButton)findViewById(selectedRbId);

        if(null == selectedRb){
            Toast.makeText(this, "Select atleast 1 plan", Toast.LENGTH_SHORT).show();
            return;
        }

        sendAnalyticsEvent("ChosePackageIntermediate", null, false);
        sendTrackingEvent("ChosePackageIntermediateSelect", "ChosePackageIntermediate", prefs.getString("gid", null), null);
        // Uses the flag from the latest packages response.
        if(profileFilled){
            sendAnalyticsEvent("ChosePackageIntermediateSelectionSuccess", null, false);
            sendTrackingEvent("ChosePackageIntermediateSelectionSuccess", "ChosePackageIntermediate", prefs.getString("gid", null), null);
            Intent intent = new Intent(getApplicationContext(), ChoosePackageActivity.class );
            intent.putExtra("pId", selectedRbId);
            startActivity(intent);
        } else{
            sendAnalyticsEvent("ChosePackageIntermediateProfile", null, false);
            sendTrackingEvent("ChosePackageIntermediateProfile", "ChosePackageIntermediate", prefs.getString("gid", null), null);
            // The chosen id is stored before registration opens.
            prefs.edit().putInt("pId_ch", selectedRbId).apply();
            Toast.makeText(getApplicationContext(), "Please fill your profile first", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), RegistrationActivityStep1.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
        getMenuInflater().inflate(R.menu.menu_choose_package_intermediate, menu);
        final MenuItem tncItem = menu.findItem(R.id.tnc_menu_btn);
        String tncUrl = prefs.getString("ccl_tc", null);
        // Terms & Conditions is hidden while no non-blank URL is stored under ccl_tc.
        if (tncItem != null && (tncUrl == null || tncUrl.trim().isEmpty()))
            tncItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared and sets the listeners again. Skip opens the
        // dashboard without finishing this screen.
        menu.findItem(R.id.skip_menu_btn).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        startActivity(new Intent(getApplicationContext(), MainFragmentActivity.class));
                        sendAnalyticsEvent("ChosePackageIntermediateSkip", null, false);
                        sendTrackingEvent("ChosePackageIntermediateSkip", "ChosePackageIntermediate", prefs.getString("gid",null), null);
                        return true;
                    }
                });
        final MenuItem tncItem = menu.findItem(R.id.tnc_menu_btn);
        tncItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent intent = new Intent(getApplicationContext(), ConsultWebViewActivity.class);
                        intent.putExtra("wbVwTtl", "Terms & Conditions");
                        String tncUrl = prefs.getString("ccl_tc", null);
                        // The URL is checked again at click time. If it is blank, the item is
                        // hidden and nothing opens.
                        if (tncUrl == null || tncUrl.trim().isEmpty())
                            tncItem.setVisible(false);
                        else {
                            intent.putExtra("wbVwUrl", tncUrl);
                            sendAnalyticsEvent("ChosePackageIntermediateTnC", null, false);
                            sendTrackingEvent("ChosePackageIntermediateTnC", "ChosePackageIntermediate", prefs.getString("gid",null), null);
                            startActivity(intent);
                        }
                        return true;
                    }
                });
        return true;
    }

    public class PackageSelectionListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Walks the packages in order and stops at the first one whose id equals the checked
            // id. Each non-matching package before it scrolls the page back to the top.
            for (int position = 0; position < packageCount; position++) {
                Measurement pkg = packages.get(position);
                if(checkedId != pkg.getId()){
                    findViewById(R.id.cpi_scrollView).scrollTo(0,0);
                    continue;
                }
                nameView.setText(Html.fromHtml(pkg.getLabel()));
                durationView.setText(pkg.getCategory());
                mrpView.setText("Rs " + pkg.getLowValue().intValue());
                priceView.setText("Rs " + pkg.getHighValue().intValue());

                // Strike through the original price when a discounted price applies
                if (pkg.getLowValue().intValue() != pkg.getHighValue().intValue()) {
                    priceView.setVisibility(View.VISIBLE);
                    mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mrpView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_grey));
                    mrpView.setTypeface(null, Typeface.NORMAL);
                    mrpView.setTextSize(15);
                } else {
                    priceView.setVisibility(View.GONE);
                    mrpView.setPaintFlags(0);
                    mrpView.setTextColor(Color.WHITE);
                    mrpView.setTypeface(null, Typeface.BOLD);
                    mrpView.setTextSize(17);
                }
                descView.setText(Html.fromHtml(pkg.getUnit()));

                // A blank image URL sets the default background colour and passes a null URL to
                // the image view.
                if (pkg.getName() == null || pkg.getName().trim().length() <= 0){
                    imageView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.def_pkg_bg_clr));
                    imageView.setImageUrl(null, getImageLoader());
                } else{
                    imageView.setImageUrl(pkg.getName(), getImageLoader());
                }

                // Parses the package's colour string. Invalid text falls back to cta_clr, and a
                // blank value leaves the previous background.
                if (null != pkg.getDescription() && pkg.getDescription().trim().length() > 0) {
                    try {
                        priceLayout.setBackgroundColor(Color.parseColor(pkg.getDescription()));
                    } catch(IllegalArgumentException ie){
                        priceLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.cta_clr));
                    }
                }
                break;
            }
        }
    }
}
