package hk.torratix.api;

/**
 * Reminder toggle values (MyFitBBPrefs water_toggle and food_toggle) and the texts shown with them.
 */
public class AppStrings {

    /** water_toggle: off (the default) and on. */
    public static final String waterToggleOff = "off";
    public static final String waterToggleOn = "on";

    /** food_toggle: on and off (the default). */
    public static final String foodToggleOn = "on";
    public static final String foodToggleOff = "off";

    public static final String waterReminderEnabledMessage = "Water reminders turned on";
    public static final String waterReminderDisabledMessage = "Water reminders turned off";
    public static final String foodReminderEnabledMessage = "Food reminders turned on";
    public static final String foodReminderDisabledMessage = "Food reminders turned off";
    public static final String selectCupMessage = "Please select a cup first";
}
