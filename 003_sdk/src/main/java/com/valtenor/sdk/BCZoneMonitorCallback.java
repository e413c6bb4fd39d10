package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"EmptyMethod", "unused"})
public interface BCZoneMonitorCallback {
    /**
     * Called when user enters a site.
     *
     * @param site An user-entered site
     */
    void didEnterSite(BCSite site);

    /**
     * Called when user exits a site.
     *
     * @param site A previously available site
     */
    void didExitSite(BCSite site);

    /**
     * Called when user enters a zone
     *
     * @param zone A user entered zone
     */
    void didEnterZone(BCZone zone);

    // Called when a user enters a zone again, going by the method name; BCZone keeps the time in
    // getReenteredZoneAt.
    void didReenterZone(BCZone zone);

    /**
     * Called when an user is in a zone
     *
     * @param beacons list of nearby beacons
     * @param zone    user's current zone
     */
    void didRangeBeacons(List<BCBeacon> beacons, BCZone zone);

    /**
     * Called when a zone is dwelled in.
     *
     * @param zone The zone that's being dwelled in
     */
    void didDwellInZone(BCZone zone, Integer timeDwelled);

    /**
     * Called when a zone is exited.
     *
     * @param zone The exited zone
     */
    void didExitZone(BCZone zone);

    // resumeSuspendAt gives the time monitoring in the site is to resume after this suspension.
    void willSuspendMonitoringInSite(BCSite site, Date resumeSuspendAt);

    void willResumeMonitoringInSite(BCSite site);

    /**
     * Called while the user is in a zone.
     * @param zone Current zone the user is in
     */
    void inZone(BCZone zone, long lastDwellStartTime, long currentScanPassCount, long scanInterval);
}
