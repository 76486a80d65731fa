/*
 * Reads nutrition history from the Google Fit History API and turns it into ActivitySession
 * objects, either as four per-meal calorie totals over a time range or as one entry per
 * fixed-length time bucket. Each public fetch method unpacks an Object[] of parameters, builds a
 * DataReadRequest, blocks for up to one minute on the result, then converts it. In every session
 * the calorie figure is stored through setDistance. formatDates turns bucket start times into
 * labels. getCalorieTarget derives a daily calorie target from a height kept in shared
 * preferences.
 */
package hk.torratix.calorie;

import android.content.Context;
import android.content.SharedPreferences;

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

import hk.torratix.api.MealType;
import hk.torratix.model2.ActivitySession;
import hk.torratix.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CalorieDataFetcher {

    /**
     * params[0] and params[1] must be boxed Long millisecond bounds, because the cast unboxes
     * them. await blocks the calling thread for up to one minute, so this must run off the main
     * thread.
     */
    public static List<ActivitySession> fetchDailyCalories(Object[] params, GoogleApiClient client) {
        long startTime = (long) params[0];
        long endTime = (long) params[1];
        DataReadRequest readRequest = buildDataReadRequest(startTime, endTime);
        DataReadResult dailyCaloriesResult = Fitness.HistoryApi.readData(client,
                readRequest).await(1, TimeUnit.MINUTES);
        return toMealTotals(dailyCaloriesResult);
    }

    /**
     * Requests raw nutrition data points rather than aggregates, so sumMealCalories sees each
     * logged entry with its meal type.
     */
    public static DataReadRequest buildDataReadRequest(long startTimeMillis, long endTimeMillis) {
        return new DataReadRequest.Builder().read(
                DataType.TYPE_NUTRITION)
                .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Only the first data set of the result is summed. With no data sets the list is empty rather
     * than holding four zero totals.
     */
    private static List<ActivitySession> toMealTotals(DataReadResult dataReadResult) {
        List<ActivitySession> mealCals = new ArrayList<>();
        if (dataReadResult.getDataSets().size() > 0) {
            DataSet calDataSet = dataReadResult.getDataSets().get(0);
            mealCals.addAll(sumMealCalories(calDataSet));
        }
        return mealCals;
    }

    /**
     * Sums the calories per meal; unknown meal types count as snacks
     */
    private static List<ActivitySession> sumMealCalories(DataSet calDataSet) {
        // Any meal-type value other than breakfast, lunch or dinner falls into snackCals. For
        // example, entries of 300 breakfast calories and 120 calories of an unmatched type give
        // totals of 300, 0, 0 and 120.
        float breakfastCals = 0, lunchCals = 0, dinnerCals = 0, snackCals = 0;
        List<ActivitySession> sessions = new ArrayList<>();
        for (DataPoint dp : calDataSet.getDataPoints()) {
            Value calValue = dp.getValue(Field.FIELD_NUTRIENTS);
            Value mealType = dp.getValue(Field.FIELD_MEAL_TYPE);
            if (mealType.asInt() == MealType.BREAKFAST.getValue()) {
                breakfastCals += calValue.getKeyValue("calories");
            } else if (mealType.asInt() == MealType.LUNCH.getValue()) {
                lunchCals += calValue.getKeyValue("calories");
            } else if (mealType.asInt() == MealType.DINNER.getValue()) {
                dinnerCals += calValue.getKeyValue("calories");
            } else {
                snackCals += calValue.getKeyValue("calories");
            }
        }
        // Always emits exactly four sessions in breakfast, lunch, dinner, snacks order, even when
        // a total is zero. setSteps carries the meal type value so callers can tell the entries
        // apart.
        ActivitySession breakfast = new ActivitySession();
        breakfast.setDistance(breakfastCals);
        breakfast.setSteps(MealType.BREAKFAST.getValue());
        sessions.add(breakfast);
        ActivitySession lunch = new ActivitySession();
        lunch.setDistance(lunchCals);
        lunch.setSteps(MealType.LUNCH.getValue());
        sessions.add(lunch);
        ActivitySession dinner = new ActivitySession();
        dinner.setDistance(dinnerCals);
        dinner.setSteps(MealType.DINNER.getValue());
        sessions.add(dinner);
        ActivitySession snacks = new ActivitySession();
        snacks.setDistance(snackCals);
        snacks.setSteps(MealType.SNACKS.getValue());
        sessions.add(snacks);
        return sessions;
    }

    /**
     * params[2] becomes the label on every entry and params[3] sets the bucket length. For
     * example, TimeUnit.DAYS over a seven-day range asks for day-long buckets.
     */
    public static List<ActivitySession> fetchBucketedCalories(Object[] params, GoogleApiClient client) {
        long startTime = (long) params[0];
        long endTime = (long) params[1];
        String bucketType = (String) params[2];
        TimeUnit unit = (TimeUnit) params[3];
        DataReadRequest request = buildBucketRequest(startTime, endTime, unit);
        DataReadResult calsDataResult = Fitness.HistoryApi.readData(client,
                request).await(1, TimeUnit.MINUTES);
        return bucketsToEntries(calsDataResult, bucketType);
    }

    private static DataReadRequest buildBucketRequest(long startTimeMillis,
                                                      long endTimeMillis, TimeUnit timeUnit) {
        // Aggregates nutrition into the nutrition-summary type, so each bucket's data point holds
        // summed nutrient values.
        return new DataReadRequest.Builder().aggregate(DataType.TYPE_NUTRITION,
                DataType.AGGREGATE_NUTRITION_SUMMARY)
                .bucketByTime(1, timeUnit)
                .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    private static List<ActivitySession> bucketsToEntries(DataReadResult calsBuckets, String bucketType) {
        List<ActivitySession> entries = new ArrayList<>();
        if (calsBuckets.getBuckets().size() > 0) {
            for (Bucket b : calsBuckets.getBuckets()) {
                ActivitySession session = new ActivitySession();
                session.setStartTime(b.getStartTime(TimeUnit.MILLISECONDS));
                session.setEndTime(b.getEndTime(TimeUnit.MILLISECONDS));
                session.setLabel(bucketType);
                // Each data set overwrites the distance, so only the last data set in a bucket
                // counts. A bucket with no data sets keeps the session's default distance.
                for (DataSet dataSet : b.getDataSets()) {
                    session.setDistance(readBucketCalories(dataSet));
                }
                entries.add(session);
            }
        }
        return entries;
    }

    /**
     * Reads the calories of the last data point in the set, or 0 if there is none
     */
    private static float readBucketCalories(DataSet dataSet) {
        // The loop keeps only the last data point's value, and an empty set leaves it null.
        Value calories = null;
        for (DataPoint dp : dataSet.getDataPoints()) {
            calories = dp.getValue(Field.FIELD_NUTRIENTS);
        }
        if (calories == null) return 0;
        return calories.getKeyValue("calories");
    }

    public static ArrayList<String> formatDates(List<ActivitySession> dailyCals) {
        ArrayList<String> dates = new ArrayList<>();
        for (ActivitySession session : dailyCals) {
            // Formats as day/month. For example, a start time on 5 March gives "05/03".
            dates.add(DateTimeUtils.formatMillis(session.getStartTime(), "dd/MM"));
        }
        return dates;
    }

    /**
     * Derives the daily calorie target from the stored height and saves it; defaults to 1500
     */
    public static float getCalorieTarget(Context context) {
        // The default 1500 is returned but never stored. Only a derived value is written to
        // "cal_target".
        float calsTarget = 1500;
        SharedPreferences settings = context.getSharedPreferences("MyFitBBPrefs",
                Context.MODE_PRIVATE);
        String heightVal = settings.getString("height_val", null);
        if (heightVal != null) {
            // A height of "170" gives 22 × (170 − 100) = 1540. heightVal must parse as a float, or
            // parseFloat throws NumberFormatException.
            calsTarget = Math.round(22 * (Float.parseFloat(heightVal) - 100));
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("cal_target", calsTarget);
            editor.apply();
        }
        return calsTarget;
    }
}
