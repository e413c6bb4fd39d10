/*
 * Holds one event record as plain mutable fields: identifiers for the event, device, session,
 * site, beacon and category, start and end times, signal strength, accuracy, a map position and
 * three free string values. It can pass between Android components as a Parcelable. writeToParcel
 * writes the eighteen fields in a fixed sequence, and the private Parcel constructor, reached
 * through CREATOR, reads them back in that same sequence, so the two must be edited together. Any
 * field may be null, and null survives the round trip.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCEvent implements Parcelable {
    private String id;
    private String eventIdentifier;
    private String deviceUUID;
    private String sessionUUID;
    private String customDeviceIdentifier;
    private String siteID;
    private String beaconID;
    private String categoryID;
    private Date beganAt;
    private Date endedAt;
    private Integer rssi;
    private Double accuracy;
    private String mapID;
    private Double mapX;
    private Double mapY;
    private String value1;
    private String value2;
    private String value3;

    /**
     * The event ID lives in the field named id, which is the first value written to and read from
     * a parcel.
     */
    public String getEventID() {
        return id;
    }
    public void setEventID(String value) {
        id = value;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }
    public void setEventIdentifier(String value) {
        eventIdentifier = value;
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

    public String getCustomDeviceIdentifier() {
        return customDeviceIdentifier;
    }
    public void setCustomDeviceIdentifier(String value) {
        customDeviceIdentifier = value;
    }

    public String getSiteID() {
        return siteID;
    }
    public void setSiteID(String value) {
        siteID = value;
    }

    public String getBeaconID() {
        return beaconID;
    }
    public void setBeaconID(String value) {
        beaconID = value;
    }

    public String getCategoryID() {
        return categoryID;
    }
    public void setCategoryID(String value) {
        categoryID = value;
    }

    public Date getBeganAt() {
        return beganAt;
    }
    public void setBeganAt(Date value) {
        beganAt = value;
    }

    public Date getEndedAt() {
        return endedAt;
    }
    public void setEndedAt(Date value) {
        endedAt = value;
    }

    public Integer getRSSI() {
        return rssi;
    }
    public void setRSSI(Integer value) {
        rssi = value;
    }

    public Double getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(Double value) {
        accuracy = value;
    }

    public String getMapID() {
        return mapID;
    }
    public void setMapID(String value) {
        mapID = value;
    }

    public Double getMapX() {
        return mapX;
    }
    public void setMapX(Double value) {
        mapX = value;
    }

    public Double getMapY() {
        return mapY;
    }
    public void setMapY(Double value) {
        mapY = value;
    }

    public String getValue1() {
        return value1;
    }
    public void setValue1(String value) {
        value1 = value;
    }

    public String getValue2() {
        return value2;
    }
    public void setValue2(String value) {
        value2 = value;
    }

    public String getValue3() {
        return value3;
    }
    public void setValue3(String value) {
        value3 = value;
    }

    /**
     * Leaves every field null; callers fill the record through the setters.
     */
    public BCEvent() {
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the wire format; the private constructor must read the same
        // types in the same order.
        parcel.writeString(id);
        parcel.writeString(eventIdentifier);
        parcel.writeString(deviceUUID);
        parcel.writeString(sessionUUID);
        parcel.writeString(customDeviceIdentifier);
        parcel.writeString(siteID);
        parcel.writeString(beaconID);
        parcel.writeString(categoryID);
        // Dates travel as epoch milliseconds boxed in a Long through writeValue, so a null date is
        // written as null instead of failing on getTime(); a date 1000 ms after the epoch goes out
        // as 1000L and comes back as new Date(1000).
        parcel.writeValue(beganAt == null ? null : beganAt.getTime());
        parcel.writeValue(endedAt == null ? null : endedAt.getTime());
        // writeValue records the boxed type alongside the value, which lets a null Integer or
        // Double be written, unlike writeInt or writeDouble.
        parcel.writeValue(rssi == null ? null : rssi);
        parcel.writeValue(accuracy == null ? null : accuracy);
        parcel.writeString(mapID);
        parcel.writeValue(mapX == null ? null : mapX);
        parcel.writeValue(mapY == null ? null : mapY);
        parcel.writeString(value1);
        parcel.writeString(value2);
        parcel.writeString(value3);
    }

    /**
     * Android looks up this public static field by the name CREATOR when rebuilding the object
     * from a parcel, so renaming or removing it stops unparceling.
     */
    public static final Creator<BCEvent> CREATOR = new Parcelable.Creator<BCEvent>() {
        @Override
        public BCEvent createFromParcel(Parcel in) {
            return new BCEvent(in);
        }

        @Override
        public BCEvent[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new BCEvent[size];
        }
    };

    /**
     * Any read that is out of step with writeToParcel shifts every later field onto the wrong
     * value or the wrong cast.
     */
    private BCEvent(Parcel in) {
        id = in.readString();
        eventIdentifier = in.readString();
        deviceUUID = in.readString();
        sessionUUID = in.readString();
        customDeviceIdentifier = in.readString();
        siteID = in.readString();
        beaconID = in.readString();
        categoryID = in.readString();
        // readValue gives back null when null was written, which leaves beganAt null; otherwise
        // the Long from getTime() rebuilds the Date.
        Long beganAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (beganAtLong != null) {
            beganAt = new Date(beganAtLong);
        }
        Long endedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (endedAtLong != null) {
            endedAt = new Date(endedAtLong);
        }
        // These casts rely on writeValue having stored an Integer and a Double; a null written
        // earlier comes back as null.
        rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        accuracy = (Double) in.readValue(Double.class.getClassLoader());
        mapID = in.readString();
        mapX = (Double) in.readValue(Integer.class.getClassLoader());
        mapY = (Double) in.readValue(Double.class.getClassLoader());
        // The three free string values are the last items, matching the end of writeToParcel.
        value1 = in.readString();
        value2 = in.readString();
        value3 = in.readString();
    }
}
