/*
 * Callbacks for changes to a beacon list: clearing it, updating it, and adding or removing beacons
 * singly or in batches.
 */
package com.valtenor.sdk;

import java.util.List;

interface BeaconListener {
    void onCleared();

    void onBeaconsUpdated(List<BCBeacon> beacons);

    void onBeaconsAdded(List<BCBeacon> beacons);
    void onBeaconAdded(BCBeacon beacon);

    void onBeaconsRemoved(List<BCBeacon> beacons);
    void onBeaconRemoved(BCBeacon beacon);
}
