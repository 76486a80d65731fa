/*
 * Shows one day's water intake and lets the user change it: loadWaterLogs fetches the day's
 * summary and log timeline, showSummary fills the totals, picture and progress bar, and
 * showWaterLogs rebuilds dayLogs, which the adapter renders. The shown day is dayTimestamp, in
 * seconds, which is also stored on the application object so that the arrow and picker handlers
 * start from that shared value and write the new day back. Logging, deleting and goal edits go out
 * as POST requests; on success they either patch one group through updateLogEntry or reload the
 * whole day, and they set dataChanged, which onBackPressed returns to the caller. onCreate must
 * set headerLayout and dayTimestamp before setupDateHeader runs, because the header formats that
 * timestamp.
 */
package hk.torratix.consult.dashboardnew.water;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import hk.torratix.model.Group;
import hk.torratix.model.Option;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.WaterLogAdapter;
import hk.torratix.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevampedWaterActivity extends ConsultBaseActivity implements View.OnClickListener {

	/**
	 * Read from the "uid" preference, defaulting to 0 when absent; it goes into the logs URL and
	 * into every POST body that carries "user_id".
	 */
	private Long userId;
	private SharedPreferences prefs;
	/**
	 * Holds one Group per dated entry of the server's "water_log" array: title is the date,
	 * subtitle the consumed amount, key the consumed percent, and options the single logs. The
	 * adapter is built on this same instance, so the code clears and refills it, or edits it in
	 * place, and then notifies the adapter.
	 */
	private LinkedList<Group> dayLogs = new LinkedList<>();
	private WaterLogAdapter adapter;
	private TextView consumedView;
	private TextView leftView;
	private TextView avgView;
	/**
	 * Both hold raw server strings and stay null until the first successful load; loadWaterLogs
	 * sets waterGoal before showSummary parses both.
	 */
	private String waterConsumed;
	private String waterGoal;
	/**
	 * Set by day changes and by successful log, delete and goal requests, and never reset to
	 * false; it is the value onBackPressed returns.
	 */
	private boolean dataChanged = false;
	private ImageView waterImage;
	private ProgressBar progressBar;
	/**
	 * Unix time in seconds; it is multiplied by 1000 wherever a Date or formatter needs
	 * milliseconds.
	 */
	private Long dayTimestamp;
	private CoordinatorLayout coordinatorLayout;
	private LinearLayout headerLayout;
    private RecyclerView summaryList;
    /**
     * Seed values for the date picker, taken from dayTimestamp each time the picker opens.
     */
    private int pickerYear, pickerMonth, pickerDay;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_revamped_water);

		prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
		userId = prefs.getLong("uid", 0);
		headerLayout = (LinearLayout)findViewById(R.id.rev_header);
		// The day is taken from the application object first; if it holds none, updateTimestamp
		// supplies one. This must come before setupDateHeader, which would fail while unboxing a
		// null dayTimestamp.
		dayTimestamp = ((ParseInit)getApplication()).getTimestamp();
		if(dayTimestamp == null){
			dayTimestamp = ((ParseInit)getApplication()).updateTimestamp();
		}

		setupToolbarTitle("WATER");

        //SetupView
        setupDateHeader();
        progressBar = (ProgressBar) findViewById(R.id.rev_water_progress);
        consumedView = (TextView) findViewById(R.id.water_consumed_tv);
        leftView = (TextView) findViewById(R.id.water_left_tv);
        avgView = (TextView) findViewById(R.id.water_avg_tv);

        summaryList = (RecyclerView) findViewById(R.id.rv_water_summary);
		// The adapter receives dayLogs itself rather than a copy of it, which is why every later
		// change to the list has to be followed by a notify call.
		adapter = new WaterLogAdapter(this, dayLogs);
		waterImage = (ImageView) findViewById(R.id.water_img_vd);

        LinearLayout actionLayout = (LinearLayout) findViewById(R.id.log_water_layout);
        setupAmountButtons(actionLayout);

		coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        summaryList.addItemDecoration(new WaterLogAdapter.SpacingDecoration(3));
        summaryList.setLayoutManager(layoutManager);
        // The list does not take part in nested scrolling, and fixed size tells RecyclerView that
        // item changes do not change the size of the list view itself.
        summaryList.setNestedScrollingEnabled(false);
        summaryList.setHasFixedSize(true);
        summaryList.setAdapter(adapter);
		// The first load shows no progress dialog, while the arrow handlers show one before they
		// reload.
		loadWaterLogs(dayTimestamp);

		headerLayout.findViewById(R.id.date_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();

				sendAnalyticsEvent("OpenCalendarRevWater",null,false);
				sendTrackingEvent("OpenCalendarRevWater","RevampedWater",prefs.getString("gid",null),null);
			}
		});

	}

	/**
	 * initialise the water amount buttons
	 */
	private void setupAmountButtons(View parentView) {
		// Each amount has an image and a text view, and both go to the same onClick; the 200, 500
		// and 1000 views pass their amount through their view tag.
		parentView.findViewById(R.id.iv_w0).setOnClickListener(this);
		parentView.findViewById(R.id.iv_w200).setOnClickListener(this);
		parentView.findViewById(R.id.iv_w500).setOnClickListener(this);
		parentView.findViewById(R.id.iv_w1000).setOnClickListener(this);
		parentView.findViewById(R.id.tv_w0).setOnClickListener(this);
		parentView.findViewById(R.id.tv_w200).setOnClickListener(this);
		parentView.findViewById(R.id.tv_w500).setOnClickListener(this);
		parentView.findViewById(R.id.tv_w1000).setOnClickListener(this);
		parentView.findViewById(R.id.tv_edit_goal).setOnClickListener(this);
	}

	/**
	 * setup the date header
	 */
	private void setupDateHeader() {
		String dateString;
		// Day name, day of month and month name are joined by hyphens so that one split gives
		// three parts; for example "Monday-05-March" sets "Monday,", "05" and "March".
		SimpleDateFormat formatter = new SimpleDateFormat(
				"EEEE-dd-MMMM");

		dateString = formatter.format(Long.valueOf(dayTimestamp * 1000L));

		TextView currentDayText = (TextView)headerLayout.findViewById(R.id.current_day);
		TextView currentDateText = (TextView)headerLayout.findViewById(R.id.current_date);
		TextView currentMonthText = (TextView)headerLayout.findViewById(R.id.current_month);
		currentDayText.setText(dateString.split("-")[0].concat(","));
		currentDateText.setText(dateString.split("-")[1]);
		currentMonthText.setText(dateString.split("-")[2]);

		// These listeners are set again on every reload, but setOnClickListener replaces the
		// previous listener, so a tap still fires only once.
		headerLayout.findViewById(R.id.left_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPreviousDay();
			}
		});

		headerLayout.findViewById(R.id.right_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextDay();
			}
		});
	}

	/**
	 * go to the day before the current one
	 */
	private void goToPreviousDay() {
		sendAnalyticsEvent("LeftArrowRevWater",null,false);
		sendTrackingEvent("LeftArrowRevWater","RevampedWater",prefs.getString("gid",null),null);
		// The step starts from the value stored on the application object, not from the field, and
		// the result is written back. A fixed 86400 seconds is one day; for example, 1,000,000
		// becomes 913,600.
		dayTimestamp = ((ParseInit)getApplication()).getTimestamp();
		dayTimestamp = dayTimestamp - 86400L;
		((ParseInit)getApplication()).setTimestamp(dayTimestamp);
		// The dialog is hidden inside loadWaterLogs' callbacks once the response or the error
		// arrives.
		showProgressDialog("Loading...");
		reloadDay();
		// Set before the load finishes and whatever its result, because the shown day has already
		// moved.
		dataChanged = true;
	}

	/**
	 * go to the day after the current one
	 */
	private void goToNextDay() {
		sendAnalyticsEvent("RightArrowRevWater",null,false);
		sendTrackingEvent("RightArrowRevWater","RevampedWater",prefs.getString("gid",null),null);
		// Same steps as goToPreviousDay, but adding a day; for example, 1,000,000 becomes
		// 1,086,400.
		dayTimestamp = ((ParseInit)getApplication()).getTimestamp();
		dayTimestamp = dayTimestamp + 86400L;
		((ParseInit)getApplication()).setTimestamp(dayTimestamp);
		showProgressDialog("Loading...");
		reloadDay();
		dataChanged = true;
	}


	/**
	 * reload page data
	 */
	public void reloadDay(){
		// The log request is asynchronous, so the header shows the new date right away while the
		// totals and list still show the old day until the response arrives.
		loadWaterLogs(dayTimestamp);
		setupDateHeader();
	}

	/**
	 * get the water logs with given timestamp
	 * @param timestamp
	 */
	private void loadWaterLogs(Long timestamp){
		sendAnalyticsEvent("GetLogsForWaterInitRevWater",null,false);
		sendTrackingEvent("GetLogsForWaterInitRevWater","RevampedWater",prefs.getString("gid",null),null);

		// The user id and the day timestamp in seconds are formatted into the endpoint template.
		String url = String.format(ApiUrls.waterLogsUrl, userId,
				timestamp);
		RequestQueue queue = ((ParseInit) getApplication())
				.getRequestQueue();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, url,  null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							JSONArray waterTimeline = null;
							// A null "water_log" leaves waterTimeline null; showWaterLogs then
							// clears the list and shows no groups.
							if (!response.isNull("water_log")) {
								waterTimeline = response
										.getJSONArray("water_log");
							}

							response.optBoolean("is_profile_filled");
							response.optBoolean("is_service_provided");
							response.optBoolean("is_plan_expired");
							response.optBoolean("payment_status");

							// Must be set before showSummary, which parses waterGoal for the
							// picture and the progress maximum; a null target becomes "0".
							waterGoal = response.isNull(
									"water_target") ? "0"
									: response.getString("water_target");

							sendAnalyticsEvent("GetLogsForWaterSuccessRevWater",null,false);
							sendTrackingEvent("GetLogsForWaterSucrcessRevWater","RevampedWater",prefs.getString("gid",null),null);

							// The summary runs first so that, when showWaterLogs starts the
							// animation, it starts the drawable that showSummary just picked.
							showSummary(response);
							showWaterLogs(waterTimeline);

							hideProgressDialog();
						} catch (JSONException e) {
							sendAnalyticsEvent("GetLogsForWaterSuccessExceptionRevWater",null,false);
							sendTrackingEvent("GetLogsForWaterSuccessExceptionRevWater","RevampedWater",prefs.getString("gid",null),null);
							Toast.makeText(getApplicationContext(),
									"Could not retrieve plans data",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
                        }

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressDialog();
						sendAnalyticsEvent("GetLogsForWaterFailRevWater",null,false);
						sendTrackingEvent("GetLogsForWaterFailRevWater","RevampedWater",prefs.getString("gid",null),null);
						String errorMessage = "Could not retrieve plans data";
						// networkResponse is null when no HTTP answer came back (for example, on a
						// timeout), and then the generic message is shown.
						NetworkResponse errorResponse = error.networkResponse;
						if (errorResponse != null) {
							int statusCode = errorResponse.statusCode;
							String errorResponseString = new String(errorResponse.data);
							// A 403 hands off to handleTokenExpired, and the default toast is
							// still shown; a 406 or 401 shows the server's body text as the
							// message.
							if(statusCode == 403) {
								handleTokenExpired();
							}
							else if(statusCode == 406 || statusCode == 401) {
								errorMessage = errorResponseString;
							}
							Log.i(getClass().getName(), "Plans error : "+errorResponseString);
						}
						Toast.makeText(getApplicationContext(),
							errorMessage,
							Toast.LENGTH_SHORT).show();
					}
				}){
					/**
					 * Passing some request headers
					 * */
					@Override
					public Map<String, String> getHeaders() {
						// All requests here take their headers from the shared getRequestHeaders.
						return getRequestHeaders();
					}
				};

		// 30-second timeout with no retries for this GET.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}

	/**
	 * Show water summary
	 * @param response
	 */
	private void showSummary(JSONObject response){
		try {
			// Each missing field becomes "0", so the text views never show null.
			waterConsumed = response.isNull("water_consumed")? "0" : response.getString("water_consumed");
			String waterLeft = response.isNull("water_left")? "0" : response.getString("water_left");
			String waterAvg = response.isNull("water_avg")? "0" : response.getString("water_avg");

			consumedView.setText(waterConsumed);
			leftView.setText(waterLeft);
			avgView.setText(waterAvg);
		} catch (JSONException jE){
			jE.printStackTrace();
		}

		//Progress update
		float consumedAmount;
		float goalAmount = 0;
		// If either parse fails, goalAmount stays 0 (the goal is parsed second), so the picture
		// block below is skipped and the previous picture stays.
		try {
			consumedAmount = Float
					.parseFloat(waterConsumed);
			goalAmount = Float
					.parseFloat(waterGoal);
		} catch (NumberFormatException nE) {
			consumedAmount = 0;
		}

		if(goalAmount > 0){
			// The percentage chooses a picture; for example, 750 of 2000 gives 37.5 and the 50
			// picture. Exactly 90 or more, including over 100, gives the 100 picture, and 0 gives
			// the empty one.
			double percentage = (consumedAmount/goalAmount)*100;
			if(percentage > 0 && percentage <= 30){
				waterImage.setImageResource(R.drawable.water_anim_25);
			}else if(percentage > 30 && percentage <= 60){
				waterImage.setImageResource(R.drawable.water_anim_50);
			}else if(percentage > 60 && percentage < 90){
				waterImage.setImageResource(R.drawable.water_anim_75);
			}else if(percentage >= 90){
				waterImage.setImageResource(R.drawable.water_anim_100);
			}else{
				waterImage.setImageResource(R.drawable.water_anim_0);
			}

		}

		int progress = 0;
		// The goal is parsed as a float and truncated, so "2000.5" gives a maximum of 2000.
		// Consumed is truncated the same way.
		int max = (int) Float.parseFloat(waterGoal.trim());
		// The bar's maximum is the goal, so a consumed amount above the goal shows a full bar.
		progressBar.setMax(max);
		// With three values, the bar runs from full down to empty and then up to the consumed
		// amount over 2000 ms; for example, with a goal of 2000 and 750 consumed, it goes 2000 → 0
		// → 750, each leg taking about one second.
		ObjectAnimator pbAnim = ObjectAnimator.ofInt(progressBar, "progress", max, progress,
				(int) Float.parseFloat(waterConsumed.trim()));
		pbAnim.setDuration(2000);
		pbAnim.setInterpolator(new LinearInterpolator());
		pbAnim.start();
	}

	/**
	 * show water logs
	 * @param waterJsonArray
	 */
	private void showWaterLogs(JSONArray waterJsonArray) {
		// The list is cleared first, so a null or empty array leaves no groups, and the adapter is
		// still notified below.
		dayLogs.clear();
		if (waterJsonArray != null && waterJsonArray.length() > 0) {
			try {
				for(int i = 0; i < waterJsonArray.length(); i++){
					Group group = new Group();
					List<Option> waterList = new ArrayList<Option>();

					JSONObject dayTimeline = waterJsonArray.getJSONObject(i);
					// Entries without a date are skipped entirely. A single log is kept only when
					// its id, "val" and "time" are all present, so partial logs are dropped.
					String date = dayTimeline.isNull("date")? null : dayTimeline.getString("date");
					if(date != null){
						group.setTitle(date);
						JSONArray logList = dayTimeline.isNull("log_list")? null : dayTimeline.getJSONArray("log_list");
						if(logList != null){
							String amount = dayTimeline.isNull("water_consumed")? "0" : dayTimeline.getString("water_consumed");
							String percentage  = dayTimeline.isNull("consumed_percent")? "0" : dayTimeline.getString("consumed_percent");
							group.setSubtitle(amount);
							group.setKey(percentage);
							for(int j = 0; j < logList.length(); j++){
								JSONObject log = logList.getJSONObject(j);
								Option option = new Option();
								Long id = log.isNull("id")? null : log.getLong("id");
								if(id != null){
									option.setId(id);
									String quantity = log.isNull("val")? null : log.getString("val");
									if(quantity != null){
										option.setLabel(quantity);
										String time = log.isNull("time")? null: log.getString("time");
										if(time != null){
											option.setValue(time);
											waterList.add(option);
										}
									}
								}

							}
						}else{
							// A dated entry without "log_list" still appears, with subtitle "0"
							// and no key set; its options end up as the empty waterList at the
							// next step.
							group.setOptions(null);
							group.setSubtitle("0");
						}
						// Every group built here gets a non-null list, which updateLogEntry relies
						// on when it inserts into or removes from the options.
						group.setOptions(waterList);
						dayLogs.add(group);
					}
				}
				// Reached only when the whole array parses; a JSONException partway through keeps
				// the groups added so far and skips the animation.
				playWaterAnimation();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_w200:
			case R.id.iv_w500:
			case R.id.iv_w1000:
			case R.id.tv_w200:
			case R.id.tv_w500:
			case R.id.tv_w1000:
				//add the amount stored in the view's tag
				String waterAmount = (String) v.getTag();
				if(waterAmount != null) {
					// pos 0 takes the log time from shiftDaysBack(dayTimestamp, 0), and on success
					// it patches the first group in dayLogs in place.
					logWater(waterAmount,0, null);

					sendAnalyticsEvent("LogWater"+waterAmount+"RevWater",null,false);
					sendTrackingEvent("LogWater"+waterAmount+"RevWater","RevampedWater",getPrefs().getString("gid",null),null);
				}
				break;
			case R.id.iv_w0:
			case R.id.tv_w0:
				// Update Manually
				Long date = DateTimeUtils.shiftDaysBack(dayTimestamp, 0);
				WaterLogDialog2.newInstance(waterConsumed, date).show(getFragmentManager(), "updateManually");
				sendAnalyticsEvent("UpdateManuallyRevWater",null,false);
				sendTrackingEvent("UpdateManuallyRevWater","RevampedWater",getPrefs().getString("gid",null),null);
				break;
			case R.id.tv_edit_goal:
				// The dialog gets the raw goal string, which is null if no load has succeeded yet.
				WaterGoalDialog.newInstance(waterGoal).show(getFragmentManager(), "updateGoal");
				sendAnalyticsEvent("UpdateGoalCTARevWater",null,false);
				sendTrackingEvent("UpdateGoalCTARevWater","RevampedWater",getPrefs().getString("gid",null),null);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent with "rev_pg_ref" telling the caller whether any day was
		// changed, any log was added or deleted or the goal was saved.
		Intent returnIntent = getIntent();
		returnIntent.putExtra("rev_pg_ref", dataChanged);
		setResult(9281, returnIntent);
		supportFinishAfterTransition();
		super.onBackPressed();
	}

	private void playWaterAnimation() {
		startIfAnimatable(waterImage.getDrawable());
	}

	/**
	 * Only Animatable drawables are started; a static drawable is left as it is.
	 */
	private void startIfAnimatable(Drawable drawable) {
		if (drawable instanceof Animatable) {
			final Animatable animatable = (Animatable) drawable;
			animatable.start();
		}
	}

	/**
	 * pos -1 with a timestamp logs at that exact time; any other case, including pos -1 with a
	 * null timestamp, uses shiftDaysBack(dayTimestamp, pos), and any timestamp passed with a pos
	 * other than -1 is ignored.
	 */
	public void logWater(String waterAmount, final int pos, Long timestamp){
		JSONObject params = new JSONObject();
		Long logTimestamp;
		if(pos == -1 && timestamp != null) {
			logTimestamp = timestamp;
		}else{
			logTimestamp = DateTimeUtils.shiftDaysBack(dayTimestamp,pos);
		}

		// The current time in seconds; a log time later than this shows the warning and returns
		// before any dialog or request.
		Long currentTimestamp = Calendar.getInstance().getTimeInMillis()/1000;
		if(logTimestamp > currentTimestamp){
			showFutureLogWarning();
			return;
		}

		try {
			params.put("user_id", userId);
			params.put("quantity", waterAmount);
			params.put("timestamp", logTimestamp);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// The dialog is shown only after the time check and the parameter building have passed.
		showProgressDialog("Loading...");
		RequestQueue queue = ((ParseInit)getApplication()).getRequestQueue();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.logWaterUrl,
				params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A missing "status" counts as failure.
					boolean added = response.isNull("status") ? false : response
							.getBoolean("status");
					if(added){
						dataChanged = true;
						Snackbar
								.make(coordinatorLayout, "Water intake added successfully",Snackbar.LENGTH_SHORT)
								.show();
						sendAnalyticsEvent("WaterAddedSuccessRevWater",null,false);
						sendTrackingEvent("WaterAddedSuccessRevWater","RevampedWater",prefs.getString("gid",null),null);
						// A log tied to a loaded group is patched into the list in place. A
						// free-timestamp log (pos -1) could belong to any day, so the whole day is
						// reloaded, as it is when that group is not loaded.
						if(pos != -1 && pos < dayLogs.size()){
							updateLogEntry(pos, response, true);
							hideProgressDialog();
						}else{
							reloadDay();
						}
					}else{
						Snackbar.make(coordinatorLayout, "Could not update your water intake. Please try again!",Snackbar.LENGTH_SHORT)
								.show();
					}
					// On the reload path, this hides the dialog right after the reload request is
					// queued, not when the reload completes.
					hideProgressDialog();

				} catch (JSONException jE) {
					hideProgressDialog();
					jE.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				String errorMessage = "Could not update your water intake. Please try again!";
				NetworkResponse errorResponse = error.networkResponse;
				if (errorResponse != null) {
					int statusCode = errorResponse.statusCode;
					String errorResponseString = new String(errorResponse.data);
					if(statusCode == 403) {
						handleTokenExpired();
					}
					else if(statusCode == 406 || statusCode == 401) {
						errorMessage = errorResponseString;
					}
				}
				Toast.makeText(getApplicationContext(),
						errorMessage,
						Toast.LENGTH_SHORT).show();
				Log.i(getClass().getName(), "Water intake update failed: "+error.getLocalizedMessage());
			}
		}){
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() {
				return getRequestHeaders();
			}
		};

		// 30-second timeout with one retry for each of the POST requests in this class.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(jsonObjectRequest);
	}

	public void updateLogEntry(int pos, JSONObject response, boolean isAdd){
		// Group 0 is the one whose totals drive the header summary, so its response also refreshes
		// the text, picture and progress bar, using the response's "water_consumed", "water_left"
		// and "water_avg".
		if(pos == 0){
			showSummary(response);
			playWaterAnimation();
		}
		try {
			if(isAdd){
				List<Option> options = dayLogs.get(pos).getOptions();
				Option newOption = new Option();
				newOption.setId(response.isNull("id")? null:response.getLong("id"));
				newOption.setLabel(response.isNull("val")? null:response.getString("val"));
				newOption.setValue(response.isNull("time")? null:response.getString("time"));
				// The new log goes in at index 0, so the newest log is listed first.
				options.add(0, newOption);
				dayLogs.get(pos).setOptions(options);
			}

			// Missing totals become "0", and only that one group is redrawn through
			// notifyItemChanged.
			String newSubtitle = response.isNull("water_consumed") ? "0" : response.getString("water_consumed");
			String newKey = response.isNull("consumed_percent") ? "0" : response.getString("consumed_percent");
			dayLogs.get(pos).setSubtitle(newSubtitle);
			dayLogs.get(pos).setKey(newKey);
			adapter.notifyItemChanged(pos);
		} catch (JSONException jE){
			jE.printStackTrace();
		}
	}

	public void updateGoal(String newGoal){
		// The dialog is shown before the parameters are built, and it is hidden in the callbacks.
		showProgressDialog("Loading...");
		JSONObject params = new JSONObject();
		try {
			params.put("user_id", userId);
			params.put("quantity",newGoal);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestQueue queue = ((ParseInit)getApplication()).getRequestQueue();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				ApiUrls.saveWaterTargetUrl, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean saved = response.isNull("status") ? false : response
							.getBoolean("status");

					if(saved){
						dataChanged = true;
						Snackbar
								.make(coordinatorLayout, "Goal updated successfully",Snackbar.LENGTH_SHORT)
								.show();
						sendAnalyticsEvent("WaterGoalUpdatedSuccessRevWater",null,false);
						sendTrackingEvent("WaterGoalUpdatedSuccessRevWater","RevampedWater",prefs.getString("gid",null),null);
						// A reload fetches the new target from the server, so the picture and the
						// bar maximum are rebuilt from it.
						reloadDay();

					}else{
						Snackbar
								.make(coordinatorLayout, "Goal could not be updated",Snackbar.LENGTH_SHORT)
								.show();
					}
					hideProgressDialog();

				} catch (JSONException jE) {
					hideProgressDialog();
					jE.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				String errorMessage = "Goal could not be updated";
				NetworkResponse errorResponse = error.networkResponse;
				if (errorResponse != null) {
					int statusCode = errorResponse.statusCode;
					String errorResponseString = new String(errorResponse.data);
					if(statusCode == 403) {
						handleTokenExpired();
					}
					else if(statusCode == 406 || statusCode == 401) {
						errorMessage = errorResponseString;
					}
				}
				Toast.makeText(getApplicationContext(),
						errorMessage,
						Toast.LENGTH_SHORT).show();
				Log.i(getClass().getName(), "Water intake update failed: "+error.getLocalizedMessage());
			}
		}){
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() {
				return getRequestHeaders();
			}
		};

		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(jsonObjectRequest);
	}

	/**
	 * group indexes dayLogs and position indexes that group's options; the local copy changes only
	 * after the server confirms the delete.
	 */
	public void deleteWaterLog(Long waterId, final int group, final int position){
		showProgressDialog("Loading...");
		JSONObject params = new JSONObject();
		try {
			params.put("water_id", waterId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestQueue queue = ((ParseInit)getApplication()).getRequestQueue();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				ApiUrls.deleteWaterUrl, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean deleted = response.isNull("status") ? false : response
							.getBoolean("status");

					if(deleted){
						dataChanged = true;
						// Because position is an int, List.remove(int) removes by index, not by
						// object.
						dayLogs.get(group).getOptions().remove(position);

						// Called with isAdd false, so no log is inserted and only the group's
						// totals (and the summary, for group 0) are refreshed from the response.
						updateLogEntry(group, response, false);

						Snackbar
								.make(coordinatorLayout, "Water log deleted successfully",Snackbar.LENGTH_SHORT)
								.show();

						sendAnalyticsEvent("WaterLogDeleteSuccessRevWater",null,false);
						sendTrackingEvent("WaterLogDeleteSuccessRevWater","RevampedWater",prefs.getString("gid",null),null);

					}else{
						Snackbar
								.make(coordinatorLayout, "Water log could not be deleted",Snackbar.LENGTH_SHORT)
								.show();
					}
					hideProgressDialog();

				} catch (JSONException jE) {
					hideProgressDialog();
					jE.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				String errorMessage = "Water log could not be deleted";
				NetworkResponse errorResponse = error.networkResponse;
				if (errorResponse != null) {
					int statusCode = errorResponse.statusCode;
					String errorResponseString = new String(errorResponse.data);
					if(statusCode == 403) {
						handleTokenExpired();
					}
					else if(statusCode == 406 || statusCode == 401) {
						errorMessage = errorResponseString;
					}
				}
				Toast.makeText(getApplicationContext(),
						errorMessage,
						Toast.LENGTH_SHORT).show();
				Log.i(getClass().getName(), "Water intake update failed: "+error.getLocalizedMessage());
			}
		}){
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() {
				return getRequestHeaders();
			}
		};

		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(jsonObjectRequest);
	}


	public Long getDayTimestamp(){
		return dayTimestamp;
	}

	public String getWaterGoal(){
		return waterGoal;
	}

	/**
	 * Go to water detail screen
	 * @param view
	 */
	public void onClickViewMoreWaterDetails(View view) {
		startActivity(new Intent(getApplicationContext(),
				WaterDetailActivity.class));
		// Passing 0 for both animations switches off the transition into the detail screen.
		overridePendingTransition(0, 0);
		sendAnalyticsEvent("WaterDetailsRevWater",null,false);
		sendTrackingEvent("WaterDetailsRevWater","RevampedWater",prefs.getString("gid",null),null);
	}

	/**
	 * show and update the date view
	 */
	private void showDatePicker() {
		// Seconds are turned into milliseconds so that the picker opens on the shown day.
		Date d = new Date(dayTimestamp * 1000);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		pickerYear = c.get(Calendar.YEAR);
		pickerMonth = c.get(Calendar.MONTH);
		pickerDay = c.get(Calendar.DAY_OF_MONTH);

		// Launch Date Picker Dialog
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						sendAnalyticsEvent("OpenCalendarSelectedRevWater",null,false);
						sendTrackingEvent("OpenCalendarSelectedRevWater","RevampedWater",prefs.getString("gid",null),null);
						// Calendar.getInstance() holds the current moment, and set changes only
						// the date, so the new timestamp is the picked day at the current time of
						// day; for example, picking 5 March at 14:30 gives 5 March 14:30, in
						// seconds.
						Calendar calendar = Calendar.getInstance();
						calendar.set(year, monthOfYear,
								dayOfMonth);

						dayTimestamp = calendar.getTimeInMillis() / 1000;
						((ParseInit) getApplication()).setTimestamp(dayTimestamp);
						reloadDay();
						dataChanged = true;
					}
				}, pickerYear, pickerMonth, pickerDay);
		dpd.show();
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	private void showFutureLogWarning(){
		// Neither back nor an outside touch closes this dialog; only OK dismisses it.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage("Can't log water for a time in the future");
		alertDialog.setTitle("Invalid Value");
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendAnalyticsEvent("LogWaterInFutureRevWgt",null,false);
						sendTrackingEvent("LogWaterInFutureRevWgt","RevampedWgt",prefs.getString("gid",null),null);
						alertDialog.dismiss();
					}
				});
		alertDialog.show();

	}
}
