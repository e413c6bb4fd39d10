/*
 * Carries a name, a display name and an id, all strings, through an Android Parcel, with a plain
 * getter and setter for each.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNamespaceIDAccessType implements Parcelable {

    public String name;
    public String displayName;
    public String id;

    /**
     * Fields are read in the order writeToParcel writes them: name, displayName, id. This is the
     * class's only constructor, so every instance starts from a parcel.
     */
    public BCNamespaceIDAccessType(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        id = in.readString();
    }

    public static final Creator<BCNamespaceIDAccessType> CREATOR = new Creator<BCNamespaceIDAccessType>() {
        @Override
        public BCNamespaceIDAccessType createFromParcel(Parcel in) {
            return new BCNamespaceIDAccessType(in);
        }

        @Override
        public BCNamespaceIDAccessType[] newArray(int size) {
            return new BCNamespaceIDAccessType[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field may be null; Parcel.writeString stores null and readString returns it as null.
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(id);
    }
}
