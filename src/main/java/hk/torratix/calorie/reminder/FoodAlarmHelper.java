/*
 * Schedules the food reminder with AlarmManager and can cancel it again. scheduleDailyFoodAlarm
 * first sets a repeating alarm from the next midnight that broadcasts to FoodCacheAlarmReceiver,
 * which clears the daily food count. It then sets a repeating alarm at the given start time and
 * interval that broadcasts to FoodAlarmReceiver, which starts the reminder service.
 * cancelFoodAlarm removes an alarm by rebuilding a matching PendingIntent from a receiver class
 * and request code.
 */
package hk.torratix.calorie.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.torratix.utils.DateTimeUtils;

public class FoodAlarmHelper {
    /**
     * Serves as the request code of the reminder broadcast and as the notification id in
     * FoodNotificationService, so both refer to one reminder.
     */
    public static int notificationId = 10;
    /**
     * Request code of the midnight cache-reset broadcast.
     */
    public static int alarmRequestCode = 19;

    public static String disableFoodAction = "DisableFood";
    public static String addFoodAction = "AddFood";

    public static long dailyIntervalMillis = AlarmManager.INTERVAL_DAY;

    public static void scheduleDailyFoodAlarm(Context context, long startTimeMillis, long intervalMillis){

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        scheduleCacheReset(context, alarmManager);
        Intent notificationIntent = new Intent(context, FoodAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this receiver and code, so a
        // repeated call replaces the earlier reminder alarm rather than adding a second one.
        PendingIntent notificationPIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("FoodNotificationHelper", "Starting daily food alarm: StartTime:  " + startTimeMillis + " , Interval: " + intervalMillis);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, intervalMillis, notificationPIntent);

    }

    public static void cancelFoodAlarm(Context context, Class<?> notificationReceiver, int requestCode){
        Intent notificationIntent = new Intent(context, notificationReceiver);
        // AlarmManager cancels alarms whose PendingIntent has an equal intent and request code, so
        // cancelling the reminder needs FoodAlarmReceiver.class and notificationId.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, notificationIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    private static void scheduleCacheReset(Context context, AlarmManager alarmManager){
        Intent resetIntent = new Intent(context, FoodCacheAlarmReceiver.class);
        PendingIntent resetPIntent = PendingIntent.getBroadcast(context, alarmRequestCode, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The reset always starts at the next midnight and repeats daily, whatever start time and
        // interval the reminder uses.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, DateTimeUtils.nextMidnight(), AlarmManager.INTERVAL_DAY, resetPIntent);
    }


}
