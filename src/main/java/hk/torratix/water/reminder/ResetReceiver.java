/*
 * Starts ResetService whenever its broadcast arrives; the receiver holds no logic of its own.
 */
package hk.torratix.water.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResetReceiver extends BroadcastReceiver {
    public ResetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ResetService.class));
    }
}
