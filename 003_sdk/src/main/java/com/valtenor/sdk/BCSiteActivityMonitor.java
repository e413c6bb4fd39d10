/*
 * Keeps the per-site record of whether the site is being monitored and whether its beacons are
 * being ranged, its inside/outside state, when each of those last changed, and the latest ranged
 * beacons. Starting ranging also starts monitoring when it is off, and stopping monitoring first
 * stops any ranging, so these methods never leave ranging on while monitoring is off. Entering and
 * exiting change only the state and its timestamp and leave the two flags alone.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A package private class for handling the specific needs of each entered site
 */
class BCSiteActivityMonitor {
    private static final String TAG = "BCSiteActivityMonitor";

    private String mSiteID;
    private boolean mIsMonitoringSite;
    private boolean mIsRangingBeacons;
    /**
     * Starts as unknown and moves to inside or outside only through enteredSite and exitedSite.
     */
    private BCSite.BCSiteState mSiteState;
    private Date mStartedMonitoringSiteAt;
    private Date mStoppedMonitoringSiteAt;
    private Date mStartedRangingBeaconsAt;
    private Date mStoppedRangingBeaconsAt;
    private Date mExitedSiteAt;
    private Date mEnteredSiteAt;
    private Date mLastRangedBeaconsAt;
    private Date mLastRangedAndFoundBeaconsAt;

    private List<BCBeacon> mLastRangedBeacons;

    // Getters
    public String getSiteID() {
        return mSiteID;
    }
    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }
    public boolean isRangingBeacons() {
        return mIsRangingBeacons;
    }
    public BCSite.BCSiteState getSiteState() {
        return mSiteState;
    }
    public Date getStartedMonitoringSiteAt() {
        return mStartedMonitoringSiteAt;
    }
    public Date getStoppedMonitoringSiteAt() {
        return mStoppedMonitoringSiteAt;
    }
    public Date getStartedRangingBeaconsAt() {
        return mStartedRangingBeaconsAt;
    }
    public Date getStoppedRangingBeaconsAt() {
        return mStoppedRangingBeaconsAt;
    }
    public Date getExitedSiteAt() {
        return mExitedSiteAt;
    }
    public Date getEnteredSiteAt() {
        return mEnteredSiteAt;
    }
    public Date getLastRangedBeaconsAt() {
        return mLastRangedBeaconsAt;
    }
    public Date getLastRangedAndFoundBeaconsAt() {
        return mLastRangedAndFoundBeaconsAt;
    }
    public List<BCBeacon> getLastRangedBeacons() {
        return mLastRangedBeacons;
    }

    public BCSiteActivityMonitor(String siteID) {
        mSiteID = siteID;
        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        // An empty synchronized list is installed so getLastRangedBeacons returns an empty list
        // rather than null until setRangedBeacons is first called.
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
    }

    public void startMonitoringSite() {
        BCLog.Log.d(TAG, "Started monitoring site " + mSiteID);
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    public void stopMonitoringSite() {
        // Ranging is stopped first so its stop time is recorded and its flag cleared before
        // monitoring ends.
        if(mIsRangingBeacons) {
            stopRangingBeacons();
        }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    public void startRangingBeacons() {
        // Ranging depends on monitoring, so monitoring is started here when off, which also stamps
        // its start time.
        if(mIsMonitoringSite == false) {
            startMonitoringSite();
        }
        BCLog.Log.d(TAG, "Started ranging beacons for " + mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    public void exitedSite() {
        BCLog.Log.d(TAG, "exited site " + mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {
        BCLog.Log.d(TAG, "entered site " + mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    /**
     * beacons must not be null, since size() is called on it; the list is stored by reference,
     * replacing the one from the constructor.
     */
    public void setRangedBeacons(List<BCBeacon> beacons) {
        mLastRangedBeaconsAt = new Date();
        mLastRangedBeacons = beacons;

        // An empty result updates only the last-ranged time: if ranging at 10:00 finds two beacons
        // and at 10:05 finds none, the last-found time stays at 10:00.
        if(beacons.size() > 0) {
            mLastRangedAndFoundBeaconsAt = new Date();
        }
    }
}
