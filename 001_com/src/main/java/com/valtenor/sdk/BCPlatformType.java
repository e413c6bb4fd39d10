package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information inside the beacon related to each platform.
 */
public class BCPlatformType implements Parcelable {

	/**
	 * Numeric platform codes are set here: iOS is 1, Android is 2.
	 */
	public enum BCPlatform {
		BC_PLATFORM_ANDROID("Android", 2),
		BC_PLATFORM_IOS("iOS", 1);

		public String mDisplayName;
		public int mValue;

		BCPlatform(final String description, final int value) {
			mDisplayName = description;
			mValue = value;
		}

		/**
		 * Gets the name of the platform.
		 * @return name of the platform.
		 */
		public String getDisplayName() {
			return mDisplayName;
		}

		/**
		 * Gets the value of the platform.
		 * @return value of the platform.
		 */
		public int getValue() {
			return mValue;
		}

		/**
		 * Gets an BCPlatformType from enum.
		 * @param t enum value.
		 * @return the BCPlatformType for the enum.
		 */
		public BCPlatformType getIntFromEnum(BCPlatform t) {
			// The t argument is used, not this constant, so any constant converts any platform.
			if (t == null) {
				return null;
			}
			return new BCPlatformType(t.getValue());
		}
	}

	public int id;
	public String name;
	public String displayName;

	/**
	 * Creates a BCPlatformType from the parcel.
	 * @param in the parcel.
	 */
	public BCPlatformType(final Parcel in) {
		id = in.readInt();
		name = in.readString();
		displayName = in.readString();
	}

	/**
	 * BCPlatformType instance.
	 * @param id the id of the platform.
	 */
	public BCPlatformType(final int id) {
		// Any id other than the iOS value, including unknown ones, falls back to Android. For
		// example, 7 gives id 2 and the name "Android".
		BCPlatform type = BCPlatform.BC_PLATFORM_ANDROID;

		if (id == BCPlatform.BC_PLATFORM_IOS.getValue()) {
			type = BCPlatform.BC_PLATFORM_IOS;
		}

		this.id = type.getValue();
		String name = type.getDisplayName();

		this.name = name;
		// The name and displayName both start as the platform display name.
		this.displayName = name;
	}

	/**
	 * Gets the platform type identifier.
	 * @return the identifier.
	 */
	public int getPlatformTypeID() {
		return id;
	}

	/**
	 * Sets the identifier.
	 * @param platformID the id of the platform type.
	 */
	public void setPlatformTypeID(final int platformID) {
		this.id = platformID;
	}

	/**
	 * Gets the name of the platform.
	 * @return the name of the platform.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the platform.
	 * @param name name to set.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Gets the display name of the platform.
	 * @return displays name of the platform.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the platform name.
	 * @param displayName platform name.
	 */
	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id is hashed, to match equals. For example, id 1 gives 31 * 1 + 1 = 32.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class is compared, so subclasses are never equal to this class.
		if (BCPlatformType.class != obj.getClass()) {
			return false;
		}
		BCPlatformType other = (BCPlatformType) obj;
		// Names are ignored; two instances with the same id are equal.
		if (id != other.id) {
			return false;
		}
		return true;
	}

	public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
		public BCPlatformType createFromParcel(Parcel in) {
			return new BCPlatformType(in);
		}

		@Override
		public BCPlatformType[] newArray(int size) {
			return new BCPlatformType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The write order must match the Parcel constructor: id, name, displayName.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(displayName);
	}

}
