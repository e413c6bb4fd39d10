/*
 * Concrete app record that is also its own network client, since it extends BCAppApi and so shares
 * id, teamID and the request methods. It parcels id, team, name, platform, store URL, package,
 * icon URL, SDK options and status in one fixed order, which the private Parcel constructor reads
 * back in the same order. The verification code and verification time are not written to the
 * parcel, so an unparcelled copy has both null. Equality and hash code use only id.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal implementation of {@link BCApp}.
 */
public class BCAppInternal extends BCAppApi implements Parcelable, BCApp {

    public String name;
    public BCPlatformType platformType;
    public String mPlayStoreURL;
    public String packageName;
    public String mAppIconURL;
    public String mVerificationCode;
    public Date mVerifiedAt;
    public BCAppSdkOption[] appSdkOptions;
    /**
     * New objects start unverified; the Parcel constructor replaces this with the parcelled
     * status.
     */
    public ValteNorSDK.BCAppTokenVerificationStatus mAppStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;

    public BCAppInternal() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the callback and insights
     * fields from BCAppApi are not carried and start null.
     */
    private BCAppInternal(Parcel source) {
        super();
        id = source.readString();
        teamID = source.readString();
        name = source.readString();
        // The class loader lets readParcelable find the BCPlatformType class named in the parcel.
        platformType = source.readParcelable(BCPlatformType.class.getClassLoader());
        mPlayStoreURL = source.readString();
        packageName = source.readString();
        mAppIconURL = source.readString();
        // Pairs with writeTypedArray; a null array written there comes back as null.
        appSdkOptions = source.createTypedArray(BCAppSdkOption.CREATOR);
        // The status is stored as a Serializable, so it is cast back to the enum type here.
        mAppStatus = (ValteNorSDK.BCAppTokenVerificationStatus) source.readSerializable();
    }

    public static final Creator<BCAppInternal> CREATOR = new Creator<BCAppInternal>() {
        @Override
        public BCAppInternal createFromParcel(Parcel source) {
            return new BCAppInternal(source);
        }

        @Override
        public BCAppInternal[] newArray(int size) {
            return new BCAppInternal[size];
        }
    };

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BCPlatformType getPlatformType() {
        return platformType;
    }

    @Override
    public void setPlatformType(BCPlatformType bcPlatformType) {
        this.platformType = bcPlatformType;
    }

    @Override
    public String getPlayStoreURL() {
        return mPlayStoreURL;
    }

    @Override
    public void setPlayStoreURL(String playStoreURL) {
        this.mPlayStoreURL = playStoreURL;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getAppIconURL() {
        return mAppIconURL;
    }

    @Override
    public void setAppIconURL(String appIconURL) {
        this.mAppIconURL = appIconURL;
    }

    @Override
    public String getVerificationCode() {
        return mVerificationCode;
    }

    @Override
    public void setVerificationCode(String verificationCode) {
        this.mVerificationCode = verificationCode;
    }

    @Override
    public Date getVerifiedAt() {
        return mVerifiedAt;
    }

    @Override
    public void setVerifiedAt(Date verifiedAt) {
        this.mVerifiedAt = verifiedAt;
    }

    @Override
    public BCAppSdkOption[] getAppSdkOptions() {
        return appSdkOptions;
    }

    @Override
    public void setAppSdkOptions(BCAppSdkOption[] appSdkOptions) {
        this.appSdkOptions = appSdkOptions;
    }

    @Override
    public ValteNorSDK.BCAppTokenVerificationStatus getAppStatus() {
        return mAppStatus;
    }

    @Override
    public void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus appStatus) {
        this.mAppStatus = appStatus;
    }

    /**
     * A null argument leaves this object unchanged. Every listed field is copied except
     * mAppStatus, which keeps its value, and the options array is shared by reference, not
     * duplicated.
     */
    @Override
    public void copyApiPropertiesFromApp(BCApp app) {
        if (app == null) {
            return;
        }
        BCAppInternal otherApp = (BCAppInternal) app;
        this.setAppID(otherApp.getAppID());
        this.setName(otherApp.getName());
        this.setTeamID(otherApp.getTeamID());
        this.setPackageName(otherApp.getPackageName());
        this.setPlatformType(otherApp.getPlatformType());
        this.setAppIconURL(otherApp.getAppIconURL());
        this.setPlayStoreURL(otherApp.getPlayStoreURL());
        this.setVerifiedAt(otherApp.getVerifiedAt());
        this.setVerificationCode(otherApp.getVerificationCode());
        this.setAppSdkOptions(otherApp.getAppSdkOptions());
    }

    /**
     * Builds a new map on each call; a null options array gives an empty map. If two options share
     * a key the later one wins, so options ("a","1") then ("a","2") give {a=2}.
     */
    @Override
    public Map<String, String> getRemoteOptions() {
        Map<String, String> map = new HashMap<>();
        if (appSdkOptions == null) {
            return map;
        }

        for (BCAppSdkOption option : appSdkOptions) {
            map.put(option.getOptionKey(), option.getOptionValue());
        }
        return map;
    }

    @Override
    public boolean wasVerifiedWithinTimeInterval(long timeIntervalInms) {
        // Elapsed time must be strictly less than the interval. Example: verified 600000 ms ago
        // with an interval of 3600000 gives true, while an elapsed time equal to the interval
        // gives false; with no verification time the result is false.
        return getVerifiedAt() == null ? false : (System.currentTimeMillis() - getVerifiedAt().getTime()) < timeIntervalInms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(teamID);
        dest.writeString(name);

        // writeParcelable also records the class name, which readParcelable needs to rebuild the
        // platform type.
        dest.writeParcelable(platformType, flags);

        dest.writeString(mPlayStoreURL);

        dest.writeString(packageName);

        dest.writeString(mAppIconURL);

        dest.writeTypedArray(appSdkOptions, flags);
        dest.writeSerializable(mAppStatus);
    }


    @Override
    public int hashCode() {
        // Uses only id, matching equals; a null id gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a BCAppInternal.
        if (BCAppInternal.class != obj.getClass()) {
            return false;
        }
        BCAppInternal other = (BCAppInternal) obj;
        // Two apps with null ids count as equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
