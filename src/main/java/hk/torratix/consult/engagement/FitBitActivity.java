/*
 * Connects the user's account to Fitbit through an OAuth implicit-grant flow opened in a Custom
 * Tab, and parses the redirect that returns the token in the URL fragment. onCreate first requires
 * a logged-in app session. If the activity was started by a redirect, it checks the fragment and
 * the granted scopes, and on success stores the bearer token and user id in the shared
 * "MyConsultPrefs" store. That store also holds the Google Fit flag "gf_en", which a successful
 * link removes, so the two sources stay mutually exclusive. The Custom Tab launcher is created
 * only when no valid token arrived, and onStart and onStop bind and unbind it under that same
 * condition.
 */
package hk.torratix.consult.engagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import hk.torratix.R;
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.utils.customTab.CustomTabIntents;
import hk.torratix.utils.customTab.CustomTabsManager;

import java.util.Arrays;
import java.util.List;

public class FitBitActivity extends ConsultBaseActivity {
    /**
     * Set only in onCreate: true when the launching redirect carried a non-empty access_token and
     * the granted scopes passed the check. It also decides whether onCreate builds the Custom Tab
     * launcher, which onStart and onStop rely on.
     */
    private boolean hasAccessToken;
    private String accessToken, sessionName, sessionId;
    private SharedPreferences prefs;
    private Button connectButton, disconnectButton;

    /**
     * Built in onCreate when no token arrived; otherwise onConnectClick builds it on first use.
     */
    private CustomTabsManager customTabLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        accessToken = prefs.getString("token", null);
        sessionName = prefs.getString("sessNm", null);
        sessionId = prefs.getString("sessId", null);
        Long uid = prefs.getLong("uid", 0L);

        // Notification analytics are sent before the login check, so they are recorded even when
        // the user is then sent to log in.
        if (getIntent().getBooleanExtra("nClicked", false)) {
            sendAnalyticsEvent("NotifClicked6",null, false);
            sendTrackingEvent("NotifClicked","Fitbit", prefs.getString("gid", null) ,null);
        }
        // All four session values must be present, and a uid of 0 is the default for a missing
        // entry. Returning right after finish() keeps the rest of onCreate, including
        // setContentView, from running.
        if (uid==0 || accessToken == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
            return;
        }

