/*
 * Reads step counts from the Google Fit History API in fixed time buckets and shapes them for bar
 * charts. queryStepBuckets builds an aggregate request, blocks on the result and maps each bucket
 * to an IntervalRecord. The label helpers and createStepDataSets then turn those records, or
 * counts taken from them, into x-axis labels and a styled BarDataSet.
 */
package hk.torratix.steps;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import hk.torratix.R;
import hk.torratix.model2.IntervalRecord;
import hk.torratix.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StepChartData {

	public static int progressHeadroomPercent = 20;
	public static int dailyStepGoal = 10000;

	/**
	 * Shared method used for Async retrieval of step count data.
	 */
	public static List<IntervalRecord> queryStepBuckets(Object[] params, GoogleApiClient apiClient) {

		// params is positional, as passed to AsyncTask.execute: start and end in milliseconds,
		// bucket size, format string, then TimeUnit. Any other order or type throws
		// ClassCastException.
		Long start = (Long) params[0];
		Long end = (Long) params[1];
		Integer bucketSize = (Integer) params[2];
		String stringFormat = (String) params[3];
		TimeUnit timeUnit = (TimeUnit) params[4];

		DataReadRequest readRequest = buildReadRequest(start, end, timeUnit, bucketSize);

		// await blocks the calling thread for up to one minute, so this must not run on the main
		// thread.
		DataReadResult dataReadResult =
				Fitness.HistoryApi.readData(apiClient, readRequest).await(1, TimeUnit.MINUTES);

		return toStepRecords(dataReadResult, stringFormat);
	}

	public static DataReadRequest buildReadRequest(long start, long end, TimeUnit timeUnit, int bucketSize) {

		return new DataReadRequest.Builder()
				.aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
				.bucketByTime(bucketSize, timeUnit)
				.setTimeRange(start, end, TimeUnit.MILLISECONDS)
				.build();
	}

	/**
	 * Each bucket yields exactly one record, and a result with no buckets gives an empty list.
	 */
	private static List<IntervalRecord> toStepRecords(DataReadResult result, String format) {

		List<IntervalRecord> list = new ArrayList<>();

		if (result.getBuckets().size() > 0) {

			for (Bucket bucket : result.getBuckets()) {
				IntervalRecord record = new IntervalRecord();
				record.setStartTime(bucket.getStartTime(TimeUnit.MILLISECONDS));
				record.setEndTime(bucket.getEndTime(TimeUnit.MILLISECONDS));
				record.setFormat(format);

				for (DataSet dataSet : bucket.getDataSets()) {
					int count = readStepCount(dataSet);
					// If a bucket holds several data sets, the last one's count and average win.
					// The average is 0.043 per step, so 1000 steps give 43.0.
					record.setCount(count);
					record.setAverage(0.043f * count);
				}

				list.add(record);
			}
		}

		return list;
	}

	/**
	 * Read the dataset of step counts
	 */
	private static int readStepCount(DataSet dataSet) {

		Value stepsValue = null;

		// Only the last data point's steps value is kept, and a data set with no points gives 0.
		for (DataPoint dp : dataSet.getDataPoints()) {
			stepsValue = dp.getValue(Field.FIELD_STEPS);
		}

		if(stepsValue == null)
			return 0;
		else
			return stepsValue.asInt();
	}

	/**
	 * Default X-axis labels using even numbers
	 */
	public static ArrayList<String> evenHourLabels() {

		// Twelve labels, one per two-hour bucket of a day, matching the hourly query in
		// StepCountActivity.
		ArrayList<String> xlabels = new ArrayList<>();
		xlabels.add("2");
		xlabels.add("4");
		xlabels.add("6");
		xlabels.add("8");
		xlabels.add("10");
		xlabels.add("12");
		xlabels.add("14");
		xlabels.add("16");
		xlabels.add("18");
		xlabels.add("20");
		xlabels.add("22");
		xlabels.add("24");
		return xlabels;
	}

	/**
	 * Generate the x-axis labels as formatted dates from the Interval Record, using "dd/MM"
	 */
	public static ArrayList<String> dateLabels(List<IntervalRecord> records) {

		ArrayList<String> xlabels = new ArrayList<>();
		for (IntervalRecord r: records) {
			// Always "dd/MM", whatever format the record holds.
			xlabels.add(DateTimeUtils.formatMillis(r.getStartTime(), "dd/MM"));
		}

		return xlabels;
	}

	public static ArrayList<String> numberedLabels(List<IntervalRecord> records) {

		ArrayList<String> xLabels = new ArrayList<>();
		xLabels.add("1");
		xLabels.add("2");
		xLabels.add("3");
		xLabels.add("4");
		xLabels.add("5");

		// Works for up to five records, so three records give "1","2","3". Six or more make
		// subList throw IndexOutOfBoundsException.
		return new ArrayList<>(xLabels.subList(0, records.size()));
	}

	/**
	 * Creates the steps data set for display as bar chart.
	 */
	public static ArrayList<IBarDataSet> createStepDataSets(Context context, int count, List<Integer> stepCounts, int divisor) {

		// stepCounts must hold at least count values, and each bar's x position is its index.
		ArrayList<BarEntry> steps = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			// Y value, X value
			steps.add(new BarEntry(stepCounts.get(i), i));
		}

		BarDataSet barDataSet = new BarDataSet(steps, "Steps");
		// The gap between bars shrinks as bars are added: divisor 20 with 12 bars gives 80, and
		// divisor 12 with 7 bars gives 50.
		barDataSet.setBarSpacePercent((divisor - steps.size()) * 10);
		barDataSet.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

				// Shows values as whole numbers, dropping any fraction.
				return String.valueOf((int) value);
			}
		});

		barDataSet.setColor(context.getResources().getColor(R.color.primary));
		barDataSet.setValueTextColor(Color.WHITE);

		ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(barDataSet);
		return dataSets;
	}

}
