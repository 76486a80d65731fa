/*
 * Lets a logged-in user pick one of two services and registers the choice with the server before
 * moving on to registration. onCreate loads the session values from the "MyConsultPrefs"
 * preferences and sends the user to ConsultLoginActivity if any of them is missing. The two click
 * handlers pass service id 1 or 2 to postChosenService, whose Volley callback stores the id the
 * server echoes back under "sv_id" and opens RegistrationActivityStep1. On failure, a 403 goes to
 * handleTokenExpired and a missing HTTP response shows a connection toast. Back presses are
 * intercepted so that two taps within two seconds send the app to the home screen.
 */
package hk.torratix.consult.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseServiceActivity extends ConsultBaseActivity {

  //auth stuffs
  private String authToken, sessionId, sessionName;
  /**
   * Read from preferences with 0 as the default, so 0 means no logged-in user in the check in
   * onCreate.
   */
  private Long userId;
  private SharedPreferences prefs;

  /**
   * True for two seconds after a back press; a second press inside that window leaves for the home
   * screen.
   */
  private boolean backPressedOnce = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_choose_service);

    setupToolbar();

    //get data from sharedPref
    prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
    authToken = prefs.getString("token", null);
    sessionId = prefs.getString("sessId", null);
    sessionName = prefs.getString("sessNm", null);
    userId = prefs.getLong("uid", 0L);

    // The extra is read with a false default, so the notification-click events are sent only when
    // a launcher set it to true.
    if (getIntent().getBooleanExtra("nClicked", false)) {
      sendAnalyticsEvent("NotifClicked8", null, false);
      sendTrackingEvent("NotifClicked", "ChooseService", prefs.getString("gid", null), null);
    }

    // Any one missing session value is enough to send the user to login; finish removes this
    // screen from the back stack.
    if (userId == 0L || authToken == null || sessionId == null || sessionName == null) {
      Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_SHORT).show();
      //send to login page
      startActivity(new Intent(getApplicationContext(), ConsultLoginActivity.class));
      finish();
    }

  }

  @Override
  public void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setTitle("CHOOSE YOUR SERVICE");
    }
  }

  /**
   * Service 1 here and service 2 in onBBClick; the init events fire before the request, and the
   * success events fire only from the response.
   */
  public void onWLClick(View view) {
    sendAnalyticsEvent("ChooseServiceWLInit", null, false);
    sendTrackingEvent("ChooseServiceWLInit", "ChooseService", prefs.getString("gid", null), null);
    postChosenService(1);
  }

  public void onBBClick(View view) {
    sendAnalyticsEvent("ChooseServiceBBInit", null, false);
    sendTrackingEvent("ChooseServiceBBInit", "ChooseService", prefs.getString("gid", null), null);
    postChosenService(2);
  }

  /**
   * finish keeps the user from returning here with back once a service is saved.
   */
  private void openRegistrationStep1() {
    //send to step1
    startActivity(new Intent(this, RegistrationActivityStep1.class));
    finish();
  }

  //press back twice to go to the home screen
  @Override
  public void onBackPressed() {
    handleDoubleBackPress();
  }

  /**
   * Example: a press at t=0 sets the flag and shows the toast; a press at t=1.5s finds it set and
   * launches home; the reset posted at t=0 clears it at t=2s. Every press, the second included,
   * re-arms the flag and schedules another reset.
   */
  private void handleDoubleBackPress() {
    if (backPressedOnce) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }

    this.backPressedOnce = true;
    Toast.makeText(this, "Tap BACK again to exit", Toast.LENGTH_SHORT).show();

    // new Handler() binds to the looper of the calling main thread, so the reset runs on the UI
    // thread.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        backPressedOnce = false;
      }
    }, 2000);
  }

  private void postChosenService(int service_id) {
    JSONObject params = new JSONObject();
    try {
      params.put("uid", userId);
      params.put("service_id", service_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestQueue mQueue = ((ParseInit) getApplication()).getRequestQueue();
    JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, ApiUrls.chooseServiceUrl, params,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            hideProgressDialog();
            SharedPreferences.Editor editor = prefs.edit();

            // optInt returns 0 when service_id is absent or not numeric. That 0 is stored and,
            // like 1, takes the else branch with the WL success events; only 2 selects the BB
            // events.
            int serviceId = response.optInt("service_id");
            editor.putInt("sv_id", serviceId);
            if(serviceId == 2) {
              sendAnalyticsEvent("ChooseServiceBBSuccess", null, false);
              sendTrackingEvent("ChooseServiceBBSuccess", "ChooseService", prefs.getString("gid", null), null);
            } else  {
              sendAnalyticsEvent("ChooseServiceWLSuccess", null, false);
              sendTrackingEvent("ChooseServiceWLSuccess", "ChooseService", prefs.getString("gid", null), null);
            }
            // apply writes to disk asynchronously, but the in-memory preferences see sv_id at
            // once, so the next screen can read it.
            editor.apply();

            openRegistrationStep1();
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        hideProgressDialog();
        // networkResponse is null when no HTTP response arrived, for example on a timeout or with
        // no connection, which is the else branch.
        NetworkResponse response = error.networkResponse;
        if (response != null) {
          int response_code = response.statusCode;
          String res = new String(response.data);
          // Only 403 is treated as an expired session; other status codes are only logged.
          if (response_code == 403) {
            handleTokenExpired();
          }
          Log.i(getClass().getName(), "Choose service error : " + res);
        } else {
          Toast.makeText(ChooseServiceActivity.this, "Could not connect. Please check your connection and try again", Toast.LENGTH_SHORT).show();
        }
      }
    }) {
      // Each request carries the headers returned by getRequestHeaders.
      @Override
      public Map<String, String> getHeaders() {
        return getRequestHeaders();
      }
    };
    // request timeout
    jr.setRetryPolicy(new DefaultRetryPolicy(
        30000,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    ));
    mQueue.add(jr);
    // Shown after queuing; Volley delivers the response on the main thread, so it cannot arrive
    // before this line has run.
    showProgressDialog("Processing...");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_consult, menu);
    return true;
  }

  /**
   * Returning true keeps the menu shown each time it is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

}
