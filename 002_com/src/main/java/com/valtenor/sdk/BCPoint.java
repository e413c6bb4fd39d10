package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * This class represents a point on a Map.
 */
public class BCPoint implements Parcelable {
    private float x;
    public float getX() { return x; }
    public void setX(float value) { x = value; }

    private float y;
    public float getY() { return y; }
    public void setY(float value) { y = value; }

    /**
     * Initializes a BCPoint.
     * @param point The BCPoint to copy values from
     */
    public BCPoint(BCPoint point) {
        // Passing a null point throws NullPointerException.
        x = point.getX();
        y = point.getY();
    }

    /**
     * Initializes a BCPoint.
     * @param _x The x coord of the point
     * @param _y The y coord of the point
     */
    public BCPoint(float _x, float _y) {
        x = _x;
        y = _y;
    }

    /**
     * equals is not overridden, so two points with the same coordinates still compare unequal even
     * though their hash codes match.
     */
    public int hashCode() {
        return Objects.hashCode(x, y);
    }

    /* Parcelable stuff */
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the private Parcel constructor: x, then y.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(x);
        out.writeFloat(y);
    }

    public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
        public BCPoint createFromParcel(Parcel in) {
            return new BCPoint(in);
        }

        public BCPoint[] newArray(int size) {
            return new BCPoint[size];
        }
    };

    private BCPoint(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }
}
