/*
 * Describes one time interval with a count and an average, and prints both ends of the interval
 * using a date pattern the caller supplies.
 */
package hk.torratix.model2;

import hk.torratix.utils.DateTimeUtils;

public class IntervalRecord {

    private long startTime;
    private long endTime;
    private int count;
    /**
     * toString uses this pattern for both the start and end times, so it must be set before the
     * record is printed.
     */
    private String format;
    private Float average;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Float getAverage() {
        return average;
    }

    public void setAverage(Float average) {
        this.average = average;
    }

    @Override
    public String toString() {
        // The count follows the range; for example, count 12 ends the text with "12 } ". The
        // average is not printed.
        return "\n{ " + DateTimeUtils.formatMillis(startTime, format) + " - " + DateTimeUtils.formatMillis(endTime, format) + "\t \t" + count  + " } ";
    }
}
