/*
 * Handles each hourly water alarm by comparing the water logged today against the share of the
 * daily target due for the time passed since morning. chooseReminderMessage returns a reminder
 * when intake lags, a step-down message when reminders keep going unanswered, or null to stay
 * silent. onStartCommand branches on the exact text. The counter wt_rem_hourly rises only when a
 * reminder is chosen, and ResetService zeroes it. The step-down cancels the hourly alarm,
 * schedules the daily one and sets wt_rem_freq to Daily, which BootReceiver reads after a reboot.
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
import hk.torratix.water.WaterDataManager;
import hk.torratix.water.WaterLoggerActivity;

public class HourlyAlarmService extends Service {

    private NotificationManager notificationManager;
    private SharedPreferences prefs;
    private Notification notification;

    private PendingIntent pendingIntent;

    public HourlyAlarmService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(
                "MyFitBBPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Must be set before the chosen message is acted on, since both show methods post through
        // this manager.
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(getApplicationContext().NOTIFICATION_SERVICE);

        String message = chooseReminderMessage();

        if (message != null) {
            // Compared by exact text with the strings chooseReminderMessage returns, so the two
            // must change together.
            if ("Time to drink some Water".equals(message)) {
                Log.i("HourlyAlarmService", "Sending hourly water reminder message");
                showReminder(message);
            } else if ("Seems like our notifications are not helpful hence reducing the frequency to once a day"
                    .equals(message)) {
                Log.i("HourlyAlarmService", "Changing reminder message to daily");
                // The notice is posted first under changeTagAction, so cancelling the
                // reminderTag notification next leaves it showing.
                showFrequencyChangeNotice(message);
                notificationManager.cancel(WaterReminderAlarms.reminderTag,
                        WaterReminderAlarms.hourlyRequestCode);
                WaterReminderAlarms.cancelAlarm(getApplicationContext(), HourlyAlarmReceiver.class, WaterReminderAlarms.hourlyRequestCode);

                WaterReminderAlarms.scheduleDaily(getApplicationContext(), DateTimeUtils.nextAfternoonSlot(),
                        WaterReminderAlarms.dailyInterval);
                // Writes Daily for BootReceiver and drops the log count from three days back. It
                // also zeroes both the daily and weekly counters so the daily service starts its
                // own count fresh.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("wt_rem_freq","Daily");
                String threeDaysBackTime = String.valueOf(DateTimeUtils.
                        startOfToday().getTimeInMillis() - (3*24*60*60*1000L));
                editor.remove(threeDaysBackTime);

                editor.putInt("wt_rem_daily",0);
                editor.putInt("wt_rem_weekly",0);
                editor.apply();

            }
        }
        // Not recreated if killed; each alarm broadcast starts the service again through
        // HourlyAlarmReceiver.
        return START_NOT_STICKY;
    }

    /**
     * Posts under reminderTag with hourlyRequestCode, the pair cancelled on step-down, so each new
     * reminder replaces the last instead of stacking.
     */
    private void showReminder(String message) {


        Intent addWaterIntent = new Intent(getApplicationContext(), WaterLoggerActivity.class);
        addWaterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addWaterIntent.setAction(WaterReminderAlarms.addWaterAction);
        TaskStackBuilder addWaterStack = TaskStackBuilder.create(this);
        addWaterStack.addParentStack(WaterLoggerActivity.class);
        addWaterStack.addNextIntent(addWaterIntent);

        pendingIntent =
                addWaterStack.getPendingIntent(WaterReminderAlarms.hourlyRequestCode,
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

        // Disable opens the settings screen with disableWaterAction, where water reminders are
        // switched off. It shares the request code with Add Water but targets another activity, so
        // the two pending intents stay distinct.
        Intent notificationSettingIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
        notificationSettingIntent.setAction(WaterReminderAlarms.disableWaterAction);
        TaskStackBuilder disableWaterStack = TaskStackBuilder.create(this);
        disableWaterStack.addParentStack(NotificationSettingActivity.class);
        disableWaterStack.addNextIntent(notificationSettingIntent);

        PendingIntent disableWaterPendingIntent =
                disableWaterStack.getPendingIntent(WaterReminderAlarms.hourlyRequestCode,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.water_notification, "Add Water", pendingIntent);
        builder.addAction(R.drawable.disable_notification, "Disable", disableWaterPendingIntent);

        // Lollipop and later get the lolipop_ic small icon; Jelly Bean and later are built with
        // build() below, older versions with getNotification().
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSmallIcon(R.drawable.lolipop_ic);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(WaterReminderAlarms.reminderTag,
                WaterReminderAlarms.hourlyRequestCode, notification);
    }

    /**
     * Tapping this notice opens the settings screen with no action, so only the toggles are shown
     * and nothing is disabled.
     */
    private void showFrequencyChangeNotice(String message) {
        Intent notificationSettingIntent = new Intent(getApplicationContext(),
                NotificationSettingActivity.class);
        notificationSettingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder disableWaterStack = TaskStackBuilder.create(this);
        disableWaterStack.addParentStack(NotificationSettingActivity.class);
        disableWaterStack.addNextIntent(notificationSettingIntent);

        pendingIntent = disableWaterStack.getPendingIntent(WaterReminderAlarms.hourlyRequestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Water Reminder");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        builder.setContentText(message);

        builder.setContentIntent(pendingIntent);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                "Seems like our notifications are not helpful hence reducing the frequency to once a day"));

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
                WaterReminderAlarms.hourlyRequestCode, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /*
    Switches to daily reminders once more than two hourly reminders were sent
    while no water was logged today; otherwise reminds only when the logged water
    lags behind the amount suggested for the elapsed intervals
     */
    public String chooseReminderMessage() {
        long currentTimeMillis = System.currentTimeMillis();
        //Set nighttime check
        if (currentTimeMillis > DateTimeUtils.nightCutoffTime()) {
            return null;
        }

        // Counts the hourly intervals since morningTime() by dividing the elapsed milliseconds by
        // hourlyInterval.
        int intervalsElapsed = Math.round((currentTimeMillis - DateTimeUtils.morningTime())
                / WaterReminderAlarms.hourlyInterval);
        // Today's log count, keyed by the start of today in milliseconds as a string, or 0 when
        // nothing was logged.
        int todayLogCount = prefs.getInt(String.valueOf(DateTimeUtils.
                startOfToday().getTimeInMillis()), 0);

        Log.i("HourlyAlarmService", "Intervals elapsed : " + intervalsElapsed +
                " Today log count : " + todayLogCount);

        int remindersSent = prefs.getInt("wt_rem_hourly", 0);
        // A counter of 3 or more with nothing logged today steps down. Logging water does not
        // lower the counter; it returns to 0 through ResetService or is cleared when reminders are
        // disabled.
        if (remindersSent > 2 && todayLogCount == 0) {
            return "Seems like our notifications are not helpful hence reducing the frequency to once a day";
        }

        //Actual calculations
        int currentWater = Integer.valueOf(prefs.
                getString("water_agg_val", "0"));
        // Both values are stored as strings and parsed here, so a non-numeric string would throw
        // NumberFormatException. water_agg_val is today's running total, which ResetService sets
        // back to "0".
        int targetWater = Integer.valueOf(prefs.
                getString("water_target_val_new", String.valueOf(WaterDataManager.DEFAULT_TARGET)));
        // Integer division drops the remainder; for example, a 2000 ml target over 12 intervals
        // gives 166 per interval.
        int suggestedPerInterval = targetWater / WaterReminderAlarms.intervalsPerDay;
        // Before the morning the interval count is negative, so nothing is suggested.
        int suggestedWater = intervalsElapsed * suggestedPerInterval;

        Log.i("HourlyAlarmService", "Suggested Water Till now " + suggestedWater + " Current water " +
                currentWater + " Suggested per interval : " + suggestedPerInterval);

        // A reminder needs a lag of more than one interval's share. With 250 per interval and 4
        // intervals elapsed, 1000 is suggested; 600 logged leaves a gap of 400, which exceeds 250,
        // so a reminder is chosen. With 800 logged, the 200 gap stays silent and the counter is
        // not raised.
        if ((suggestedWater - currentWater) > suggestedPerInterval) {
            SharedPreferences.Editor editor = prefs.edit();
            remindersSent++;
            editor.putInt("wt_rem_hourly", remindersSent);
            editor.apply();
            return "Time to drink some Water";
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
