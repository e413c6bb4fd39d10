/*
 * Receives the outcome of BCSiteApi requests: one method per successful request kind, plus one for
 * any failure.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCSiteCallback {
    void onDidUpdateSite();
    void onDidLoadCategories(List<BCCategory> categories);
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidSwitchToTeam(BCSite site);
    void onDidLoadSiteInsights(BCSiteInsights insights);
    void onDidFailWithError(BCError error);
}
