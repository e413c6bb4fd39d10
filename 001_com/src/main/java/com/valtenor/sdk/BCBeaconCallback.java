/*
 * Receives the outcome of asynchronous beacon requests: each kind of result (update, refresh,
 * insights, versions, modes, loudnesses, target speeds, regions, measurement data) has its own
 * method, and errors arrive through onDidFailWithError.
 */
package com.valtenor.sdk;

public interface BCBeaconCallback {

    void onDidUpdateBeacon();

    void onDidLoadBeaconInsights(BCBeaconInsights insights);

    void onDidGetBeaconVersion(BCBeaconVersion version);

    void onDidGetLatestBeaconVersion(BCBeaconVersion version);

    void onDidGetBeaconModes(BCBeaconMode[] modes);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses);

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidGetBeaconRegions(BCBeaconRegion[] regions);

    void onDidConfirmBeaconVersion();

    void onDidRefreshBeacon();

    void onDidGetLatestBeacon(BCBeacon beacon);

    void onDidUpdateMeasurementData(BCBeacon beacon);

    void onDidFailWithError(BCError error);
}
