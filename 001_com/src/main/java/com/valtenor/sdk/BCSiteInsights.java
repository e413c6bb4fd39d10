package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents insight information for a site for a time period.
 */
public class BCSiteInsights extends BCInsights {

    /**
     * Site-specific fields added to the base insights.
     */
    public String siteID;
    public String siteName;

    public BCSiteInsights() {
    }

    /**
     * The unique identifier of the site.
     *
     * @return siteID the {@link BCSite} identifier
     */
    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String value) {
        siteID = value;
    }

    /**
     * The name of the site
     *
     * @return the name of the site
     */
    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String value) {
        siteName = value;
    }

    /**
     * Reads the base class data, then siteID and then siteName, in the order writeToParcel writes
     * them. Changing either side means changing both.
     */
    public BCSiteInsights(Parcel in) {
        super(in);
        this.siteID = in.readString();
        this.siteName = in.readString();
    }

    /**
     * Lets Android rebuild BCSiteInsights objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCSiteInsights> CREATOR
            = new Parcelable.Creator<BCSiteInsights>() {
        public BCSiteInsights createFromParcel(Parcel in) {
            return new BCSiteInsights(in);
        }

        public BCSiteInsights[] newArray(int size) {
            return new BCSiteInsights[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base class writes first, then the two site strings.
        super.writeToParcel(out, flags);
        out.writeString(siteID);
        out.writeString(siteName);
    }
}
