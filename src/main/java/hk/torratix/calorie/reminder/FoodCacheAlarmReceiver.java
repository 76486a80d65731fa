/*
 * Starts FoodCacheService when the midnight alarm from FoodAlarmHelper fires, so the day's food
 * count is reset.
 */
package hk.torratix.calorie.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FoodCacheAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        context.startService(new Intent(context, FoodCacheService.class));

    }

}
