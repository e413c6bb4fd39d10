/*
 * Describes a beacon region by proximity UUID, optional major and minor, and an identifier, with
 * notify flags and a cache time, and passes between components as a Parcelable. Equality and hash
 * use only the identifier, major and minor. Regions that differ just in UUID, flags or cache time
 * therefore count as the same key, for example in the monitor's region map. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

class BCBeaconRegion implements Parcelable {

    private String regionIdentifier;

    public String getIdentifier() {
        return regionIdentifier;
    }

    private String proximityUUID;

    public String getProximityUUIDString() {
        return proximityUUID;
    }

    private Integer major;

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer value) {
        major = value;
    }

    private Integer minor;

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer value) {
        minor = value;
    }

    private Date cachedAt;

    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date value) {
        cachedAt = value;
    }

    private boolean notifyOnEntry;

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public void setNotifyOnEntry(boolean value) {
        notifyOnEntry = value;
    }

    private boolean notifyOnExit;

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public void setNotifyOnExit(boolean value) {
        notifyOnExit = value;
    }

    private boolean notifyEntryStateOnDisplay;

    public boolean getNotifyEntryStateOnDisplay() {
        return notifyEntryStateOnDisplay;
    }

    public void setNotifyEntryStateOnDisplay(boolean value) {
        notifyEntryStateOnDisplay = value;
    }

    /**
     * Leaves major and minor null.
     */
    public BCBeaconRegion(String _proximityUUIDString, String _identifier) {
        proximityUUID = _proximityUUIDString;
        regionIdentifier = _identifier;
    }

    /**
     * Leaves minor null, so equality requires the other region's minor to be null too.
     */
    public BCBeaconRegion(String _proximityUUIDString, Integer _major, String _identifier) {
        proximityUUID = _proximityUUIDString;
        major = _major;
        regionIdentifier = _identifier;
    }

    public BCBeaconRegion(String _proximityUUIDString, Integer _major, Integer _minor, String _identifier) {
        proximityUUID = _proximityUUIDString;
        major = _major;
        minor = _minor;
        regionIdentifier = _identifier;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and non-region arguments return false, since instanceof is false for null.
        if (!(obj instanceof BCBeaconRegion)) {
            return false;
        }

        BCBeaconRegion region = (BCBeaconRegion) obj;

        return (Objects.equal(regionIdentifier, region.getIdentifier())
                && Objects.equal(major, region.getMajor())
                && Objects.equal(minor, region.getMinor()));
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal regions get equal hashes.
        return Objects.hashCode(regionIdentifier, major, minor);
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regionIdentifier);
        dest.writeString(proximityUUID);
        // writeValue records the value's type, so a null major or minor survives the round trip.
        dest.writeValue(major);
        dest.writeValue(minor);
        // -1 marks a missing cachedAt so the reader stays aligned
        dest.writeLong(cachedAt != null ? cachedAt.getTime() : -1L);
        // Booleans are written as 1 or 0 and read back as true only for 1.
        dest.writeInt(notifyOnEntry ? 1 : 0);
        dest.writeInt(notifyOnExit ? 1 : 0);
        dest.writeInt(notifyEntryStateOnDisplay ? 1 : 0);
    }

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR
            = new Parcelable.Creator<BCBeaconRegion>() {

        @Override
        public BCBeaconRegion createFromParcel(Parcel in) {
            return new BCBeaconRegion(in);
        }

        @Override
        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    private BCBeaconRegion(Parcel in) {
        regionIdentifier = in.readString();
        proximityUUID = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        long cachedAtTime = in.readLong();
        cachedAt = cachedAtTime != -1L ? new Date(cachedAtTime) : null;
        notifyOnEntry = in.readInt() == 1;
        notifyOnExit = in.readInt() == 1;
        notifyEntryStateOnDisplay = in.readInt() == 1;
    }
}
