package hk.torratix.api;

/**
 * Preference keys of the consult part.
 */
public class Keys {

    /** The display height in px, the same preference as ScreenKeys.heightKey. */
    public static final String DisplayHeight = ScreenKeys.heightKey;
}
