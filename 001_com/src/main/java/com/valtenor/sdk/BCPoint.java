package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 2D point on a map. Coordinates are boxed Doubles, so they may be null.
 */
public class BCPoint implements Parcelable {
	public Double x;
	public Double y;

	/**
	 * BCPoint constructor.
	 */
	public BCPoint() {
		x = 0.0D;
		y = 0.0D;
	}

	/**
	 * BCPoint constructor.
	 * @param p The BCPoint.
	 */
	public BCPoint(final BCPoint p) {
		// p must not be null. The Double references are shared, which is harmless because Double
		// is immutable.
		x = p.getX();
		y = p.getY();
	}

	/**
	 * BCPoint constructor.
	 * @param pointX x-axis.
	 * @param pointY y-axis.
	 */
	public BCPoint(final Double pointX, final Double pointY) {
		this.x = pointX;
		this.y = pointY;
	}

	/**
	 * Get x (x-axis).
	 * @return x x value
	 */
	public Double getX() {
		return x;
	}

	/**
	 * Sets x value.
	 * @param x x value on the position of the point on a map.
	 */
	public void setX(Double x) {
		this.x = x;
	}

	/**
	 * Get y (y-axis).
	 * @return y y value
	 */
	public Double getY() {
		return y;
	}

	/**
	 * Sets y value.
	 * @param y y value on the position of the point on a map.
	 */
	public void setY(Double y) {
		this.y = y;
	}

	public BCPoint(Parcel in) {
		// The read order must match writeToParcel: x, then y.
		x = in.readDouble();
		y = in.readDouble();
	}

	/**
	 * Duplicates a BCPoint.
	 * @return the duplicated BC point.
	 */
	public BCPoint copy() {
		return new BCPoint(x, y);
	}

	/**
	 * Sets x and y values.
	 * @param newX x value
	 * @param newY y value
	 */
	public void set(Double newX, Double newY) {
		x = newX;
		y = newY;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;

		// A null coordinate hashes as 0, in line with the null handling in equals.
		result = prime * result + (x == null ? 0 : x.hashCode());
		result = prime * result + (y == null ? 0 : y.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (BCPoint.class != obj.getClass()) {
			return false;
		}

		BCPoint other = (BCPoint) obj;
		if (x == null) {
			if (other.x != null) {
				return false;
			}
		}
		else {
			if (!x.equals(other.x)) {
				return false;
			}
		}
		if (y == null) {
			if (other.y != null) {
				return false;
			}
		}
		else {
			if (!y.equals(other.y)) {
				return false;
			}
		}
		return true;
	}

	public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
		public BCPoint createFromParcel(Parcel in) {
			return new BCPoint(in);
		}

		@Override
		public BCPoint[] newArray(int size) {
			return new BCPoint[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Unboxing means x and y must be non-null when writing.
		dest.writeDouble(x);
		dest.writeDouble(y);
	}
}
