/*
 * Mutable holder of the profile values that FitnessApiClient.uploadProfile turns into its JSON
 * body, each getter's value going under the key of the same name. Text and Double fields start
 * null and are then left out of that body; the two int targets start at 0 and are always sent.
 */
package hk.torratix.profile2;

/**
 * Representation of the user's profile.
 */
public class UserProfile {

    private String email;
    private String name;
    /**
     * Height and weight are boxed Doubles, so an unknown value can stay null instead of 0.
     */
    private Double heightCm;
    private Double weightKg;
    private String birthDate;
    private String gender;
    private String goal;
    private int waterTargetDaily;

    public int getWaterTargetDaily() {
        return waterTargetDaily;
    }

    public void setWaterTargetDaily(int waterTargetDaily) {
        this.waterTargetDaily = waterTargetDaily;
    }

    public int getStepTargetDaily() {
        return stepTargetDaily;
    }

    public void setStepTargetDaily(int stepTargetDaily) {
        this.stepTargetDaily = stepTargetDaily;
    }

    /**
     * Declared between the accessors but an ordinary field like the rest, 0 until set.
     */
    private int stepTargetDaily;
    /**
     * Sent as "gcmId" in the profile upload; null leaves the key out.
     */
    private String gcmId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getHeightCm() {
        return heightCm;
    }

    public void setHeightCm(Double heightCm) {
        this.heightCm = heightCm;
    }

    public Double getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(Double weightKg) {
        this.weightKg = weightKg;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }
}
