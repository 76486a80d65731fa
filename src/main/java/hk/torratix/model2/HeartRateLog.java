/*
 * Holds one heart-rate value with its time and source, printable for logging.
 */
package hk.torratix.model2;

import hk.torratix.api.UnitType;
import hk.torratix.utils.DateTimeUtils;

public class HeartRateLog {

    private long time;
    private Float bpm;
    private UnitType source;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Float getBpm() {
        return bpm;
    }

    public void setBpm(Float bpm) {
        this.bpm = bpm;
    }

    public void setSource(UnitType source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Only the time and bpm appear in the text, with " bpm" appended. The source is left out,
        // and an unset bpm prints as null.
        return "\n{ " + DateTimeUtils.formatMillis(time, "yyyy.MM.dd HH:mm:ss") + " \t " + bpm  + " bpm } ";
    }
}
