package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds beacon id and name to the parent's parceled fields.
 */
public class BCBeaconInsights extends BCInsights
{
    private String beaconID;
    public String getBeaconID() {return beaconID;}
    public void setBeaconID(String value) {beaconID = value;}

    private String beaconName;
    public String getBeaconName() {return beaconName;}
    public void setBeaconName(String value) {beaconName = value;}

    public BCBeaconInsights()
    {
    }

    /**
     * The parent's fields are written before beaconID and beaconName, so the parcel starts with
     * them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(beaconID);
        dest.writeString(beaconName);
    }

    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>()
    {
        public BCBeaconInsights createFromParcel(Parcel in)
        {
            return new BCBeaconInsights(in);
        }

        public BCBeaconInsights[] newArray(int size)
        {
            return new BCBeaconInsights[size];
        }
    };

    /**
     * The parent's fields are read first, as writeToParcel writes them first. Any change to the
     * write order must keep both sides reading and writing fields in the same sequence.
     */
    private BCBeaconInsights(Parcel in)
    {
        super(in);
        beaconID = in.readString();
        beaconName = in.readString();
    }
}
