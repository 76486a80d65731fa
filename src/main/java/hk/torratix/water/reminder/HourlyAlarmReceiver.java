/*
 * Receives the hourly water alarm and starts HourlyAlarmService, which decides whether a reminder
 * is due.
 */
package hk.torratix.water.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HourlyAlarmReceiver extends BroadcastReceiver {
    public HourlyAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, HourlyAlarmService.class));
    }
}
