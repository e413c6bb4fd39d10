/*
 * Holds a key/value marker together with the session, device, site and beacon visit it belongs to,
 * plus when it was marked and created. It moves between Android components as a Parcelable.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * Class to represent a marker
 * 
 */
class BCMarker implements Parcelable {

	// properties
	//
	private String beaconVisitID;
	public String getBeaconVisitID() { return beaconVisitID; }
	public void setBeaconVisitID(String value) { beaconVisitID = value; }
	
	private String siteID;
	public String getSiteID() { return siteID; }
	public void setSiteID(String value) { siteID = value; }
	
	private String sessionUUID;
	public String getSessionUUID() { return sessionUUID; }
	public void setSessionUUID(String value) { this.sessionUUID = value; }
	
	private String deviceUUID;
	public String getDeviceUUID() { return deviceUUID; }
	public void setDeviceUUID(String value) { this.deviceUUID = value; }
	
	private String key;
	public String getKey() { return key; }
	public void setKey(String value) { this.key = value; }
	
	private String value;
	public String getValue() { return this.value; }
	public void setValue(String _value) { this.value = _value; }
	
	private Date markedAt;
	public Date getMarkedAt() { return markedAt; }
	public void setMarkedAt(Date value) { this.markedAt = value; }
	
	private Date createdAt;
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date value) { this.createdAt = value; }
	
	// constructor
	//
	public BCMarker(String _sessionUUID, String _deviceUUID, String _key, String _value) {
		// The public constructor leaves beaconVisitID and siteID null for the setters to fill.
		this.sessionUUID = _sessionUUID;
		this.deviceUUID = _deviceUUID;
		this.key = _key;
		this.value = _value;
		// markedAt and createdAt are two separate Date objects taken one after the other, so they
		// can differ by a millisecond.
		this.markedAt = new Date();
		this.createdAt = new Date();
	}
	
	@Override
	public int hashCode(){
	  // Hashes only beaconVisitID, which stays null until setBeaconVisitID is called. Guava wraps
	  // a single null into a one-element array whose hash is 31, so every marker without a visit
	  // id has hash 31.
	  return Objects.hashCode(beaconVisitID);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor. A null date is written as
		// Long.MIN_VALUE, so a long is always written.
		dest.writeString(beaconVisitID);
		dest.writeString(siteID);
		dest.writeString(sessionUUID);
		dest.writeString(deviceUUID);
		dest.writeString(key);
		dest.writeString(value);
		dest.writeLong(markedAt != null ? markedAt.getTime() : Long.MIN_VALUE);
		dest.writeLong(createdAt != null ? createdAt.getTime() : Long.MIN_VALUE);
	}
	
	public static final Parcelable.Creator<BCMarker> CREATOR
    	= new Parcelable.Creator<BCMarker>() {
		public BCMarker createFromParcel(Parcel in) {
			return new BCMarker(in);
		}
	
		public BCMarker[] newArray(int size) {
			return new BCMarker[size];
		}
	};
	
	/**
	 * Private and used only by CREATOR. It reads fields in writeToParcel's order, and a date that
	 * was unset before writing comes back as null.
	 */
	private BCMarker(Parcel in) {		
		this.beaconVisitID = in.readString();
		this.siteID = in.readString();
		this.sessionUUID = in.readString();
		this.deviceUUID = in.readString();
		this.key = in.readString();
		this.value = in.readString();
		long markedAtTime = in.readLong();
		this.markedAt = markedAtTime != Long.MIN_VALUE ? new Date(markedAtTime) : null;
		long createdAtTime = in.readLong();
		this.createdAt = createdAtTime != Long.MIN_VALUE ? new Date(createdAtTime) : null;
	}
}
