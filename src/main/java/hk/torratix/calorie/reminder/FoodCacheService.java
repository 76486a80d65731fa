/*
 * Resets the "fd_daily" count in "MyFitBBPrefs" to zero whenever it is started, which happens at
 * midnight through FoodCacheAlarmReceiver. FoodNotificationService reads the same key to decide
 * whether to remind.
 */
package hk.torratix.calorie.reminder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class FoodCacheService extends Service {

    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fd_daily", 0);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // log line below already reads 0.
        editor.apply();
        Log.i("FoodCache", "food cache "+prefs.getInt("fd_daily", 0));

        // If the system kills the service it is not recreated; the next midnight alarm starts it
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
