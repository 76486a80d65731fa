/*
 * Shows the "no food logged today" notification when FoodAlarmReceiver starts it. onStartCommand
 * reads the "fd_daily" count from the preferences that FoodCacheService zeroes at midnight, and
 * posts only while that count is still zero. Tapping the body or the "Add Food" action opens
 * CalorieIntakeActivity with a back stack of its parents. The "Disable" action opens
 * NotificationSettingActivity. The notification is posted under FoodAlarmHelper.notificationId, so
 * a newer reminder replaces an older one.
 */
package hk.torratix.calorie.reminder;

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

import hk.torratix.R;
import hk.torratix.calorie.CalorieIntakeActivity;
import hk.torratix.water.reminder.NotificationSettingActivity;

public class FoodNotificationService extends Service {

    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences are loaded here, before the first onStartCommand runs.
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);


        int mealsLogged = prefs.getInt("fd_daily", 0);
        // Any nonzero count skips the reminder; for example, 2 logged meals means no notification
        // until the count is reset to 0.
        if (mealsLogged == 0) {
            showFoodNotification();

        }

        // The service is not recreated after being killed; the next reminder alarm starts it
        // again.
        return Service.START_NOT_STICKY;
    }

    private void showFoodNotification() {
        Intent addFoodIntent = new Intent(getApplicationContext(), CalorieIntakeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a CalorieIntakeActivity already at the top of the
        // stack, which then receives this intent with the AddFood action.
        addFoodIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFoodIntent.setAction(FoodAlarmHelper.addFoodAction);
        TaskStackBuilder foodStackBuilder = TaskStackBuilder.create(FoodNotificationService.this);
        foodStackBuilder.addParentStack(CalorieIntakeActivity.class);
        foodStackBuilder.addNextIntent(addFoodIntent);
        // The same PendingIntent backs both the notification body and the "Add Food" action below.
        contentIntent = foodStackBuilder.getPendingIntent(FoodAlarmHelper.notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder foodBuilder = new NotificationCompat.Builder(FoodNotificationService.this);

        String message = "You haven't logged any food today";
        foodBuilder.setContentTitle("Food Reminder");
        foodBuilder.setSmallIcon(R.drawable.ic_launcher);
        foodBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)));
        foodBuilder.setContentText(message);
        foodBuilder.setContentIntent(contentIntent);
        foodBuilder.setPriority(Notification.PRIORITY_LOW);
        // Tapping the content dismisses the notification.
        foodBuilder.setAutoCancel(true);
        foodBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("You haven't logged any food today"));
        Intent disableIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
        disableIntent.setAction(FoodAlarmHelper.disableFoodAction);
        TaskStackBuilder disableStackBuilder = TaskStackBuilder.create(FoodNotificationService.this);
        disableStackBuilder.addParentStack(NotificationSettingActivity.class);
        disableStackBuilder.addNextIntent(disableIntent);
        // Carries the DisableFood action so NotificationSettingActivity can tell that it was
        // opened from this reminder.
        PendingIntent disablePIntent = disableStackBuilder.getPendingIntent(FoodAlarmHelper.notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        foodBuilder.addAction(R.drawable.food_notification, "Add Food", contentIntent);
        foodBuilder.addAction(R.drawable.disable_notification, "Disable", disablePIntent);
        // SDK_INT above KITKAT_WATCH means API 21 and later; there lolipop_ic replaces the small
        // icon set earlier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            foodBuilder.setSmallIcon(R.drawable.lolipop_ic);
        }

        // Build the notification and issues it with notification manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 (JELLY_BEAN), getNotification builds the notification instead of build.
            notification = foodBuilder.getNotification();
        } else {
            notification = foodBuilder.build();
        }
        // Sets the auto-cancel flag directly on the built Notification, whichever path produced
        // it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reusing FoodAlarmHelper.notificationId replaces a still-visible earlier reminder rather
        // than stacking a second one.
        notificationManager.notify(FoodAlarmHelper.notificationId, notification);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
