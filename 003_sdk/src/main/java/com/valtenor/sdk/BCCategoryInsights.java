/*
 * Extends BCInsights with a category ID, a name, a type ID and a team ID. Its parcel format is the
 * superclass's fields followed by these four in a fixed order, and the private Parcel constructor
 * reads them back the same way.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategoryInsights extends BCInsights{

	private String categoryID;
	private String categoryName;
	/**
	 * A primitive int, so it defaults to 0 and is parcelled with writeInt rather than writeValue.
	 */
	private int categoryTypeID;
	private String teamID;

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

    public BCCategoryInsights() {}

	/*
	 * Parcelable Implementation
	 */

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass fields must come first because the Parcel constructor calls super(in)
		// before reading the category fields.
		super.writeToParcel(dest, flags);
		dest.writeString(categoryID);
		dest.writeString(categoryName);

		dest.writeInt(categoryTypeID);

		dest.writeString(teamID);
	}

	/** Creator to build class from a Parcel */
	public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new Parcelable.Creator<BCCategoryInsights>() {
		public BCCategoryInsights readInsights(Parcel parcel) {
			return new BCCategoryInsights(parcel);
		}

		public BCCategoryInsights[] newInsightsArray(int size) {
			return new BCCategoryInsights[size];
		}

		@Override
		public BCCategoryInsights[] newArray(int size) {
			return newInsightsArray(size);
		}

		@Override
		public BCCategoryInsights createFromParcel(Parcel parcel) {
			return readInsights(parcel);
		}
	};

	/**
	 * super(in) consumes the superclass's fields, and the four category fields then follow in the
	 * order writeToParcel wrote them.
	 */
	private BCCategoryInsights(Parcel in){
		super(in);
		categoryID = in.readString();

		categoryName = in.readString();

		categoryTypeID = in.readInt();

		teamID = in.readString();
	}
}
