/*
 * Carries the outcome of a site sync as plain fields: requested site id, modified-after date, HTTP
 * status, returned sites and a latest-for-app flag, all set and read through accessors.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

public class BCSiteSyncResult {

    public boolean isIncludingLatestForApp() {
        return mIsIncludingLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean value) {
        mIsIncludingLatestForApp = value;
    }

    public String getSiteID() {
        return mSiteID;
    }

    public void setSiteID(String value) {
        mSiteID = value;
    }

    public Date getModifiedAfter() {
        return mModifiedAfter;
    }

    public void setModifiedAfter(Date value) {
        mModifiedAfter = value;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int value) {
        mHttpStatusCode = value;
    }

    public List<BCSite> getSites() {
        return mSites;
    }

    public void setSites(List<BCSite> value) {
        mSites = value;
    }

    /**
     * False unless a caller sets it explicitly.
     */
    private boolean mIsIncludingLatestForApp = false;
    private String mSiteID;
    private Date mModifiedAfter;
    /**
     * Starts at -1, which no HTTP response uses, so an unset status is distinguishable from a
     * received one.
     */
    private int mHttpStatusCode = -1;
    private List<BCSite> mSites;
}
