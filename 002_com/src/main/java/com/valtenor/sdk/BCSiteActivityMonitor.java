/*
 * Records, for one site ID, whether the site is monitored and whether its beacons are being
 * ranged, whether the device is inside or outside the site, and when each of these last changed.
 * Starting ranging also starts monitoring when monitoring is off, and stopping monitoring stops
 * ranging first, so through these methods ranging never stays on without monitoring. The entered
 * and exited calls only switch the state and stamp a time; they do not check the previous state,
 * so the caller decides when a transition is real.
 */
package com.valtenor.sdk;

import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.Date;

class BCSiteActivityMonitor {

    private static final String TAG = "BCSiteActivityMonitor";

    private String mSiteID;
    private boolean mIsMonitoringSite;
    private boolean mIsRangingBeacons;
    private BCSite.BCSiteState mSiteState;
    private Date mStartedMonitoringSiteAt;
    private Date mStoppedMonitoringSiteAt;
    private Date mStartedRangingBeaconsAt;
    private Date mStoppedRangingBeaconsAt;
    private Date mExitedSiteAt;
    private Date mEnteredSiteAt;
    /**
     * Stays null until rangedBeacons is first called.
     */
    private Date mLastRangedBeaconsAt;
    /**
     * Starts as an empty list rather than null, so callers can iterate it before any beacons have
     * been ranged.
     */
    private ImmutableList<BCBeacon> mLastRangedBeacons;

    public String getSiteID() {
        return this.mSiteID;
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

    public ImmutableList<BCBeacon> getLastRangedBeacons() {
        return mLastRangedBeacons;
    }

    public BCSiteActivityMonitor(String siteID) {
        this.mSiteID = siteID;
        this.mIsMonitoringSite = false;
        this.mIsRangingBeacons = false;
        // A new monitor is neither inside nor outside until an enter or exit call arrives.
        this.mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        this.mLastRangedBeacons = ImmutableList.of();
    }

    public void startMonitoringSite() {
        Log.d(TAG, "Started monitoring site " + mSiteID);
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    public void stopMonitoringSite() {
        // Stopping ranging first records its stop time, and it keeps the ranging flag from
        // outliving monitoring.
        if (mIsRangingBeacons) {
            stopRangingBeacons();
        }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    public void startRangingBeacons() {
        // Monitoring is started implicitly, so its start time is stamped just before the ranging
        // start time.
        if (!mIsMonitoringSite) {
            startMonitoringSite();
        }

        Log.d(TAG, "Started ranging beacons for " + mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    public void exitedSite() {
        Log.d(TAG, "exited site " + mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {
        Log.d(TAG, "entered site " + mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    /**
     * Replaces the previous list instead of merging with it. The timestamp set here is what the
     * manager's site watcher compares against its exit timeout.
     */
    public void rangedBeacons(ImmutableList<BCBeacon> beacons) {
        mLastRangedBeaconsAt = new Date();
        mLastRangedBeacons = beacons;
    }

}
