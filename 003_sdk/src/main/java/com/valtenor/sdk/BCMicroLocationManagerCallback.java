package com.valtenor.sdk;

import java.util.List;

/**
 * The BCMicroLocationManagerCallback is used by your application to receive micro location events.
 */
public interface BCMicroLocationManagerCallback {
    /**
     * Called when a BCSite has been entered.
     *
     * @param site the site that was entered.
     */
    void onDidEnterSite(BCSite site);

    /**
     * Called when a BCSite has been left.
     *
     * @param site the site that was exited.
     */
    void onDidExitSite(BCSite site);

    /**
     * Called with the current list of BCSites which have BCBeacons nearby.
     *
     * @param sites the sites that the user can detect nearby beacons for.
     */
    void onDidUpdateNearbySites(List<BCSite> sites);

    /**
     * Called with the beacons ranged for a site.
     *
     * @param site    the site in which the beacon was recognized as nearby.
     * @param beacons beacons that are nearby.
     */
    void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);

    /**
     * Called with the current list of Micro Locations.
     *
     * @param microLocations an updated list of micro locations.
     */
    void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);

    /**
     * Called when a visit has started.
     *
     * @param beaconSerialNumbers a list of beacon serial numbers.
     */
    void didBeginVisitForBeaconsWithSerialNumbers(List<String> beaconSerialNumbers);

    /**
     * Called when a visit has ended.
     *
     * @param beaconSerialNumbers a list of beacon serial numbers.
     */
    void didEndVisitForBeaconsWithSerialNumbers(List<String> beaconSerialNumbers);
}
