package hk.torratix.api;

/**
 * Keys and placeholders the consult screens share.
 */
public class ScreenKeys {

    /** MyConsultPrefs key of the display height in px (0 or missing: not measured yet). */
    public static final String heightKey = "dspHt";

    /** Stands for a field the server did not send. */
    public static final String emptyValue = "";
}
