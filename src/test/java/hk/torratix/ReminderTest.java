/*
 * Robolectric tests of the water and food reminders. They cover how the logger and settings
 * switches schedule and cancel alarms and set the boot receiver's state, how unanswered water
 * reminders step from hourly to daily to weekly, when the hourly reminder stays quiet, the daily
 * reset, and the food reminder with its actions. Time is moved through SystemClock. runUntil fires
 * due alarms in time order, delivers each broadcast and runs the service it starts. reboot clears
 * all alarms and replays boot only when the boot receiver is enabled. Assertions read scheduled
 * alarms, notifications by tag and id, and preferences.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import hk.torratix.api.AppStrings;
import hk.torratix.calorie.CalorieIntakeActivity;
import hk.torratix.calorie.reminder.FoodAlarmReceiver;
import hk.torratix.calorie.reminder.FoodCacheAlarmReceiver;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterLoggerActivity;
import hk.torratix.water.reminder.BootReceiver;
import hk.torratix.water.reminder.DailyAlarmReceiver;
import hk.torratix.water.reminder.DailyAlarmService;
import hk.torratix.water.reminder.HourlyAlarmReceiver;
import hk.torratix.water.reminder.HourlyAlarmService;
import hk.torratix.water.reminder.NotificationSettingActivity;
import hk.torratix.water.reminder.ResetReceiver;
import hk.torratix.water.reminder.WaterReminderAlarms;
import hk.torratix.water.reminder.WeeklyAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * Reminders at fixed times of a fixed day: the app's clock (System.currentTimeMillis in its
 * classes) is Robolectric's SystemClock here, and alarms fire through the AlarmManager shadow.
 */
@Config(instrumentedPackages = "hk.torratix")
public class ReminderTest extends AppTest {

    /** Tuesday 9 July 2024, local midnight. */
    private static final long DAY = DateTimeUtils.startOfDay(1720526400000L);
    /**
     * Text of every water reminder, whether hourly, daily or weekly.
     */
    private static final String WATER = "Time to drink some Water";

    private static long at(int day, int hour) {
        // Offsets from DAY in whole days and hours; for example at(1, 14) is DAY + 86400000 + 14 ×
        // 3600000 = DAY + 136800000 ms.
        return DAY + day * 86400000L + hour * 3600000L;
    }

