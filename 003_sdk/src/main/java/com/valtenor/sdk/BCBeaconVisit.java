/*
 * Holds one beacon visit record: beacon, device and session identifiers, the times and RSSI
 * readings when the visit began, ended, came closest and entered or left a proximity zone, a
 * location, and status flags. The class is Parcelable. writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order, so any added field
 * must be written and read at matching positions. Static helpers fetch stored visits through the
 * data manager returned by Injection. Equality and hashing look only at beaconVisitID.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class BCBeaconVisit implements Parcelable{

	private String beaconVisitID;
	private String SDKVersion;
	private String firmwareVersion;
	private String proximityUUID;
	private String bluetoothAddress;
	private Integer major;
    private Integer minor;
	private String version;
	private String serialNumber;
	private String siteID;
	private String deviceUUID;
	private String sessionUUID;
	private Date beganAt;
	private Integer rssiWhenVisitBegan;
	private Date endedAt;
	private Integer rssiWhenVisitEnded;
	private Integer batteryLevel;
	/**
	 * latitude and longitude are primitive doubles, so they can't be null; a visit with no
	 * location set keeps 0.0, 0.0 and is parcelled that way.
	 */
	private double latitude;
    private double longitude;
	private Date deviceWasClosestAt;
	private Double cDist;
	private Integer rssiWhenDeviceWasClosest;
	private Date enteredCProxAt;
	private Integer rssiWhenCProxEntered;
	private Date exitedCProxAt;
	private Integer rssiWhenCProxExited;
    /**
     * Numeric code behind getCProx and setCProx: 1 immediate, 2 near, 3 far, and 0 for unknown as
     * written by setCProx.
     */
    private Integer cProxID;
	private Integer verificationStatusID;
	private Date lastRangedAt;
	private Date lastPostedAt;
	/**
	 * Both flags are parcelled as the ints 1 and 0 rather than as booleans.
	 */
	private boolean beganInBackground, endedInBackground;
	private Integer beaconModeID;
	private boolean currentlyVisiting;

	public String getBeaconVisitID() {
        return beaconVisitID;
    }
    public void setBeaconVisitID(String value) {
        beaconVisitID = value;
    }

    public String getSDKVersion() {
        return SDKVersion;
    }
    public void setSDKVersion(String value) {
        SDKVersion = value;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    public void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    public String getProximityUUIDString() {
        return proximityUUID;
    }
    public void setProximityUUIDString(String value) {
        proximityUUID = value;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
    public void setBluetoothAddress(String value) {
        bluetoothAddress = value;
    }

    public Integer getMajor() {
        return major;
    }
    public void setMajor(Integer value) {
        major = value;
    }

    public Integer getMinor() {
        return minor;
    }
    public void setMinor(Integer value) {
        minor = value;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String value) {
        version = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    public String getSiteID() {
        return siteID;
    }
    public void setSiteID(String value) {
        siteID = value;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }
    public void setDeviceUUID(String value) {
        deviceUUID = value;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }
    public void setSessionUUID(String value) {
        sessionUUID = value;
    }

    public Date getBeganAt() {
        return beganAt;
    }
    public void setBeganAt(Date value) {
        beganAt = value;
    }

    public Integer getRSSIWhenVisitBegan() {
        return rssiWhenVisitBegan;
    }
    public void setRSSIWhenVisitBegan(Integer value) {
        rssiWhenVisitBegan = value;
    }

    public Date getEndedAt() {
        return endedAt;
    }
    public void setEndedAt(Date value) {
        endedAt = value;
    }

    public Integer getRSSIWhenVisitEnded() {
        return rssiWhenVisitEnded;
    }
    public void setRSSIWhenVisitEnded(Integer value) {
        rssiWhenVisitEnded = value;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }
    public void setBatteryLevel(Integer value) {
        batteryLevel = value;
    }

    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double value) {
        latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double value) {
        longitude = value;
    }

    public Date getDeviceWasClosestAt() {
        return deviceWasClosestAt;
    }
    public void setDeviceWasClosestAt(Date value) {
        deviceWasClosestAt = value;
    }

    public Double getCDist() {
        return cDist;
    }
    public void setCDist(Double value) {
        cDist = value;
    }

    public Integer getRSSIWhenDeviceWasClosest() {
        return rssiWhenDeviceWasClosest;
    }
    public void setRSSIWhenDeviceWasClosest(Integer value) {
        rssiWhenDeviceWasClosest = value;
    }

    public Date getEnteredCProxAt() {
        return enteredCProxAt;
    }
    public void setEnteredCProxAt(Date value) {
        enteredCProxAt = value;
    }

    public Integer getRSSIWhenCProxEntered() {
        return rssiWhenCProxEntered;
    }
    public void setRSSIWhenCProxEntered(Integer value) {
        rssiWhenCProxEntered = value;
    }

    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }
    public void setExitedCProxAt(Date value) {
        exitedCProxAt = value;
    }

    public Integer getRSSIWhenCProxExited() {
        return rssiWhenCProxExited;
    }
    public void setRSSIWhenCProxExited(Integer value) {
        rssiWhenCProxExited = value;
    }

    /**
     * Null, 0 or any value outside 1 to 3 returns unknown; for example, a stored cProxID of 7
     * gives BC_PROXIMITY_UNKNOWN. The null check has to come first because the later comparisons
     * unbox the Integer.
     */
    public BCBeacon.BCProximity getCProx() {
        if(cProxID == null)
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        if(cProxID == 1)
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        if(cProxID == 2)
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        if(cProxID == 3)
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }
    /**
     * Unknown is stored as 0, not null, so getCProx returns unknown for both, but getCProxID still
     * tells them apart. A null argument matches no branch and leaves cProxID unchanged.
     */
    public void setCProx(BCBeacon.BCProximity value) {
        if(value ==  BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)
            setCProxID(0);
        else if(value == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)
            setCProxID(1);
        else if(value == BCBeacon.BCProximity.BC_PROXIMITY_NEAR)
            setCProxID(2);
        else if(value == BCBeacon.BCProximity.BC_PROXIMITY_FAR)
            setCProxID(3);
    }

    public Integer getCProxID() {
        return cProxID;
    }
    public void setCProxID(Integer value) { cProxID = value; }

    public Integer getVerificationStatusID() {
        return verificationStatusID;
    }
    public void setVerificationStatusID(Integer value) {
        verificationStatusID = value;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }
    public void setLastRangedAt(Date value) {
        lastRangedAt = value;
    }

    public Date getLastPostedAt() {
        return lastPostedAt;
    }
    public void setLastPostedAt(Date value) {
        lastPostedAt = value;
    }

    public boolean getBeganInBackground() {
        return beganInBackground;
    }
    public void setBeganInBackground(boolean value) {
        beganInBackground = value;
    }

    public boolean getEndedInBackground() {
        return endedInBackground;
    }
    public void setEndedInBackground(boolean value) {
        endedInBackground = value;
    }

    public Integer getBeaconModeID() {
        return beaconModeID;
    }
    public void setBeaconModeID(Integer value) {
        beaconModeID = value;
    }

    public boolean isCurrentlyVisiting() {
        return currentlyVisiting;
    }
    public void setIsCurrentlyVisiting(boolean value) {
        currentlyVisiting = value;
    }

    /**
     * Boxed fields start as null and primitives as 0 or false until setters or the Parcel
     * constructor fill them in.
     */
    public BCBeaconVisit(){

	}

	/**
	 * Passes selection and args unchanged to the data manager's getVisits and returns its list.
	 */
	public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] args){
		return Injection.getInstance().provideDataManager().getVisits(selection,args);
	}

	/**
	 * Loads every matching visit and then takes the list size, so the cost grows with the number
	 * of matches.
	 */
	public static int getNumberOfVisitsForSelection(String selection, String[] args){
		List<BCBeaconVisit> visits = getStoredVisitsForSelection(selection, args);
		return visits.size();
	}

	/**
	 * A null location is ignored, and the previous coordinates are kept.
	 */
	public void setLocation(Location location){
		if(location!=null){
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
		}
	}

	/**
	 * Uses only beaconVisitID, matching equals; with a null ID the result is 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());
		return result;
	}

	/**
	 * Two visits with the same ID are equal even if every other field differs, and two visits that
	 * both have a null ID are also equal. The getClass check means an instance of a subclass never
	 * equals a BCBeaconVisit.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCBeaconVisit other = (BCBeaconVisit) obj;
		if (beaconVisitID == null) {
			if (other.beaconVisitID != null)
				return false;
		} else if (!beaconVisitID.equals(other.beaconVisitID))
			return false;
		return true;
	}

	/*
	 * Parcelable Implementation
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the wire format that the Parcel constructor reads back. Boxed numbers go
	 * through writeValue so that null survives, and Dates are written as epoch milliseconds or as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(beaconVisitID);
		dest.writeString(SDKVersion);
		dest.writeString(firmwareVersion);
		dest.writeString(proximityUUID);
		dest.writeString(bluetoothAddress);
		dest.writeValue(major);
		dest.writeValue(minor);
		dest.writeString(version);
		dest.writeString(serialNumber);
		dest.writeString(siteID);
		dest.writeString(deviceUUID);
		dest.writeString(sessionUUID);
		// A null date is written as a null value instead of a Long, which lets the reader leave
		// the field null.
		dest.writeValue(beganAt == null ? null : beganAt.getTime());
		dest.writeValue(rssiWhenVisitBegan);
		dest.writeValue(endedAt == null ? null : endedAt.getTime());
		dest.writeValue(rssiWhenVisitEnded);
		dest.writeValue(batteryLevel);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeValue(deviceWasClosestAt == null ? null : deviceWasClosestAt.getTime());
		dest.writeValue(cDist);
		dest.writeValue(rssiWhenDeviceWasClosest);
		dest.writeValue(enteredCProxAt == null ? null : enteredCProxAt.getTime());
		dest.writeValue(rssiWhenCProxEntered);
		dest.writeValue(exitedCProxAt == null ? null : exitedCProxAt.getTime());
		dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);
		dest.writeValue(verificationStatusID);
		dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
		dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
		// The reader treats only 1 as true.
		dest.writeInt(beganInBackground ? 1 : 0);
		dest.writeInt(endedInBackground ? 1 : 0);
		dest.writeValue(beaconModeID);
		dest.writeInt(currentlyVisiting ? 1 : 0);
	}

	/**
	 * Android finds the static CREATOR field to rebuild instances; createFromParcel and newArray
	 * pass straight to the helpers above them.
	 */
	public static final Creator<BCBeaconVisit> CREATOR = new Creator<BCBeaconVisit>() {
        public BCBeaconVisit readVisit(Parcel parcel) {
            return new BCBeaconVisit(parcel);
        }
        public BCBeaconVisit[] newVisitArray(int size) {
            return new BCBeaconVisit[size];
        }
		@Override
		public BCBeaconVisit[] newArray(int size) {
			return newVisitArray(size);
		}
		@Override
		public BCBeaconVisit createFromParcel(Parcel parcel) {
			return readVisit(parcel);
		}
	};

	/**
	 * Reads in exactly the order writeToParcel wrote. One read out of place would shift every
	 * later field.
	 */
	private BCBeaconVisit(Parcel in){
		beaconVisitID = in.readString();
		SDKVersion = in.readString();
		firmwareVersion = in.readString();
		proximityUUID = in.readString();
		bluetoothAddress = in.readString();
		// readValue returns the boxed Integer or null, just as it was written.
		major = (Integer) in.readValue(Integer.class.getClassLoader());
		minor = (Integer) in.readValue(Integer.class.getClassLoader());
		version = in.readString();
		serialNumber = in.readString();
		siteID = in.readString();
		deviceUUID = in.readString();
		sessionUUID = in.readString();

		// If the millisecond value was written as null, beganAt keeps its default of null; the
		// date fields below use the same pattern.
		Long longDate = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longDate){
			beganAt = new Date(longDate);
		}

		rssiWhenVisitBegan = (Integer) in.readValue(Integer.class.getClassLoader());

		Long longEndedAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longEndedAt){
			endedAt = new Date(longEndedAt);
		}

		rssiWhenVisitEnded = (Integer) in.readValue(Integer.class.getClassLoader());
		batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
		// Coordinates are raw doubles and sit between batteryLevel and the closest-approach date.
		latitude = in.readDouble();
        longitude = in.readDouble();


        Long longLatestVisitDeviceClosestAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longLatestVisitDeviceClosestAt){
			deviceWasClosestAt = new Date(longLatestVisitDeviceClosestAt);
		}
        cDist = (Double) in.readValue(Double.class.getClassLoader());
        rssiWhenDeviceWasClosest = (Integer) in.readValue(Integer.class.getClassLoader());

        Long longEnteredCProxAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longEnteredCProxAt){
			enteredCProxAt = new Date(longEnteredCProxAt);
		}
        rssiWhenCProxEntered = (Integer) in.readValue(Integer.class.getClassLoader());

        Long longExitedCProxAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longExitedCProxAt){
			exitedCProxAt = new Date(longExitedCProxAt);
		}
        rssiWhenCProxExited = (Integer) in.readValue(Integer.class.getClassLoader());
        cProxID = (Integer) in.readValue(Integer.class.getClassLoader());
        verificationStatusID = (Integer) in.readValue(Integer.class.getClassLoader());

        Long longLastRangedAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longLastRangedAt){
			lastRangedAt = new Date(longLastRangedAt);
		}

        Long longLastPostedAt = (Long) in.readValue(Long.class.getClassLoader());
		if(null!=longLastPostedAt){
			lastPostedAt = new Date(longLastPostedAt);
		}

		// Any int other than 1 reads as false.
		beganInBackground = (in.readInt() == 1);
		endedInBackground = (in.readInt() == 1);
        beaconModeID = (Integer) in.readValue(Integer.class.getClassLoader());

		currentlyVisiting = (in.readInt() == 1);
	}

}
