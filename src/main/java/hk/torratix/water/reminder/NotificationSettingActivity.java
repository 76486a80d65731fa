/*
 * Settings screen with two switches that turn the water and food reminders on and off and keep the
 * boot receiver in step with them. Notification actions open it with disableWaterAction or
 * FoodAlarmHelper.disableFoodAction, which turn the matching reminder off on arrival. The switches
 * show the stored toggle values before their listeners are attached, so opening the screen does
 * not reschedule or cancel anything. Only later user changes reach the enable and disable methods,
 * which write the shared preferences and schedule or cancel alarms.
 */
package hk.torratix.water.reminder;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.Toast;

import hk.torratix.BaseActivity;
import hk.torratix.R;
import hk.torratix.api.AppStrings;
import hk.torratix.calorie.reminder.FoodAlarmHelper;
import hk.torratix.calorie.reminder.FoodAlarmReceiver;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

public class NotificationSettingActivity extends BaseActivity {

    private SwitchCompat waterToggle, foodToggle;
    private String navDrawerItems[];
    private TypedArray navDrawerIcons;
    private SharedPreferences prefs;

    private CompoundButton.OnCheckedChangeListener waterToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableWaterReminders();
                    } else {
                        disableWaterReminders();
                    }
                }
            };

    private CompoundButton.OnCheckedChangeListener foodToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableFoodReminders();
                    } else {
                        disableFoodReminders();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        prefs = getSharedPreferences(
                "MyFitBBPrefs", Context.MODE_PRIVATE);
        waterToggle = (SwitchCompat) findViewById(R.id.waterRemToggle);
        foodToggle = (SwitchCompat) findViewById(R.id.foodRemToggle);

        String intentAction = getIntent().getAction();
        // No listener is attached yet, so setChecked(false) changes only the switch, and the
        // disable method must be called directly.
        if (intentAction != null
                && intentAction.equals(WaterReminderAlarms.disableWaterAction)) {
            waterToggle.setChecked(false);
            disableWaterReminders();
        } else if (intentAction != null
                && intentAction.equals(FoodAlarmHelper.disableFoodAction)) {
            foodToggle.setChecked(false);
            disableFoodReminders();
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, water and food alike, including the
        // reminder whose Disable action may have opened this screen.
        notificationManager.cancelAll();

        // water_toggle holds AppStrings.waterToggleOn when reminders are on; any other value,
        // AppStrings.waterToggleOff by default, means off. BootReceiver reads the same values.
        if (getStoredString("water_toggle", AppStrings.waterToggleOff).equals(AppStrings.waterToggleOn)) {
            waterToggle.setChecked(true);
        } else {
            waterToggle.setChecked(false);
        }
        // Attached only after the stored state is shown, so the setChecked calls above do not fire
        // it.
        waterToggle.setOnCheckedChangeListener(waterToggleListener);

        // food_toggle uses foodToggleOn for on and foodToggleOff for off, matching BootReceiver.
        if (prefs.getString("food_toggle", AppStrings.foodToggleOff).equals(AppStrings.foodToggleOn)) {
            foodToggle.setChecked(true);
        } else {
            foodToggle.setChecked(false);
        }
        foodToggle.setOnCheckedChangeListener(foodToggleListener);

        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        setupDrawer(navDrawerItems, navDrawerIcons);
        NavDrawerHelper.setup(this);
        setToolbarTitle("Notification Settings");

    }

    /**
     * Always restarts at the hourly frequency from the next morning slot, whatever frequency was
     * in use before. It then enables BootReceiver so a reboot restores the alarm.
     */
    private void enableWaterReminders() {
        Toast.makeText(getApplicationContext(), AppStrings.waterReminderEnabledMessage, Toast.LENGTH_SHORT).show();
        WaterReminderAlarms.scheduleHourly(getApplicationContext(),
                DateTimeUtils.nextMorningSlot(), WaterReminderAlarms.hourlyInterval);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("water_toggle",AppStrings.waterToggleOn);
        editor.putString("wt_rem_freq","Hourly");
        editor.apply();

        enableBootReceiver();
    }

    private void enableFoodReminders() {
        Toast.makeText(getApplicationContext(), AppStrings.foodReminderEnabledMessage, Toast.LENGTH_SHORT).show();
        FoodAlarmHelper.scheduleDailyFoodAlarm(getApplicationContext(),
                DateTimeUtils.nextLateTime(), FoodAlarmHelper.dailyIntervalMillis);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("food_toggle",AppStrings.foodToggleOn);
        editor.apply();

        enableBootReceiver();
    }

    /**
     * Clears every water counter and the frequency so a later enable starts from zero. It then
     * cancels the hourly, daily and weekly alarms, since the services may have stepped down to any
     * of them.
     */
    private void disableWaterReminders() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("water_toggle",AppStrings.waterToggleOff);
        editor.remove("wt_rem_hourly");
        editor.remove("wt_rem_daily");
        editor.remove("wt_rem_weekly");
        editor.remove("wt_rem_freq");
        editor.apply();

        Toast.makeText(getApplicationContext(), AppStrings.waterReminderDisabledMessage, Toast.LENGTH_SHORT).show();
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), HourlyAlarmReceiver.class,
                WaterReminderAlarms.hourlyRequestCode);
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), DailyAlarmReceiver.class,
                WaterReminderAlarms.dailyRequestCode);
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), WeeklyAlarmReceiver.class,
                WaterReminderAlarms.weeklyRequestCode);

        // Runs after apply(), which updates the in-memory preferences at once, so
        // disableBootReceiver already sees the water toggle as off.
        disableBootReceiver();
    }

    private void disableFoodReminders() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("food_toggle",AppStrings.foodToggleOff);
        editor.apply();

        Toast.makeText(getApplicationContext(),AppStrings.foodReminderDisabledMessage,
                Toast.LENGTH_SHORT).show();
        FoodAlarmHelper.cancelFoodAlarm(getApplicationContext(),
                FoodAlarmReceiver.class, FoodAlarmHelper.notificationId);

        disableBootReceiver();
    }

    /**
     * Enabling is unconditional, because either reminder being on needs the boot receiver.
     */
    private void enableBootReceiver() {
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);

        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void disableBootReceiver() {
        // BootReceiver stays enabled while the other reminder is on.
        if (prefs.getString("water_toggle", AppStrings.waterToggleOff).equals(AppStrings.waterToggleOn)
                || prefs.getString("food_toggle", AppStrings.foodToggleOff).equals(AppStrings.foodToggleOn)) {
            return;
        }
        // A disabled component no longer receives the boot broadcast. DONT_KILL_APP keeps the
        // running app from being stopped by the change.
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);

        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