    @Before
    public void morningOfDayZero() {
        // Every test starts at 07:00 on day 0, an hour before the first hourly alarm at 08:00.
        SystemClock.setCurrentTimeMillis(at(0, 7));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted(String tag, int id) {
        // The tag may be null; the food reminder is posted without one under id 10.
        return shadowOf(notifications()).getNotification(tag, id);
    }

    /** The alarm that broadcasts to the receiver, or null. */
    private ScheduledAlarm alarm(Class<?> receiver) {
        // Matches each alarm by the receiver class its pending intent targets and returns the
        // first match.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // The service class is read from the intent's component. It is then created and given one
        // start command with flags 0 and start id 1.
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Fires every alarm due up to the time, in order, as Android would: the clock moves to the
     * alarm, its broadcast reaches the receiver, and the service the receiver starts runs.
     */
    private void runUntil(long time) throws Exception {
        ScheduledAlarm next;
        // Each pass takes the earliest scheduled alarm and stops once none is due by the given
        // time. Alarms the services schedule are seen on later passes.
        while ((next = alarms().peekNextScheduledAlarm()) != null && next.triggerAtTime <= time) {
            SystemClock.setCurrentTimeMillis(next.triggerAtTime);
            alarms().fireAlarm(next);
            // Idling the main looper lets the broadcast reach its receiver before the started
            // service is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Every fired alarm must start a service. Otherwise the next started service is null
            // and runService fails.
            runService(shadowOf(app).getNextStartedService());
        }
        // The clock ends at the requested time even when the last alarm fired earlier.
        SystemClock.setCurrentTimeMillis(time);
    }

    /** A reboot clears the alarms; then Android sends BOOT_COMPLETED to the enabled receivers. */
    private void reboot() {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // Android skips disabled receivers, so a boot restore is replayed only while the app has
        // the boot receiver enabled.
        if (bootReceiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        }
    }

    private int bootReceiverState() {
        // A receiver whose state the app never set reports COMPONENT_ENABLED_STATE_DEFAULT, which
        // reboot treats as not enabled.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    private String text(Notification notification) {
        // A missing notification reads as null, so tests can assert that nothing was posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String reminder(int id) {
        // Water reminders are posted under reminderTag, with id 0 for hourly, 1 for daily and 2
        // for weekly, as the tests read them.
        return text(posted(WaterReminderAlarms.reminderTag, id));
    }

    private String notice(int id) {
        // Notices that the frequency was lowered use their own tag, with the same ids as the
        // reminder they replace.
        return text(posted(WaterReminderAlarms.changeTagAction, id));
    }

    private Intent opens(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private NotificationSettingActivity settings(Intent intent) {
        return Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
    }

    private String hourly() throws Exception {
        // Runs the hourly service directly, without an alarm.
        runService(new Intent(app, HourlyAlarmService.class));
        String text = reminder(0);
        // Clearing after reading means the next call sees only its own reminder.
        notifications().cancelAll();
        return text;
    }

    @Test
    public void loggerSwitchSchedulesTheMorningRemindersAndOffCancelsThem() {
        WaterLoggerActivity logger = Robolectric.setupActivity(WaterLoggerActivity.class);
        View toggle = logger.findViewById(R.id.toggleBtnReminder);
        toggle.performClick();
        assertEquals(AppStrings.waterReminderEnabledMessage, ShadowToast.getTextOfLatestToast());
        // The first hourly alarm is at 08:00 and repeats at hourlyInterval. The reset alarm is at
        // the next midnight.
        assertEquals(at(0, 8), alarm(HourlyAlarmReceiver.class).triggerAtTime);
        assertEquals(WaterReminderAlarms.hourlyInterval, alarm(HourlyAlarmReceiver.class).interval);
        assertEquals(at(1, 0), alarm(ResetReceiver.class).triggerAtTime);
        assertEquals(AppStrings.waterToggleOn, fitPrefs().getString("water_toggle", null));
        assertEquals("Hourly", fitPrefs().getString("wt_rem_freq", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        toggle.performClick();
        assertEquals(AppStrings.waterReminderDisabledMessage, ShadowToast.getTextOfLatestToast());
        assertNull(alarm(HourlyAlarmReceiver.class));
        assertEquals(AppStrings.waterToggleOff, fitPrefs().getString("water_toggle", null));
        assertNull(fitPrefs().getString("wt_rem_freq", null));
        // With food reminders off, switching water off disables the boot receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        // with food reminders on, switching water off keeps their boot restore
        fitPrefs().edit().putString("food_toggle", AppStrings.foodToggleOn).apply();
        // The first click turns water on again and the second turns it off.
        toggle.performClick();
        toggle.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void settingsSwitchBothRemindersAndEachKeepsTheOthersBootRestore() {
        NotificationSettingActivity settings = settings(new Intent(app, NotificationSettingActivity.class));
        View water = settings.findViewById(R.id.waterRemToggle);
        View food = settings.findViewById(R.id.foodRemToggle);
        water.performClick();
        food.performClick();
        assertEquals(at(0, 8), alarm(HourlyAlarmReceiver.class).triggerAtTime);
        // Food reminders fire daily at 21:00, and the food cache alarm fires at the next midnight.
        assertEquals(at(0, 21), alarm(FoodAlarmReceiver.class).triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(FoodAlarmReceiver.class).interval);
        assertEquals(at(1, 0), alarm(FoodCacheAlarmReceiver.class).triggerAtTime);
        assertEquals(AppStrings.foodToggleOn, fitPrefs().getString("food_toggle", null));

        food.performClick();
        assertEquals(AppStrings.foodReminderDisabledMessage, ShadowToast.getTextOfLatestToast());
        assertNull(alarm(FoodAlarmReceiver.class));
        // After food is switched off, a reboot restores only the water alarm.
        reboot();
        assertEquals(at(0, 8), alarm(HourlyAlarmReceiver.class).triggerAtTime);
        assertNull(alarm(FoodAlarmReceiver.class));

        water.performClick();
        assertNull(alarm(HourlyAlarmReceiver.class));
        // With both reminders off, the boot receiver ends disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void unansweredWaterRemindersStepDownFromHourlyToDailyToWeekly() throws Exception {
        settings(new Intent(app, NotificationSettingActivity.class)).findViewById(R.id.waterRemToggle).performClick();
        // The hourly alarms at 08:00, 09:00 and 10:00 fire without posting a reminder.
        runUntil(at(0, 10));
        assertNull(reminder(0));

        runUntil(at(0, 12));
        Notification first = posted(WaterReminderAlarms.reminderTag, 0);
        assertEquals(WATER, text(first));
        // Tapping the reminder opens the water logger with the add-water action.
        Intent addWater = opens(first.contentIntent);
        assertEquals(WaterLoggerActivity.class.getName(), addWater.getComponent().getClassName());
        assertEquals(WaterReminderAlarms.addWaterAction, addWater.getAction());

        runUntil(at(0, 18));
        // By 18:00 three reminders went unanswered. The hourly alarm is cancelled, the reminder is
        // replaced by a notice and the frequency becomes Daily.
        assertEquals(3, fitPrefs().getInt("wt_rem_hourly", 0));
        assertEquals("Seems like our notifications are not helpful hence reducing the frequency to once a day", notice(0));
        assertNull(reminder(0));
        assertNull(alarm(HourlyAlarmReceiver.class));
        assertEquals("Daily", fitPrefs().getString("wt_rem_freq", null));
        reboot();
        // The reboot restores the daily alarm for 14:00 on day 1.
        assertEquals(at(1, 14), alarm(DailyAlarmReceiver.class).triggerAtTime);

        runUntil(at(1, 14));
        assertEquals(WATER, reminder(1));
        runUntil(at(4, 14));
        // Daily reminders through day 4 go unanswered, so the frequency steps down to Weekly and
        // the daily alarm is cancelled.
        assertEquals("Seems like our notifications are not helpful hence reducing the frequency to once a week", notice(1));
        assertNull(alarm(DailyAlarmReceiver.class));
        assertEquals("Weekly", fitPrefs().getString("wt_rem_freq", null));

        runUntil(at(4, 20));
        // The weekly reminder is posted at 20:00 on day 4 under id 2, and its counter becomes 1.
        Notification weekly = posted(WaterReminderAlarms.reminderTag, 2);
        assertEquals(WATER, text(weekly));
        assertEquals(1, fitPrefs().getInt("wt_rem_weekly", 0));

        // The second action of the notification is the disable action.
        Intent disable = opens(weekly.actions[1].actionIntent);
        assertEquals(WaterReminderAlarms.disableWaterAction, disable.getAction());
        // Opening settings with that intent cancels the weekly alarm, turns water off and clears
        // every notification.
        settings(disable);
        assertNull(alarm(WeeklyAlarmReceiver.class));
        assertEquals(AppStrings.waterToggleOff, fitPrefs().getString("water_toggle", null));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void hourlyReminderKeepsQuietOnPaceAtNightAndAfterACupIsLogged() throws Exception {
        SystemClock.setCurrentTimeMillis(at(0, 14));
        // With 750 logged by 14:00 no reminder is posted; with 200 one is.
        fitPrefs().edit().putString("water_agg_val", "750").apply();
        assertNull(hourly());
        fitPrefs().edit().putString("water_agg_val", "200").apply();
        assertEquals(WATER, hourly());

        // At 23:00 and at 02:00 the next night the hourly service stays quiet.
        SystemClock.setCurrentTimeMillis(at(0, 23));
        assertNull(hourly());
        SystemClock.setCurrentTimeMillis(at(1, 2));
        assertNull(hourly());

        SystemClock.setCurrentTimeMillis(at(1, 14));
        // The key is a day's start in milliseconds, here day 1's, storing that day's count. With
        // the hourly counter at 3 and a cup logged that day, a reminder is still posted and the
        // counter goes on to 4 instead of stepping down.
        fitPrefs().edit().putInt("wt_rem_hourly", 3).putInt(String.valueOf(at(1, 0)), 1).apply();
        assertEquals(WATER, hourly());
        assertEquals(4, fitPrefs().getInt("wt_rem_hourly", 0));
    }

    @Test
    public void dailyReminderKeepsRemindingWhileAnyOfThreeDaysHasACupAndTheResetClearsTheDay() throws Exception {
        SystemClock.setCurrentTimeMillis(at(3, 14));
        // Day 1 has 1 and day 0 has 2 under their day keys. At 14:00 on day 3 one of the last
        // three days has a cup, so the daily reminder is still posted and the counter goes from 3
        // to 4.
        fitPrefs().edit().putInt("wt_rem_daily", 3).putInt(String.valueOf(at(1, 0)), 1)
            .putInt(String.valueOf(at(0, 0)), 2).putString("water_agg_val", "900").putInt("wt_rem_hourly", 2).apply();
        runService(new Intent(app, DailyAlarmService.class));
        assertEquals(WATER, reminder(1));
        assertEquals(4, fitPrefs().getInt("wt_rem_daily", 0));

        WaterReminderAlarms.scheduleDaily(app, at(4, 14), WaterReminderAlarms.dailyInterval);
        // Running to 01:00 on day 4 fires what is due by then, before the daily reminder at 14:00.
        // The assertions show the reset ran: the water total is back to "0", the hourly counter to
        // 0, day 1's entry is kept and day 0's entry is removed.
        runUntil(at(4, 1));
        assertEquals("0", fitPrefs().getString("water_agg_val", null));
        assertEquals(0, fitPrefs().getInt("wt_rem_hourly", -1));
        assertEquals(1, fitPrefs().getInt(String.valueOf(at(1, 0)), 0));
        assertEquals(-1, fitPrefs().getInt(String.valueOf(at(0, 0)), -1));
    }

    @Test
    public void foodReminderAsksOnDaysWithoutFoodAndItsActionsOpenTheSearchAndSettings() throws Exception {
        settings(new Intent(app, NotificationSettingActivity.class)).findViewById(R.id.foodRemToggle).performClick();
        runUntil(at(0, 21));
        // Food reminders are posted without a tag under id 10, at low priority.
        Notification food = posted(null, 10);
        assertEquals("Food Reminder", food.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You haven't logged any food today", text(food));
        assertEquals(Notification.PRIORITY_LOW, food.priority);
        // The first action opens food search with the AddFood action.
        Intent addFood = opens(food.actions[0].actionIntent);
        assertEquals(CalorieIntakeActivity.class.getName(), addFood.getComponent().getClassName());
        assertEquals("AddFood", addFood.getAction());
        notifications().cancelAll();

        fitPrefs().edit().putInt("fd_daily", 1).apply();
        runUntil(at(1, 12));
        // The midnight food cache alarm resets fd_daily to 0.
        assertEquals(0, fitPrefs().getInt("fd_daily", -1));
        fitPrefs().edit().putInt("fd_daily", 1).apply();
        // With food logged on day 1, the 21:00 reminder is not posted.
        runUntil(at(1, 21));
        assertNull(posted(null, 10));

        // The second action opens settings, which turns food off and cancels its alarm.
        settings(opens(food.actions[1].actionIntent));
        assertEquals(AppStrings.foodToggleOff, fitPrefs().getString("food_toggle", null));
        assertNull(alarm(FoodAlarmReceiver.class));
    }
}
