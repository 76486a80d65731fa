/*
 * Logs one cup of water to a custom Google Fit data type and controls the water reminder alarms.
 * onCreate restores the reminder switch and today's running total from the "MyFitBBPrefs"
 * preferences, and it links the two radio groups so that only one cup in total can be checked.
 * Once the Fit client connects, FitSubscribeTask registers the data type and may replace dataType
 * and waterField. submitWaterIntake reads the checked cup, increments today's submission counter
 * and starts SyncIntakeTask, which writes the amount to Fit and adds it to the stored total.
 * Turning the switch on or off schedules or cancels the alarms, updates the reminder preferences
 * and enables or disables BootReceiver.
 */
package hk.torratix.water;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.request.DataTypeCreateRequest;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.api.AppStrings;
import hk.torratix.api.EventName;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;
import hk.torratix.water.reminder.BootReceiver;
import hk.torratix.water.reminder.DailyAlarmReceiver;
import hk.torratix.water.reminder.HourlyAlarmReceiver;
import hk.torratix.water.reminder.WaterReminderAlarms;
import hk.torratix.water.reminder.WeeklyAlarmReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Sub-activity which uses the Fit API to write to user's Google fit account
 */
public class WaterLoggerActivity extends BaseActivity {
    /**
     * Starts as WaterDataManager's type and is replaced by the type that Fit returns when creation
     * succeeds; SyncIntakeTask passes it to buildDataSet.
     */
    private DataType dataType;
    /**
     * Must belong to dataType, because buildDataSet writes the amount through this field and not
     * through the type it is passed.
     */
    private Field waterField;
    private RadioGroup firstCupGroup;
    private RadioGroup secondCupGroup;
    private RadioButton selectedButton;
    /**
     * Set from the chosen button's tag before SyncIntakeTask starts, and read by that task on its
     * background thread.
     */
    private int selectedAmount;
    /**
     * A decimal string read once in onCreate; SyncIntakeTask parses it, adds the amount and writes
     * it back.
     */
    private String aggregatedValue;
    private SwitchCompat reminderToggle;
    private SharedPreferences prefs;

