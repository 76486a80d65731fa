package hk.torratix.model;

import java.util.List;

/**
 * A day of water logs: title holds the date, subtitle the amount drunk, key the percent of the
 * target and options the day's logs.
 */
public class Group {

    private String title;
    private String subtitle;
    private String key;
    private List<Option> options;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
