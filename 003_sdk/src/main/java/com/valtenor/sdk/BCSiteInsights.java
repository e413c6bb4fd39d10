/*
 * Insights for a single site: the base insights fields plus the site's id and name, carried across
 * Parcels.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCSiteInsights extends BCInsights {

    private String siteID;

    private String siteName;

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String newValue) {
        this.siteID = newValue;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String newValue) {
        this.siteName = newValue;
    }

    public BCSiteInsights() {}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base class's fields are written first, then siteID and siteName; the Parcel
        // constructor must read them in exactly this order.
        super.writeToParcel(out, flags);

        out.writeString(siteID);
        out.writeString(siteName);
    }

    /**
     * createFromParcel and newArray, the methods Android calls, simply forward to readFromParcel
     * and createArray.
     */
    static public final Parcelable.Creator<BCSiteInsights> CREATOR = new Parcelable.Creator<BCSiteInsights>() {
        public BCSiteInsights readFromParcel(Parcel in) {
            return new BCSiteInsights(in);
        }

        public BCSiteInsights[] createArray(int paramInt) {
            return new BCSiteInsights[paramInt];
        }

        @Override
        public BCSiteInsights createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public BCSiteInsights[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * Private, so outside this class an instance is rebuilt from a Parcel only through CREATOR.
     */
    private BCSiteInsights(Parcel in) {
        super(in);
        siteID = in.readString();
        siteName = in.readString();
    }
}