    private String[] navItems;
    private TypedArray navIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_logger);
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);

        reminderToggle = (SwitchCompat) findViewById(R.id.toggleBtnReminder);

        //check for the disable action
        String action = getIntent().getAction();
        // Handled before the switch listener is attached, so setChecked(false) does not call
        // disableReminder a second time through the listener.
        if (action != null && action.equals(WaterReminderAlarms.disableWaterAction)) {
            reminderToggle.setChecked(false);
            disableReminder();
        }

        NotificationManager nmgr = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app is showing, including a reminder that may have opened
        // this screen.
        nmgr.cancelAll();


        firstCupGroup = (RadioGroup) findViewById(R.id.radioGroupWaterCup);
        secondCupGroup = (RadioGroup) findViewById(R.id.radioGroupWaterCup1);

        //set initial state of radio button groups
        firstCupGroup.clearCheck();
        // Both groups start empty, so a submit without a choice shows the select-cup message.
        secondCupGroup.clearCheck();

        //ensure only checked cup of both groups
        firstCupGroup.setOnCheckedChangeListener(firstCupGroupListener);
        secondCupGroup.setOnCheckedChangeListener(secondCupGroupListener);

        //get the instantiated datatype and datasource from WaterDataManager
        waterField = WaterDataManager.waterField;
        dataType = WaterDataManager.waterDataType;

        //navigation drawer menu
        navItems = getResources().getStringArray(R.array.nav_drawer_items);
        navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        //these are specific to each activity
        setupDrawer(navItems, navIcons);
        // The disable branch above has already stored waterToggleOff, so the preference read below
        // shows the switch as off.
        NavDrawerHelper.setup(this);

        /*
         * gets today's aggregate water taken
         */
        aggregatedValue = getStoredString("water_agg_val", "0");

        /*
         * check reminder state
         */
        String toggleValue = getStoredString("water_toggle", AppStrings.waterToggleOff);

        // The toggle pref holds AppStrings.waterToggleOn for on; waterToggleOff, the default, or any other
        // value shows the switch off.
        if (toggleValue.equals(AppStrings.waterToggleOn)) {
            reminderToggle.setChecked(true);
        }
        else {
            reminderToggle.setChecked(false);
        }
        // Attached only after the saved state is restored, so showing the switch as on does not
        // schedule the alarms again.
        reminderToggle.setOnCheckedChangeListener(reminderToggleListener);

        trackScreenView("WaterLogger");

    }

    private SwitchCompat.OnCheckedChangeListener reminderToggleListener = new SwitchCompat.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                enableReminder();
            }
            else {
                disableReminder();
            }
        }
    };

    private void enableReminder() {
        //set the pref
        Toast.makeText(getApplicationContext(), AppStrings.waterReminderEnabledMessage, Toast.LENGTH_SHORT).show();
        // The first hourly alarm fires at the next morning slot and then repeats at
        // hourlyInterval.
        WaterReminderAlarms.scheduleHourly(getApplicationContext(), DateTimeUtils.nextMorningSlot(), WaterReminderAlarms.hourlyInterval);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("water_toggle", AppStrings.waterToggleOn);
        // Only the hourly frequency is stored here; disableReminder removes this key along with
        // the per-frequency keys.
        editor.putString("wt_rem_freq","Hourly");
        editor.apply();
        // BootReceiver is enabled so that it can receive broadcasts again while a reminder is on.
        enableReminderReceiver();
    }

    private void disableReminder() {
        //remove all water reminders in pref
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("water_toggle", AppStrings.waterToggleOff);
        editor.remove("wt_rem_hourly");
        editor.remove("wt_rem_daily");
        editor.remove("wt_rem_weekly");
        editor.remove("wt_rem_freq");
        editor.apply();
        Toast.makeText(getApplicationContext(), AppStrings.waterReminderDisabledMessage, Toast.LENGTH_SHORT).show();
        //cancel each alarm
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), HourlyAlarmReceiver.class, WaterReminderAlarms.hourlyRequestCode);
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), DailyAlarmReceiver.class, WaterReminderAlarms.dailyRequestCode);
        WaterReminderAlarms.cancelAlarm(getApplicationContext(), WeeklyAlarmReceiver.class, WaterReminderAlarms.weeklyRequestCode);
        disableReminderReceiver();

    }

    private void enableReminderReceiver() {
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void disableReminderReceiver() {
        // BootReceiver stays enabled while food reminders are on.
        if (prefs.getString("food_toggle", AppStrings.foodToggleOff).equals(AppStrings.foodToggleOn)) {
            return;
        }
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /* Creates the custom water data type once the API client is connected */
    @Override
    public void onConnected(Bundle bundle) {
        // The subscribe task runs only when getApiClient() is non-null and its isConnected() check returns
        // true.
        super.onConnected(bundle);

        // Both checks are needed: the client may be missing, or it may exist but not be connected
        // yet.
        if (getApiClient() != null) {
            if (getApiClient().isConnected()) {
                new FitSubscribeTask().execute();
            }
        }

    }

    /**
     * Creates the custom water data type in Google Fit and stores the returned
     * data type and its first field.
     */
    private class FitSubscribeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Registers a type named "hk.torratix.water" that has the current waterField as its
            // only field.
            DataTypeCreateRequest request = new DataTypeCreateRequest.Builder()
                    .setName("hk.torratix.water")
                    .addField(waterField)
                    .build();

            com.google.android.gms.fitness.Fitness.ConfigApi.createCustomDataType(getApiClient(), request)
                    .setResultCallback(new ResultCallback<com.google.android.gms.fitness.result.DataTypeResult>() {
                        @Override
                        public void onResult(com.google.android.gms.fitness.result.DataTypeResult saveDataTypeResult) {
                            DataType dt = saveDataTypeResult.getDataType();
                            // On a failed status or a null type, the callback returns and the
                            // WaterDataManager values stay in use.
                            if (!saveDataTypeResult.getStatus().isSuccess() || dt == null) {
                                return;
                            }
                            dataType = dt;
                            // The first field of the returned type becomes waterField, and
                            // buildDataSet writes the cup amount through it.
                            waterField = dt.getFields().get(0);
                        }
                    });

            return null;
        }
    }

    /* Submits the user water intake value to Google fit and handles the result */

    public void submitWaterIntake(View view) {
        int firstCheckedId = firstCupGroup.getCheckedRadioButtonId();
        int secondCheckedId = secondCupGroup.getCheckedRadioButtonId();

        // A checked id of -1 means the first group has nothing checked, so the second group is
        // used; if both are -1, findViewById(-1) returns null and the else branch shows the
        // message.
        if (firstCheckedId  == -1) {
            selectedButton = (RadioButton) findViewById(secondCheckedId);
        }
        else {
            selectedButton = (RadioButton) findViewById(firstCheckedId);
        }
        if (selectedButton != null) {
            recordIntake();
            // The button tag must be an integer string, for example "250", which becomes the
            // millilitre amount sent to Fit and the event value.
            selectedAmount = Integer.parseInt(selectedButton.getTag().toString());
            // The sync runs in the background while the dashboard opens right away, so the stored
            // total may change after this screen has gone.
            new SyncIntakeTask().execute();

            String gcmID = getStoredString("gcm_id", null);
            trackEvent(EventName.WATER_LOGGER.getValue(), "WaterLogger", gcmID, (long) selectedAmount);
            Intent i = new Intent(this, DashboardActivity.class);
            startActivity(i);
        }
        else {
            Toast.makeText(this, AppStrings.selectCupMessage, Toast.LENGTH_SHORT).show();
        }

    }

    /* increment today's intake counter in shared preference */
    private void recordIntake() {
        SharedPreferences.Editor editor = prefs.edit();
        String dayStart = String.valueOf(DateTimeUtils.startOfToday().getTimeInMillis());
        // The key is today's start time in milliseconds as a string, so each day has its own
        // counter; it counts submissions, not millilitres, for example two cups logged today give
        // 2.
        int intakeTotal = prefs.getInt(dayStart, 0);
        intakeTotal++;
        editor.putInt(dayStart, intakeTotal);
        editor.apply();
    }


    /**
     * Inserts the selected amount into Google Fit and, on success,
     * updates the locally stored aggregate
     */

    private class SyncIntakeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Create a data set
            DataSet dataSet = buildDataSet(
                    dataType,
                    com.google.android.gms.fitness.data.DataSource.TYPE_RAW,
                    selectedAmount,
                    DateTimeUtils.nowMillis(),
                    TimeUnit.MILLISECONDS);

            // Insert the Data Set
            com.google.android.gms.common.api.Status insertStatus =
                    com.google.android.gms.fitness.Fitness.HistoryApi.insertData(getApiClient(), dataSet)
                            .await(1L, TimeUnit.MINUTES);

            // The stored total changes only after Fit confirms the insert, so a failed or
            // timed-out insert leaves it unchanged.
            if (insertStatus.isSuccess()) {
                // If the insert was successful, update the aggregated value in preference
                int newAggValue = Integer.parseInt(aggregatedValue) + selectedAmount;
                SharedPreferences.Editor editor = prefs.edit();
                aggregatedValue = String.valueOf(newAggValue);
                editor.putString("water_agg_val", aggregatedValue);
                editor.apply();
            }

            return null;
        }

    }

    /**
     * Generate the data set to insert into Google Fit.
     */
    private DataSet buildDataSet(DataType dt, int sourceType, int amount, long time, TimeUnit timeUnit) {
        // The source is tied to this app's package, the given data type and the raw source type
        // passed by SyncIntakeTask.
        DataSet dataSet = DataSet.create(new com.google.android.gms.fitness.data.DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(dt)
                .setType(sourceType)
                .build());
        // One data point per call, stamped with the given time in the given unit.
        DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(time, timeUnit);
        //add value to data point instance
        dataPoint.getValue(waterField).setInt(amount);

        dataSet.add(dataPoint);
        return dataSet;
    }


    /* prepare radio groups to accept one check state only */
    private RadioGroup.OnCheckedChangeListener firstCupGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A cleared check fires with -1 and is ignored, so only a real selection clears the
            // other group.
            if (checkedId != -1) {
                // The other group's listener is detached during clearCheck, so its callback does
                // not fire back into this group.
                secondCupGroup.setOnCheckedChangeListener(null);
                secondCupGroup.clearCheck();
                secondCupGroup.setOnCheckedChangeListener(secondCupGroupListener);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener secondCupGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Mirrors the first group's listener so that checking a cup in either group clears the
            // other group.
            if (checkedId != -1) {
                firstCupGroup.setOnCheckedChangeListener(null);
                firstCupGroup.clearCheck();
                firstCupGroup.setOnCheckedChangeListener(firstCupGroupListener);
            }
        }
    };


}
