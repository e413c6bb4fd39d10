/*
 * Callback interface that delivers site and beacon events: single or multiple sites entered or
 * exited, site state changes, ranged beacons grouped under string keys, location updates, and
 * regions entered or exited, identified by UUID strings.
 */
package app.beacon;

import android.location.Location;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteInternal;

import java.util.List;
import java.util.Map;

public interface SiteListener {
    void onSiteEntered(BCSiteInternal site);
    void onSiteExited(BCSiteInternal site);
    void onSiteStateChanged(BCSite.BCSiteState state, BCSite site);
    void onSitesEntered(List<BCSiteInternal> sites);
    void onSitesExited(List<BCSiteInternal> sites);
    void onBeaconsRanged(List<BCSiteInternal> site, Map<String, List<BCBeaconInternal>> beacons);
    void onLocationUpdated(Location location);
    void onRegionsEntered(List<String> uuids);
    void onRegionsExited(List<String> uuids);
}
