/*
 * Holds insights for one category by adding an ID, name, integer type ID and team ID to the state
 * inherited from BCInsights, and carries the whole record across Android Parcels. Marshalling
 * writes the inherited state first and then the four category fields, and the Parcel constructor
 * reads them back in that same sequence, so the two methods must change together.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategoryInsights extends BCInsights {

    public BCCategoryInsights() {
    }

    /**
     * Reads the BCInsights state, then the four category fields, in exactly the order writeToParcel writes them.
     */
    public BCCategoryInsights(Parcel in) {
        super(in);
        categoryID = in.readString();
        categoryName = in.readString();
        categoryTypeID = in.readInt();
        teamID = in.readString();
    }

    /**
     * Public fields, so callers can bypass the accessors; nothing here checks or normalises the
     * values.
     */
    public String categoryID;
    public String categoryName;
    public int categoryTypeID;
    public String teamID;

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

    public int getCategoryTypeID() {
        return categoryTypeID;
    }

    public void setCategoryTypeID(int value) {
        categoryTypeID = value;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inherited state must go first because the Parcel constructor calls super(in) before it
        // reads categoryID.
        super.writeToParcel(dest, flags);
        dest.writeString(categoryID);
        dest.writeString(categoryName);
        dest.writeInt(categoryTypeID);
        dest.writeString(teamID);
    }

    /**
     * Unparcelling goes through the Parcel constructor, which restores the inherited state and the
     * four category fields.
     */
    public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new Parcelable.Creator<BCCategoryInsights>() {
        @Override
        public BCCategoryInsights createFromParcel(Parcel in) {
            return new BCCategoryInsights(in);
        }

        @Override
        public BCCategoryInsights[] newArray(int size) {
            return new BCCategoryInsights[size];
        }
    };
}
