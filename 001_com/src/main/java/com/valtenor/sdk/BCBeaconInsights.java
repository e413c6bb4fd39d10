package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon insights that add a beacon ID and name to the base insights.
 */
public class BCBeaconInsights extends BCInsights {

    public String beaconID;

    public String beaconName;

    public BCBeaconInsights() {
    }

    // PARCELABLE

    public BCBeaconInsights(Parcel in) {
        // The parent's fields are read first, since writeToParcel writes them first; the
        // read order must match the write order or every field will be shifted.
        super(in);
        beaconID = in.readString();
        beaconName = in.readString();
    }

    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>() {
        public BCBeaconInsights createFromParcel(Parcel in) {
            return new BCBeaconInsights(in);
        }

        public BCBeaconInsights[] newArray(int size) {
            return new BCBeaconInsights[size];
        }
    };

    // PARCELABLE

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's fields are written first, so they come before beaconID and beaconName in
        // the parcel.
        super.writeToParcel(out, flags);
        out.writeString(beaconID);
        out.writeString(beaconName);
    }

}
