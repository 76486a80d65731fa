package hk.torratix.water.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for Weekly alarm that triggers a service to send a reminder message to the device.
 */
public class WeeklyAlarmReceiver extends BroadcastReceiver{

    /**
     * Each weekly broadcast only starts WeeklyReminderService; that service decides whether to
     * notify.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        context.startService(new Intent(context, WeeklyReminderService.class));
    }
}
