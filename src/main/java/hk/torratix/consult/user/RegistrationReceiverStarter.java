package hk.torratix.consult.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import hk.torratix.consult.notification.gcm.RegistrationIntentService;

/**
 * Starts RegistrationIntentService and registers a local receiver that logs the stored
 * sentTknFlag.
 */
public class RegistrationReceiverStarter {

    private Context context;

    /**
     * The context is kept for the later receiver registration and service start.
     */
    public RegistrationReceiverStarter(Context context) {
        this.context = context;
    }

    public void startRegistrationService() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
                boolean sentToken = sharedPreferences.getBoolean("sentTknFlag", false);
                Log.i(getClass().getName(), String.valueOf(sentToken));
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver
                , new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        Intent intent = new Intent(context, RegistrationIntentService.class);
        // The service is started from whatever context was passed to the constructor.
        context.startService(intent);
    }
}
