package hk.torratix.api;

/**
 * Meals, with the ids Google Fit uses for its meal type field.
 */
public enum MealType {
    BREAKFAST(1, "Breakfast"),
    LUNCH(2, "Lunch"),
    DINNER(3, "Dinner"),
    SNACKS(4, "Snacks");

    private final int value;
    private final String label;

    MealType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /** The label of a meal id, or null for an unknown id. */
    public static String labelForId(int id) {
        for (MealType type : values()) {
            if (type.value == id) {
                return type.label;
            }
        }
        return null;
    }

    /** The id of a meal label, or 0 for an unknown label. */
    public static int idForLabel(String label) {
        for (MealType type : values()) {
            if (type.label.equals(label)) {
                return type.value;
            }
        }
        return 0;
    }
}
