package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Target speeds are the speeds at which a client expects their users to move while interacting with a particular geofence.
 */
public class BCTargetSpeed implements Parcelable{

    /** The target speed's identifier. */
    public int id;

    /** The target speed name. */
    public String name;

    /** The display name. */
    public String displayName;

    /** The milliseconds. */
    public int milliseconds;

    /**
     * Instantiates a new BC target speed.
     */
    public BCTargetSpeed() {}

    /**
     * Instantiates an already created BCTargetSpeed
     *
     * @param in
     *            the Parcel holding the BCTargetSpeed
     */
    public BCTargetSpeed(Parcel in) {
        // Read order must match writeToParcel: id, name, displayName, milliseconds. Changing one
        // side alone misreads every later field.
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.milliseconds = in.readInt();
    }

    /**
     * Gets the target speed identifier.
     */
    public int getTargetSpeedID() {
        return id;
    }

    /**
     * Sets the target speed identifier.
     * @param id
     *            the new target speed identifier.
     */
    public void setTargetSpeedID(int id) {
        this.id = id;
    }

    /**
     * Gets the name of the target speed.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the target speed.
     *
     * @param name
     *            the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name.
     *
     * @param displayName
     *            the new display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the milliseconds.
     */
    public int getMilliseconds() {
        return milliseconds;
    }

    /**
     * Sets the milliseconds.
     *
     * @param milliseconds
     *            the new milliseconds
     */
    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * Enumerated type capturing known target speeds
     */
    public enum BCSpeed {
        /**
         * Numeric values run 1 to 5 from slowest to fastest; getValue exposes them, so changing a
         * number changes what callers receive for that speed.
         */
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5);

        public String mDisplayName;
        public int mValue;

        /**
         * Enum constructors are implicitly private; constants are fixed at those five.
         */
        BCSpeed(String displayName, int value){
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Gets the display name.
         * @return return the display name of the walk speed
         */
        public String getDisplayName(){
            return mDisplayName;
        }

        /**
         * Gets the value.
         * @return return The numeric value of the walk speed
         */
        public int getValue() {return mValue;}
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written with the same field order the Parcel constructor reads; null strings are written
        // as null and read back as null.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeInt(this.milliseconds);
    }

    /** The creator. */
    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator<BCTargetSpeed>() {

        @Override
        public BCTargetSpeed createFromParcel(Parcel ts) {
            return new BCTargetSpeed(ts);
        }

        @Override
        public BCTargetSpeed[] newArray(int size) {
            return new BCTargetSpeed[size];
        }

    };
    //endregion
}
