/*
 * Delivers one site together with the beacons found for it.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteBeaconsListener {
    void onSiteBeaconsFound(BCSite site, List<BCBeacon> beacons);
}
