/*
 * Holds a map point's id, its map's id, its coordinates and its last change time, and writes them
 * to a Parcel and reads them back in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * Represents a map point
 * 
 */
public class BCMapPoint implements Parcelable {

	private String id;
	public  String getMapPointID() { return id; }
	public  void setMapPointID(String _id) { id = _id; }
	
	private String mapID;
	public String getMapID() { return mapID; }
	public void setMapID(String _mapID) { mapID = _mapID; }
	
	private BCPoint point;
	public BCPoint getPoint() { return point; }
	public void setPoint(BCPoint _point) { point = _point; }
	
	private Date modifiedAt;
	public Date getModifiedAt() { return modifiedAt; }
	public void setModifiedAt(Date date) { modifiedAt = date; }
	
	/**
	 * Leaves every field null. BCMicroLocation's averaging sets the map id and point afterwards.
	 */
	public BCMapPoint() { }
	
	@Override
	public int hashCode(){
	  // Hashes only the id, so points with equal ids share a hash code.
	  return Objects.hashCode(id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id); 
		dest.writeString(mapID); 
		// The point writes itself, and the Parcel constructor reads it back with BCPoint's class
		// loader.
		dest.writeParcelable(point, flags);
		// A flag byte records whether modifiedAt is present before its long.
		dest.writeByte((byte) (modifiedAt != null ? 1 : 0));
		if (modifiedAt != null) { dest.writeLong(modifiedAt.getTime()); }
	}
	
	public static final Parcelable.Creator<BCMapPoint> CREATOR
    	= new Parcelable.Creator<BCMapPoint>() {
		public BCMapPoint createFromParcel(Parcel in) {
			return new BCMapPoint(in);
		}
	
		public BCMapPoint[] newArray(int size) {
			return new BCMapPoint[size];
		}
	};
	
	private BCMapPoint(Parcel in) {
		
		id = in.readString();
		mapID = in.readString();
		point = in.readParcelable(BCPoint.class.getClassLoader());
		// The long is read only when the flag byte is non-zero, matching writeToParcel. Otherwise
		// modifiedAt stays null.
		if (in.readByte() != 0) { modifiedAt = new Date(in.readLong()); }
	}
}
