package hk.torratix.api;

/**
 * Units of the values the app reads and shows, each with the symbol printed after a value.
 */
public enum UnitType {
    KG("kg"),
    CM("cm"),
    KG_PM2("kg/m\u00B2"),
    BPM("bpm"),
    ML("ml"),
    KCAL("kcal");

    private final String symbol;

    UnitType(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
