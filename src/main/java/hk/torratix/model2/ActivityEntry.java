/*
 * Holds one timestamped activity record with a numeric type, a UnitType, and a display name and
 * unit, and renders itself for logging.
 */
package hk.torratix.model2;

import hk.torratix.api.UnitType;
import hk.torratix.utils.DateTimeUtils;

public class ActivityEntry {

    private long time;
    private int type;
    private UnitType activity;
    private String name;
    private String unit;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setActivity(UnitType activity) {
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Prints the time with a fixed date pattern, the type and the activity's symbol, leaving
        // out name and unit; activity must be set first, or getSymbol throws NullPointerException.
        return "\n{ " + DateTimeUtils.formatMillis(time, "yyyy.MM.dd HH:mm:ss") + " \t " + type  + " " + activity.getSymbol() + " } ";
    }
}
