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
import android.support.v4.app.r;

import hk.torratix.R;
import hk.torratix.calorie.CalorieIntakeActivity;
import hk.torratix.water.reminder.NotificationSettingActivity;

/**
 * Shows the "no food logged" reminder only while the "fd_daily" preference is 0. FoodCacheService
 * sets it back to 0 on its own daily alarm.
 */
public class FoodNotificationService extends Service {

    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);


        // A missing key reads as 0, so the reminder shows until a non-zero value is stored.
        int index = prefs.getInt("fd_daily", 0);
        if (index == 0) {
            showFoodNotification();

        }

        // If the service is killed it is not restarted; the next alarm starts it again.
        return Service.START_NOT_STICKY;
    }

    private void showFoodNotification() {
        Intent addFoodIntent = new Intent(getApplicationContext(), CalorieIntakeActivity.class);
        addFoodIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFoodIntent.setAction(FoodAlarmHelper.addFoodAction);
        TaskStackBuilder foodStackBuilder = TaskStackBuilder.a(FoodNotificationService.this);
        foodStackBuilder.addParentStack(CalorieIntakeActivity.class);
        foodStackBuilder.a(addFoodIntent);
        contentIntent = foodStackBuilder.getPendingIntent(FoodAlarmHelper.notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        r.c_2 foodBuilder = new r.c_2(FoodNotificationService.this);

        String noti = "You haven't logged any food today";
        foodBuilder.a("Food Reminder");
        foodBuilder.a(R.drawable.ic_launcher);
        foodBuilder.a((BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)));
        foodBuilder.b(noti);
        foodBuilder.a(contentIntent);
        foodBuilder.b(Notification.PRIORITY_LOW);
        foodBuilder.a(true);
        foodBuilder.a(new r.b_2().a("You haven't logged any food today"));
        Intent disableIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
        disableIntent.setAction(FoodAlarmHelper.disableFoodAction);
        TaskStackBuilder disableStackBuilder = TaskStackBuilder.a(FoodNotificationService.this);
        disableStackBuilder.addParentStack(NotificationSettingActivity.class);
        disableStackBuilder.a(disableIntent);
        // This uses the same request code as contentIntent, but its action and target differ, so
        // the two PendingIntents stay distinct. FLAG_UPDATE_CURRENT does not overwrite the "Add
        // Food" one.
        PendingIntent disablePIntent = disableStackBuilder.getPendingIntent(FoodAlarmHelper.notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        foodBuilder.a(R.drawable.food_notification, "Add Food", contentIntent);
        foodBuilder.a(R.drawable.disable_notification, "Disable", disablePIntent);
        // Applied only above KITKAT_WATCH, that is on API 21 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            foodBuilder.a(R.drawable.lolipop_ic);
        }

        // Build the notification and issues it with notification manager.
        if (Build.VERSION.SDK_INT < 16) {
            notification = foodBuilder.b();
        } else {
            notification = foodBuilder.c();
        }
        // The notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is fixed, so a later reminder replaces the shown one instead of stacking.
        notificationManager.notify(FoodAlarmHelper.notificationId, notification);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
