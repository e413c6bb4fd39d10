/*
 * Holds the record of one beacon visit: the beacon, device and session it belongs to, start and
 * end times with signal strengths, closest-approach and proximity-zone data, location, and flags
 * for background and ongoing state. Plain getters and setters fill it. The proximity zone is kept
 * as an integer ID, and getCProx and setCProx convert it to and from BCBeacon.BCProximity.
 * Instances move between Android components as a Parcelable: writeToParcel and the private Parcel
 * constructor handle the same fields in the same order. Equality and hashing look only at
 * beaconVisitID.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Fields start unset until a setter or the Parcel constructor fills them: object fields are null,
 * the two coordinates are 0.0 and the booleans are false.
 */
public class BCBeaconVisit implements Parcelable {

    public String getBeaconVisitID() {
        return beaconVisitID;
    }
    public void setBeaconVisitID(String beaconVisitID) {
        this.beaconVisitID = beaconVisitID;
    }

    public String getSDKVersion() {
        return SDKVersion;
    }
    public void setSDKVersion(String SDKVersion) {
        this.SDKVersion = SDKVersion;
    }

    public String getFirmwareUID() {
        return firmwareUID;
    }
    public void setFirmwareUID(String firmwareUID) {
        this.firmwareUID = firmwareUID;
    }

    public String getProximityUUIDString() {
        return proximityUUID;
    }
    public void setProximityUUIDString(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * This is a boxed Integer, so it is null until set, and assigning it to an int in that state
     * throws NullPointerException; the other Integer and Double getters behave the same way.
     */
    public Integer getMajor() {
        return major;
    }
    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }
    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSiteID() {
        return siteID;
    }
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getAppUserIdentifier() {
        return appUserIdentifier;
    }
    public void setAppUserIdentifier(String appUserIdentifier) {
        this.appUserIdentifier = appUserIdentifier;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }
    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public Date getBeganAt() {
        return beganAt;
    }
    public void setBeganAt(Date beganAt) {
        this.beganAt = beganAt;
    }

    public Integer getRSSIWhenVisitBegan() {
        return rssiWhenVisitBegan;
    }
    public void setRSSIWhenVisitBegan(Integer rssiWhenVisitBegan) {
        this.rssiWhenVisitBegan = rssiWhenVisitBegan;
    }

    public Date getEndedAt() {
        return endedAt;
    }
    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public Integer getRSSIWhenVisitEnded() {
        return rssiWhenVisitEnded;
    }
    public void setRSSIWhenVisitEnded(Integer rssiWhenVisitEnded) {
        this.rssiWhenVisitEnded = rssiWhenVisitEnded;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }
    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * This is a primitive, so it reads 0.0 rather than null when no location has been stored.
     */
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getDeviceWasClosestAt() {
        return deviceWasClosestAt;
    }
    public void setDeviceWasClosestAt(Date deviceWasClosestAt) {
        this.deviceWasClosestAt = deviceWasClosestAt;
    }

    public Double getCDist() {
        return cDist;
    }
    public void setCDist(Double cDist) {
        this.cDist = cDist;
    }

    public Integer getRSSIWhenDeviceWasClosest() {
        return rssiWhenDeviceWasClosest;
    }
    public void setRSSIWhenDeviceWasClosest(Integer rssiWhenDeviceWasClosest) {
        this.rssiWhenDeviceWasClosest = rssiWhenDeviceWasClosest;
    }

    public Date getEnteredCProxAt() {
        return enteredCProxAt;
    }
    public void setEnteredCProxAt(Date enteredCProxAt) {
        this.enteredCProxAt = enteredCProxAt;
    }

