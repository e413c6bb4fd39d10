/*
 * Holds a site access type's numeric ID, name and display name, and lets Android pass it between
 * components through a Parcel. Equality and hash code use only the ID, so two instances with ID 4
 * but different names compare equal and land in the same hash bucket.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

public class BCSiteAccessType implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public int getSiteAccessTypeID() {
        return this.id;
    }

    public void setSiteAccessTypeID(int siteAccessTypeID) {
        this.id = siteAccessTypeID;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof BCSiteAccessType)) {
            return false;
        }

        return Objects.equal(this.id, ((BCSiteAccessType) that).getSiteAccessTypeID());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: one int, then two
     * strings. Changing either order without the other would read the name into the display name
     * or misread the ID.
     */
    private BCSiteAccessType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.displayName);
    }

    /**
     * Android's Parcelable machinery looks up this static field by name to rebuild instances, so
     * it has to stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        public BCSiteAccessType createFromParcel(Parcel in) {
            return new BCSiteAccessType(in);
        }

        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

}
