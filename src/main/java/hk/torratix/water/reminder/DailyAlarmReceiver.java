/*
 * Receives the daily water alarm and hands the work to DailyAlarmService, which decides whether to
 * notify.
 */
package hk.torratix.water.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyAlarmReceiver extends BroadcastReceiver {
    public DailyAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, DailyAlarmService.class));
    }
}
