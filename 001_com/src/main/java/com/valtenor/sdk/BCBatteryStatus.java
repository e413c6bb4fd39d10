/*
 * Holds one battery status as an integer id with a display name and a plain name, and carries it
 * across Android Parcels. Unlike the two alert classes it also has a no-argument constructor, so
 * code can build one directly and fill it through the setters. The Parcel constructor reads id,
 * displayName and name in the order writeToParcel writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the status of a device's battery
 */
public class BCBatteryStatus implements Parcelable{
    public int id;
    public String displayName;
    public String name;

    /**
     * Leaves id at 0 and both names null until the setters are called.
     */
    public BCBatteryStatus(){

    }

    /**
     * Must read fields in the same order as writeToParcel, or each later value lands in the wrong
     * field.
     */
    public BCBatteryStatus(Parcel source) {
        id = source.readInt();
        displayName = source.readString();
        name = source.readString();
    }


    public int getId () {
        return id;
    }

    public void setId (int id) {
        this.id = id;
    }

    public String getDisplayName () {
        return displayName;
    }

    public void setDisplayName (String displayName) {
        this.displayName = displayName;
    }

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt (id);
        dest.writeString (displayName);
        dest.writeString (name);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances; newArray only allocates
     * an array of nulls.
     */
    public final static Parcelable.Creator<BCBatteryStatus> CREATOR = new Parcelable.Creator<BCBatteryStatus>() {
        @Override public BCBatteryStatus createFromParcel(Parcel source) {return new BCBatteryStatus(source);}
        @Override public BCBatteryStatus[] newArray(int size) {return new BCBatteryStatus[size];}
    };
}
