/*
 * Holds one reading from a beacon, and carries it between Android components as a Parcelable: a
 * measurement type, the wall-clock time it was taken and its values as strings. The value
 * constructor stamps the current time. The Parcel constructor and writeToParcel move the same
 * three fields in the same order. getMeasurementTypeByValue turns an integer code back into a
 * type. Each getter reads its field inside a synchronized block on that field's own lock object.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The BCMeasurement class represents a measurement of a particular type
 * performed by a beacon.
 */
public class BCMeasurement implements Parcelable {
    public static final String TAG = "BCMeasurement";

    /**
     * Android calls createFromParcel to rebuild a measurement through the Parcel constructor;
     * newArray only allocates an array whose slots are all null.
     */
    public static final Creator<BCMeasurement> CREATOR = new Creator<BCMeasurement>() {
        @Override
        public BCMeasurement createFromParcel(Parcel in) {
            return new BCMeasurement(in);
        }

        @Override
        public BCMeasurement[] newArray(int size) {
            return new BCMeasurement[size];
        }
    };
    public BCBeacon.BCMeasurementType mMeasurementType;
    /**
     * Each field has its own lock object, so getters for different fields never wait on one
     * another.
     */
    public Object mMeasurementTypeLock = new Object();
    public long mMeasuredAt;
    public Object mMeasuredAtLock = new Object();
    public String[] mValues;
    public Object mValuesLock = new Object();

    public BCMeasurement(BCBeacon.BCMeasurementType measurementType, String[] values) {
        mMeasurementType = measurementType;
        // The timestamp is milliseconds since the epoch at construction, not a time supplied by
        // the caller.
        mMeasuredAt = System.currentTimeMillis();
        mValues = values;
    }

    /**
     * Compares the code against each type's getValue() in a fixed order and returns the first
     * match, or null when none of the ten types carries that code.
     */
    public static BCBeacon.BCMeasurementType getMeasurementTypeByValue(int value) {
        if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPS.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPS;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_STATE.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_STATE;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_DIAG.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_DIAG;
        } else if (value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPSTRACK.getValue()) {
            return BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPSTRACK;
        } else {
            return null;
        }
    }

    public BCMeasurement(Parcel in) {
        // Reads in the order writeToParcel writes: type, timestamp, values; changing one side
        // without the other misreads the parcel.
        mMeasurementType = (BCBeacon.BCMeasurementType)in.readSerializable();
        mMeasuredAt = in.readLong();
        mValues = in.createStringArray();
    }


    /**
     * Gets the type of this measurement
     */
    public BCBeacon.BCMeasurementType getMeasurementType() {
        synchronized (mMeasurementTypeLock) {
            return mMeasurementType;
        }
    }

    /**
     * Gets the timestamp at which this measurement was observed
     */
    public long getMeasuredAt() {
        synchronized (mMeasuredAtLock) {
            return mMeasuredAt;
        }
    }

    /**
     * Gets the value of this measurement
     */
    public String[] getValues() {
        synchronized (mValuesLock) {
            return mValues;
        }
    }

    /**
     * Returns true if this measurement is equals to the specified object
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BCMeasurement.class != o.getClass()) return false;

        BCMeasurement that = (BCMeasurement) o;

        // Types are compared by reference and the values array element by element, with two null
        // arrays counting as equal, so measurements taken at different milliseconds are never
        // equal.
        if (mMeasurementType != that.mMeasurementType) return false;
        if (mMeasuredAt != that.mMeasuredAt) return false;

        if (!Arrays.equals(mValues, that.mValues)) return false;
        return true;
    }

    /**
     * Returns the hash code for this measurement
     */
    @Override
    public int hashCode() {
        int result = mMeasurementType.hashCode();
        // The cast keeps only the low 32 bits of the timestamp, so times 2^32 ms apart add the
        // same amount here; equals still tells them apart.
        result = 31 * result + (int) mMeasuredAt;
        result = 31 * result + Arrays.hashCode(mValues);
        return result;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mMeasurementType);
        dest.writeLong(mMeasuredAt);
        dest.writeStringArray(mValues);
    }
}
