package hk.torratix.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary cards the app shows: the server's widget_type.
 */
public enum CardType {
    TIP(1),
    DID_YOU_KNOW(2),
    FUN_FACT(3),
    DEAL(4);

    private final int value;

    CardType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static List<Integer> valueList() {
        List<Integer> list = new ArrayList<>();
        for (CardType type : values()) {
            list.add(type.value);
        }
        return list;
    }

    /** The card of a widget type, or null for an unknown one. */
    public static CardType fromValue(int value) {
        for (CardType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
