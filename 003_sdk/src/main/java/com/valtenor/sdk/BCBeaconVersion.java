/*
 * Parcelable data holder for one version of a beacon's settings: IDs, major and minor, loudness,
 * speed, power, firmware, region, mode and timestamps. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, because the parcel carries no field names.
 * Nullable Integers go through writeValue so that null survives the trip. Dates are flattened to
 * epoch milliseconds, or null. Android rebuilds instances through CREATOR.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings("unused")
public class BCBeaconVersion implements Parcelable {

    private String beaconID;

    private Integer version;

    private String proximityUUID;

    private Integer major;

    private Integer minor;

    private BCBeaconLoudness beaconLoudness;

    private BCTargetSpeed targetSpeed;

    private Integer measuredPowerAt1Meter;

    private String firmwareVersion;

    private BCBeaconRegion beaconRegion;

    private BCBeaconMode beaconMode;

    private Date createdAt;

    private Date confirmedAt;

    private Integer privacyDuration;

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    public void setBeaconRegion(BCBeaconRegion beaconRegion) {
        this.beaconRegion = beaconRegion;
    }

    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    public void setBeaconMode(BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public Integer getPrivacyDuration() {
        return privacyDuration;
    }

    public void setPrivacyDuration(Integer privacyDuration) {
        this.privacyDuration = privacyDuration;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void serMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This sequence is the wire format; any added, removed or reordered field must change the
        // constructor at the same position.
        out.writeString(beaconID);
        // writeValue tags the type and allows null, unlike writeInt, so a missing version reads
        // back as null, not 0.
        out.writeValue(version);
        out.writeString(proximityUUID);
        out.writeValue(major);
        out.writeValue(minor);
        // writeParcelable records the class name and handles null, which is why the constructor
        // reads these back with the matching class loader.
        out.writeParcelable(beaconLoudness, flags);
        out.writeParcelable(targetSpeed, flags);
        out.writeValue(measuredPowerAt1Meter);
        out.writeString(firmwareVersion);
        out.writeParcelable(beaconRegion, flags);
        out.writeParcelable(beaconMode, flags);
        // A Date is written as its Long millisecond value, or null when unset; the constructor
        // turns a non-null Long back into a Date.
        out.writeValue((createdAt == null)? null : createdAt.getTime());
        out.writeValue((confirmedAt == null)? null : confirmedAt.getTime());
        out.writeValue(privacyDuration);
    }

    /**
     * Android looks up this static field by name to recreate objects from a parcel.
     */
    public static final Parcelable.Creator<BCBeaconVersion> CREATOR = new Parcelable.Creator<BCBeaconVersion>() {
        public BCBeaconVersion createFromParcel(Parcel in) {
            return new BCBeaconVersion(in);
        }

        // Gives Android a typed array of the requested size when it unparcels arrays of this type.
        public BCBeaconVersion[] newArray(int size) {
            return new BCBeaconVersion[size];
        }
    };

    /**
     * Private, so instances come from a parcel only through CREATOR.
     */
    private BCBeaconVersion(Parcel in) {
        beaconID = in.readString();
        // The cast holds because writeValue wrote either an Integer or null at this position.
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        proximityUUID = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());

        // The first timestamp is createdAt and the second is confirmedAt, matching the write
        // order; a null timestamp leaves that Date field null.
        Long timeStamp = (Long) in.readValue(Long.class.getClassLoader());

        if (timeStamp != null)
            createdAt = new Date(timeStamp);

        timeStamp = (Long)in.readValue(Long.class.getClassLoader());

        if (timeStamp != null)
            confirmedAt = new Date(timeStamp);

        // Read last, since privacyDuration is the final value written.
        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
    }

}
