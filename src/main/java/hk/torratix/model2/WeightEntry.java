/*
 * Holds one weight record: a label, a date kept as text, and weight and body-fat values.
 */
package hk.torratix.model2;

public class WeightEntry {

    private String label;
    private String date;
    /**
     * Weight and body fat are boxed Floats, so each stays null until set, and readers must handle
     * null.
     */
    private Float weight;
    private Float bodyFat;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Float getBodyFat() {
        return bodyFat;
    }

    public void setBodyFat(Float bodyFat) {
        this.bodyFat = bodyFat;
    }
}
