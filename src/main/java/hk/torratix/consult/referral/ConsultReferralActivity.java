/*
 * Drives the referral screen. It checks the stored login, fetches the user's reward details, and
 * hosts three tabs (Invite, Friends, FAQ) whose data is exposed through the public getters at the
 * end. onCreate sends users without a stored user id, token or session to the login screen;
 * otherwise fetchRewardData sends a GET whose success and error paths both attach a new
 * ReferralPagerAdapter, so the tabs appear either way and isRewardLoaded tells which case
 * occurred. submitRefCode POSTs a referral code and, when the response's status is true, reparses
 * the response as reward data and rebuilds the pages. The terms menu item opens a web view on the
 * fetched or stored terms URL.
 */
package hk.torratix.consult.referral;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.user.ConsultLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultReferralActivity extends ConsultBaseActivity
{
    private int referralCount;
    private Long userId;
    private SharedPreferences prefs;
    private Toolbar toolbar;
    /**
     * token and the session fields come from preferences and are null when absent. The remaining
     * strings come from the reward JSON through optString, which returns an empty string rather
     * than null for a missing key.
     */
    private String token, sessionName, sessionId, refCode, rewardPoints, shareMessage, tncUrl, faqUrl, bannerUrl;
    private JSONObject referrer;
    private JSONArray unpaidUsers;
    private JSONArray paidUsers;
    /**
     * True only after a "reward" object has been parsed; it is false before any response and after
     * a failed fetch or parse.
     */
    private boolean rewardLoaded;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private ReferralPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_referral);

        setupNavigationDrawer();
        setupToolbar();

        prefs = this.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        // A user id of 0 and null strings are the "not logged in" markers checked below.
        userId = prefs.getLong("uid", 0);
        token = prefs.getString("token", null);
        sessionName = prefs.getString("sessNm", null);
        sessionId = prefs.getString("sessId", null);

        // nClicked marks a launch from a notification. Note that the analytics event name
        // ("NotifClicked7") and the tracking action ("NotifClicked") differ.
        if(getIntent().getBooleanExtra("nClicked", false))
        {
            sendAnalyticsEvent("NotifClicked7", null, false);
            sendTrackingEvent("NotifClicked", "Referral", prefs.getString("gid", null), null);
        }

        // Any missing credential sends the user to login and ends this activity. In that branch
        // tabLayout and viewPager are never looked up and no request is made.
        if(userId==0 || token==null || sessionId==null || sessionName==null)
        {
            Toast.makeText(getApplicationContext(),"Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
        }
        else
        {
            // The request only runs in the background, and Volley delivers its callbacks later on
            // the main thread, so tabLayout and viewPager, looked up just below, are set before
            // the callbacks use them.
            fetchRewardData();

            tabLayout = (TabLayout) findViewById(R.id.tabLayout);

            viewPager = (ViewPager) findViewById(R.id.viewPager);

            sendAnalyticsEvent("Referral", null, false);
            trackScreenView("Referral");
        }
    }

    private void fetchRewardData()
    {
        if(userId==0)
        {
            Toast.makeText(getApplicationContext(),"Could not retrieve reward data", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog("Loading...");

        RequestQueue requestQueue = ((ParseInit)getApplication()).getRequestQueue();
        // rewardDetailUrl is a format pattern that is filled in with the numeric user id.
        String url = String.format(ApiUrls.rewardDetailUrl, userId);
        JsonObjectRequest getRewardRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // parseRewardData hides the progress dialog on both of its paths, so this
                        // listener does not hide it itself.
                        parseRewardData(response);
                        pagerAdapter = new ReferralPagerAdapter(getSupportFragmentManager());
                        viewPager.setAdapter(pagerAdapter);
                        tabLayout.setupWithViewPager(viewPager);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Status 403 is handed to handleTokenExpired; for 406 and 401 the server's
                        // response body replaces the toast text. Other codes, and failures with no
                        // response at all, keep the generic message.
                        hideProgressDialog();
                        rewardLoaded = false;
                        String message = "Could not retrieve reward data";

                        if (error.networkResponse != null)
                        {
                            int statusCode = error.networkResponse.statusCode;
                            String errorMessage = new String(error.networkResponse.data);
                            if (statusCode == 403)
                                handleTokenExpired();
                            else if (statusCode == 406 || statusCode == 401)
                                message = errorMessage;
                            Log.i(getClass().getName(), "Get reward data error : " + errorMessage);
                        }

                        // The tabs are still attached after an error, with rewardLoaded false and
                        // the reward fields unchanged.
                        pagerAdapter = new ReferralPagerAdapter(getSupportFragmentManager());
                        viewPager.setAdapter(pagerAdapter);
                        tabLayout.setupWithViewPager(viewPager);

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Every request from this screen uses the base class's getRequestHeaders.
                return getRequestHeaders();
            }
        };

        // Allows 30 s per attempt, with Volley's default retry count and backoff multiplier.
        getRewardRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(getRewardRequest);
    }

    /**
     * Reads the "reward" object; if it is missing, getJSONObject throws and only the flags change,
     * so earlier values stay. A null or missing available_reward_points becomes "0", otherwise the
     * value's text, e.g. 150 gives "150". A missing number_of_referrals gives 0.
     */
    private void parseRewardData(JSONObject response)
    {
        try
        {
            JSONObject reward = response.getJSONObject("reward");
            refCode = reward.optString("ref_code");
            rewardPoints = String.valueOf(reward.isNull("available_reward_points") ? 0 : reward.opt("available_reward_points"));
            referrer = reward.optJSONObject("referrer");
            referralCount = reward.optInt("number_of_referrals");
            unpaidUsers = reward.optJSONArray("referred_unpaid_users");
            paidUsers = reward.optJSONArray("referred_paid_users");
            shareMessage = reward.optString("share_message");
            faqUrl = reward.optString("referral_faq_url");
            tncUrl = reward.optString("referral_tnc_url");
            bannerUrl = reward.optString("referral_banner");
            hideProgressDialog();
            rewardLoaded = true;
        }
        catch (JSONException e)
        {
            hideProgressDialog();
            rewardLoaded = false;
            e.printStackTrace();
        }
        // Runs on both paths. With three pages, a limit of 2 keeps every page alive, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void setupToolbar()
    {
        // Overrides the base toolbar: here the back arrow calls onBackPressed directly, with no
        // confirmation.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // set back button icon
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationIcon(drawable);

            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onBackPressed();
                }
            });
            actionBar.setTitle("GET YOUR BUDDY");
        }
    }

    /**
     * The progress dialog is shown only after queuing, which still precedes the response because
     * Volley delivers it later on the main thread.
     */
    public void submitRefCode(final String refCode)
    {
        sendAnalyticsEvent("SubmitRefCodeInit", null, false);
        sendTrackingEvent("SubmitRefCodeInit", "FriendsTab", prefs.getString("gid", null), null);

        if(userId==0)
        {
            Toast.makeText(getApplicationContext(), "Sorry ! Reference Code couldn't be submitted", Toast.LENGTH_SHORT).show();
            return;
        }

        // A failing put is only logged, and the request is still sent with whatever fields were
        // added.
        JSONObject requestParams = new JSONObject();
        try
        {
            requestParams.put("user_id", userId);
            requestParams.put("ref_code", refCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        RequestQueue requestQueue = ((ParseInit)getApplication()).getRequestQueue();

        JsonObjectRequest submitRefCodeRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.referralUrl, requestParams,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        hideProgressDialog();

                        if(response!=null)
                        {
                            try
                            {
                                // A missing or null "msg" falls back to a fixed text, and a
                                // missing or null "status" counts as failure.
                                String msg = (!response.isNull("msg"))? response.getString("msg") : null;

                                boolean status = (!response.isNull("status")) && response.getBoolean("status");

                                if (!status)
                                {
                                    msg = msg!=null? msg : "Sorry ! Reference Code couldn't be submitted";
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    sendAnalyticsEvent("SubmitRefCodeFail", null, false);
                                    sendTrackingEvent("SubmitRefCodeFail", "FriendsTab", prefs.getString("gid", null), null);
                                }
                                else
                                {
                                    msg = msg!=null? msg : "Successfully added as a referred buddy";
                                    sendAnalyticsEvent("SubmitRefCodeSuccess", null, false);
                                    sendTrackingEvent("SubmitRefCodeSuccess", "FriendsTab", prefs.getString("gid", null), null);
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    // The success response is parsed as reward data, so its fields
                                    // refresh only if it carries a "reward" object.
                                    // notifyDataSetChanged then rebuilds every page because
                                    // getItemPosition returns POSITION_NONE.
                                    parseRewardData(response);

                                    pagerAdapter.notifyDataSetChanged();
                                }
                            }
                            catch (JSONException e)
                            {
                                sendAnalyticsEvent("SubmitRefCodeFail", null, false);
                                sendTrackingEvent("SubmitRefCodeFail", "FriendsTab", prefs.getString("gid", null), null);
                                hideProgressDialog();
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Uses the same status handling as fetchRewardData: 403 triggers
                        // handleTokenExpired, and 406 or 401 show the server's body.
                        sendAnalyticsEvent("SubmitRefCodeFail", null, false);
                        sendTrackingEvent("SubmitRefCodeFail", "FriendsTab", prefs.getString("gid", null), null);

                        hideProgressDialog();
                        String message = "Sorry ! Reference Code couldn't be submitted";
                        if (error.networkResponse != null)
                        {
                            int statusCode = error.networkResponse.statusCode;
                            String errorMessage = new String(error.networkResponse.data);
                            if (statusCode == 403)
                                handleTokenExpired();
                            else if (statusCode == 406 || statusCode == 401)
                                message = errorMessage;
                            Log.i(getClass().getName(), "Ref code could not be applied: " + errorMessage);
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return getRequestHeaders();
            }
        };
        // Allows a longer 50 s per attempt, with Volley's default retry count and backoff.
        submitRefCodeRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(submitRefCodeRequest);

        showProgressDialog("Submitting Referral Code...");
    }

    /**
     * Three fixed pages; getItem builds a new fragment on each call, and any position outside 0 to
     * 2 falls back to InviteFragment.
     */
    class ReferralPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
    {
        public ReferralPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos){
                case 0:
                    return new InviteFragment();
                case 1:
                    return new FriendsFragment();
                case 2:
                    return new ReferralFaqFragment();
            }
            return new InviteFragment();
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
         * all of them, instead of keeping the existing fragments.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 and 1 have their own titles; every other position is titled "FAQ".
            if(position==0)
                return "Invite";
            else if(position==1)
                return "Friends";
            else return "FAQ" ;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_consult_referral, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The listener is reattached each time the menu is prepared. When the server sent no terms
        // URL, the stored "ref_tc" preference is used and kept in tncUrl, and it may still be
        // null.
        menu.findItem(R.id.tnc_menu_btn).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                Intent intent = new Intent(getApplicationContext(), ConsultWebViewActivity.class);
                intent.putExtra("wbVwTtl", "Terms & Conditions");

                if(tncUrl==null || tncUrl.trim().isEmpty())
                {
                    tncUrl = prefs.getString("ref_tc",null);
                }
                intent.putExtra("wbVwUrl", tncUrl);
                sendAnalyticsEvent("ReferralTnC", null, false);
                sendTrackingEvent("ReferralTnC", "Referral", prefs.getString("gid", null), null);

                startActivity(intent);
                return true;
            }
        });
        return true;
    }

    /**
     * These values stay null until a reward response has been parsed, and then hold whatever the
     * last parse read.
     */
    public String getRefCode()
    {
        return refCode;
    }

    public String getRewardPoints()
    {
        return rewardPoints;
    }

    public JSONObject getReferrerDetails()
    {
        return referrer;
    }

    public JSONArray getUnpaidUsers()
    {
        return unpaidUsers;
    }

    public JSONArray getPaidUsers()
    {
        return paidUsers;
    }

    /**
     * False until a reward object has been parsed, and false again after a failed fetch or parse.
     */
    public boolean isRewardLoaded()
    {
        return rewardLoaded;
    }

    public String getFaqUrl()
    {
        return faqUrl;
    }

    public String getBannerUrl()
    {
        return bannerUrl;
    }
}
