/*
 * Records one visit to a beacon: the beacon, device and session identities, start and end times
 * with their RSSI, a location, the closest approach, and the closest proximity band entered with
 * its enter and exit times. The band is stored as a numeric id that getCProx and setCProx
 * translate to and from BCBeacon.BCProximity. Visits travel between components as Parcelables, so
 * writeToParcel and the Parcel constructor have to agree on field order and encoding. hashCode
 * takes only the beacon identity and the start and end times into account.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class BCBeaconVisit implements Parcelable {


    private String beaconVisitID;

    private String SDKVersion;

    private String firmwareVersion;

    private String proximityUUID;

    private Integer major;

    private Integer minor;

    private String siteID;

    private String deviceUUID;

    private String sessionUUID;

    private Date beganAt;

    private Integer rssiWhenVisitBegan;

    private Date endedAt;

    private Integer rssiWhenVisitEnded;

    private Integer batteryLevel;

    /**
     * Primitive coordinates stay 0.0 until setLocation receives a non-null location.
     */
    private double latitude;

    private double longitude;

    private Date deviceWasClosestAt;

    /**
     * Smallest accuracy value recorded for the visit; null until set.
     */
    private Double cDist;

    private Integer rssiWhenDeviceWasClosest;

    private Date enteredCProxAt;

    private Integer rssiWhenCProxEntered;

    private Date exitedCProxAt;

    private Integer rssiWhenCProxExited;

    /**
     * Band id as set by setCProx: 0 unknown, 1 immediate, 2 near, 3 far; null until set.
     */
    private Integer cProxID;

    /**
     * Null until the first addMarker call or an explicit setMarkers.
     */
    private BCMarker[] markers;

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
     * Maps ids 1, 2 and 3 to immediate, near and far; any other id, including 0, gives unknown. A
     * null cProxID gives unknown too.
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
     * NEAR stores id 2, which getCProx turns back into NEAR; null or any other value leaves the
     * stored id unchanged.
     */
    public void setCProx(BCBeacon.BCProximity value) {
        if (value == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
            setCProxID(0);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
            setCProxID(1);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
            setCProxID(2);
        } else if (value == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
            setCProxID(3);
        }
    }

    public Integer getCProxID() {
        return cProxID;
    }

    public void setCProxID(Integer value) {
        cProxID = value;
    }

    public BCMarker[] getMarkers() {
        return markers;
    }

    public void setMarkers(BCMarker[] value) {
        markers = value;
    }

    public BCBeaconVisit() {
    }

    /**
     * A null location leaves the coordinates as they were.
     */
    public void setLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * The first marker added to a visit without markers starts the array.
     */
    public void addMarker(BCMarker marker) {
        // The array is rebuilt on every call: a visit with two markers gets a new three-element
        // array, and an array obtained earlier from getMarkers keeps its old length.
        ArrayList<BCMarker> markerList = new ArrayList<BCMarker>(markers != null ? Arrays.asList(markers) : new ArrayList<BCMarker>());
        markerList.add(marker);
        markers = markerList.toArray(new BCMarker[markerList.size()]);
    }

    @Override
    public int hashCode() {
        // Two visits from the same proximity UUID, major and minor with equal start and end times
        // hash alike; the visit ID, RSSI values and markers do not take part.
        return Objects.hashCode(proximityUUID, major, minor, beganAt, endedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be written in exactly the order the Parcel constructor reads them. Boxed
     * numbers and dates are written as values, so a null among them comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(proximityUUID);
        // writeValue tags each value with its type, which lets the constructor cast it back and
        // carries nulls for the boxed fields.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(sessionUUID);
        // A null date is written as a null value, so every field keeps its place.
        dest.writeValue(beganAt != null ? beganAt.getTime() : null);
        dest.writeValue(rssiWhenVisitBegan);
        dest.writeValue(endedAt != null ? endedAt.getTime() : null);
        dest.writeValue(rssiWhenVisitEnded);
        dest.writeValue(batteryLevel);
        // Latitude and longitude are primitives, so they are written raw and always read back as
        // numbers.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(deviceWasClosestAt != null ? deviceWasClosestAt.getTime() : null);
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);
        dest.writeValue(enteredCProxAt != null ? enteredCProxAt.getTime() : null);
        dest.writeValue(rssiWhenCProxEntered);
        dest.writeValue(exitedCProxAt != null ? exitedCProxAt.getTime() : null);
        dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);
        // A null markers array is written as a null marker and read back as null by
        // createTypedArray.
        dest.writeTypedArray(markers, flags);
    }

    /**
     * Inverse of the date encoding in writeToParcel: the millisecond count comes back as a Long
     * and is wrapped in a new Date.
     */
    private static Date readDate(Parcel in) {
        Long time = (Long) in.readValue(null);
        return time != null ? new Date(time) : null;
    }

    /**
     * Reads follow writeToParcel step for step; reading one field out of place would misalign
     * every later one.
     */
    private BCBeaconVisit(Parcel in) {
        beaconVisitID = in.readString();
        SDKVersion = in.readString();
        firmwareVersion = in.readString();
        proximityUUID = in.readString();
        // The casts hold because writeValue recorded an Integer for these fields; the same holds
        // for the Double read into cDist.
        major = (Integer) in.readValue(null);
        minor = (Integer) in.readValue(null);
        siteID = in.readString();
        deviceUUID = in.readString();
        sessionUUID = in.readString();
        // A date written as null comes back as null.
        beganAt = readDate(in);
        rssiWhenVisitBegan = (Integer) in.readValue(null);
        endedAt = readDate(in);
        rssiWhenVisitEnded = (Integer) in.readValue(null);
        batteryLevel = (Integer) in.readValue(null);
        latitude = in.readDouble();
        longitude = in.readDouble();
        deviceWasClosestAt = readDate(in);
        cDist = (Double) in.readValue(null);
        rssiWhenDeviceWasClosest = (Integer) in.readValue(null);
        enteredCProxAt = readDate(in);
        rssiWhenCProxEntered = (Integer) in.readValue(null);
        exitedCProxAt = readDate(in);
        rssiWhenCProxExited = (Integer) in.readValue(null);
        cProxID = (Integer) in.readValue(null);
        markers = in.createTypedArray(BCMarker.CREATOR);
    }


    /**
     * Used by Bundle.getParcelable and getParcelableArrayList to rebuild visits carried in handler
     * messages.
     */
    public static final Parcelable.Creator<BCBeaconVisit> CREATOR
            = new Parcelable.Creator<BCBeaconVisit>() {
        public BCBeaconVisit createFromParcel(Parcel in) {
            return new BCBeaconVisit(in);
        }

        public BCBeaconVisit[] newArray(int size) {
            return new BCBeaconVisit[size];
        }
    };
}
