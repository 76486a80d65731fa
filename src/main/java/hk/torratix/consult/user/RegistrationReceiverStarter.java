/*
 * Starts the registration intent service and waits for one completion broadcast from it on the
 * local broadcast manager. The receiver is registered before the service starts, so a quick
 * completion is not missed. On receipt it logs the sent-token flag stored in the consult
 * preferences and unregisters itself.
 */
package hk.torratix.consult.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import hk.torratix.consult.notification.gcm.RegistrationIntentService;

public class RegistrationReceiverStarter {

    private Context context;

    /**
     * The application context is kept for the later receiver registration and service start, so
     * a receiver left registered keeps no activity alive.
     */
    public RegistrationReceiverStarter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startRegistrationService() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
                boolean sentToken = sharedPreferences.getBoolean("sentTknFlag", false);
                Log.i(getClass().getName(), String.valueOf(sentToken));
                // Unregistering inside onReceive makes the receiver one-shot; each call to
                // startRegistrationService registers a new receiver.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver
                , new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        context.startService(new Intent(context, RegistrationIntentService.class));
    }
}
