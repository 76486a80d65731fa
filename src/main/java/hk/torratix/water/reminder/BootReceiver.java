/*
 * After the device finishes booting, re-creates the reminder alarms the user had turned on. It
 * reads the same preference values that NotificationSettingActivity and the reminder services
 * write: the water toggle, the current water frequency and the food toggle.
 * NotificationSettingActivity enables this receiver only while at least one reminder is on.
 */
package hk.torratix.water.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hk.torratix.api.AppStrings;
import hk.torratix.calorie.reminder.FoodAlarmHelper;
import hk.torratix.utils.DateTimeUtils;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored.
        if ((intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "MyFitBBPrefs", Context.MODE_PRIVATE);

            if (prefs.getString("water_toggle", AppStrings.waterToggleOff).equals(AppStrings.waterToggleOn)) {
                // wt_rem_freq follows the step-downs written by the hourly and daily services, so
                // a reboot resumes at the current frequency. A missing value means hourly, and an
                // unknown value schedules no water alarm.
                String freq = prefs.getString("wt_rem_freq", "Hourly");
                if ("Hourly".equals(freq)) {
                    WaterReminderAlarms.scheduleHourly(context, DateTimeUtils.
                                    nextMorningSlot(),
                            WaterReminderAlarms.hourlyInterval);
                } else if ("Daily".equals(freq)){
                    WaterReminderAlarms.scheduleDaily(context, DateTimeUtils.
                                    nextAfternoonSlot(),
                            WaterReminderAlarms.dailyInterval);
                } else if ("Weekly".equals(freq)) {
                    WaterReminderAlarms.scheduleWeekly(context,DateTimeUtils.
                                    nextDinnerSlot(),
                            WaterReminderAlarms.weeklyInterval);
                }
            }
            // The food alarm is independent of the water branch and is restored whenever its own
            // toggle is on.
            if (prefs.getString("food_toggle", AppStrings.foodToggleOff).equals(AppStrings.foodToggleOn)) {
                FoodAlarmHelper.scheduleDailyFoodAlarm(context,
                        DateTimeUtils.nextLateTime(),
                        FoodAlarmHelper.dailyIntervalMillis);
            }
        }
    }
}
