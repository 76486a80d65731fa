/*
 * Plain holder for one activity session: start and end times, a step count, a distance and a
 * label, with no logic of its own.
 */
package hk.torratix.model2;

public class ActivitySession {

    private long startTime;
    private long endTime;
    private int steps;
    /**
     * Distance is a boxed Float, so it stays null until set, while steps defaults to 0.
     */
    private Float distance;
    private String label;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
