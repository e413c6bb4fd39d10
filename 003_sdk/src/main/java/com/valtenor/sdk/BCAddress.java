package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable address. Equality and hashing use only the address id.
 */
public class BCAddress implements Parcelable {

	/**
	 * The address id of the BCAddress object.
	 */
	private String id;
	public String getAddressID() {
		return id;
	}
	public void setAddressID(String value) {
		id = value;
	}

	/**
	 * The first street address line of the BCAddress object.
	 */
	private String streetLine1;
	public String getStreetLine1() {
		return streetLine1;
	}
	public void setStreetLine1(String value) {
		streetLine1 = value;
	}

	/**
	 * The second street address line of the BCAddress object.
	 */
	private String streetLine2;
	public String getStreetLine2() {
		return streetLine2;
	}
	public void setStreetLine2(String value) {
		streetLine2 = value;
	}

	/**
	 * The city name of the BCAddress object.
	 */
	private String cityName;
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String value) {
		cityName = value;
	}

	/**
	 * The state abbreviation of the BCAddress object.
	 */
	private String stateAbbrev;
	public String getStateAbbrev() {
		return stateAbbrev;
	}
	public void setStateAbbrev(String value) {
		stateAbbrev = value;
	}

	/**
	 * The postal code of the BCAddress object.
	 */
	private String postalCode;
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String value) {
		postalCode = value;
	}

	/**
	 * The country name of the BCAddress object.
	 */
	private String countryName;
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String value) {
		countryName = value;
	}

	/**
	 * The latitude of the BCAddress object.
	 */
	private double latitude;
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double value) {
		latitude = value;
	}

	/**
	 * The longitude of the BCAddress object.
	 */
	private double longitude;
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double value) {
		longitude = value;
	}

	/**
	 * Whether to use latitude/longitude coordinates in the BCAddress object.
	 */
	private boolean useLatLong;
	public boolean getUseLatLong() {
		return useLatLong;
	}
	public void setUseLatLong(boolean value) {
		useLatLong = value;
	}

	/**
	 * The default constructor of the BCAddress object.
	 */
	public BCAddress() {
		super();
	}

	/**
	 * Returns null only when a coordinate is NaN. Unset fields default to 0.0 and give a location
	 * at 0,0. useLatLong is not consulted. The provider name only labels the Location.
	 */
	public Location getLocation() {
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		}
		Location result = new Location(LocationManager.NETWORK_PROVIDER);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		return result;
	}

	/**
	 * Uses only id, matching equals. Addresses with a null id all share the hash 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCAddress other = (BCAddress) obj;
		// Two addresses with null ids compare equal whatever their other fields hold.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * 0: the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the private Parcel constructor exactly, or
	 * every later field is misread. The boolean is written as byte 1 or 0.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(streetLine1);
		dest.writeString(streetLine2);
		dest.writeString(cityName);
		dest.writeString(stateAbbrev);
		dest.writeString(postalCode);
		dest.writeString(countryName);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeByte((byte) (useLatLong ? 1 : 0));
	}

	public static final Parcelable.Creator<BCAddress> CREATOR
			= new Parcelable.Creator<BCAddress>() {
		public BCAddress createFromParcel(Parcel in) {
			return new BCAddress(in);
		}

		public BCAddress[] newArray(int size) {
			return new BCAddress[size];
		}
	};

	private BCAddress(Parcel in) {
		this.id = in.readString();
		this.streetLine1 = in.readString();
		this.streetLine2 = in.readString();
		this.cityName = in.readString();
		this.stateAbbrev = in.readString();
		this.postalCode = in.readString();
		this.countryName = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		// Any non-zero byte reads as true.
		this.useLatLong = in.readByte() != 0;
	}
}
