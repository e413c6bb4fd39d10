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
		this.sessionUUID = _sessionUUID;
		this.deviceUUID = _deviceUUID;
		this.key = _key;
		this.value = _value;
		// markedAt and createdAt are both set to the moment of construction, in separate Date
		// objects.
		this.markedAt = new Date();
		this.createdAt = new Date();
	}
	
	/**
	 * Hash comes from beaconVisitID alone, which this constructor leaves null; equals is still by
	 * identity.
	 */
	@Override
	public int hashCode(){
	  return Objects.hashCode(beaconVisitID);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor. Each null date skips its long
		// while the reader still reads two.
		dest.writeString(beaconVisitID);
		dest.writeString(siteID);
		dest.writeString(sessionUUID);
		dest.writeString(deviceUUID);
		dest.writeString(key);
		dest.writeString(value);
		if (markedAt != null) { dest.writeLong(markedAt.getTime()); }
		if (createdAt != null) { dest.writeLong(createdAt.getTime()); }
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
	
	private BCMarker(Parcel in) {		
		this.beaconVisitID = in.readString();
		this.siteID = in.readString();
		this.sessionUUID = in.readString();
		this.deviceUUID = in.readString();
		this.key = in.readString();
		this.value = in.readString();
		this.markedAt = new Date(in.readLong());
		this.createdAt = new Date(in.readLong());
	}
}
