/*
 * Links or unlinks Google Fit as the user's data source, using the "gf_en" flag in the shared
 * "MyConsultPrefs" store as the connected state. onCreate shows either the disconnect button, or a
 * connect button whose listener setupConnectButton installs. That listener checks that the Google
 * Fit app is installed and starts Google sign-in with request code 9005. On success,
 * onActivityResult sets the flag, removes the Fitbit token and user id so only one source stays
 * enabled, and opens the summary screen. Disconnecting clears the flag and installs the connect
 * listener again.
 */
package hk.torratix.consult.engagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;

public class GoogleFitActivity extends ConsultBaseActivity {

    private SharedPreferences prefs;
    private Button connectButton, disconnectButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_fit);
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        disconnectButton = (Button) findViewById(R.id.disconnect_btn);
        connectButton = (Button) findViewById(R.id.connect_button);

        changeButtonBackground(connectButton);
        setupToolbarWithBack();

        if (getIntent().getBooleanExtra("nClicked", false)) {
            sendAnalyticsEvent("NotifClicked9",null, false);
            sendTrackingEvent("NotifClicked","GoogleFit", prefs.getString("gid", null) ,null);
        }

        // A missing flag reads as false, so a first visit shows the connect state.
        if (prefs.getBoolean("gf_en" , false)) {
            disconnectButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
        } else {
            disconnectButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            // The listener is attached only in the disconnected state; onDisconnectClick calls
            // setupConnectButton again when it switches back.
            setupConnectButton();
        }
    }

    private void setupConnectButton() {
        // The base-class API client is initialised only when it does not exist yet, before the
        // listener needs it for sign-out and for the sign-in intent.
        if (getGoogleApiClient() == null) {
            initFitnessApi();
        }
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalyticsEvent("GoogleFitLoginInit",null, false);
                sendTrackingEvent("GoogleFitLoginInit","GoogleFit", prefs.getString("gid", null) ,null);
                if (isPackageInstalled("com.google.android.apps.fitness")) {
                    if (getGoogleApiClient() != null) {
                        // Signing out any account already on the client first makes each connect
                        // attempt run a fresh sign-in instead of reusing the previous account.
                        com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(getGoogleApiClient());
                    }
                    sendAnalyticsEvent("GoogleFitConnect",null, false);
                    sendTrackingEvent("GoogleFitConnect","GoogleFit", prefs.getString("gid", null) ,null);
                    Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
                    // 9005 is the request code that onActivityResult matches.
                    startActivityForResult(signInIntent, 9005);

                } else {
                    Toast.makeText(getApplicationContext(), "Install Google Fit app to sync your data", Toast.LENGTH_SHORT).show();
                    // Without the app installed, its store listing is opened through a market URI
                    // instead.
                    Uri uri = Uri.parse("market://details?id=com.google.android.apps.fitness");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    sendAnalyticsEvent("GoogleFitInstall",null, false);
                    sendTrackingEvent("GoogleFitInstall","GoogleFit", prefs.getString("gid", null) ,null);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK and RESULT_CANCELED for request 9005 are handled; any other code or
        // result leaves the screen unchanged.
        if (requestCode == 9005 && resultCode == RESULT_OK) {
            sendDeviceStatus( 2, true);
            Toast.makeText(getApplicationContext(), "Connected Successfully", Toast.LENGTH_SHORT).show();
            showProgressDialog("Loading...");
            sendAnalyticsEvent("GoogleFitLoginSuccess",null, false);
            sendTrackingEvent("GoogleFitLoginSuccess","GoogleFit", prefs.getString("gid", null) ,null);
            SharedPreferences.Editor edit = prefs.edit();
            // Dropping the Fitbit keys is the counterpart of FitBitActivity removing gf_en, so the
            // two screens never both leave their source marked connected.
            edit.remove("ac_Tok");
            edit.remove("usr_id");
            edit.putBoolean("gf_en", true);
            edit.apply();

            disconnectButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            hideProgressDialog();
            startActivity(new Intent(getApplicationContext(), RevampedSummaryActivity.class));
        } else if (requestCode == 9005 && resultCode == RESULT_CANCELED) {
            sendAnalyticsEvent("GoogleFitLoginFailed",null, false);
            sendTrackingEvent("GoogleFitLoginFailed","GoogleFit", prefs.getString("gid", null) ,null);
            Toast.makeText(getApplicationContext(), "Could not connect, please try again!", Toast.LENGTH_SHORT).show();
        }
    }

    public void onDisconnectClick(View view) {
        // Device status 2 is the same code sent with true on a successful link in
        // onActivityResult.
        sendDeviceStatus(2, false);
        sendAnalyticsEvent("GoogleFitLogout",null, false);
        sendTrackingEvent("GoogleFitLogout","GoogleFit", prefs.getString("gid", null) ,null);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("gf_en");
        edit.apply();
        Toast.makeText(getApplicationContext(), "Disconnected Successfully", Toast.LENGTH_SHORT).show();
        disconnectButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        // The listener must be attached again because the connect button had none if the screen
        // opened in the connected state.
        setupConnectButton();
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is mapped to false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;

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
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // As in FitBitActivity, the navigation icon goes back, while a tap elsewhere on the
        // toolbar opens the summary screen.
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
        super.onBackPressed();
        // slide_in_left mirrors the slide_in_right that MyDeviceActivity uses to open this screen.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.fade_out);
    }

}
