/*
 * Receives BCAppApi's results: one method per kind of success, plus onDidFailWithError for any
 * failed request.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCAppCallback {

    void onDidUpdateApp();
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidLoadSites(List<BCSite> sites);
    void onDidGetAppToken(String appToken);
    void onDidLoadAppInsights(BCAppInsights appInsights);
    void onDidFailWithError(BCError error);

}
