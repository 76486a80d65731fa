/*
 * Handles each daily water alarm by choosing between a plain reminder, silence and a step-down to
 * weekly reminders. onStartCommand gets the notification manager first, because both notification
 * builders post through it. It then asks chooseReminderMessage for a message and branches on its
 * exact text. The decision uses per-day log counts stored in shared preferences, each keyed by a
 * day's start time in milliseconds, plus a sent-reminder counter, wt_rem_daily, that only this
 * class increments. On step-down it replaces its own notification and alarm with the weekly ones
 * and records Weekly, so BootReceiver restores the right alarm.
 */
package hk.torratix.water.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import hk.torratix.R;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterLoggerActivity;

public class DailyAlarmService extends Service {
    /**
     * Assigned in onStartCommand, not onCreate, so both show methods depend on running after that
     * assignment.
     */
    private NotificationManager notificationManager;
    private SharedPreferences prefs;
    /**
     * Together with pendingIntent, holds the most recently built notification; each show method
     * overwrites both fields.
     */
    private Notification notification;

    private PendingIntent pendingIntent;

    public DailyAlarmService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same preferences file that the settings screen, BootReceiver and ResetService use,
        // so counters and toggles are shared across them.
        prefs = getSharedPreferences(
                "MyFitBBPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(getApplicationContext().NOTIFICATION_SERVICE);

        String message = chooseReminderMessage();

        if (message != null) {
            // The branches compare against the exact strings chooseReminderMessage returns, so
            // changing either text means changing it in both places.
            if ("Time to drink some Water".equals(message)) {
                Log.i("DailyAlarmService", "Sending daily water reminder message");
                showReminder(message);
            } else if ("Seems like our notifications are not helpful hence reducing the frequency to once a week"
                    .equals(message)) {
                Log.i("DailyAlarmService", "Changing reminder message to weekly");
                // The notice is posted under changeTagAction, so cancelling the reminderTag
                // notification next leaves the notice showing.
                showFrequencyChangeNotice(message);
                notificationManager.cancel(WaterReminderAlarms.reminderTag,
                        WaterReminderAlarms.dailyRequestCode);

                // Cancels the alarm registered for DailyAlarmReceiver under dailyRequestCode
                // before the weekly one is scheduled.
                WaterReminderAlarms.cancelAlarm(getApplicationContext(), DailyAlarmReceiver.class,
                        WaterReminderAlarms.dailyRequestCode);

                WaterReminderAlarms.scheduleWeekly(getApplicationContext(), DateTimeUtils.
                        nextDinnerSlot(), WaterReminderAlarms.weeklyInterval);

                SharedPreferences.Editor editor = prefs.edit();
                // Removes the log count kept for three days before today, since the decision reads
                // only today and the two previous days. For a day starting at T ms, the removed
                // key is the string of T - 259200000.
                String threeDaysBackTime = String.valueOf(DateTimeUtils.
                        startOfToday().getTimeInMillis() - (3*24*60*60*1000L));
                editor.remove(threeDaysBackTime);
                // Restarts the weekly counter. Writing Weekly to wt_rem_freq makes a reboot
                // schedule the weekly alarm instead of the daily one.
                editor.putInt("wt_rem_weekly",0);
                editor.putString("wt_rem_freq","Weekly");
                editor.apply();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service if it is killed; each
        // alarm broadcast starts it anew through DailyAlarmReceiver.
        return START_NOT_STICKY;
    }

    /**
     * Posts under reminderTag with dailyRequestCode as the id, the same pair that onStartCommand
     * cancels on step-down. A new reminder therefore replaces the previous one rather than
     * stacking.
     */
    private void showReminder(String message) {
        Intent addWaterIntent = new Intent(getApplicationContext(), WaterLoggerActivity.class);
        addWaterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addWaterIntent.setAction(WaterReminderAlarms.addWaterAction);
        TaskStackBuilder addWaterStack = TaskStackBuilder.create(this);
        addWaterStack.addParentStack(WaterLoggerActivity.class);
        addWaterStack.addNextIntent(addWaterIntent);

        // Tapping the notification or its Add Water action opens WaterLoggerActivity with
        // addWaterAction, on top of its parent stack.
        pendingIntent =
                addWaterStack.getPendingIntent(WaterReminderAlarms.dailyRequestCode,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Water Reminder");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        builder.setContentText(message);

        builder.setContentIntent(pendingIntent);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Time to drink some Water"));

        // The Disable action opens the settings screen with disableWaterAction, which makes
        // NotificationSettingActivity turn water reminders off. Its pending intent shares the
        // request code but targets a different activity, so it stays distinct from the Add Water
        // intent.
        Intent notificationSettingIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
        notificationSettingIntent.setAction(WaterReminderAlarms.disableWaterAction);
        TaskStackBuilder disableWaterStack = TaskStackBuilder.create(this);
        disableWaterStack.addParentStack(NotificationSettingActivity.class);
        disableWaterStack.addNextIntent(notificationSettingIntent);

        PendingIntent disableWaterPendingIntent =
                disableWaterStack.getPendingIntent(WaterReminderAlarms.dailyRequestCode,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.water_notification, "Add Water", pendingIntent);
        builder.addAction(R.drawable.disable_notification, "Disable", disableWaterPendingIntent);

        // From Lollipop on, the small icon is replaced with lolipop_ic; older versions keep the
        // launcher icon.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSmallIcon(R.drawable.lolipop_ic);
        }

        // Before Jelly Bean, the builder's older getNotification method is used instead of
        // build().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(WaterReminderAlarms.reminderTag,
                WaterReminderAlarms.dailyRequestCode, notification);
    }

    /**
     * Tapping this notice opens the settings screen without an action, so the screen only shows
     * the toggles and disables nothing.
     */
    private void showFrequencyChangeNotice(String message) {
        Intent notificationSettingIntent = new Intent(getApplicationContext(),
                NotificationSettingActivity.class);
        notificationSettingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder disableWaterStack = TaskStackBuilder.create(this);
        disableWaterStack.addParentStack(NotificationSettingActivity.class);
        disableWaterStack.addNextIntent(notificationSettingIntent);

        pendingIntent = disableWaterStack.getPendingIntent(WaterReminderAlarms.dailyRequestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Water Reminder");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        builder.setContentText(message);

        builder.setContentIntent(pendingIntent);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                "Seems like our notifications are not helpful hence reducing the frequency to once a week"));

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSmallIcon(R.drawable.lolipop_ic);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(WaterReminderAlarms.changeTagAction,
                WaterReminderAlarms.dailyRequestCode, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
    Checks whether the user logged no water in the last 3 days (including today);
    after more than two daily reminders without any log, reminders switch to weekly
     */
    public String chooseReminderMessage() {
        //Set nighttime check
        if (System.currentTimeMillis() > DateTimeUtils.nightCutoffTime()) {
            // Past the night cutoff, no message is chosen and the counter is left unchanged.
            return null;
        }
        long todayTimeInMillis = DateTimeUtils.startOfToday().getTimeInMillis();
        // Days with no stored count read as 0. Each key is a day's start in ms as a string, so
        // yesterday's key is today's minus 86400000.
        int todayLogCount = prefs.getInt(String.valueOf(todayTimeInMillis), 0);
        int yesterdayLogCount = prefs.getInt(String.
                valueOf(todayTimeInMillis - 86400000L), 0);
        int dayBeforeYesterdayLogCount = prefs.getInt(String.
                valueOf((todayTimeInMillis - 86400000L) - 86400000L), 0);

        Log.i("DailyAlarmService", "Today count: " + todayLogCount +
                " Yesterday log count: " + yesterdayLogCount +
                " Day before yesterday log count : " + dayBeforeYesterdayLogCount);

        int remindersSent = prefs.getInt("wt_rem_daily", 0);

        // Example: with wt_rem_daily at 3 and no logs today, yesterday or the day before, the
        // step-down is returned and the counter stays 3. At 2, a reminder is chosen and the
        // counter becomes 3. Any log within the three days keeps daily reminders going while the
        // counter keeps rising.
        if ((remindersSent > 2) && (dayBeforeYesterdayLogCount == 0 && yesterdayLogCount == 0 && todayLogCount == 0)) {
            return "Seems like our notifications are not helpful hence reducing the frequency to once a week";
        }

        SharedPreferences.Editor editor = prefs.edit();
        remindersSent++;
        editor.putInt("wt_rem_daily", remindersSent);
        editor.apply();
        return "Time to drink some Water";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
