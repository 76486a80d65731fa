/*
 * Tracker-screen analytics events, each pairing a snake_case id, returned by getValue, with a
 * readable label, returned by getLabel, for heart rate, height, weight, water and profile actions.
 */
package hk.torratix.api;

/**
 * Analytics events of the tracker screens: an id and a readable label.
 */
public enum EventName {
    HEART_START("heart_start", "Heart Rate Start"),
    HEART_SAVE("heart_save", "Heart Rate Save"),
    HEIGHT_LOGGER("height_logger", "Height Logged"),
    WEIGHT_LOGGER("weight_logger", "Weight Logged"),
    WATER_LOGGER("water_logger", "Water Logged"),
    PROFILE_SAVE("profile_save", "Profile Saved");

    private final String value;
    private final String label;

    EventName(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
