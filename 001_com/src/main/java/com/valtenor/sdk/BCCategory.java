/*
 * Describes a category: a name, a numeric type and custom values, plus an ID and team ID inherited
 * from BCCategoryApi, all carried through an Android Parcel. The nested enum turns the stored
 * integer type into a named kind. Equality and hashing look only at the inherited ID.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategory extends BCCategoryApi implements Parcelable{
    public enum BCCategoryType {

        BC_CATEGORY_TYPE_UNKNOWN("Unknown", 0),
        BC_CATEGORY_TYPE_VALTENOR("Valtenor", 1),
        BC_CATEGORY_TYPE_TEAM("Team", 2);


        private String mDisplayName;
        private int mValue;

        BCCategoryType(String name, int val) {
            mDisplayName = name;
            mValue = val;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * It maps the integer back using the same numbers the constants hold in mValue: 1 gives
         * VALTENOR, 2 gives TEAM, and anything else, such as 0, 7 or -1, gives UNKNOWN. A new
         * constant needs a case here as well.
         */
        public static BCCategoryType getCategoryType(int circleType) {
            switch(circleType) {
                case 1:
                    return BC_CATEGORY_TYPE_VALTENOR;
                case 2:
                    return BC_CATEGORY_TYPE_TEAM;
                default:
                    return BC_CATEGORY_TYPE_UNKNOWN;
            }
        }
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryTypeID() {
        return categoryTypeID;
    }
    public void setCategoryTypeID(int categoryTypeID) {
        this.categoryTypeID = categoryTypeID;
    }

    public BCCustomValue[] getCustomValues() {
        return customValues;
    }
    public void setCustomValues(BCCustomValue[] customValues) {
        this.customValues = customValues;
    }

    /**
     * It is computed on each call from categoryTypeID, so a new category with the default 0
     * reports UNKNOWN.
     */
    public BCCategoryType getCategoryType() {
        return BCCategoryType.getCategoryType(categoryTypeID);
    }

    private String name;
    private int categoryTypeID;
    private BCCustomValue[] customValues;


    public BCCategory() {
    }

    /**
     * It reads in the order writeToParcel writes: ID, name, team ID, type, and then the custom
     * values array built through BCCustomValue.CREATOR.
     */
    private BCCategory(Parcel in) {
        super.id = in.readString();
        name = in.readString();
        super.teamID = in.readString();
        categoryTypeID = in.readInt();
        customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    public static final Creator<BCCategory> CREATOR = new Creator<BCCategory>() {
        @Override
        public BCCategory createFromParcel(Parcel in) {
            return new BCCategory(in);
        }

        @Override
        public BCCategory[] newArray(int size) {
            return new BCCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * It compares only the inherited ID. Two categories with different names but the same ID are
     * equal, and so are two with null IDs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCCategory other = (BCCategory) obj;
        if (super.id == null) {
            if (other.id != null)
                return false;
        } else if (!super.id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((super.id == null) ? 0 : super.id.hashCode());
        return result;
    }

    /**
     * flags is passed on, so each BCCustomValue is written with the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(super.id);
        dest.writeString(name);
        dest.writeString(super.teamID);
        dest.writeInt(categoryTypeID);
        dest.writeTypedArray(customValues, flags);
    }
}
