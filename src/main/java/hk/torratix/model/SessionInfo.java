/*
 * A Parcelable holder of eight strings, so that one card can travel between Android components in
 * an Intent or Bundle. writeToParcel flattens the fields into a Parcel, and the private Parcel
 * constructor reads them back in the same order. Callers build an instance with the empty
 * constructor and fill it through the setters.
 */
package hk.torratix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content card of the summary: notes holds the image URL, location the text, status the page
 * URL, description the tag, owner the tag URL, endTime the shares and startTime the views.
 */
public class SessionInfo implements Parcelable {

    private String notes;
    private String title;
    private String location;
    private String status;
    private String description;
    private String owner;
    private String endTime;
    private String startTime;

    /**
     * Leaves every field null until a setter fills it.
     */
    public SessionInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel holds no field
     * names, so changing the order on one side only would put each value into the wrong field. A
     * null written for any field is read back as null.
     */
    private SessionInfo(Parcel in) {
        notes = in.readString();
        title = in.readString();
        location = in.readString();
        status = in.readString();
        description = in.readString();
        owner = in.readString();
        endTime = in.readString();
        startTime = in.readString();
    }

    /**
     * The Parcelable contract requires this static field under the name CREATOR; the platform uses
     * it to rebuild instances from a Parcel and to make typed arrays.
     */
    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 states that the flattened content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same field order as the Parcel constructor.
        dest.writeString(notes);
        dest.writeString(title);
        dest.writeString(location);
        dest.writeString(status);
        dest.writeString(description);
        dest.writeString(owner);
        dest.writeString(endTime);
        dest.writeString(startTime);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
