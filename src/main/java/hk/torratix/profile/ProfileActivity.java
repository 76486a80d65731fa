/*
 * Shows and edits the user's fitness profile: weight, height, gender, goal, birth date, and daily
 * step, water and calorie targets. On connection, `onConnected` fills the form from shared
 * preferences. Missing weight or height is read from the Google Fit history of the past year, and
 * a missing profile is fetched from the app server over Volley. `onSubmitProfile` compares the
 * form with the cached preference values. It writes changed height, weight and derived BMI to
 * Google Fit through background tasks, and uploads the profile when anything differs. The `has*`
 * helpers and `loadDob` refill the cached value fields as a side effect, so they must run before
 * those fields are compared.
 */
package hk.torratix.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.GetStartedActivity;
import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.api.EventName;
import hk.torratix.api.UnitType;
import hk.torratix.calorie.CalorieDataFetcher;
import hk.torratix.fitness.FitnessManager;
import hk.torratix.model2.MetricReading;
import hk.torratix.model2.SpeedReading;
import hk.torratix.network.FitnessApiClient;
import hk.torratix.profile2.UserProfile;
import hk.torratix.steps.StepChartData;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterDataManager;
import hk.torratix.widgets.NavDrawerHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user view and edit the fitness profile.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	private Spinner genderSpinner, goalSpinner, feetSpinner, inchSpinner;
	private EditText weightEdit, stepsEdit, waterEdit, caloriesEdit, dateEdit;
	private DatePickerDialog datePicker;
	private SimpleDateFormat dateFormat;
	private Date birthDate;
	/**
	 * Set on submit when the entered weight differs from the stored one, and read by
	 * `SaveProfileTask`, which then recomputes the water target from the weight instead of using
	 * the water field.
	 */
	private boolean weightChanged = false;
	private String[] navTitles;
	private TypedArray navIcons;

	/**
	 * Cached preference values, refilled by the `has*` helpers each time they run.
	 * `onSubmitProfile` compares them with the form to decide what to save; null means nothing was
	 * stored.
	 */
	private String userName, userEmail, genderValue, weightValue, heightValue,
			stepTargetValue, waterTargetValue, goalValue;

	private ArrayAdapter<Integer> feetAdapter, inchAdapter;
	private ArrayAdapter<String> genderAdapter, goalAdapter;
	private SharedPreferences prefs;
	private TextView getStartedView;
	private LinearLayout targetLayout;
	/**
	 * The birth date read from preferences or from the server. `birthDate` instead tracks the
	 * picker's current choice, and a difference between the two counts as a profile change on
	 * submit.
	 */
	private Date dob;
	/**
	 * Set to true only by `updateTargetVisibility` when weight or height was missing. After a
	 * submit it sends the user to `GetStartedActivity` instead of the dashboard.
	 */
	private boolean needsOnboarding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
		prefs = getSharedPreferences("MyFitBBPrefs", MODE_PRIVATE);

		getStartedView = (TextView) findViewById(R.id.get_started);
		targetLayout = (LinearLayout) findViewById(R.id.target_layout);
		feetSpinner = (Spinner) findViewById(R.id.feet_list);
		Integer[] feetArray = getFeetOptions();

		feetAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, feetArray);

		feetSpinner.setAdapter(feetAdapter);

		inchSpinner = (Spinner) findViewById(R.id.inch_list);
		Integer[] inchArray = getInchOptions();

		inchAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, inchArray);

		inchSpinner.setAdapter(inchAdapter);

		goalSpinner = (Spinner) findViewById(R.id.goal_list);
		String[] goalArray = getResources().getStringArray(R.array.goals_array);
		goalAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, goalArray);

		goalSpinner.setAdapter(goalAdapter);

		genderSpinner = (Spinner) findViewById(R.id.gender_list);
		String[] genderArray = getResources().getStringArray(R.array.gender_array);

		genderAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, genderArray);

		genderSpinner.setAdapter(genderAdapter);

		weightEdit = (EditText) findViewById(R.id.weight_value_profile);

		stepsEdit = (EditText) findViewById(R.id.steps_target_value);
		waterEdit = (EditText) findViewById(R.id.water_target_value);
		caloriesEdit = (EditText) findViewById(R.id.calories_target_value);

		dateEdit = (EditText) findViewById(R.id.date_editor);
		// With no input type the field cannot be typed into; `onClick` opens the date picker
		// instead.
		dateEdit.setInputType(InputType.TYPE_NULL);
		dateEdit.requestFocus();

		// Stored dates (the "dob" preference) and the date field both use this day-month-year
		// pattern, and `loadDob` parses with it.
		dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

		// get the titles and icons of the navigation drawer items.
		navTitles = getResources().getStringArray(R.array.nav_drawer_items);
		navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		setupDrawer(navTitles, navIcons);
		NavDrawerHelper.setup(this);

		// keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setupDatePicker();

		// tracking the event.
		trackScreenView("Profile");

	}
	
	/**
	 * Boxes the feet resource integers so the adapter can look up positions by `Integer` value
	 * when a height is shown.
	 */
	private Integer[] getFeetOptions() {
		int[] array = getResources().getIntArray(R.array.feet_array);
		Integer[] options = new Integer[array.length];
		int i = 0;
		for (int value : array) {
			options[i++] = value;
		}
		return options;
	}

	/**
	 * Same boxing as `getFeetOptions`, for the inch choices.
	 */
	private Integer[] getInchOptions() {
		int[] array = getResources().getIntArray(R.array.inches_array);
		Integer[] options = new Integer[array.length];
		int i = 0;
		for (int value : array) {
			options[i++] = value;
		}
		return options;
	}

	/**
	 * The dialog opens on today's date, or on the stored birth date when `loadDob` finds one.
	 */
	private void setupDatePicker() {
		dateEdit.setOnClickListener(this);
		Calendar calendar = Calendar.getInstance();

		int calYear = calendar.get(Calendar.YEAR);
		int calMonth = calendar.get(Calendar.MONTH);
		int calDay = calendar.get(Calendar.DAY_OF_MONTH);

		if (loadDob()) {
			calYear = Integer.valueOf(DateTimeUtils.formatMillis(birthDate.getTime(), "yyyy"));
			// `Calendar` months start at 0, so the formatted month is lowered by one, for example
			// "04" becomes 3.
			calMonth = Integer.valueOf(DateTimeUtils.formatMillis(birthDate.getTime(), "MM")) - 1;
			calDay = Integer.valueOf(DateTimeUtils.formatMillis(birthDate.getTime(), "dd"));
		}

		datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				// `Calendar.set` keeps the current time of day, so `birthDate` carries today's
				// clock time along with the chosen date.
				Calendar calendar = Calendar.getInstance();
				calendar.set( year,  monthOfYear,  dayOfMonth );

				dateEdit.setText(dateFormat.format(calendar.getTime()));
				birthDate = calendar.getTime();
			}
		}, calYear, calMonth, calDay);
	}

	@Override
	public void onConnected(Bundle savedInstanceState) {

		updateTargetVisibility();

		// to limit the read request to one year only
		Calendar calendar = DateTimeUtils.tomorrowStart();
		final long datePlusOne = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, -12);
		long dateMinusOneYear = calendar.getTimeInMillis();

		userEmail = getStoredString("user_email", null);
		userName = getStoredString("user_name", null);

		if (!hasWeight()) {
			// Fetch the latest weight for the user
			new FetchWeightTask().execute(dateMinusOneYear, datePlusOne, 1l);
		} else {
			weightEdit.setText(weightValue);
		}

		if (!hasHeight()) {
			// Fetch the latest height for the user
			new FetchHeightTask().execute(dateMinusOneYear, datePlusOne, 1l);
		} else {
			// The stored height is in centimetres. For example, "170.18" times 0.393701 is about
			// 67.00 inches, which truncates to 67, giving 5 feet and 7 inches.
			Double heightInInches = Double.parseDouble(heightValue) * 0.393701;

			int feet = heightInInches.intValue() / 12;
			int inch = heightInInches.intValue() % 12;

			feetSpinner.setSelection(feetAdapter.getPosition(feet));
			inchSpinner.setSelection(inchAdapter.getPosition(inch));
		}

		if (hasWaterTarget()) {
			waterEdit.setText(waterTargetValue);
		}

		// Only when every value is stored is the form filled locally; otherwise the whole profile
		// is fetched from the server.
		if (hasGender() && hasGoal() && hasStepTarget() && hasWaterTarget()
				&& loadDob()) {
			goalSpinner.setSelection(goalAdapter.getPosition(goalValue));
			genderSpinner.setSelection(genderAdapter.getPosition(genderValue));
			waterEdit.setText(waterTargetValue);
			stepsEdit.setText(stepTargetValue);
			dateEdit.setText(dateFormat.format(dob));

		} else {
			new FetchProfileTask().execute();
		}

		// If neither stored values nor the fetch have filled the step field yet, it shows
		// `StepChartData.dailyStepGoal`.
		if (stepsEdit.getText().toString().isEmpty()) {
			stepsEdit.setText(String.valueOf(StepChartData.dailyStepGoal));
		}

		// A stored calorie target wins over the computed one, and the cast drops decimals, so
		// 1850.7 shows as 1850.
		float cal_target = prefs.getFloat("cal_target", CalorieDataFetcher.getCalorieTarget(this));
		caloriesEdit.setText(String.valueOf((int) cal_target));

		FitnessManager.loadBmiDataType(getApiClient());
	}

	/**
	 * Weight and height are both needed before targets make sense. Until both are stored, the
	 * targets section is hidden and the get-started text is shown.
	 */
	private void updateTargetVisibility() {
		String inputWeight = getStoredString("weight_val", null);
		String inputHeight = getStoredString("height_val", null);

		if ((inputWeight==null || inputWeight.isEmpty()) || (inputHeight==null || inputHeight.isEmpty())) {
			getStartedView.setVisibility(View.VISIBLE);
			targetLayout.setVisibility(View.GONE);
			needsOnboarding = true;

		} else {

			getStartedView.setVisibility(View.GONE);
			targetLayout.setVisibility(View.VISIBLE);
		}

	}

	private boolean hasWeight() {
		weightValue = getStoredString("weight_val", null);
		// A stored empty string counts as present here, unlike in `updateTargetVisibility`.
		return (weightValue == null ? false : true);
	}

	private boolean hasHeight() {
		heightValue = getStoredString("height_val", null);
		return (heightValue == null ? false : true);
	}

	private boolean hasGoal() {
		goalValue = getStoredString("goal_val", null);
		return (goalValue == null ? false : true);
	}

	private boolean hasGender() {
		genderValue = getStoredString("gender_val", null);
		return (genderValue == null ? false : true);
	}

	/**
	 * The default passed to `getStoredString` is the app-wide daily step goal.
	 */
	private boolean hasStepTarget() {
		stepTargetValue = getStoredString("step_target_val",
				String.valueOf(StepChartData.dailyStepGoal));
		return (stepTargetValue == null ? false : true);
	}

	/**
	 * The fallback water target is computed from the stored weight when there is one.
	 */
	private boolean hasWaterTarget() {
		waterTargetValue = getStoredString("water_target_val_new", defaultWaterTarget());
		return (waterTargetValue == null ? false : true);
	}

	private String defaultWaterTarget() {
		if(hasWeight()) {
			return String.valueOf(WaterDataManager.waterTargetMl(Float.parseFloat(weightValue)));
		} else {
			return String.valueOf(WaterDataManager.DEFAULT_TARGET);
		}
	}

	/**
	 * Parses the stored date into both `dob` and `birthDate`. A parse failure leaves them as they
	 * were. The result depends on the `dob` field, so a value set by an earlier call or by the
	 * server fetch also gives true.
	 */
	private boolean loadDob(){
		String dobValue = getStoredString("dob", null);
		if(dobValue != null && !dobValue.isEmpty() ){
			try {
				dob = dateFormat.parse(dobValue);
				birthDate =  dateFormat.parse(dobValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return (dob == null ? false : true);
	}

	/**
	 * Submit handler. It validates the form, saves changed height and weight with the BMI derived
	 * from them, uploads the profile if anything differs, then moves on to the next screen.
	 */
	public void onSubmitProfile(View view) {

		String feetVal = feetSpinner.getSelectedItem().toString();
		String inchVal = inchSpinner.getSelectedItem().toString();

		// Total inches times 2.54 gives centimetres; 5 ft 6 in is 66 inches, about 167.64 cm.
		Double inputHeight = (Integer.valueOf(feetVal) * 12 + Integer.valueOf(inchVal)) * 2.54;
		String inputHeightStr = String.valueOf(inputHeight);

		String inputWeight = weightEdit.getText().toString();

		// A feet choice of "1" is treated as no height chosen, and submission then needs a weight
		// as well.
		if (!inputWeight.isEmpty() && !feetVal.equals("1")) {

			boolean calChanged = false;

			// This string comparison is exact, so a stored height in another decimal form also
			// counts as a change.
			if (heightValue == null || (!heightValue.equals(inputHeightStr))) {
				calChanged = true;
				// Save the Height to Google fit
				double temp = inputHeight * 10000;
				// Centimetres to metres with four decimals: 167.64 times 10000 rounds to 1676400,
				// divided by 1,000,000 gives 1.6764.
				Double heightInMts = Math.round(temp) / (1.0 * 1000000);

				new SaveHeightTask()
						.execute(DateTimeUtils.nowMillis(), heightInMts);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("height_val", inputHeightStr);
				editor.apply();

				// Update the calorie target
				CalorieDataFetcher.getCalorieTarget(this);

				Toast.makeText(this, "Your Calorie Target has been updated based on your updated Height", Toast.LENGTH_SHORT).show();

				String gcmId = getStoredString("gcm_id", null);
				trackEvent(EventName.HEIGHT_LOGGER.getLabel(), "Profile", gcmId, heightInMts.longValue() );
			}


			if (!inputWeight.isEmpty()
					&& (weightValue == null || !weightValue.equals(inputWeight))) {

				// Write current weight
				Float inputWeightFloat = Float.parseFloat(inputWeight);
				new SaveWeightTask().execute(DateTimeUtils.nowMillis(), inputWeightFloat);
				Toast.makeText(this, "Your Water Target has been updated based on your updated Weight", Toast.LENGTH_SHORT).show();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("weight_val", weightEdit.getText().toString());
				weightChanged = true;
				editor.apply();

				String gcmId = getStoredString("gcm_id", null);
				trackEvent(EventName.WEIGHT_LOGGER.getLabel(), "Profile", gcmId, inputWeightFloat.longValue() );

				calChanged = true;
			}

			// Also save BMI
			if (calChanged && !inputWeight.isEmpty()) {
				// BMI is weight in kg over height in metres squared. For 70 kg at 1.6764 m this is
				// about 24.908, which rounds to 24.91. The zero check skips the division when no
				// height is selected.
				Double heightInMeters = (inputHeight / 100);

				Float weightKg = Float.parseFloat(inputWeight);

				if (heightInMeters.doubleValue() != 0) {
					double tempBMI = weightKg.floatValue()
							/ Math.pow(heightInMeters, 2);
					Float bmi = (float) (Math.round(tempBMI * 100) / 100.0);

					// Call the API to save BMI in google fit
					new SaveBmiTask().execute(DateTimeUtils.nowMillis(), bmi);
				}
			}

			// The null checks come first, so the `equals` calls on the cached values never run on
			// null. A height or weight change alone (`calChanged`) also triggers an upload.
			if (goalValue == null || genderValue == null
					|| stepTargetValue == null || waterTargetValue == null
					|| dob ==null
					|| (!goalValue.equals(goalSpinner
					.getSelectedItem().toString()))
					|| (!genderValue.equals(genderSpinner
					.getSelectedItem().toString()))
					|| (!stepTargetValue.equals(stepsEdit.getText().toString()))
					|| (!waterTargetValue.equals(waterEdit.getText()
					.toString())) || (!dob.equals(birthDate)) || calChanged) {

				new SaveProfileTask().execute();

				String gcmId = getStoredString("gcm_id", null);
				// The event label joins the GCM id with the goal and targets from the form.
				trackEvent(EventName.PROFILE_SAVE.getLabel(), "Profile", gcmId+buildLogDetails(), null);

			}

			if(needsOnboarding){
				Intent intent = new Intent(this, GetStartedActivity.class);
				startActivity(intent);
			} else{
				Intent intent = new Intent(this, DashboardActivity.class);
				startActivity(intent);
			}

		} else {
			Toast.makeText(this, "Please enter your Weight/Height",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds the text appended to the profile-save analytics event.
	 */
	private String buildLogDetails() {
		return " , goal : " + goalSpinner.getSelectedItem().toString()
				+" , step target : " + stepsEdit.getText().toString()
				+" , water target : " + waterEdit.getText().toString();
	}

	/**
	 * The parameters are start and end in milliseconds and a read limit. The call blocks up to one
	 * minute, so it must run off the main thread, as `FetchWeightTask` does.
	 */
	private List<SpeedReading> readWeightSamples(Long[] params) {
		long startTime = params[0];
		long endTime = params[1];
		int pageLimit = params[2].intValue();

		// Read commands for Google Fit
		com.google.android.gms.fitness.request.DataReadRequest readRequest = buildReadRequest(startTime,
				endTime, TimeUnit.MILLISECONDS, pageLimit, DataType.TYPE_WEIGHT);
		com.google.android.gms.fitness.result.DataReadResult dataReadResult = com.google.android.gms.fitness.Fitness.HistoryApi.readData(getApiClient(),
				readRequest).await(1, TimeUnit.MINUTES);

		return weightEntriesFrom(dataReadResult);
	}

	/**
	 * Server queries are enabled, so the read can also return data held by the Google Fit service,
	 * not only data on the device.
	 */
	private com.google.android.gms.fitness.request.DataReadRequest buildReadRequest(long startTime, long endTime,
															TimeUnit timeUnit, int limit, DataType dataType) {
		return new com.google.android.gms.fitness.request.DataReadRequest.Builder()
				.read(dataType)
				.setTimeRange(startTime, endTime, timeUnit).setLimit(limit).enableServerQueries()
				.build();
	}

	/*
	 * Collect the weight readings of every data set in the result
	 */
	private List<SpeedReading> weightEntriesFrom(
			com.google.android.gms.fitness.result.DataReadResult dataReadResult) {
		List<SpeedReading> weightReadings = new ArrayList<SpeedReading>();

		// Readings from every returned data set are joined in order into one list.
		if (dataReadResult.getDataSets().size() > 0) {
			for (DataSet dataSet : dataReadResult.getDataSets()) {

				weightReadings.addAll(weightEntriesFrom(dataSet));
			}
		}

		return weightReadings;
	}

	/*
	 * Copy the data points into list of Weight records
	 */
	private List<SpeedReading> weightEntriesFrom(DataSet dataSet) {
		SpeedReading weightRecord;
		List<SpeedReading> weightRecords = new ArrayList<SpeedReading>();

		for (DataPoint dataPoint : dataSet.getDataPoints()) {
			weightRecord = new SpeedReading();
			weightRecord.setTime(dataPoint.getTimestamp(TimeUnit.MILLISECONDS));

			// Every field of the point is written to the same slot, so with several fields only
			// the last value would remain.
			for (com.google.android.gms.fitness.data.Field field : dataPoint.getDataType().getFields()) {
				weightRecord
						.setSpeed(Float.valueOf(dataPoint.getValue(field).asFloat()));
				weightRecord.setSource(UnitType.KG);
			}
			weightRecords.add(weightRecord);
		}

		return weightRecords;
	}

	/**
	 * Inserts one raw weight point at the given time. The insert status is checked, but the task
	 * ends the same way in either case.
	 */
	private class SaveWeightTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			long now = (Long) params[0];
			Float value = (Float) params[1];

			DataSet weightDataSet = null;
			weightDataSet = buildWeightSet(DataType.TYPE_WEIGHT, com.google.android.gms.fitness.data.DataSource.TYPE_RAW,
					value, now, TimeUnit.MILLISECONDS);

			com.google.android.gms.common.api.Status insertStatus = com.google.android.gms.fitness.Fitness.HistoryApi.insertData(
					getApiClient(), weightDataSet).await(1,
					TimeUnit.MINUTES);
			if (!insertStatus.isSuccess()) {
				return null;
			}

			return null;
		}
	}

	/**
	 * Collects height readings from all data sets, in the same way that `weightEntriesFrom` does
	 * for weight.
	 */
	private List<MetricReading> heightEntriesFrom(
			com.google.android.gms.fitness.result.DataReadResult dataReadResult) {
		List<MetricReading> heightReadings = new ArrayList<MetricReading>();

		if (dataReadResult.getDataSets().size() > 0) {
			for (DataSet dataSet : dataReadResult.getDataSets()) {

				heightReadings.addAll(heightEntriesFrom(dataSet));
			}
		}

		return heightReadings;
	}

	/**
	 * Copies each point's timestamp and value into a `MetricReading` tagged as centimetres.
	 * `FetchHeightTask` still multiplies the value by 100, which treats it as metres.
	 */
	private List<MetricReading> heightEntriesFrom(DataSet dataSet) {
		MetricReading heightRecord;
		List<MetricReading> heightRecords = new ArrayList<MetricReading>();

		for (DataPoint dataPoint : dataSet.getDataPoints()) {
			heightRecord = new MetricReading();
			heightRecord.setTime(dataPoint.getTimestamp(TimeUnit.MILLISECONDS));

			for (com.google.android.gms.fitness.data.Field field : dataPoint.getDataType().getFields()) {
				heightRecord.setValue(Float.valueOf(dataPoint
						.getValue(field).asFloat()));
				heightRecord.setSource(UnitType.CM);
			}
			heightRecords.add(heightRecord);
		}

		return heightRecords;
	}

	/**
	 * The height passed in is in metres (see `onSubmitProfile`). It is inserted as one raw point,
	 * with the same one-minute wait as the weight task.
	 */
	private class SaveHeightTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			long now = (Long) params[0];
			Double value = (Double) params[1];

			DataSet heightDataSet = null;
			heightDataSet = buildHeightSet(DataType.TYPE_HEIGHT,
					com.google.android.gms.fitness.data.DataSource.TYPE_RAW, value, now,
					TimeUnit.MILLISECONDS);

			com.google.android.gms.common.api.Status insertStatus = com.google.android.gms.fitness.Fitness.HistoryApi.insertData(
					getApiClient(), heightDataSet).await(1,
					TimeUnit.MINUTES);
			if (!insertStatus.isSuccess()) {
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * The data source is tied to this app's package, and the dataset holds a single point whose
	 * weight field is set to the given value.
	 */
	private DataSet buildWeightSet(DataType dataType, int dataSourceType,
								   Float weight, long now, TimeUnit timeUnit) {
		// Build a dataset to store in the platform
		DataSet dataSet = DataSet.create(new com.google.android.gms.fitness.data.DataSource.Builder()
				.setAppPackageName(this).setDataType(dataType).setType(dataSourceType).build());
		DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(now, timeUnit);

		dataPoint.getValue(com.google.android.gms.fitness.data.Field.FIELD_WEIGHT).setFloat(weight.floatValue());

		dataSet.add(dataPoint);
		return dataSet;
	}

	private DataSet buildHeightSet(DataType dataType, int dataSourceType,
								   Double height, long now, TimeUnit timeUnit) {
		// Build a dataset to store in the platform
		DataSet dataSet = DataSet.create(new com.google.android.gms.fitness.data.DataSource.Builder()
				.setAppPackageName(this).setDataType(dataType).setType(dataSourceType).build());
		DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(now, timeUnit);

		// The `Double` is converted to the float field through its string form.
		dataPoint.getValue(com.google.android.gms.fitness.data.Field.FIELD_HEIGHT).setFloat(Float.parseFloat(height.toString()));

		dataSet.add(dataPoint);
		return dataSet;
	}

	/**
	 * The BMI data set is built by `FitnessManager.buildDataSet`, and its insert waits up to one
	 * minute.
	 */
	private class SaveBmiTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			long now = (Long) params[0];
			Float value = (Float) params[1];

			DataSet bmiDataSet = null;

			bmiDataSet = FitnessManager.buildDataSet(
					com.google.android.gms.fitness.data.DataSource.TYPE_RAW, value.floatValue(), now,
					TimeUnit.MILLISECONDS, getApplicationContext());

			// insert the object in the store,
			com.google.android.gms.common.api.Status insertStatus = com.google.android.gms.fitness.Fitness.HistoryApi.insertData(
					getApiClient(), bmiDataSet).await(1,
					TimeUnit.MINUTES);

			if (!insertStatus.isSuccess()) {

				return null;
			}
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the date field has this activity as its click listener.
		if (v == dateEdit) {
			datePicker.show();
		}
	}

	/**
	 * The background step only queues a Volley GET for the user's email; nothing is queued when no
	 * email is stored. The response fills the spinners, targets and birth date, and saves each
	 * value to preferences in one batch at the end.
	 */
	private class FetchProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (userEmail != null) {

				// Instantiate the RequestQueue.
				RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
				String profileFetchRestApiEndRoute = ApiUrls.baseUrl + "api/user/fitness/get/";

				String url = profileFetchRestApiEndRoute + userEmail;

				// Volley delivers the listeners on the main thread, so
				// they may touch the views.
				JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
						url, null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {

									JSONObject usrResult = response
											.getJSONObject("results");
									SharedPreferences.Editor prefsEditor = prefs.edit();

									// With org.json, a JSON null value equals Java null, so this
									// skips fields the server sent as null.
									if (!usrResult.get("goal").equals(
											null)) {

										int spinnerPosition = goalAdapter.getPosition(usrResult.getString("goal"));
										goalSpinner
												.setSelection(spinnerPosition);

										prefsEditor
												.putString(
														"goal_val",
														usrResult
																.getString("goal"));
									}

									if (!usrResult.get("gender").equals(
											null)) {

										int spinnerPosition = genderAdapter.getPosition(usrResult.getString("gender"));
										genderSpinner
												.setSelection(spinnerPosition);
										prefsEditor.putString(
												"gender_val", usrResult
														.getString("gender"));
									}

									// A zero water target is treated as not set, leaving the field
									// and the preference unchanged.
									if (usrResult.getInt("waterTargetDaily") != 0) {
										waterEdit.setText(String
												.valueOf(usrResult
														.getInt("waterTargetDaily")));
										prefsEditor
												.putString(
														"water_target_val_new",
														String.valueOf(usrResult
																.getInt("waterTargetDaily")));
									}

									// A zero step target shows the app default in the form, but no
									// default is saved.
									if (usrResult.getInt("stepTargetDaily") != 0) {
										stepsEdit.setText(String
												.valueOf(usrResult
														.getInt("stepTargetDaily")));
										prefsEditor
												.putString(
														"step_target_val",
														String.valueOf(usrResult
																.getInt("stepTargetDaily")));
									} else {
										stepsEdit
												.setText(String
														.valueOf(StepChartData.dailyStepGoal));
									}

									if (!usrResult.get("birthDate").equals(null)) {

										// The server sends year-month-day; the date is turned into
										// the day-month-year form used by the field and the "dob"
										// preference.
										String dateofBirth = (String)(usrResult.get("birthDate"));
										try {
											dateofBirth = DateTimeUtils.reformatDate(
													dateofBirth, "yyyy-MM-dd",
													"dd-MM-yyyy");
											dob = dateFormat.parse(dateofBirth);
											dateEdit.setText(dateofBirth);
											prefsEditor.putString(
													"dob", dateofBirth);
										} catch (ParseException e) {
											e.printStackTrace();

										}
									}
									prefsEditor.apply();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(getClass().getName(),
								"Error in on response : "
										+ error.getLocalizedMessage());
						// If the request fails, the step field still gets the default goal so it
						// is not left empty.
						stepsEdit.setText(String
								.valueOf(StepChartData.dailyStepGoal));

					}
				});

				// Add the request to the RequestQueue.
				queue.add(jsObjRequest);
			}
			return null;
		}
	}

	/**
	 * Reads the current form, builds a `UserProfile` for upload, and saves the same values to
	 * preferences before uploading through `FitnessApiClient`.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String genderVal = genderSpinner.getSelectedItem().toString();
			String goalVal = goalSpinner.getSelectedItem().toString();
			String weightVal = weightEdit.getText().toString();
			String stepTarget = stepsEdit.getText().toString();
			String waterTarget = waterEdit.getText().toString();

			if(weightChanged){
				// After a weight change the water target comes from the new weight rather than
				// from the water field.
				waterTarget = String.valueOf(WaterDataManager.waterTargetMl(Float.parseFloat(weightEdit.getText().toString())));

			}

			String dob = dateEdit.getText().toString();

			String feetVal = feetSpinner.getSelectedItem().toString();
			String inchVal = inchSpinner.getSelectedItem().toString();

			// Total inches times 2.54 is centimetres, rounded to two decimals; 5 ft 6 in gives
			// 167.64.
			double heightInInches = Integer.valueOf(feetVal) * 12 + Integer.valueOf(inchVal);
			double temp = Math.round(heightInInches * 2.54 * 100);
			Double roundedHeight = temp / 100.0;

			// Build the profile to upload
			UserProfile userProfile = new UserProfile();
			userProfile.setEmail(userEmail);
			userProfile.setName(userName);
			userProfile.setHeightCm(roundedHeight);

			String gcmId = getStoredString("gcm_id", null);
			if(gcmId!=null){
				userProfile.setGcmId(gcmId);
			}

			// Weight and the step and water targets are set only when their fields are non-empty,
			// so a blank field leaves that profile property unset instead of failing to parse.
			if (weightVal != null && !weightVal.isEmpty()) {
				userProfile.setWeightKg(Double.parseDouble(weightVal));
			}

			userProfile.setGoal(goalVal);
			userProfile.setGender(genderVal);

			if (stepTarget != null && !stepTarget.isEmpty()) {
				userProfile.setStepTargetDaily(Integer.valueOf(stepTarget));
			}

			if (waterTarget != null && !waterTarget.isEmpty()) {
				userProfile.setWaterTargetDaily(Integer.valueOf(waterTarget));
			}

			// The birth date is sent as year-month-day. If the date field cannot be parsed, the
			// date is left unset and the upload still goes ahead.
			try {
				userProfile.setBirthDate(DateTimeUtils.reformatDate(dateEdit
						.getText().toString(), "dd-MM-yyyy", "yyyy-MM-dd"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString("goal_val", goalVal);
			prefsEditor.putString("gender_val", genderVal);
			prefsEditor.putString("step_target_val", stepTarget);
			prefsEditor.putString("water_target_val_new", waterTarget);
			// This saves the date text exactly as shown in the field.
			prefsEditor.putString("dob", dob);
			prefsEditor.apply();

			FitnessApiClient fitClient = new FitnessApiClient();
			fitClient.uploadProfile(getApplicationContext(), userProfile, "Profile");

			return null;
		}
	}

	/**
	 * Reads the latest height from Google Fit over the range given by `onConnected`. It then
	 * selects the matching feet and inches and stores the value in centimetres.
	 */
	private class FetchHeightTask extends AsyncTask<Long, Void, List<MetricReading>> {
		@Override
		protected List<MetricReading> doInBackground(Long... params) {

			long startTime = params[0];
			long endTime = params[1];
			int pageLimit = params[2].intValue();

			// Read commands for Google Fit
			com.google.android.gms.fitness.request.DataReadRequest readRequest = buildReadRequest(
					startTime, endTime, TimeUnit.MILLISECONDS, pageLimit,
					DataType.TYPE_HEIGHT);

			com.google.android.gms.fitness.result.DataReadResult dataReadResult = com.google.android.gms.fitness.Fitness.HistoryApi.readData(
					getApiClient(), readRequest).await(1, TimeUnit.MINUTES);

			return heightEntriesFrom(dataReadResult);
		}

		@Override
		protected void onPostExecute(final List<MetricReading> heights) {
			super.onPostExecute(heights);
			runOnUiThread(new Runnable() {

				public void run() {

					if (heights.size() > 0) {
						// The reading is scaled by 100 to centimetres, rounded to two decimals,
						// then converted to inches. For example, 1.70 becomes 170 cm, about 66.93
						// inches, which gives 5 feet (66.93 / 12) and 6 inches (the remainder,
						// truncated).
						float inHeight = (heights.get(0).getValue() * 100);

						// convert into decimal rounded off to two places.
						double temp = inHeight * 100;
						Double heightInCm = Math.round(temp) / (1.0 * 100);
						Double heightInInches = heightInCm * 0.393701;


						int feet = (int)(heightInInches / 12);
						int inch = (int)(heightInInches % 12);

						feetSpinner.setSelection(feetAdapter.getPosition(feet));
						// `getPosition` returns -1 when a value is not among the spinner choices.
						inchSpinner.setSelection(inchAdapter.getPosition(inch));

						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putString("height_val",
								String.valueOf(inHeight));
						prefsEditor.apply();
					}

				}
			});
		}
	}

	/**
	 * Loads the latest weight through `readWeightSamples`. If there is at least one reading, the
	 * first is shown in the weight field and saved as "weight_val".
	 */
	private class FetchWeightTask extends AsyncTask<Long, Void, List<SpeedReading>> {
		@Override
		protected List<SpeedReading> doInBackground(Long... params) {

			return readWeightSamples(params);
		}

		@Override
		protected void onPostExecute(final List<SpeedReading> weights) {
			super.onPostExecute(weights);

			if (weights.size() > 0) {
				weightEdit.setText(weights.get(0).getSpeed().toString());

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("weight_val", weights.get(0)
						.getSpeed().toString());
				prefsEditor.apply();

			}
		}
	}

}
