package hk.torratix.api;

/**
 * A plan item's compliance, as the server stores it.
 */
public enum ComplianceStatus {
    COMPLIED(1),
    NOT_COMPLIED(0),
    NOT_MARKED(-1);

    private final int value;

    ComplianceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
