/*
 * Records one event tied to a device, session, site, beacon and category, with start and end
 * times, signal readings, map coordinates, background flags, three free-form values and a
 * last-posted time, and moves it through Android Parcels. A Parcel carries no field names, so the
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. Inserting or
 * reordering a field on only one side shifts every later read. Strings use writeString, nullable
 * numbers and dates use writeValue, and the two Boolean flags are flattened to ints.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCEvent implements Parcelable {

    public BCEvent() {

    }

    public BCEvent(Parcel in) {
        id = in.readString();
        eventIdentifier = in.readString();
        eventName = in.readString();
        deviceUUID = in.readString();
        sessionUUID = in.readString();
        customDeviceIdentifier = in.readString();
        appUserIdentifier = in.readString();
        siteID = in.readString();
        siteName = in.readString();
        beaconID = in.readString();
        beaconName = in.readString();
        categoryID = in.readString();
        categoryName = in.readString();
        // Dates arrive as nullable Long milliseconds and become a Date only when non-null, so a
        // null beganAt, endedAt or lastPostedAt stays null.
        Long dateInMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (dateInMillis != null) {
            beganAt = new Date(dateInMillis);
        }
        dateInMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (dateInMillis != null) {
            endedAt = new Date(dateInMillis);
        }
        // readValue returns the object that writeValue tagged, so a null rssi or accuracy comes
        // back as null rather than as a default number.
        rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        accuracy = (Double) in.readValue(Double.class.getClassLoader());
        mapID = in.readString();
        mapX = (Double) in.readValue(Integer.class.getClassLoader());
        mapY = (Double) in.readValue(Double.class.getClassLoader());
        // Any stored int other than 1 reads as false, so after a round trip these flags are never
        // null even if the written object held null.
        beganInBackground = (in.readInt() == 1) ? true : false;
        endedInBackground = (in.readInt() == 1) ? true : false;
        value1 = in.readString();
        value2 = in.readString();
        value3 = in.readString();
        dateInMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (dateInMillis != null) {
            lastPostedAt = new Date(dateInMillis);
        }
    }

    /**
     * Public fields with no validation; the accessors below only read and assign them.
     */
    public String id;
    public String eventIdentifier;
    public String eventName;
    public String deviceUUID;
    public String sessionUUID;
    public String customDeviceIdentifier;
    public String appUserIdentifier;
    public String siteID;
    public String siteName;
    public String beaconID;
    public String beaconName;
    public String categoryID;
    public String categoryName;
    /**
     * Held as Date objects in memory but parcelled as epoch milliseconds.
     */
    public Date beganAt;
    public Date endedAt;
    public Integer rssi;
    public Double accuracy;
    public String mapID;
    public Double mapX;
    public Double mapY;
    /**
     * Boxed so they can be null in memory, although a Parcel round trip turns null into false.
     */
    public Boolean beganInBackground;
    public Boolean endedInBackground;
    public String value1;
    public String value2;
    public String value3;
    public Date lastPostedAt;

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

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String value) {
        eventName = value;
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

    public String getAppUserIdentifier() {
        return appUserIdentifier;
    }

    public void setAppUserIdentifier(String value) {
        appUserIdentifier = value;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String value) {
        siteID = value;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String value) {
        siteName = value;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String value) {
        beaconID = value;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String value) {
        beaconName = value;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String value) {
        categoryID = value;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String value) {
        categoryName = value;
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

    public Boolean getBeganInBackground() {
        return beganInBackground;
    }

    public void setBeganInBackground(Boolean value) {
        beganInBackground = value;
    }

    public Boolean getEndedInBackground() {
        return endedInBackground;
    }

    public void setEndedInBackground(Boolean value) {
        endedInBackground = value;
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

    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    public void setLastPostedAt(Date value) {
        lastPostedAt = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(eventIdentifier);
        dest.writeString(eventName);
        dest.writeString(deviceUUID);
        dest.writeString(sessionUUID);
        dest.writeString(customDeviceIdentifier);
        dest.writeString(appUserIdentifier);
        dest.writeString(siteID);
        dest.writeString(siteName);
        dest.writeString(beaconID);
        dest.writeString(beaconName);
        dest.writeString(categoryID);
        dest.writeString(categoryName);
        // Writes the time as a boxed Long, or a null marker, so the reader can tell an absent date
        // from time 0. For example, a Date of 1500 ms is written as Long 1500 and read back as new
        // Date(1500).
        dest.writeValue((beganAt == null) ? null : beganAt.getTime());
        dest.writeValue((endedAt == null) ? null : endedAt.getTime());
        // writeValue stores the value's type with it, which lets the constructor cast the result
        // back to Integer or Double; a null writes only a null marker.
        dest.writeValue((rssi == null) ? null : rssi);
        dest.writeValue((accuracy == null) ? null : accuracy);
        dest.writeString(mapID);
        dest.writeValue((mapX == null) ? null : mapX);
        dest.writeValue((mapY == null) ? null : mapY);
        // Boolean.TRUE.equals treats null as not true, so null and false both write 0 and only
        // true writes 1, matching the reader's == 1 test.
        dest.writeInt(Boolean.TRUE.equals(beganInBackground) ? 1 : 0);
        dest.writeInt(Boolean.TRUE.equals(endedInBackground) ? 1 : 0);
        dest.writeString(value1);
        dest.writeString(value2);
        dest.writeString(value3);
        // Written last, so it is the final value the Parcel constructor reads; any new field must
        // be added at the same position on both sides.
        dest.writeValue((lastPostedAt == null) ? null : lastPostedAt.getTime());
    }

    /**
     * Rebuilds events through the Parcel constructor and sizes arrays for bulk unparcelling.
     */
    public static final Creator<BCEvent> CREATOR = new Creator<BCEvent>() {
        @Override
        public BCEvent createFromParcel(Parcel in) {
            return new BCEvent(in);
        }

        @Override
        public BCEvent[] newArray(int size) {
            return new BCEvent[size];
        }
    };
}
