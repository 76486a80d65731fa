package hk.torratix.api;

/**
 * What a summary card's button does: the server's action_type.
 */
public enum PageMode {
    EXPAND(1),
    NEW_PAGE(2);

    private final int value;

    PageMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
