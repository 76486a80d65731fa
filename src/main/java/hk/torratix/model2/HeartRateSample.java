/*
 * Holds one timestamped heart-rate value and its source; toString prints the formatted time and
 * the raw bpm.
 */
package hk.torratix.model2;

import hk.torratix.api.UnitType;
import hk.torratix.utils.DateTimeUtils;

public class HeartRateSample {

    private long time;
    private Float bpm;
    private UnitType source;


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * bpm is a boxed Float, so a sample whose value was never set prints "null" in toString.
     */
    public void setBpm(Float bpm) {
        this.bpm = bpm;
    }

    public void setSource(UnitType source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "\n{ " + DateTimeUtils.formatMillis(time, "yyyy.MM.dd HH:mm:ss") + " \t " + bpm  + " }";
    }
}
