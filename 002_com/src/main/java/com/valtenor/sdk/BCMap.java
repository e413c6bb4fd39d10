/*
 * Holds a map's id, name, site, resource, creation details and point count, and moves them between
 * Android components as a Parcelable. Its identity rests on the map id alone.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * Represents a map 
 * 
 */
public class BCMap implements Parcelable {

	private String id;
	public  String getMapID() { return id; }
	public  void setMapID(String _id) { id = _id; }
	
	private String name;
	public String getName() { return name; }
	public void setName(String _name) { name = _name; }
	
	private String siteID;
	public String getSiteID() { return siteID; }
	public void setSiteID(String _siteID) { siteID = _siteID; }
	
	private BCResource mapResource;
	public BCResource getMapResource() { return mapResource; }
	public void setMapResource(BCResource _mapResource) { mapResource = _mapResource; }
	
	private Date createdAt;
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date _createdAt) { createdAt = _createdAt; }
	
	private String createdBy;
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String _createdBy) { createdBy = _createdBy; }
	
	private int mapPointCount;
	public int getMapPointCount() { return mapPointCount; }
	public void setMapPointCount(int _mapPointCount) { mapPointCount = _mapPointCount; }
	
	@Override	
	public boolean equals(final Object other){
		
		// Equality uses only the id. Two maps with the same id are equal even if their names or
		// point counts differ, and two maps with null ids are equal too.
		if (!(other instanceof BCMap)) { return false; }
		BCMap bcOther = (BCMap)other; 
		
		return Objects.equal(id, bcOther.getMapID());
	}
	
	@Override
	public int hashCode(){
	  // Hashes only the id, consistent with equals.
	  return Objects.hashCode(id);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id); 
		dest.writeString(name); 
		dest.writeString(siteID); 
		// The resource writes itself, and the Parcel constructor reads it back with BCResource's
		// class loader.
		dest.writeParcelable(mapResource, flags);
		// A null createdAt is written as Long.MIN_VALUE, so a long is always written.
		// Parcel order must match the constructor below exactly.
		dest.writeLong(createdAt != null ? createdAt.getTime() : Long.MIN_VALUE);
		dest.writeString(createdBy); 
		dest.writeInt(mapPointCount);
	}
	
	public static final Parcelable.Creator<BCMap> CREATOR
    	= new Parcelable.Creator<BCMap>() {
		public BCMap createFromParcel(Parcel in) {
			return new BCMap(in);
		}
	
		public BCMap[] newArray(int size) {
			return new BCMap[size];
		}
	};
	
	/**
	 * Private, so a Parcel is turned into a map only through CREATOR.
	 */
	private BCMap(Parcel in) {
		
		id = in.readString();
		name = in.readString();
		siteID = in.readString();
		mapResource = in.readParcelable(BCResource.class.getClassLoader());	
		// A long is always read here; Long.MIN_VALUE stands for a null date.
		long createdAtTime = in.readLong();
		createdAt = createdAtTime != Long.MIN_VALUE ? new Date(createdAtTime) : null;
		createdBy = in.readString();
		mapPointCount = in.readInt();
	}
}
