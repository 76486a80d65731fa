/*
 * Starts FoodNotificationService on each reminder alarm; the service decides whether a
 * notification is actually shown.
 */
package hk.torratix.calorie.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FoodAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        context.startService(new Intent(context, FoodNotificationService.class));

    }
}
