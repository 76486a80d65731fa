package hk.torratix.model;

/**
 * One food option of a meal.
 */
public class Label {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
