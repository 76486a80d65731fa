/*
 * Posts the weekly water reminder notification each time the service is started. onCreate opens
 * the MyFitBBPrefs preferences, and onStartCommand fetches the notification service and asks
 * getWeeklyReminderText whether a reminder is due. That method returns null after the night
 * cutoff; otherwise it increments the wt_rem_weekly counter and returns the reminder text.
 * showNotification then builds a notification whose tap and "Add Water" action open
 * WaterLoggerActivity and whose "Disable" action opens NotificationSettingActivity, and posts it
 * under reminderTag with weeklyRequestCode.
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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import hk.torratix.R;
import hk.torratix.water.WaterLoggerActivity;

public class WeeklyReminderService extends Service{

    /**
     * Serves as both the notification's tap target and its "Add Water" action.
     */
    private PendingIntent contentIntent;
    private Notification notification;
    /**
     * This is the same preferences file that WeightLoggerActivity writes, so both classes share
     * its keys.
     */
    private SharedPreferences prefs;
    /**
     * It is assigned in onStartCommand and must be set before showNotification calls notify on it.
     */
    private NotificationManager notificationManager;

    /**
     * The service is only started and never bound, so binding returns null.
     */
    public IBinder onBind(Intent intent){
        return null;
    }

    public void onCreate(){
        super.onCreate();
        // Opened here so that prefs exists before onStartCommand calls getWeeklyReminderText,
        // which reads and writes it.
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);
    }

    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, 0, startId);
        notificationManager = (NotificationManager)getApplicationContext().getSystemService(
                getApplicationContext().NOTIFICATION_SERVICE);

        String message = getWeeklyReminderText();
        // A notification appears only when the exact reminder text comes back. A null after the
        // night cutoff posts nothing, though the service still returns normally.
        if(message != null && "Time to drink some Water".equals(message)) {
            Log.i("WeeklyAlarmService", "Sending weekly water reminder message");
            showNotification(message);
        }
        // If the process is killed, the system does not restart this service; it runs again on the
        // next startService call from WeeklyAlarmReceiver.
        return START_NOT_STICKY;
    }

    /**
     * Shows the weekly water reminder notification with its actions.
     */
    private void showNotification(String drinkMessage) {

        // Prepare intent which is triggered if add Water is pressed
        Intent addWaterIntent = new Intent(getApplicationContext(), WaterLoggerActivity.class);
        // If WaterLoggerActivity is already on top of its task, these flags reuse that instance
        // instead of stacking a new copy.
        addWaterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action tells WaterLoggerActivity that the launch came from the reminder.
        addWaterIntent.setAction(WaterReminderAlarms.addWaterAction);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(WaterLoggerActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(addWaterIntent);
        // FLAG_UPDATE_CURRENT updates a matching existing PendingIntent in place, so each weekly
        // post reuses the same one.
        contentIntent =
                stackBuilder.getPendingIntent(
                        WaterReminderAlarms.weeklyRequestCode,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Building the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Water Reminder");
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher));
        notificationBuilder.setContentText(drinkMessage);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Tapping the notification opens the logger and removes the notification from the shade.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Time to drink some Water"));

        // Intent triggered if 'Disable' button is tapped
        Intent disableIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
        disableIntent.setAction(WaterReminderAlarms.disableWaterAction);
        TaskStackBuilder disableStackBuilder = TaskStackBuilder.create(this);
        disableStackBuilder.addParentStack(NotificationSettingActivity.class);
        disableStackBuilder.addNextIntent(disableIntent);
        // This shares weeklyRequestCode with contentIntent but stays a separate PendingIntent,
        // because its intent differs in component and action.
        PendingIntent disableContentIntent =
                disableStackBuilder.getPendingIntent(
                        WaterReminderAlarms.weeklyRequestCode,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        notificationBuilder.addAction(R.drawable.water_notification, "Add Water", contentIntent);
        notificationBuilder.addAction(R.drawable.disable_notification, "Disable", disableContentIntent);
        // SDK_INT > KITKAT_WATCH means API 21 and later.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            // On API 21 and later this replaces the small icon set earlier with a separate
            // drawable.
            notificationBuilder.setSmallIcon(R.drawable.lolipop_ic);
        }
        // Builds with getNotification below API 16 and with build() from API 16 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            // Before Jelly Bean
            notification = notificationBuilder.getNotification();
        } else {
            notification = notificationBuilder.build();
        }

        // Sets the auto-cancel flag directly on the built notification as well.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The tag and id pair identifies the notification, so a later weekly post replaces an
        // earlier one that is still shown.
        notificationManager.notify(WaterReminderAlarms.reminderTag, WaterReminderAlarms.weeklyRequestCode, notification);
    }

    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Logic for deciding to send a reminder
     *
     * @return the reminder text, or null when no reminder is due
     */
    public String getWeeklyReminderText() {
        // Returns null whenever the current time is later than nightCutoffTime(); the counter is
        // left untouched then.
        long currentTime = System.currentTimeMillis();
        long nightTime = hk.torratix.utils.DateTimeUtils.nightCutoffTime();

        if(currentTime > nightTime){
            return null;
        }
        // Count the weekly reminders sent
        SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as 0, so the first reminder stores 1, the next 2, and so on.
        editor.putInt("wt_rem_weekly", prefs.getInt("wt_rem_weekly", 0) + 1);
        // apply writes the change in the background and does not wait for the disk.
        editor.apply();

        return "Time to drink some Water";
    }

}
