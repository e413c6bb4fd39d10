/*
 * Describes an app by name, platform, store URL, package name and icon URL, and inherits its id,
 * team id and server calls from BCAppApi. Equality and hash code depend only on the inherited id.
 * writeToParcel and the private Parcel constructor move the inherited id and teamID plus the five
 * own fields, in one fixed order. The callback and insights fields held by BCAppApi are not
 * parcelled, so a rebuilt BCApp starts with none of them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCApp extends BCAppApi implements Parcelable {

    //Properties
    private String name;
    private BCPlatformType platformType;
    private String mPlayStoreURL;
    private String packageName;
    private String mAppIconURL;

    //Property Accessors
    public String getName() { return name; }
    public void setName(String value) { this.name = value; }

    public BCPlatformType getPlatformType() { return platformType; }
    public void setPlatformType(BCPlatformType value) { this.platformType = value; }

    public String getPlayStoreURL() { return mPlayStoreURL; }
    public void setPlayStoreURL(String value) { this.mPlayStoreURL = value; }

    public String getPackageName() { return packageName; }
    public void setPackageName(String value) { this.packageName = value; }

    public String getAppIconURL() { return mAppIconURL; }
    public void setAppIconURL(String value) { this.mAppIconURL = value; }

    //Constructor
    public BCApp() {

    }

    //Equals & Hashcode
    @Override
    public int hashCode() {
        // The hash uses only id, to stay consistent with equals; a null id gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means an instance of a subclass never equals a plain BCApp, even
        // when the ids match.
        if (getClass() != obj.getClass()) return false;
        BCApp other = (BCApp) obj;
        // Two apps whose ids are both null count as equal, for example two freshly constructed
        // BCApps.
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }

    //Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // id and teamID are the protected fields inherited from BCAppApi and are written first;
        // the constructor reads them back first.
        dest.writeString(id);
        dest.writeString(teamID);
        dest.writeString(name);
        dest.writeParcelable(platformType, flags);
        dest.writeString(mPlayStoreURL);
        dest.writeString(packageName);
        dest.writeString(mAppIconURL);
    }

    public static final Parcelable.Creator<BCApp> CREATOR = new Parcelable.Creator<BCApp>() {
        public BCApp createFromParcel(Parcel in) {
            return new BCApp(in);
        }

        public BCApp[] newArray(int size) {
            return new BCApp[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel has no field names;
     * swapping any two reads would shift every later value.
     */
    private BCApp(Parcel in) {
        id = in.readString();
        teamID = in.readString();
        name = in.readString();
        platformType = in.readParcelable(BCPlatformType.class.getClassLoader());
        mPlayStoreURL = in.readString();
        packageName = in.readString();
        mAppIconURL = in.readString();
    }

}
