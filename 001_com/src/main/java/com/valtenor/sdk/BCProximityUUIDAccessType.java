/*
 * Holds a name, display name and ID as strings, and carries them between Android components as a
 * Parcelable.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCProximityUUIDAccessType implements Parcelable {
	public String name;
	public String displayName;
	public String id;

	/**
	 * Reads name, displayName and id in the same order writeToParcel writes them; reordering
	 * either side alone would put values into the wrong fields.
	 */
	public BCProximityUUIDAccessType(Parcel in) {
		name = in.readString();
		displayName = in.readString();
		id = in.readString();
	}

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

	/**
	 * Android calls this creator to rebuild instances through the Parcel constructor, and to
	 * allocate arrays when unparceling lists.
	 */
	public static final Parcelable.Creator<BCProximityUUIDAccessType> CREATOR = new Parcelable.Creator<BCProximityUUIDAccessType>() {
		public BCProximityUUIDAccessType createFromParcel(Parcel in) {
			return new BCProximityUUIDAccessType(in);
		}

		@Override
		public BCProximityUUIDAccessType[] newArray(int size) {
			return new BCProximityUUIDAccessType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(displayName);
		dest.writeString(id);
	}
}
