/*
 * Lets a logged-in user pick a water quantity from two radio groups and records it on the app
 * server, and also through a fitbit water-log endpoint when an access token and fitbit user id are
 * stored. onCreate reads the session and fitbit values from the "MyConsultPrefs" preferences. If
 * any session value is missing, it sends the user to the login screen instead of wiring up the
 * groups. The two group listeners make the groups behave as one selection. submitWaterIntake reads
 * that selection, fires analytics and tracking events, queues the requests on the shared Volley
 * queue and opens the main screen without waiting for any response.
 */
package hk.torratix.consult.dashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.utils.DateTimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWaterIntakeActivity extends ConsultBaseActivity {

	private RadioGroup cupGroup;
	private RadioGroup cupGroupSecond;
	private String sessionId;
	private String sessionName;
	private Long userId;
	private String accessToken;
	private String fitbitUserId;
	private SharedPreferences prefs;
	private String sessionToken;
	/**
	 * Starts true and is only cleared in onCreate; it decides whether submitWaterIntake also sends
	 * the quantity to fitbit.
	 */
	private boolean fitbitLinked=true;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_water_intake);
		
		setupToolbar();
		setupNavigationDrawer();
		
		prefs = getSharedPreferences("MyConsultPrefs",
				MODE_PRIVATE);
		accessToken = prefs.getString("ac_Tok", null);
		fitbitUserId = prefs.getString("usr_id", null);

		//if any of the fitbit fields is null, the user has not connected fitbit
		if(accessToken == null || fitbitUserId == null){
			fitbitLinked = false;
		}
		
		sessionToken = prefs.getString("token", null);
		sessionId = prefs.getString("sessId", null);
		sessionName = prefs.getString("sessNm",
				null);
		// A missing uid reads back as 0, which the check below treats as not logged in.
		userId = prefs.getLong("uid", 0);

		if (userId == 0 || sessionToken == null || sessionId == null || sessionName == null) {
			
			Toast.makeText(getApplicationContext(),
					"Please login first to proceed", Toast.LENGTH_SHORT)
					.show();
			startActivity(new Intent(getApplicationContext(),
					ConsultLoginActivity.class));
			// The screen is closed right after starting login, and the radio groups are never set
			// up in this branch.
			finish();
		} else {
			cupGroup = (RadioGroup) findViewById(R.id.radioGroupWaterCup);
			cupGroupSecond = (RadioGroup) findViewById(R.id.radioGroupWaterCup1);
			
			// remove checked states preserved by default
			cupGroup.clearCheck();
			cupGroupSecond.clearCheck();
			
			// setup the listeners to handle check events
			cupGroup.setOnCheckedChangeListener(cupGroupListener);
			// Each group's listener clears the other group, so at most one button across both
			// groups is checked at a time.
			cupGroupSecond.setOnCheckedChangeListener(cupGroupSecondListener);
		}

	}
	
	private RadioGroup.OnCheckedChangeListener cupGroupListener = 
			new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Calling clearCheck on the other group reports -1 to that group's listener; this
			// guard and the detach below stop that clearing from bouncing back and unchecking the
			// button just chosen.
			if(checkedId != -1) {
				/*
				 * 1. First remove the listener to prevent this method from
				 * being called twice; or from causing a stack overflow
				 */
				cupGroupSecond.setOnCheckedChangeListener(null);
				/*
				 * 2. Clear the other radioGroup
				 */
				cupGroupSecond.clearCheck();
				/*
				 * 3. Re-attach the checked change listener
				 */
				cupGroupSecond.setOnCheckedChangeListener(cupGroupSecondListener);
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener cupGroupSecondListener = 
			new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Mirror of cupGroupListener with the two groups swapped.
			if(checkedId != -1) {
				/*
				 * 1. First remove the listener to prevent this method from
				 * being called twice; or from causing a stack overflow
				 */
				cupGroup.setOnCheckedChangeListener(null);
				/*
				 * 2. Clear the other radioGroup
				 */
				cupGroup.clearCheck();
				/*
				 * 3. Re-attach the checked change listener
				 */
				cupGroup.setOnCheckedChangeListener(cupGroupListener);
			}
		}
	};
	
	public void submitWaterIntake(View view) {

		int quantity = 0;
		int selectedId = 0;
		int selectedIdSecond = cupGroupSecond.getCheckedRadioButtonId();
		int selectedIdFirst = cupGroup.getCheckedRadioButtonId();

		// The first group wins. For example, a first group of -1 and a second holding a button id
		// gives that id. Both at -1 gives -1, for which findViewById returns null and the toast
		// below is shown.
		selectedId = (selectedIdFirst == -1) ? selectedIdSecond
				: selectedIdFirst;

		RadioButton button = (RadioButton) findViewById(selectedId);

		if (button != null) {

			String tagString = button.getTag().toString();
			// Each button's tag holds its quantity as a number string, so a tag of "2" logs 2; a
			// non-numeric tag throws NumberFormatException.
			quantity = Integer.parseInt(tagString);
			
			Map<String, String> params = new HashMap<>();
			params.put("Water_Quantity", String.valueOf(quantity));
			params.put("GCM_ID",
					prefs.getString("gid", null));

			sendAnalyticsEvent(
					"WaterAddInit",
					params, false);
			sendTrackingEvent(
					"WaterAddInit",
					"UpdateWaterActivity",
					prefs.getString("gid", null), null);
			
			// Requests are only queued here; the main screen is started before either reply
			// arrives.
			logWaterToServer(quantity);

			if (fitbitLinked) {
				logWaterToFitbit(quantity);
			}
			
			//Starting the main Activity
			Intent intent = new Intent(this, MainFragmentActivity.class);
			// Tab index 0 is passed as defaultTab for MainFragmentActivity to read.
			intent.putExtra("defaultTab", 0);
			startActivity(intent);
			
		} else {
			Toast.makeText(this, "Select at least 1 cup", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void logWaterToFitbit(final int quantity) {

		RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

		String currentDate = DateTimeUtils.formatMillis(
				System.currentTimeMillis(), "yyyy-MM-dd");

		// The fitbit user id, today's date as yyyy-MM-dd from the device clock and the quantity
		// fill %1$s, %2$s and %3$s in that order; the data travels in the query string, not the
		// request body.
		String url = String.format(ApiUrls.baseUrl + "fitbit/1/user/%1$s/foods/log/water.json?date=%2$s&amount=%3$s",
				fitbitUserId, currentDate, quantity);

		StringRequest fitbitWaterRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {

						Map<String, String> params = new HashMap<>();
						params.put("Water_Quantity", String.valueOf(quantity));
						params.put("GCM_ID",
								prefs.getString("gid", null));

						sendAnalyticsEvent(
								"WaterAddedToFitbit", params,
								false);
						sendTrackingEvent(
								"WaterAddedToFitbit",
								"UpdateWaterActivity",
								prefs.getString("gid", null),
								null);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						NetworkResponse response = error.networkResponse;
						if (response != null) {
							int statusCode = response.statusCode;
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/json");
				// The stored access token is sent unchanged as the Authorization header value.
				params.put("Authorization", accessToken);

				return params;
			}
		};

		// 30 s timeout, one retry and a backoff multiplier of 1, so the retry also gets 30 s.
		fitbitWaterRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 1, 1));

		requestQueue.add(fitbitWaterRequest);

	}

	private void logWaterToServer(final int quantity) {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("user_id", userId);
			jsonObject.put("quantity", quantity);
			// Seconds since the epoch are millis divided by 1000 with the remainder dropped; for
			// example, 1,700,500 ms gives 1700.
			jsonObject.put("timestamp", System.currentTimeMillis() / 1000);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Get a RequestQueue
		RequestQueue requestQueue = ((ParseInit) getApplication()).getRequestQueue();

		JsonObjectRequest logWaterRequest = new JsonObjectRequest(
				Request.Method.POST, ApiUrls.logWaterUrl, jsonObject,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject statusJson) {

						boolean status = false;

						try {
							// A missing or null status counts as failure, the same as false.
							status = !statusJson.isNull("status")
									&& statusJson.getBoolean("status");

							if (status) {
								Toast.makeText(getApplicationContext(),
										"Water intake added successfully", Toast.LENGTH_SHORT)
										.show();

								Map<String, String> params = new HashMap<>();
								params.put("Water_Quantity",
										String.valueOf(quantity));
								params.put("GCM_ID", prefs
										.getString("gid",
												null));

								sendAnalyticsEvent(
										"WaterAddedSuccess",
										params, false);
								sendTrackingEvent(
										"WaterAddedSuccess",
										"UpdateWaterActivity",
										prefs.getString("gid",
												null), null);

							} else {

								Toast.makeText(getApplicationContext(),
										"Could not update your water intake. Please try again!", Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						String errorMessage = "Could not update your water intake. Please try again!";
						if (error.networkResponse != null) {

							NetworkResponse response = error.networkResponse;
							int statusCode = response.statusCode;
							// The body bytes are decoded with the platform default charset.
							String errorDetail = new String(response.data);

							// A 403 calls handleTokenExpired and still shows the generic message;
							// 401 and 406 show the server's response body as the toast text; any
							// other code keeps the generic message.
							switch (statusCode) {
							case 403:
								handleTokenExpired();
								break;
							case 406:
							case 401:
								errorMessage = errorDetail;
								break;
							}
						}

						Toast.makeText(getApplicationContext(),
								errorMessage, Toast.LENGTH_SHORT).show();
						Log.i(getClass().getName(),
								"Water intake update failed: "
										+ error.getLocalizedMessage());

					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				return getRequestHeaders();
			}
		};

		// Same retry settings as the fitbit request: 30 s timeout and one retry.
		logWaterRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 1, 1));
		requestQueue.add(logWaterRequest);

	}

}
