/*
 * Holds one exercise's details as plain fields with getters and setters, with no validation or
 * derived values.
 */
package hk.torratix.model;

/**
 * One exercise of a plan.
 */
public class OrderDetails {

    /**
     * Boxed, so it is null until setId is called.
     */
    private Long id;
    private String name;
    private String description;
    /**
     * Duration, reps, sets, rest time and calories burnt are kept as text exactly as set, with no
     * numeric parsing.
     */
    private String duration;
    private String reps;
    private String sets;
    /**
     * Defaults to 0 when never set.
     */
    private int compliance;
    private String restTime;
    /**
     * Stored as given and defaults to 0 when never set.
     */
    private int restIcon;
    private String calBurnt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getReps() {
        return reps;
    }

    public void setReps(String reps) {
        this.reps = reps;
    }

    public String getSets() {
        return sets;
    }

    public void setSets(String sets) {
        this.sets = sets;
    }

    public int getCompliance() {
        return compliance;
    }

    public void setCompliance(int compliance) {
        this.compliance = compliance;
    }

    public String getRestTime() {
        return restTime;
    }

    public void setRestTime(String restTime) {
        this.restTime = restTime;
    }

    public int getRestIcon() {
        return restIcon;
    }

    public void setRestIcon(int restIcon) {
        this.restIcon = restIcon;
    }

    /**
     * Returns null until setCalBurnt is called, like every String field here.
     */
    public String getCalBurnt() {
        return calBurnt;
    }

    public void setCalBurnt(String calBurnt) {
        this.calBurnt = calBurnt;
    }
}
