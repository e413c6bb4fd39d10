package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * contains all data about an address
 */
@SuppressWarnings("WeakerAccess")
public class BCAddress implements Parcelable
{
    /**
     * Address Id
     */
    private String id;

    /**
     * first street line
     */
    private String streetLine1;

    /**
     * Some addresses require details to differentiate them. eg Suite D, Dwelling unit 1
     */
    private String streetLine2;

    /**
     * city name
     */
    private String cityName;

    /**
     * state abbreviation
     */
    private String stateAbbrev;

    /**
     * postal code
     */
    private String postalCode;

    /**
     * eg US
     */
    private String countryName;

    /**
     * latitude
     */
    private double latitude;

    /**
     * longitude
     */
    private double longitude;

    /**
     * when true, use latitude and longitude instead of address
     */
    private boolean useLatLong;

    public BCAddress()
    {
    }

    // parcel helper
    private BCAddress(Parcel in)
    {
        // Fields must be read in exactly the order writeToParcel writes them, because a Parcel has
        // no field names and any reordering shifts every later value.
        this.id = in.readString();
        this.streetLine1 = in.readString();
        this.streetLine2 = in.readString();
        this.cityName = in.readString();
        this.stateAbbrev = in.readString();
        this.postalCode = in.readString();
        this.countryName = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // A nonzero byte reads as true, matching the 0x01 or 0x00 byte written for useLatLong.
        this.useLatLong = (in.readByte() != 0x00);
    }

    /**
     * getAddressID
     * @return the address ID
     */
    public String getAddressID()
    {
        return id;
    }

    /**
     * setAddressID
     * @param addressID the address ID
     */
    public void setAddressID(String addressID)
    {
        this.id = addressID;
    }

    /**
     * getStreetLine1
     * @return the address street
     */
    public String getStreetLine1()
    {
        return streetLine1;
    }

    /**
     * setStreetLine1
     * @param streetLine1 the address line
     */
    public void setStreetLine1(String streetLine1)
    {
        this.streetLine1 = streetLine1;
    }

    /**
     * getStreetLine2
     * @return the secondary street information
     */
    public String getStreetLine2()
    {
        return streetLine2;
    }

    /**
     * setStreetLine2
     * @param streetLine2 the secondary address information
     */
    public void setStreetLine2(String streetLine2)
    {
        this.streetLine2 = streetLine2;
    }

    /**
     * getCityName
     * @return the address city name
     */
    public String getCityName()
    {
        return cityName;
    }

    /**
     * setCityName
     * @param cityName the address city
     */
    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    /**
     * getStateAbbrev
     * @return returns the state abbreviation
     */
    public String getStateAbbrev()
    {
        return stateAbbrev;
    }

    /**
     * setStateAbbrev
     * @param stateAbbrev the state abbreviation
     */
    public void setStateAbbrev(String stateAbbrev)
    {
        this.stateAbbrev = stateAbbrev;
    }

    /**
     * getPostalCode
     * @return the address postal code
     */
    public String getPostalCode()
    {
        return postalCode;
    }

    /**
     * setPostalCode
     * @param postalCode the postal code
     */
    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    /**
     * getCountryName
     * @return the address country name
     */
    public String getCountryName()
    {
        return countryName;
    }

    /**
     * setCountryName
     * @param countryName the country name
     */
    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    /**
     * getLatitude
     * @return the latitude
     */
    public double getLatitude()
    {
        return latitude;
    }

    /**
     * setLatitude
     * @param latitude the latitude
     */
    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * getLongitude
     * @return the longitude
     */
    public double getLongitude()
    {
        return longitude;
    }

    /**
     * setLongitude
     * @param longitude the longitude
     */
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * getUseLatLong
     * @return the isUseLatLong
     */
    public boolean getUseLatLong()
    {
        return useLatLong;
    }

    /**
     * setUseLatLong
     * @param useLatLong the isUseLatLong to set
     */
    public void setUseLatLong(boolean useLatLong)
    {
        this.useLatLong = useLatLong;
    }

    /**
     * getLocation
     * @return lat long location, returns null, when either of the lat long values are nan
     */
    public Location getLocation()
    {
        // Stays null unless both coordinates are real numbers, so callers must handle a null
        // result.
        Location loc = null;

        // Only NaN is rejected here; values outside the usual latitude and longitude ranges still
        // produce a Location.
        if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {

            // The provider name only labels where the fix came from; the coordinates come from
            // this address.
            loc = new Location(LocationManager.NETWORK_PROVIDER);
            loc.setLatitude(this.latitude);
            loc.setLongitude(this.longitude);
        }

        return loc;
    }

    /**
     * Two addresses are equal when their ids match, even if street, city or coordinates differ.
     */
    @Override
    public boolean equals(Object otherObj)
    {
        boolean equals = false;

        if (otherObj instanceof BCAddress) {
            BCAddress other = (BCAddress)otherObj;
            // Objects.equal treats two null ids as equal, so any two addresses without an id
            // compare equal.
            equals = Objects.equal(this.id, other.getAddressID());
        }

        return equals;
    }

    /**
     * Hashes only the id so that it agrees with equals; changing one without the other breaks hash
     * sets and maps.
     */
    @Override public int hashCode()
    {
        return Objects.hashCode(this.id);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field; add new fields at the same
     * spot in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.streetLine1);
        dest.writeString(this.streetLine2);
        dest.writeString(this.cityName);
        dest.writeString(this.stateAbbrev);
        dest.writeString(this.postalCode);
        dest.writeString(this.countryName);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // A boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte)(this.useLatLong ? 0x01 : 0x00));
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>()
    {
        @Override
        public BCAddress createFromParcel(Parcel in)
        {
            return new BCAddress(in);
        }

        @Override
        public BCAddress[] newArray(int size)
        {
            return new BCAddress[size];
        }
    };
}