    public Integer getRSSIWhenCProxEntered() {
        return rssiWhenCProxEntered;
    }
    public void setRSSIWhenCProxEntered(Integer rssiWhenCProxEntered) {
        this.rssiWhenCProxEntered = rssiWhenCProxEntered;
    }

    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }
    public void setExitedCProxAt(Date exitedCProxAt) {
        this.exitedCProxAt = exitedCProxAt;
    }

    public Integer getRSSIWhenCProxExited() {
        return rssiWhenCProxExited;
    }
    public void setRSSIWhenCProxExited(Integer rssiWhenCProxExited) {
        this.rssiWhenCProxExited = rssiWhenCProxExited;
    }

	/**
	 * This maps the stored ID to a proximity: 1 is immediate, 2 is near, 3 is far. Any other
	 * value, including 0, gives UNKNOWN. A null ID, which a new visit has, also gives UNKNOWN.
	 */
	public BCBeacon.BCProximity getCProx() {
		if (cProxID == null) {
			return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
		} else if (cProxID == 1) {
			return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
		} else if (cProxID == 2) {
			return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
		} else if (cProxID == 3) {
			return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
		}
		return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
	}

	/**
	 * This is the inverse of getCProx. UNKNOWN is stored as 0, which getCProx maps back to
	 * UNKNOWN, so each constant survives a round trip; for example, NEAR stores 2 and reads back
	 * as NEAR. A null argument matches no branch and leaves the stored ID unchanged.
	 */
	public void setCProx(BCBeacon.BCProximity cProx) {
		if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
			this.setCProxID(0);
		} else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
			this.setCProxID(1);
		} else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
			this.setCProxID(2);
		} else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
			this.setCProxID(3);
		}
	}


    /**
     * This is the raw ID behind getCProx. Setting it directly bypasses the enum mapping, so a
     * value such as 5 is kept as is and reads back as UNKNOWN.
     */
    public Integer getCProxID() {
        return cProxID;
    }
    public void setCProxID(Integer cProxID) {
        this.cProxID = cProxID;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }
    public void setLastRangedAt(Date lastRangedAt) {
        this.lastRangedAt = lastRangedAt;
    }

    public Date getLastPostedAt() {
        return lastPostedAt;
    }
    public void setLastPostedAt(Date lastPostedAt) {
        this.lastPostedAt = lastPostedAt;
    }

    public boolean getBeganInBackground() {
        return beganInBackground;
    }
    public void setBeganInBackground(boolean beganInBackground) {
        this.beganInBackground = beganInBackground;
    }

    public boolean getEndedInBackground() {
        return endedInBackground;
    }
    public void setEndedInBackground(boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    public Integer getBeaconModeID() {
        return beaconModeID;
    }
    public void setBeaconModeID(Integer beaconModeID) {
        this.beaconModeID = beaconModeID;
    }

    /**
     * It is read with isCurrentlyVisiting but set through setIsCurrentlyVisiting, and the Parcel
     * carries it as 1 or 0.
     */
    public boolean isCurrentlyVisiting() {
        return currentlyVisiting;
    }
    public void setIsCurrentlyVisiting(boolean currentlyVisiting) {
        this.currentlyVisiting = currentlyVisiting;
    }

    /**
     * A null location is ignored, so the earlier coordinates stay in place, or 0.0 if none were
     * ever set. Otherwise both coordinates are taken from the same fix.
     */
    public void setLocation(Location location) {
        if(location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    private String beaconVisitID;
    private String SDKVersion;
    private String firmwareUID;
    private String proximityUUID;
    private String bluetoothAddress;
    private Integer major;
    private Integer minor;
    private String version;
    private String serialNumber;
    private String siteID;
    private String deviceUUID;
    private String appUserIdentifier;
    private String sessionUUID;
    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Date endedAt;
    private Integer rssiWhenVisitEnded;
    private Integer batteryLevel;
    private double latitude;
    private double longitude;

    /**
     * The closest-approach time, cDist and RSSI are separate fields, each set on its own by its
     * setter, so any of them may be null while the others are set.
     */
    private Date deviceWasClosestAt;
    private Double cDist;
    private Integer rssiWhenDeviceWasClosest;

    /**
     * Entry into and exit from the proximity zone each carry a time and the RSSI at that moment.
     */
    private Date enteredCProxAt;
    private Integer rssiWhenCProxEntered;

    private Date exitedCProxAt;
    private Integer rssiWhenCProxExited;

    // requires mapping
    private Integer cProxID;

    private Date lastRangedAt;

    private Date lastPostedAt;

    private boolean beganInBackground;

    private boolean endedInBackground;

    private Integer beaconModeID;

    private boolean currentlyVisiting;

    /**
     * This empty constructor is for building a visit field by field through the setters.
     */
    public BCBeaconVisit() {}

    /**
     * It rebuilds a visit from a Parcel written by writeToParcel. A Parcel holds no field names,
     * so each read must match the type and position of the matching write. Adding or moving a
     * field means changing both methods together.
     */
    private BCBeaconVisit(Parcel in) {
        beaconVisitID = in.readString();
        SDKVersion = in.readString();
        firmwareUID = in.readString();
        proximityUUID = in.readString();
        bluetoothAddress = in.readString();
        // readValue is paired with writeValue, so a null Integer comes back as null rather than 0.
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        version = in.readString();
        serialNumber = in.readString();
        siteID = in.readString();
        deviceUUID = in.readString();
        appUserIdentifier = in.readString();
        sessionUUID = in.readString();
        // Dates travel as nullable Long millisecond values, and a null marker leaves the field
        // null. For example, a visit that has not ended has a null endedAt on both sides.
        Long time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            beganAt = new Date(time);
        }
        rssiWhenVisitBegan = (Integer)in.readValue(Integer.class.getClassLoader());
        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            endedAt = new Date(time);
        }
        rssiWhenVisitEnded = (Integer)in.readValue(Integer.class.getClassLoader());
        batteryLevel = (Integer)in.readValue(Integer.class.getClassLoader());
        // These are read with readDouble to match the primitive writeDouble, since these two
        // fields cannot be null.
        latitude = in.readDouble();
        longitude = in.readDouble();
        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            deviceWasClosestAt = new Date(time);
        }
        // cDist is a nullable Double, so it goes through readValue like the Integers.
        cDist = (Double)in.readValue(Double.class.getClassLoader());
        rssiWhenDeviceWasClosest = (Integer)in.readValue(Integer.class.getClassLoader());

        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            enteredCProxAt = new Date(time);
        }
        rssiWhenCProxEntered = (Integer)in.readValue(Integer.class.getClassLoader());

        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            exitedCProxAt = new Date(time);
        }
        rssiWhenCProxExited = (Integer)in.readValue(Integer.class.getClassLoader());
        // The raw proximity ID is carried as an integer rather than the enum. A null stays null,
        // and getCProx then gives UNKNOWN.
        cProxID = (Integer)in.readValue(Integer.class.getClassLoader());

        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            lastRangedAt = new Date(time);
        }

        time = (Long)in.readValue(Long.class.getClassLoader());
        if(time != null) {
            lastPostedAt = new Date(time);
        }

        // Booleans are carried as ints, and only 1 reads back as true, which matches the 1 or 0
        // that writeToParcel writes.
        beganInBackground = in.readInt() == 1;
        endedInBackground = in.readInt() == 1;

        beaconModeID = (Integer)in.readValue(Integer.class.getClassLoader());
        currentlyVisiting = in.readInt() == 1;

    }

	/**
	 * Zero means the parcel holds no special objects such as file descriptors.
	 */
	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the Parcel layout that the private constructor reads, so both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareUID);
        dest.writeString(proximityUUID);
        dest.writeString(bluetoothAddress);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(version);
        dest.writeString(serialNumber);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(appUserIdentifier);
        dest.writeString(sessionUUID);

        // One Long carries each date in turn. It is reset to null before each one, so a null Date
        // writes a null marker rather than the previous date's time.
        Long date = null;
        if(beganAt != null) {
            date = beganAt.getTime();
        }
        dest.writeValue(date);
        dest.writeValue(rssiWhenVisitBegan);

        date = null;
        if(endedAt != null) {
            date = endedAt.getTime();
        }
        dest.writeValue(date);
        dest.writeValue(rssiWhenVisitEnded);
        dest.writeValue(batteryLevel);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);

        date = null;
        if(deviceWasClosestAt != null) {
            date = deviceWasClosestAt.getTime();
        }
        dest.writeValue(date);
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);

        date = null;
        if(enteredCProxAt != null) {
            date = enteredCProxAt.getTime();
        }
        dest.writeValue(date);
        dest.writeValue(rssiWhenCProxEntered);

        date = null;
        if(exitedCProxAt != null) {
            date = exitedCProxAt.getTime();
        }
        dest.writeValue(date);
        dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);

        date = null;
        if(lastRangedAt != null) {
            date = lastRangedAt.getTime();
        }
        dest.writeValue(date);

        date = null;
        if(lastPostedAt != null) {
            date = lastPostedAt.getTime();
        }
        dest.writeValue(date);

        // Booleans are written as 1 or 0 to match the constructor's == 1 test.
        dest.writeInt(beganInBackground ? 1 : 0);
        dest.writeInt(endedInBackground ? 1 : 0);
        dest.writeValue(beaconModeID);
        dest.writeInt(currentlyVisiting ? 1 : 0);
    }

	/**
	 * Android looks up this static field to rebuild visits, and arrays of visits, from a Parcel.
	 */
	public static final Parcelable.Creator<BCBeaconVisit> CREATOR = new Parcelable.Creator<BCBeaconVisit>() {
        @Override
        public BCBeaconVisit createFromParcel(Parcel in) {
            return new BCBeaconVisit(in);
        }

        @Override
        public BCBeaconVisit[] newArray(int size) {
            return new BCBeaconVisit[size];
        }
    };

    /**
     * It uses only beaconVisitID, matching equals, so a visit with a null ID hashes to 31 (31 * 1
     * + 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());
        return result;
    }

    /**
     * Two visits are equal when their classes match and their beaconVisitID values are equal or
     * both null, whatever their other fields hold. Changing the times or RSSI values of a stored
     * visit therefore does not change its identity in sets or maps.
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
}
