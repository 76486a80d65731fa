package hk.torratix.api;

/**
 * The trackers of the consult summary charts (0 stands for all of them).
 */
public enum TrackerType {
    DIET(1),
    WATER(2),
    EXERCISE(3),
    WEIGHT(4);

    private final int value;

    TrackerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
