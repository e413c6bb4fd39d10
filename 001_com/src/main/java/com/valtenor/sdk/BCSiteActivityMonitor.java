/*
 * Records, for one site, whether it is being monitored and whether its beacons are being ranged,
 * when each of those started and stopped, whether the device was last seen inside or outside the
 * site, and the last list of ranged beacons. The start and stop methods keep ranging nested inside
 * monitoring: startRangingBeacons begins monitoring first when needed, and stopMonitoringSite ends
 * ranging first. Every transition stamps its own Date.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BCSiteActivityMonitor {
    public static final String TAG = "BCSiteActivityMonitor";

      /**
       * The fields are public as well as having getters, so code outside this class can change
       * them without any of the bookkeeping these methods do.
       */
      public String mSiteID;
      public boolean mIsMonitoringSite;
      public boolean mIsRangingBeacons;
      /**
       * Starts as UNKNOWN. Only enteredSite and exitedSite change it, to INSIDE or OUTSIDE, and no
       * shown method sets it back to UNKNOWN.
       */
      public BCSite.BCSiteState mSiteState;
      public Date mStartedMonitoringSiteAt;
      public Date mStoppedMonitoringSiteAt;
      public Date mStartedRangingBeaconsAt;
      public Date mStoppedRangingBeaconsAt;
      public Date mExitedSiteAt;
      public Date mEnteredSiteAt;
      public List<BCBeaconInternal> mLastRangedBeacons;

    public BCSiteActivityMonitor(String siteID) {
        this.mSiteID = siteID;
        this.mIsMonitoringSite = false;
        this.mIsRangingBeacons = false;
        this.mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        // The synchronized wrapper makes single calls thread-safe. Iterating over it still
        // requires synchronizing on the list itself.
        this.mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
    }

    public String getSiteID() { return mSiteID; }
    public boolean isMonitoringSite() { return mIsMonitoringSite; }
    public boolean isRangingBeacons() { return mIsRangingBeacons; }
    public BCSite.BCSiteState getSiteState() { return mSiteState; }
    public Date getStartedMonitoringSiteAt() { return mStartedMonitoringSiteAt; }
    public Date getStoppedMonitoringSiteAt() { return mStoppedMonitoringSiteAt; }
    public Date getStartedRangingBeaconsAt() { return mStartedRangingBeaconsAt; }
    public Date getStoppedRangingBeaconsAt() { return mStoppedRangingBeaconsAt; }
    public Date getExitedSiteAt() { return mExitedSiteAt; }
    public Date getEnteredSiteAt() { return mEnteredSiteAt; }
    public List<BCBeaconInternal> getLastRangedBeacons() { return mLastRangedBeacons; }

    /**
     * Calling this again while already monitoring overwrites the earlier start time.
     */
    public void startMonitoringSite() {
        BCLog.Log.d(BCSiteActivityMonitor.TAG, "Started monitoring site %s", mSiteID);
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    public void stopMonitoringSite() {
        // Ranging is stopped before monitoring, so its stop time is stamped first and the ranging
        // flag does not outlive monitoring.
        if (mIsRangingBeacons) { stopRangingBeacons(); }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    public void startRangingBeacons() {
        // Monitoring is started implicitly when needed, so its start time is stamped before the
        // ranging start time.
        if (!mIsMonitoringSite) { startMonitoringSite(); }
        BCLog.Log.d(BCSiteActivityMonitor.TAG, "Started ranging beacons for %s", mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    /**
     * Leaves monitoring running. Only stopMonitoringSite ends both.
     */
    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    /**
     * The previous state is not checked, so a repeated exit stamps a new time.
     */
    public void exitedSite() {
        BCLog.Log.d(BCSiteActivityMonitor.TAG, "exited site %s", mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {
        BCLog.Log.d(BCSiteActivityMonitor.TAG, "entered site %s", mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    /**
     * Keeps the caller's list itself, replacing the synchronized list made in the constructor.
     * Later changes the caller makes to that list show up here.
     */
    public void setRangedBeacons(List<BCBeaconInternal> beacons) {
        mLastRangedBeacons = beacons;
    }

}
