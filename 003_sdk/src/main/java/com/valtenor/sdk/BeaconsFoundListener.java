/*
 * A single callback that delivers a list of found beacons.
 */
package com.valtenor.sdk;

import java.util.List;

interface BeaconsFoundListener {
    void onBeaconsFound(List<BCBeacon> beacons);
}
