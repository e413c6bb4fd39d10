package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Obtained from {@link BCAppApi#getAppInsightsForEndDate(java.util.Date, BCInsights.BCInsightsPeriod, long, BCAppCallback)}.
 */
public class BCAppInsights extends BCInsights {

    public String appID;
    public String appName;

    public BCAppInsights(){

    }

    /**
     * Reads the superclass fields first, then the two app fields, matching the order used by
     * writeToParcel.
     */
    public BCAppInsights(Parcel source) {
        super(source);
        appID = source.readString();
        appName = source.readString();
    }

    /**
     * Returns the appID that was accessed for this Insight.
     * @return appID
     */
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Returns the appName that was accessed for this Insight.
     * @return appName
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class fields go first, then the app fields.
        super.writeToParcel(dest, flags);
        dest.writeString(appID);
        dest.writeString(appName);
    }

    public final static Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>() {
        @Override public BCAppInsights createFromParcel(Parcel source) {return new BCAppInsights(source);}
        @Override public BCAppInsights[] newArray(int size) {return new BCAppInsights[size];}
    };
}
