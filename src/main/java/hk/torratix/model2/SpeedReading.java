/*
 * Holds one timestamped speed value with the UnitType it is measured in, printed with that unit's
 * symbol.
 */
package hk.torratix.model2;

import hk.torratix.api.UnitType;
import hk.torratix.utils.DateTimeUtils;

public class SpeedReading {

    private long time;
    private Float speed;
    private UnitType source;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public void setSource(UnitType source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // source must be set before printing, or getSymbol throws NullPointerException; an unset
        // speed prints as null.
        return "\n{ " + DateTimeUtils.formatMillis(time, "yyyy.MM.dd HH:mm:ss") + " \t " + speed  + " " + source.getSymbol() + " } ";
    }
}
