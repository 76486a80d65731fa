/*
 * Plain settings bean for one reminder: display text and links, an ordering value, a count limit
 * and an hour range, with no logic or checks of its own.
 */
package hk.torratix.model2;

public class ReminderSettings {

    private String title;
    private String subtitle;
    private String iconUrl;
    private String linkUrl;
    /**
     * The int fields default to 0 when not set, so a reminder built without them has sortOrder,
     * maxCount, startHour and endHour all 0.
     */
    private int sortOrder;
    private int maxCount;
    private String label;
    private String note;
    /**
     * Nothing here checks that the hours fall within a day or that startHour comes before endHour;
     * any int is accepted.
     */
    private int startHour;
    private int endHour;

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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }
}
