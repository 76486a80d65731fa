/*
 * Shows step and calorie bar charts for today, the past week and the current month. Once the
 * Google API client connects, onConnected starts a Fit recording subscription, looks for a derived
 * step source to attach a one-second live listener, and launches three AsyncTasks. Each task
 * queries StepChartData on a worker thread with its own range and bucket size. It then rebuilds
 * the shared stepCounts and calories lists on the main thread and fills its pair of charts, which
 * must already have been found in onCreate.
 */
package hk.torratix.steps;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.model2.IntervalRecord;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StepCountActivity extends BaseActivity {

	private BarChart hourlyChart;
	private BarChart hourlyCalorieChart;
	private BarChart dailyChart;
	private BarChart dailyCalorieChart;
	private BarChart weeklyChart;
	private BarChart weeklyCalorieChart;
	private BarChart monthlyChart;

	/**
	 * Shared by all three tasks. Each showChart replaces both lists and uses them at once on the
	 * main thread, so one task's lists are never mixed with another's.
	 */
	private List<Integer> stepCounts;
	private List<Float> calories;

	// notified for every new data point of the registered data source
	private OnDataPointListener stepListener = null;

	private String[] navDrawerItems;
	private TypedArray navDrawerIcons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_step_count);

		// Wire control references
		hourlyChart = (BarChart) findViewById(R.id.chart);
		hourlyCalorieChart = (BarChart) findViewById(R.id.cal_burnt_chart_today);

		dailyChart = (BarChart) findViewById(R.id.chart_daily);
		dailyCalorieChart = (BarChart) findViewById(R.id.cal_burnt_chart_daily);

		weeklyChart = (BarChart) findViewById(R.id.chart_weekly);
		weeklyCalorieChart = (BarChart) findViewById(R.id.cal_burnt_chart_weekly);

		monthlyChart = (BarChart) findViewById(R.id.chart_monthly);

		// set navigation drawer
		navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
		navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		super.setupDrawer(navDrawerItems, navDrawerIcons);
		NavDrawerHelper.setup(this);
	}

	/**
	 * Initialize step count data in the background (e.g. subscription and
	 * loading of charts).
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// Subscription, source lookup and chart loading are started without waiting on one
		// another, so charts may be drawn before either callback arrives.
		subscribeSteps();

		// 1. check if there exists a data source that provides step data
		findStepSources(getApiClient(), DataType.TYPE_STEP_COUNT_DELTA, DataSource.TYPE_DERIVED);
		loadAllCharts();

	}

	// find the available data source of the given type and match with given
	// config
	private void findStepSources(GoogleApiClient apiClient, final DataType dataType, int sourceType) {
		Fitness.SensorsApi.findDataSources(apiClient,
				new DataSourcesRequest.Builder().setDataTypes(new DataType[] { dataType }).setDataSourceTypes(new int[] { sourceType }).build())
				.setResultCallback(new ResultCallback<DataSourcesResult>() {
					@Override
					public void onResult(DataSourcesResult dataSourcesResult) {
						// Only the first matching source gets a listener, because
						// registerSensorListener sets stepListener before the loop moves on. Later
						// connections also skip registration while it stays set.
						for (DataSource dataSource : dataSourcesResult.getDataSources()) {
							if (dataSource.getDataType().equals(dataType)) {
								if (stepListener == null) {
									// 2. register a listener for a new data source
									registerSensorListener(dataSource,
											dataSource.getDataType());
								}
							}
						}
					}
				});
	}

	// register a listener for new data from the given data source
	private void registerSensorListener(final DataSource dataSource, DataType dataType) {

		// OnDataPointListener can be used to register a callback for new data
		stepListener = new OnDataPointListener() {
			@Override
			public void onDataPoint(DataPoint dataPoint) {
				for (Field field : dataPoint.getDataType().getFields()) {
					Value val = dataPoint.getValue(field);
				}
			}
		};

		// 3. register the listener for new values
		Fitness.SensorsApi.add(getApiClient(),
				new SensorRequest.Builder().setDataSource(dataSource)
						.setDataType(dataType).setSamplingRate(1, TimeUnit.SECONDS).build(), stepListener)
				.setResultCallback(new ResultCallback<Status>() {
					// The outcome is only logged. On failure stepListener stays set, so no later
					// lookup retries registration.
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							Log.i("StepCounter", "Listener registered!");
						} else {
							Log.i("StepCounter", "Listener not registered.");
						}
					}
				});
	}

	/**
	 * Asks Fit to record step count deltas in the background, which is the data that later history
	 * queries aggregate. The result is only logged.
	 */
	public void subscribeSteps() {

		Fitness.RecordingApi.subscribe(getApiClient(), DataType.TYPE_STEP_COUNT_DELTA)
				.setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							// -5001: the subscription already existed
							if (status.getStatusCode() == -5001) {
								Log.i("StepCounter", "Existing subscription for activity detected.");
							} else {
								Log.i("StepCounter", "Successfully subscribed!");
							}
						} else {
							Log.i("StepCounter", "There was a problem subscribing.");
						}
					}
				});
	}

	/**
	 * Raw AsyncTask: the arguments given to execute arrive as Object[] and are forwarded unchanged
	 * to StepChartData.queryStepBuckets, so they must follow its order.
	 */
	private class HourlyStepsTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchBuckets(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object buckets) {

			// The cast holds because doInBackground returns the List<IntervalRecord> from
			// fetchBuckets.
			showChart((List<IntervalRecord>) buckets);
		}

		protected List<IntervalRecord> fetchBuckets(Object... params) {
			return StepChartData.queryStepBuckets(params, getApiClient());
		}


		protected void showChart(List<IntervalRecord> records) {
			// The base AsyncTask.onPostExecute does nothing, so this call has no effect on the
			// result.
			super.onPostExecute(records);

			// An empty list leaves the charts and the shared lists as they were.
			if (records.size() > 0) {
				stepCounts = new ArrayList<>();
				calories = new ArrayList<>();
				for (IntervalRecord interval : records) {
					stepCounts.add(interval.getCount());
					// Calories use the same 0.043-per-step factor as the record's average, so 2000
					// steps give 86.
					calories.add((0.043f * interval.getCount()));
				}

				// STEPS

				final ArrayList<String> xlabels = StepChartData.evenHourLabels();

				// count is the 12 labels, not the record count, so fewer than 12 records throw
				// IndexOutOfBoundsException. Divisor 20 leaves 80 percent bar spacing.
				BarData data = new BarData(xlabels, StepChartData.createStepDataSets(getApplicationContext(),
						xlabels.size(), stepCounts, 20));
				// Pretty up
				hourlyChart = ChartStyler.styleBarChart(hourlyChart);
				// Configure data model
				hourlyChart.setVisibility(View.VISIBLE);
				hourlyChart.setData(data);

				// Bars animate on both axes over 1500 ms, and invalidate then redraws with the new
				// data.
				hourlyChart.animateXY(1500, 1500);
				hourlyChart.setPinchZoom(false);
				hourlyChart.setDescription("");
				hourlyChart.invalidate();
				hourlyChart.setDoubleTapToZoomEnabled(false);
				hourlyChart.setDescription("");
				hourlyChart.invalidate();
				hourlyChart.setDrawGridBackground(false);
				hourlyChart.setDrawHighlightArrow(true);

				// Calories


				final ArrayList<String> xlabelsCals = StepChartData.evenHourLabels();
				// The calorie chart reuses the labels, count and divisor of the step chart, but
				// takes its values from calories instead of stepCounts.
				final BarData dataCals = new BarData(xlabelsCals, CalorieChartData.createCalorieDataSets(
						getApplicationContext(), xlabelsCals.size(), calories, 20));
				hourlyCalorieChart = ChartStyler.styleBarChart(hourlyCalorieChart);
				// Configure data model
				hourlyCalorieChart.setVisibility(View.VISIBLE);
				hourlyCalorieChart.setData(dataCals);

				hourlyCalorieChart.animateXY(1500, 1500);
				hourlyCalorieChart.setPinchZoom(false);
				hourlyCalorieChart.setDescription("");
				hourlyCalorieChart.invalidate();
				hourlyCalorieChart.setDoubleTapToZoomEnabled(false);
				hourlyCalorieChart.setDescription("");
				hourlyCalorieChart.invalidate();
				hourlyCalorieChart.setDrawGridBackground(false);

			}
		}
	}

	/**
	 * Same flow as HourlyStepsTask, but for seven one-day buckets labelled by date.
	 */
	private class DailyStepsTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchBuckets(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object buckets) {

			showChart((List<IntervalRecord>) buckets);
		}

		protected List<IntervalRecord> fetchBuckets(Object... params) {
			return StepChartData.queryStepBuckets(params, getApiClient());
		}


		protected void showChart(List<IntervalRecord> records) {
			super.onPostExecute(records);

			if (records.size() > 0) {
				// Fill data model
				stepCounts = new ArrayList<>();
				calories = new ArrayList<>();
				for (IntervalRecord interval : records) {
					stepCounts.add(interval.getCount());
					calories.add((0.043f * interval.getCount()));
				}

				final ArrayList<String> xlabels = StepChartData.dateLabels(records);
				// Here count comes from the date labels, one per record, so it always matches the
				// data. Divisor 12 with 7 bars gives 50 percent spacing.
				BarData data = new BarData(xlabels, StepChartData.createStepDataSets(
						getApplicationContext(), xlabels.size(), stepCounts, 12));
				dailyChart = ChartStyler.styleBarChart(dailyChart);
				// Configure data model
				dailyChart.setVisibility(View.VISIBLE);
				dailyChart.setData(data);

				dailyChart.animateXY(1500, 1500);
				dailyChart.setPinchZoom(false);
				dailyChart.setScaleMinima(1f, 1f);
				dailyChart.setDoubleTapToZoomEnabled(false);
				dailyChart.setDescription("");
				dailyChart.invalidate();
				dailyChart.setDrawGridBackground(false);


				// Calories
				final ArrayList<String> xlabelsCals = StepChartData.dateLabels(records);
				BarData dataCals = new BarData(xlabelsCals, CalorieChartData.createCalorieDataSets(
						getApplicationContext(), xlabelsCals.size(), calories, 12));
				dailyCalorieChart = ChartStyler.styleBarChart(dailyCalorieChart);
				// Configure data model
				dailyCalorieChart.setVisibility(View.VISIBLE);
				dailyCalorieChart.setData(dataCals);

				dailyCalorieChart.animateXY(1500, 1500);
				dailyCalorieChart.setPinchZoom(false);
				dailyCalorieChart.setDescription("");
				dailyCalorieChart.invalidate();
				dailyCalorieChart.setDoubleTapToZoomEnabled(false);
				dailyCalorieChart.setDescription("");
				dailyCalorieChart.invalidate();
				dailyCalorieChart.setDrawGridBackground(false);
			}
		}
	}

	/**
	 * Same flow again, for seven-day buckets over the current month labelled 1 to 5.
	 */
	private class WeeklyStepsTask extends AsyncTask {


		@Override
		protected Object doInBackground(Object[] params) {
			return fetchBuckets(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object buckets) {

			showChart((List<IntervalRecord>) buckets);
		}

		protected List<IntervalRecord> fetchBuckets(Object... params) {
			return StepChartData.queryStepBuckets(params, getApiClient());
		}


		protected void showChart(List<IntervalRecord> records) {
			super.onPostExecute(records);

			if (records.size() > 0) {

				stepCounts = new ArrayList<>();
				calories = new ArrayList<>();
				for (IntervalRecord interval : records) {
					stepCounts.add(interval.getCount());
					calories.add((0.043f * interval.getCount()));
				}

				// One label per record: four or five seven-day buckets in a month.
				final ArrayList<String> xlabels = StepChartData.numberedLabels(records);
				// Divisor 10 with 5 bars gives 50 percent spacing, and 4 bars give 60.
				BarData data = new BarData(xlabels,StepChartData.createStepDataSets(
						getApplicationContext(), xlabels.size(), stepCounts, 10));
				weeklyChart = ChartStyler.styleBarChart(weeklyChart);
				// Configure data model
				weeklyChart.setVisibility(View.VISIBLE);
				weeklyChart.setData(data);

				weeklyChart.animateXY(1500, 1500);
				weeklyChart.setPinchZoom(false);
				weeklyChart.setScaleMinima(1f, 1f);
				weeklyChart.setDoubleTapToZoomEnabled(false);
				weeklyChart.setDescription("");
				weeklyChart.invalidate();
				weeklyChart.setDrawGridBackground(false);


				// Calories
				final ArrayList<String> xlabelsCals = StepChartData.numberedLabels(records);
				final BarData dataCals = new BarData(xlabelsCals, CalorieChartData.createCalorieDataSets(
						getApplicationContext(), xlabelsCals.size(), calories, 10));
				weeklyCalorieChart = ChartStyler.styleBarChart(weeklyCalorieChart);
				// Configure data model
				weeklyCalorieChart.setVisibility(View.VISIBLE);
				weeklyCalorieChart.setData(dataCals);

				weeklyCalorieChart.animateXY(1500, 1500);
				weeklyCalorieChart.setPinchZoom(false);
				weeklyCalorieChart.setDescription("");
				weeklyCalorieChart.invalidate();
				weeklyCalorieChart.setDoubleTapToZoomEnabled(false);
				weeklyCalorieChart.setDescription("");
				weeklyCalorieChart.invalidate();
				weeklyCalorieChart.setDrawGridBackground(false);
			}
		}
	}

	/**
	 * Start of today to start of tomorrow in two-hour buckets gives 12 buckets on a 24-hour day,
	 * the count the hourly charts expect.
	 */
	private void loadHourlyCharts() {
		final long startTime = DateTimeUtils.startOfToday().getTimeInMillis();
		final long endTime = DateTimeUtils.tomorrowStart().getTimeInMillis();

		// Arguments follow the order queryStepBuckets expects. The format is stored on each
		// record, while the hourly labels come from evenHourLabels.
		new HourlyStepsTask().execute(startTime, endTime, 2, "HH:mm", TimeUnit.HOURS);
	}

	/**
	 * startTime is read before add moves the same Calendar one week ahead, so the range is one
	 * week split into seven one-day buckets.
	 */
	private void loadDailyCharts() {
		Calendar start = DateTimeUtils.weekAgoStart();
		long startTime = start.getTimeInMillis();
		start.add(Calendar.WEEK_OF_MONTH, 1);
		long endTime = start.getTimeInMillis();
		new DailyStepsTask().execute(startTime, endTime, 1, "dd/MM", TimeUnit.DAYS);
	}

	/**
	 * One month from its first day in seven-day buckets. A 31-day month gives four full weeks plus
	 * a three-day bucket, five in all, and a 28-day month gives four.
	 */
	private void loadWeeklyCharts() {
		Calendar start = DateTimeUtils.firstOfMonthStart();
		long startTime = start.getTimeInMillis();
		start.add(Calendar.MONTH, 1);
		long endTime = start.getTimeInMillis();

		new WeeklyStepsTask().execute(startTime, endTime, 7, "dd/MM", TimeUnit.DAYS);
	}

	/**
	 * Each call starts its own task, and the order in which they finish decides which range
	 * stepCounts and calories last hold.
	 */
	private void loadAllCharts() {
		loadHourlyCharts();
		loadDailyCharts();
		loadWeeklyCharts();
	}

}
