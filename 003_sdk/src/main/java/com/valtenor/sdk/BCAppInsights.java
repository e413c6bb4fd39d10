/*
 * Adds an app id and name to the insights data kept by BCInsights. For parcelling, the BCInsights
 * fields come first, written by super.writeToParcel and read by super(in), and the two app fields
 * follow them. Both sides must keep this order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAppInsights extends BCInsights {

    private String appID;
    private String appName;

    // Property Accessors
    public String getAppID() {
       return appID;
    }

    public void setAppID(String value) {
        this.appID = value;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String value) {
        this.appName = value;
    }

    // Constructor
    public BCAppInsights() {

    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its part first; the constructor's super(in) reads that part before
        // the app fields.
        super.writeToParcel(dest, flags);

        dest.writeString(appID);
        dest.writeString(appName);
    }

    public static final Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>() {
        public BCAppInsights createFromParcel(Parcel in) {
            return new BCAppInsights(in);
        }

        public BCAppInsights[] newArray(int size) {
            return new BCAppInsights[size];
        }
    };

    /**
     * Private, so instances are created from a Parcel only through CREATOR.
     */
    private BCAppInsights(Parcel in) {
        super(in);
        appID = in.readString();
        appName = in.readString();
    }
}
