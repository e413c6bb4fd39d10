package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * This is the result of a site sync that contains a list of sites modified since the modifiedAfter option.
 */
public class BCSiteSyncResult {
    /**
     * A bool representing whether the included synced sites contain the latest sites, or the sites based on modifiedAfter setting.
     */
    public boolean isIncludingLatestForApp() {return mIsIncludingLatestForApp;}
    /**
     * The setter name differs from the getter, which is isIncludingLatestForApp.
     */
    public void setIsIncludeLatestForApp(boolean isIncludingLatestForApp) {mIsIncludingLatestForApp = isIncludingLatestForApp;}
    public boolean mIsIncludingLatestForApp = false;

    /**
     * The request sync option siteID.
     */
    public String getSiteID() {return mSiteID;}
    public void setSiteID(String siteID) {mSiteID = siteID;}
    public String mSiteID;

    /**
     * The request sync option modifiedAfter.
     */
    public Date getModifiedAfter() {return mModifiedAfter;}
    public void setModifiedAfter(Date modifiedAfter) {mModifiedAfter = modifiedAfter;}
    public Date mModifiedAfter;

    /**
     *  Raw Http Status Code representing success/failure of the request.
     */
    public int getHttpStatusCode() {return mHttpStatusCode;}
    public void setHttpStatusCode(int httpStatusCode) {this.mHttpStatusCode = httpStatusCode;}
    public int mHttpStatusCode;

    /**
     * The set of sites synced.
     */
    public List<BCSiteInternal> getSites() {return mSites;}
    /**
     * The list is stored as given, not copied, and stays null until set.
     */
    public void setSites(List<BCSiteInternal> sites) {this.mSites = sites;}
    public List<BCSiteInternal> mSites;

    /**
     *  Default constructor.
     */
    public BCSiteSyncResult(){
        // -1 marks that no HTTP status has been recorded yet, distinct from any real status code.
        this.mHttpStatusCode = -1;
    }
}
