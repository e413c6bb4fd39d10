/*
 * Holds one loudness option for a beacon: an id, a name, a display name, a level number and the
 * measured power at one meter, all public fields with plain getters and setters. It is Parcelable,
 * so the Parcel constructor and writeToParcel must handle the same fields in the same order. The
 * nested BCLoudness enum pairs display names with level values; the class itself neither reads nor
 * writes it.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object describing beacon loudness.
 */
public class BCBeaconLoudness implements Parcelable {

    /**
     * Enumeration of options associated with named loudness levels.
     */
    public enum BCLoudness {

        /**
         * Values rise from 1 for Whisper to 5 for Scream; getValue returns that number and
         * getDisplayName the label.
         */
        BC_LOUDNESS_WHISPER("Whisper", 1),
        BC_LOUDNESS_MUTTER("Mutter", 2),
        BC_LOUDNESS_TALK("Talk", 3),
        BC_LOUDNESS_SHOUT("Shout", 4),
        BC_LOUDNESS_SCREAM("Scream", 5);

        public String mDisplayName;
        public int mValue;

        BCLoudness(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Beacon loudness ID.
     */
    public int id;

    /**
     * Beacon loudness name.
     */
    public String name;

    /**
     * Beacon loudness display name.
     */
    public String displayName;

    /**
     * Beacon loudness level number.
     */
    public int level;

    /**
     * Measured power value at 1 meter.
     */
    public int measuredPowerAt1Meter;

    /**
     * Class constructor.
     */
    public BCBeaconLoudness() {
    }

    // PARCELABLE

    public BCBeaconLoudness(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them (int, string, string, int,
        // int); changing the order on either side shifts every following value.
        id = in.readInt();
        name = in.readString();
        displayName = in.readString();
        level = in.readInt();
        measuredPowerAt1Meter = in.readInt();
    }

    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = new Parcelable.Creator<BCBeaconLoudness>() {
        public BCBeaconLoudness createFromParcel(Parcel in) {
            return new BCBeaconLoudness(in);
        }

        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(displayName);
        out.writeInt(level);
        out.writeInt(measuredPowerAt1Meter);
    }

    // PARCELABLE

    public int getBeaconLoudnessID() {
        // The ID lives in the public field id, so this getter and direct field access always see
        // the same value.
        return id;
    }

    public void setBeaconLoudnessID(int beaconLoudnessID) {
        this.id = beaconLoudnessID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void setMeasuredPowerAt1Meter(int measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

}
