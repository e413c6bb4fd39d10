/*
 * Parcelable address record with street fields, coordinates and a useLatLong flag. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and both equality and
 * hashing depend only on id.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

public class BCAddress implements Parcelable
{
    public String id;
    public String streetLine1;
    public String streetLine2;
    public String cityName;
    public String stateAbbrev;
    public String postalCode;
    public String countryName;
    /**
     * Coordinates default to 0.0 rather than NaN, so an address without coordinates still yields a
     * Location at 0,0 from getLocation.
     */
    public double latitude;
    public double longitude;
    public boolean useLatLong;

    public BCAddress()
    {
    }

    /**
     * Reads in the same order writeToParcel writes; any reordering on either side shifts every
     * later field.
     */
    public BCAddress(Parcel in)
    {
        id = in.readString();
        streetLine1 = in.readString();
        streetLine2 = in.readString();
        cityName = in.readString();
        stateAbbrev = in.readString();
        postalCode = in.readString();
        countryName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // The flag travels as a byte: any nonzero value reads as true.
        useLatLong = in.readByte() != 0;
    }

    public static final Creator<BCAddress> CREATOR = new Creator<BCAddress>()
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

    public String getAddressID()
    {
        return id;
    }

    public void setAddressID(String addressID)
    {
        this.id = addressID;
    }

    public String getStreetLine1()
    {
        return streetLine1;
    }

    public void setStreetLine1(String streetLine1)
    {
        this.streetLine1 = streetLine1;
    }

    public String getStreetLine2()
    {
        return streetLine2;
    }

    public void setStreetLine2(String streetLine2)
    {
        this.streetLine2 = streetLine2;
    }

    public String getCityName()
    {
        return cityName;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public String getStateAbbrev()
    {
        return stateAbbrev;
    }

    public void setStateAbbrev(String stateAbbrev)
    {
        this.stateAbbrev = stateAbbrev;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public boolean getUseLatLong()
    {
        return useLatLong;
    }

    public void setUseLatLong(boolean useLatLong)
    {
        this.useLatLong = useLatLong;
    }

    /**
     * Returns null only when either coordinate is NaN; otherwise it builds a network-provider
     * Location. useLatLong is not consulted.
     */
    public Location getLocation()
    {
        Location loc;
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
        {
            loc = null;
        }
        else
        {
            loc = new Location(LocationManager.NETWORK_PROVIDER);
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        }
        return loc;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Depends only on id: 31 plus the id's hash, or 31 when id is null, which keeps it
        // consistent with equals.
        result = prime + (id == null ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so a subclass instance never equals a BCAddress.
        if (BCAddress.class != obj.getClass())
            return false;
        BCAddress other = (BCAddress) obj;
        // Two addresses with null ids are equal, whatever their other fields hold.
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(streetLine1);
        dest.writeString(streetLine2);
        dest.writeString(cityName);
        dest.writeString(stateAbbrev);
        dest.writeString(postalCode);
        dest.writeString(countryName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Written as 1 or 0 to match the byte check in the Parcel constructor.
        dest.writeByte((byte) (useLatLong ? 1 : 0));
    }
}
