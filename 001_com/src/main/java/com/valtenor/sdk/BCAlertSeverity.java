/*
 * Holds one alert severity as an integer id with a display name and a plain name, and carries it
 * across Android Parcels. The Parcel constructor reads id, displayName and name in the same order
 * writeToParcel writes them, so a new field must go in the same position in both or every later
 * field is read from the wrong slot.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAlertSeverity implements Parcelable {
    public int id;
    public String displayName;
    public String name;

    /**
     * There is no no-argument constructor, so instances are built only from a Parcel, normally
     * through CREATOR.
     */
    public BCAlertSeverity(Parcel source) {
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
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(displayName);
        dest.writeString(name);
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object; newArray
     * only allocates an array of nulls.
     */
    public final static Parcelable.Creator<BCAlertSeverity> CREATOR = new Parcelable.Creator<BCAlertSeverity>() {
        @Override public BCAlertSeverity createFromParcel(Parcel source) {return new BCAlertSeverity(source);}
        @Override public BCAlertSeverity[] newArray(int size) {return new BCAlertSeverity[size];}
    };
}
