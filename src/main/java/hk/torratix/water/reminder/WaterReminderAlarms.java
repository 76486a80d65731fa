/*
 * Registers the repeating AlarmManager alarms that drive the water reminder. Each schedule method
 * sets one broadcast alarm, for HourlyAlarmReceiver, DailyAlarmReceiver or WeeklyAlarmReceiver,
 * using a start time and period from the caller. Every schedule call also re-registers a daily
 * ResetReceiver alarm that starts at the next midnight. Each alarm is keyed by its receiver class
 * and its request code, so cancelAlarm must be given the same pair to find and cancel it.
 */
package hk.torratix.water.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.torratix.utils.DateTimeUtils;

/**
 * Schedules and cancels the alarms used by the Water Reminder.
 */
public class WaterReminderAlarms {

    /**
     * Each alarm has its own request code so that its PendingIntent never replaces another's. Pass
     * the matching code to cancelAlarm together with the receiver class.
     */
    public static int hourlyRequestCode = 0;
    public static int dailyRequestCode = 1;
    public static int weeklyRequestCode = 2;
    /**
     * Request code of the midnight reset alarm. Every schedule call reuses it, so the calls never
     * stack up more than one reset alarm.
     */
    public static int resetRequestCode = 29;

    /**
     * Set as the Intent action of the "Disable" notification button in WeeklyReminderService.
     */
    public static String disableWaterAction = "DisableWater";
    /**
     * Set as the Intent action of the notification tap and the "Add Water" button that open
     * WaterLoggerActivity.
     */
    public static String addWaterAction = "AddWater";
    /**
     * Used together with a request code as the notification tag, so a repost with the same tag and
     * id replaces the visible notification.
     */
    public static String reminderTag = "WaterReminder";
    public static String changeTagAction = "WaterReminderChangeTag";
    public static long hourlyInterval = 7200000; /* 2 hours*/
    public static long dailyInterval = 86400000;/* 24 hours*/
    public static long weeklyInterval = 604800000;/* 1week */

    public static int intervalsPerDay = 8;

    /**
     * Register HOURLY alarm for Water Reminder
     */
    public static void scheduleHourly(Context context, long startTime, long interval) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // This runs before the caller's own alarm is set, so any schedule call also keeps the
        // midnight reset registered.
        scheduleResetAlarm(context, alarmMgr);

        Intent hourlyIntent = new Intent(context, HourlyAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent. setRepeating on that same
        // PendingIntent replaces the earlier hourly alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                hourlyRequestCode, hourlyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("WaterNotificationHelper", "Starting hourly water alarm: StartTime:  "
                + startTime + " , Interval: " + interval);
        // With RTC_WAKEUP, startTime is wall-clock milliseconds since the epoch and the alarm
        // wakes the device. For example, interval 7200000 fires every two hours from startTime.
        // From API 19 on, setRepeating delivery is inexact and may drift.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, interval , alarmIntent);
    }

    /**
     * Register DAILY alarm for Water Reminder
     */
    public static void scheduleDaily(Context context, long startTime, long interval) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        scheduleResetAlarm(context, alarmMgr);

        Intent dailyIntent = new Intent(context, DailyAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                dailyRequestCode, dailyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("WaterNotificationHelper", "Starting daily water alarm: StartTime:  "
                + startTime + " , Interval: " + interval);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                startTime, interval, alarmIntent);
    }

    /**
     * Register WEEKLY alarm for Water Reminder
     */
    public static void scheduleWeekly(Context context, long startTime, long interval) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        scheduleResetAlarm(context, alarmMgr);

        Intent weeklyIntent = new Intent(context, WeeklyAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, weeklyRequestCode, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("WaterNotificationHelper", "Starting weekly water alarm: StartTime:  "
                + startTime + " , Interval: " + interval);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, alarmIntent);
    }

    /**
     * Repeats every dailyInterval, 86,400,000 ms, from DateTimeUtils.nextMidnight(). If that
     * start time is already past, AlarmManager fires the first broadcast at once.
     */
    private static void scheduleResetAlarm(Context context, AlarmManager alarmMgr){

        Intent resetIntent = new Intent(context, ResetReceiver.class);
        PendingIntent resetAlarmIntent =
                PendingIntent.getBroadcast(context, resetRequestCode, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                DateTimeUtils.nextMidnight(), dailyInterval, resetAlarmIntent);
    }

    /**
     * Cancel specified alarm
     */
    public static void cancelAlarm(Context context, Class<?> cls, int requestCode){
        // getBroadcast with flags 0 returns the PendingIntent made above when cls and requestCode
        // match, because intents are compared by component and action and not by extras. cancel
        // then removes the alarm tied to it. For example, cancelAlarm(context,
        // WeeklyAlarmReceiver.class, weeklyRequestCode) stops the weekly alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, cls), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }
}
