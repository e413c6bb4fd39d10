/*
 * Callbacks for site events: sites found, sites with beacon lists keyed by string, entry, exit,
 * removals by ID, lost sites, and location updates.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

interface SiteListener {

    void onSitesFound(List<BCSite> sites);
    void onSitesWithBeacons(List<BCSite> sites, Map<String, List<BCBeacon>> beaconMap);

    void onSiteEntered(BCSite site);
    void onSiteExited(BCSite site);

    void onSitesRemoved(List<String> entityIds);
    void onSitesLost(List<BCSite> sites);

    void onSiteIdsRemoved(List<String> siteIds);

    void onLocationUpdate(Location location);

}
