/*
 * Carries one version of a beacon's configuration (identity, proximity UUID, major and minor,
 * loudness, speed, power, firmware, region, mode, Eddystone settings and timestamps) and lets
 * Android pass it between components as a Parcel. writeToParcel and the Parcel constructor must
 * visit the fields in the same order, because the Parcel stores no field names. CREATOR hands the
 * constructor to the framework. Nullable Integer and Date fields survive the round trip, and
 * proximityUUID comes back upper-cased.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Representation of a version of a BCBeacon device.
 */
public class BCBeaconVersion implements Parcelable {

    public String beaconID;
    public Integer version;
    public String proximityUUID;
    public Integer major;
    public Integer minor;
    public BCBeaconLoudness beaconLoudness;
    public BCTargetSpeed targetSpeed;
    public Integer measuredPowerAt1Meter;
    public String firmwareVersion;
    public BCBeaconRegion beaconRegion;
    public BCBeaconMode beaconMode;
    public Date createdAt;
    public Date confirmedAt;
    public Integer privacyDuration;
    public BCEddystone eddystone;

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(final String beaconID) {
        this.beaconID = beaconID;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(final Integer version) {
        this.version = version;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(final String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    /**
     * Locale.US keeps the case mapping independent of the device locale; a Turkish default locale,
     * for instance, would otherwise turn "i" into a dotted capital. Example: "ab12-cd" becomes
     * "AB12-CD", and null stays null.
     */
    public void setProximityUUIDUpperCase() {
        if (this.proximityUUID != null) {
            this.proximityUUID = this.proximityUUID.toUpperCase(Locale.US);
        }
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(final Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(final Integer minor) {
        this.minor = minor;
    }

    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    public void setBeaconLoudness(final BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(final BCTargetSpeed targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    public void setBeaconRegion(final BCBeaconRegion beaconRegion) {
        this.beaconRegion = beaconRegion;
    }

    public BCBeaconMode getBeaconMode() {
        return this.beaconMode;
    }

    public void setBeaconMode(final BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    public BCEddystone getEddystone() {
        return this.eddystone;
    }

    public void setEddystone(final BCEddystone eddystone) {
        this.eddystone = eddystone;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(final Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public Integer getPrivacyDuration() {
        return privacyDuration;
    }

    public void setPrivacyDuration(final Integer privacyDuration) {
        this.privacyDuration = privacyDuration;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void serMeasuredPowerAt1Meter(final Integer measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    /**
     * Required by the Parcelable contract. The framework calls createFromParcel to rebuild an
     * instance and newArray when unparcelling arrays of this type.
     */
    public static final Parcelable.Creator<BCBeaconVersion> CREATOR = new Parcelable.Creator<BCBeaconVersion>() {
        @Override
        public BCBeaconVersion createFromParcel(final Parcel in) {
            return new BCBeaconVersion(in);
        }

        @Override
        public BCBeaconVersion[] newArray(final int size) {
            return new BCBeaconVersion[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side would shift every later read onto the wrong data.
     */
    public BCBeaconVersion(final Parcel in) {
        this.beaconID = in.readString();
        // readValue returns null when null was written, so a missing version stays null rather
        // than becoming 0.
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        this.proximityUUID = in.readString();
        // The UUID is normalised on every unparcel, so a lower-case value set before parcelling
        // comes back upper-cased.
        setProximityUUIDUpperCase();
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        // Each nested Parcelable is read with its own class's loader so the framework can find
        // that type's CREATOR.
        this.beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        this.targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        this.measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        this.firmwareVersion = in.readString();
        this.beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        this.beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        this.eddystone = in.readParcelable(BCEddystone.class.getClassLoader());
        // Timestamps travel as nullable Long milliseconds. A null value leaves the field null;
        // otherwise, for example, 1000 becomes new Date(1000).
        final Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCreatedAt != null) {
            this.createdAt = new Date(tmpCreatedAt);
        }
        final Long tmpConfirmedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpConfirmedAt != null) {
            this.confirmedAt = new Date(tmpConfirmedAt);
        }
        this.privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(beaconID);
        dest.writeValue(version);
        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeParcelable(beaconLoudness, flags);
        dest.writeParcelable(targetSpeed, flags);
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        dest.writeParcelable(beaconRegion, flags);
        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(eddystone, flags);
        // writeValue(null) writes a null marker that readValue turns back into null, which the
        // null check in the constructor relies on.
        if (createdAt == null) {
            dest.writeValue(null);
        } else {
            dest.writeValue(createdAt.getTime());
        }
        if (confirmedAt == null) {
            dest.writeValue(null);
        } else {
            dest.writeValue(confirmedAt.getTime());
        }
        dest.writeValue(privacyDuration);
    }

}
