/*
 * Holds one timestamped numeric reading with its UnitType source, printed with the source's
 * symbol.
 */
package hk.torratix.model2;

import hk.torratix.api.UnitType;
import hk.torratix.utils.DateTimeUtils;

public class MetricReading {

    private long time;
    private Float value;
    private UnitType source;

    public void setTime(long time) {
        this.time = time;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public void setSource(UnitType source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Needs source set, or getSymbol throws NullPointerException; unlike the other readings,
        // the text ends with an extra newline.
        return "\n{ " + DateTimeUtils.formatMillis(time, "yyyy.MM.dd HH:mm:ss") + " \t " + value  + " " + source.getSymbol() + " } \n";
    }
}
