package com.valtenor.sdk;

import java.util.List;

/**
 * This interface declares the callback methods for the beacon notifications generated from the {@link com.valtenor.sdk.BCMicroLocationManager}.
 * This interface is deprecated.
 */
@Deprecated
public interface BCMicroLocationManagerCallback {

	public void onDidEnterSite(BCSite site);

	public void onDidExitSite(BCSite site);

    public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocation);

	public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);

	public void onDidUpdateNearbySites(List<BCSite> nearbySites);

    /**
     * The argument is a list of beacon serial numbers whose visit began; the next method reports
     * those whose visit ended.
     */
    public void didBeginVisitForBeaconsWithSerialNumbers(List<String> BCBeaconSerialNumber);

    public void didEndVisitForBeaconsWithSerialNumbers(List<String> BCBeaconSerialNumber);

}
