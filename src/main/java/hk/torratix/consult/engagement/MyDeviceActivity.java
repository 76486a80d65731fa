/*
 * Hub screen with a navigation drawer, from which the user picks Google Fit or Fitbit. Each choice
 * logs an analytics and a tracking event and opens the matching activity with its own transition.
 * The back arrow also logs an event before going back.
 */
package hk.torratix.consult.engagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;

public class MyDeviceActivity extends ConsultBaseActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView; it lets the layout draw under the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device);
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        setupNavigationDrawer();
        setupToolbar();
        // The notification event is sent only when the launching intent sets nClicked, the same
        // extra that FitBitActivity and GoogleFitActivity check.
        if (getIntent().getBooleanExtra("nClicked", false)) {
            sendAnalyticsEvent("NotifClicked10",null, false);
            sendTrackingEvent("NotifClicked","ConsultAllDevices", prefs.getString("gid", null) ,null);
        }
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#23c6e4fe")));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Unlike on the other two screens, the navigation icon and its listener are set only
            // when an action bar exists. The listener logs the press before going back.
            toolbar.setNavigationIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsEvent("MyDeviceBackPress", null, false);
                    sendTrackingEvent("MyDeviceBackPress", "ConsultAllDevices", prefs.getString("gid", null) ,null);
                    onBackPressed();
                }
            });
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void onClickGfit(View view) {
        sendAnalyticsEvent("GoogleFitButton",null, false);
        sendTrackingEvent("GoogleFitButton","ConsultAllDevices", prefs.getString("gid", null) ,null);
        startActivity(new Intent(getApplicationContext(), GoogleFitActivity.class));
        // The slide_in_right used here is reversed by GoogleFitActivity's slide_in_left on back,
        // and onClickFitBit pairs the animations the opposite way.
        overridePendingTransition(R.anim.slide_in_right, R.anim.flip_to_right);
    }

    public void onClickFitBit(View view) {
        sendAnalyticsEvent("FitBitButton",null, false);
        sendTrackingEvent("FitBitButton","ConsultAllDevices", prefs.getString("gid", null) ,null);
        startActivity(new Intent(getApplicationContext(), FitBitActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.flip_to_left);
    }
}
