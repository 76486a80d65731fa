/*
 * Runs one batch of shared-preference edits each time ResetReceiver starts it. Besides the total
 * and the counter, it drops the per-day log count from four days before today.
 */
package hk.torratix.water.reminder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import hk.torratix.utils.DateTimeUtils;

/*
Resets the water total and the hourly reminder count
 */
public class ResetService extends Service {
    private SharedPreferences prefs;

    public ResetService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(
                "MyFitBBPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        SharedPreferences.Editor editor = prefs.edit();
        /*
            water_agg_val --> the water logged so far
        */
        editor.putString("water_agg_val", "0");
        // The key is the start of today in ms minus four days (T - 345600000) as a string. The
        // water services read at most the two days before today, so this count is no longer read.
        String fourDaysBackTime = String.valueOf(DateTimeUtils.
                startOfToday().getTimeInMillis() - (4*24*60*60*1000L));
        editor.remove(fourDaysBackTime);
        // With the counter back at 0, HourlyAlarmService's step-down check counts unanswered
        // reminders afresh.
        editor.putInt("wt_rem_hourly",0);
        editor.apply();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