        // Data is present only when the activity is opened by a URI such as the OAuth redirect; a
        // plain launch goes straight to the button setup.
        if (getIntent().getData() != null) {
            if (getIntent().getData().getFragment() != null) {
                String redirectUrl = getIntent().getData().getFragment();
                // Example: a fragment of access_token=abc&user_id=u1 splits into an empty string
                // and =abc&user_id=u1, so the length is 2 and the token counts as present. A
                // fragment such as error=access_denied has no match, splits into one part, and
                // leaves hasAccessToken false.
                String[] fragments = redirectUrl.split("access_token");
                hasAccessToken = fragments.length > 1 && !fragments[1].isEmpty();
            }
            if(hasAccessToken) {
                // read the fragment's parameters as a query string
                Uri uri = Uri.parse(getIntent().getData().toString().replace("#", "?"));

                // grabbed from response url
                List<String> scopeList = Arrays.asList(uri.getQueryParameter("scope").split(" "));
                // The granted scope value is split on spaces, and all three of nutrition, activity
                // and weight must be present, while location, profile and sleep from the request
                // are optional. For example, a scope of "activity nutrition" lacks weight and
                // fails, which clears hasAccessToken so the connect flow is offered again.
                if(!scopeList.contains("nutrition") || !scopeList.contains("activity") || !scopeList.contains("weight")) {
                    hasAccessToken = false;
                    sendAnalyticsEvent("FitbitLoginFailedInvalidScope", null, false);
                    sendTrackingEvent("FitbitLoginFailedInvalidScope", "Fitbit", prefs.getString("gid", null), null);
                    Toast.makeText(this, "Food, Weight and Activity access is required to connect. Please try again", Toast.LENGTH_LONG).show();
                } else {
                    sendDeviceStatus( 1, true);
                    String fitbitAccessToken = uri.getQueryParameter("access_token");
                    String userId = uri.getQueryParameter("user_id");

                    SharedPreferences.Editor edit = prefs.edit();
                    // The token is stored already prefixed with "Bearer ". isFitbitConnected
                    // treats the pair ac_Tok and usr_id as the connected state.
                    edit.putString("ac_Tok", "Bearer " + fitbitAccessToken);
                    edit.putString("usr_id", userId);
                    // Clearing the Google Fit flag keeps only one data source enabled;
                    // GoogleFitActivity removes these Fitbit keys in the same way when it
                    // connects.
                    edit.remove("gf_en");
                    edit.apply();
                    sendAnalyticsEvent("FitbitLoginSuccess",null, false);
                    sendTrackingEvent("FitbitLoginSuccess","Fitbit", prefs.getString("gid", null) ,null);
                    Toast.makeText(getApplicationContext(), "Connected Successfully", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
                }
            } else {
                // Reached when the redirect had no fragment, or a fragment without a token value.
                sendAnalyticsEvent("FitbitLoginFailed", null, false);
                sendTrackingEvent("FitbitLoginFailed", "Fitbit", prefs.getString("gid", null), null);
                Toast.makeText(this, "Could not connect. Please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // The launcher is prepared with the authorization URL only when no valid token arrived,
        // which includes the failed-scope case.
        if(!hasAccessToken) {
            customTabLauncher = new CustomTabsManager();
            customTabLauncher.mayLaunchUrl(Uri.parse("https://www.fitbit.com/oauth2/authorize?response_type=token&client_id=FITBIT_CLIENT_ID&redirect_uri=hkconsult://logincallback&scope=activity%20nutrition%20location%20profile%20sleep%20weight&expires_in=2592000&prompt=consent"), null, null);
        }

        setContentView(R.layout.activity_custom_tab);
        connectButton = (Button) findViewById(R.id.connect_btn);
        disconnectButton = (Button) findViewById(R.id.disconnect_btn);

        changeButtonBackground(connectButton);
        setupConnectionViews();
        setupToolbarWithBack();
    }

    private void setupConnectionViews() {
        ImageView headerImage = (ImageView) findViewById(R.id.fitbit_header);
        int height = prefs.getInt(ScreenKeys.heightKey, 0);
        // A stored height of 0 means none was saved, so the display size is measured instead. The
        // header then takes 45% of it: a height of 1920 gives 864 pixels.
        if (height == 0) {
            height = ConsultBaseActivity.saveDisplaySize(this).y;
        }
        headerImage.getLayoutParams().height = (int)(0.45*height);
        if (isFitbitConnected()) {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
        } else {
            connectButton.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.GONE);
        }
    }

    private boolean isFitbitConnected() {
        String fitbitToken = prefs.getString("ac_Tok", null);
        String fitbitUserId = prefs.getString("usr_id", null);
        // Connected only when both the token and the user id are stored; if either one is missing,
        // the account counts as disconnected.
        return ((fitbitToken == null || fitbitUserId == null) ? false : true);
    }

    public void onConnectClick(View view) {
        sendAnalyticsEvent("FitbitLoginInit",null, false);
        sendTrackingEvent("FitbitLoginInit","Fitbit", prefs.getString("gid", null) ,null);

        // The launcher is still null here when onCreate received a valid token, so it is built
        // before its session is read.
        if (customTabLauncher == null) {
            customTabLauncher = new CustomTabsManager();
            customTabLauncher.mayLaunchUrl(Uri.parse("https://www.fitbit.com/oauth2/authorize?response_type=token&client_id=FITBIT_CLIENT_ID&redirect_uri=hkconsult://logincallback&scope=activity%20nutrition%20location%20profile%20sleep%20weight&expires_in=2592000&prompt=consent"), null, null);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabLauncher.getSession());
        builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary));
        CustomTabIntents.prepareIntent(this, builder.build().intent);

        // Opens the same authorization URL; onCreate is written to parse the resulting redirect
        // from the intent data.
        CustomTabsManager.openCustomTab(this, builder.build(),
                Uri.parse("https://www.fitbit.com/oauth2/authorize?response_type=token&client_id=FITBIT_CLIENT_ID&redirect_uri=hkconsult://logincallback&scope=activity%20nutrition%20location%20profile%20sleep%20weight&expires_in=2592000&prompt=consent"), null);
    }

    public void onDisconnectClick(View view) {
        // Device status 1 is the same code this activity sends with true on a successful link.
        sendDeviceStatus( 1, false);
        sendAnalyticsEvent("FitbitLogout", null, false);
        sendTrackingEvent("FitbitLogout", "Fitbit", prefs.getString("gid", null) , null);
        SharedPreferences.Editor edit = prefs.edit();
        // Removing both keys makes isFitbitConnected false; the buttons are switched here directly
        // instead of re-running setupConnectionViews.
        edit.remove("ac_Tok");
        edit.remove("usr_id");
        edit.apply();
        Toast.makeText(getApplicationContext(), "Disconnected Successfully", Toast.LENGTH_SHORT).show();
        connectButton.setVisibility(View.VISIBLE);
        disconnectButton.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is the same condition under which onCreate built the launcher, so it is never
        // dereferenced while null here, and binding in onStart stays paired with unbinding in
        // onStop.
        if(!hasAccessToken) {
            customTabLauncher.bindCustomTabsService(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!hasAccessToken) {
            customTabLauncher.unbindCustomTabsService(this);
        }
    }

    @Override
    public void setupToolbarWithBack() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.w_logo);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material));
        // The navigation icon goes back, while a tap elsewhere on the toolbar opens the summary
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent("HomeLogoWithBackBtn",null, false);
                sendTrackingEvent("HomeLogoWithBackBtn","Toolbar", prefs.getString("gid", null) ,null);
                startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The transition is set after the back press so it applies to this screen's exit;
        // MyDeviceActivity opens this screen with slide_in_left.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

}
