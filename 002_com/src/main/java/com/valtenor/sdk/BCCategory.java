package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCCategory functions as a Model object for a ValteNor Category.  This Model object includes several properties.
 */
public class BCCategory implements Parcelable {
    /**
     * Unique identifier for the object
     */
    private String id;
    public String getId() { return id; }
    public void setId(String value) { id = value; }

    /**
     * Unique identifier for the CategoryType
     */
    private int categoryTypeID;
    public int getCategoryTypeID() { return categoryTypeID; }
    public void setCategoryTypeID(int value) { categoryTypeID = value; }

    /**
     * Name of the category
     */
    private String name;
    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public BCCategory() {
        // no-op
    }

    /**
     * Creates BCCategory objects from parcels.
     */
    public static final Creator<BCCategory> CREATOR = new Creator<BCCategory>() {
        @Override
        public BCCategory createFromParcel(Parcel in) {
            // Delegates to the private constructor, which must read fields in the exact order
            // writeToParcel wrote them.
            return new BCCategory(in);
        }

        @Override
        public BCCategory[] newArray(int size) {
            return new BCCategory[size];
        }
    };

    // read back the values written by writeToParcel
    private BCCategory(Parcel in) {
        // Read order id, categoryTypeID, name must match writeToParcel; swapping any two misaligns
        // every following value.
        id = in.readString();
        categoryTypeID = in.readInt();
        name = in.readString();
    }

    /**
     * Mandatory for implementing the Parcelable interface.
     */
    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors, only two strings and an int.
        return 0;
    }

    /**
     * Stores values into a parcel so that Android can recreate the BCCategory object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with BCCategory(Parcel); adding a field means adding it at the
        // same position in both.
        dest.writeString(id);
        dest.writeInt(categoryTypeID);
        dest.writeString(name);
    }
}
