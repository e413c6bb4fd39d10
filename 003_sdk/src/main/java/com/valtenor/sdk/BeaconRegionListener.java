/*
 * Callbacks for ranged beacons and for beacon regions found singly or in batches.
 */
package com.valtenor.sdk;

import java.util.List;

interface BeaconRegionListener {
    void onBeaconsRanged(List<BCBeacon> beacons);
    void onRegionFound(BCBeaconRegion region);
    void onRegionsFound(List<BCBeaconRegion> regions);
}
