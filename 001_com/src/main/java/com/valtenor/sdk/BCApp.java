/*
 * Declares the properties a dashboard app exposes as getter and setter pairs, and makes every
 * implementation a Parcelable. Besides the properties it declares copying fields from another app,
 * reading the remote options as a key-value map, a test of how recently the app was verified, and
 * two network requests that report back through a BCAppCallback. BCAppInternal is the
 * implementation shown, and its copy and update methods cast their BCApp argument to that class.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

/**
 * Represents a dashboard app using the {@link com.valtenor.sdk.ValteNorSDK}.
 */
public interface BCApp extends Parcelable {

    String getAppID();

    void setAppID(String appId);

    String getTeamID();

    void setTeamID(String teamId);

    String getName();

    void setName(String name);

    String getPlayStoreURL();

    void setPlayStoreURL(String playStoreURL);

    String getPackageName();

    void setPackageName(String packageName);

    BCPlatformType getPlatformType();

    void setPlatformType(BCPlatformType bcPlatformType);

    String getAppIconURL();

    void setAppIconURL(String appIconURL);

    String getVerificationCode();

    void setVerificationCode(String verificationCode);

    Date getVerifiedAt();

    void setVerifiedAt(Date verifiedAt);

    /**
     * Returns the AppOptions for this BCApp
     * @return appOptions
     */
    BCAppSdkOption[] getAppSdkOptions();

    void setAppSdkOptions(BCAppSdkOption[] appSdkOptions);

    ValteNorSDK.BCAppTokenVerificationStatus getAppStatus();

    void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus appStatus);

    /**
     * In BCAppInternal a null argument is ignored, and any other implementation of this interface
     * fails the cast there.
     */
    void copyApiPropertiesFromApp(BCApp app);

    Map<String, String> getRemoteOptions();

    /**
     * BCAppInternal compares the value with a millisecond elapsed time and returns false when no
     * verification time is set.
     */
    boolean wasVerifiedWithinTimeInterval(long timeInterval);

    void updateApp(BCApp app, BCAppCallback callback);

    void getAppToken(BCApp app, String secretCode, BCAppCallback callback);
}
