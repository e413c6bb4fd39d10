/*
 * A single callback that delivers a list of received beacons.
 */
package com.valtenor.sdk;

import java.util.List;

interface BeaconsReceivedListener {
    void onBeaconsReceived(List<BCBeacon> beacons);
}
