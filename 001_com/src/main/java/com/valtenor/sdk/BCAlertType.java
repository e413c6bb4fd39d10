/*
 * Holds one alert type as an integer id with a display name and a plain name, and carries it
 * across Android Parcels. The Parcel constructor reads id, displayName and name in the order
 * writeToParcel writes them, so both must change together or later fields come back from the wrong
 * slot.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the type of alert
 */
public class BCAlertType implements Parcelable {
    public int id;
    public String displayName;
    public String name;

    /**
     * Only constructor, so instances come from a Parcel, usually through CREATOR.
     */
    public BCAlertType(Parcel source) {
        id = source.readInt();
        displayName = source.readString();
        name = source.readString();
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(displayName);
        dest.writeString(name);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances; newArray returns an
     * array of nulls.
     */
    public final static Parcelable.Creator<BCAlertType> CREATOR = new Parcelable.Creator<BCAlertType>() {
        @Override public BCAlertType createFromParcel(Parcel source) {return new BCAlertType(source);}
        @Override public BCAlertType[] newArray(int size) {return new BCAlertType[size];}
    };
}
