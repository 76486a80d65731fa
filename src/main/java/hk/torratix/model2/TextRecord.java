/*
 * Plain holder of four strings for one labelled value with its unit and status, with no logic.
 */
package hk.torratix.model2;

public class TextRecord {

    private String label;
    private String value;
    private String unit;
    /**
     * All four fields stay null until their setters are called.
     */
    private String status;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
