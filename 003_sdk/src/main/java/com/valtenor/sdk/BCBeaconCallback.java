package com.valtenor.sdk;

/**
 * Results of BCBeaconApi requests; one instance receives only the replies for the request it was
 * most recently passed to.
 */
public interface BCBeaconCallback {
    /**
     * Called on success of updateBeacon, and of switchToTeam after local team and site counts are
     * adjusted.
     */
    void onDidUpdateBeacon();

    /**
     * Called on a success when {@link BCBeaconApi#getBeaconInsightsForEndDate(java.util.Date, BCInsights.BCInsightsPeriod, long, BCBeaconCallback)} is called
     *
     * @param insights the requested insights
     */
    void onDidLoadBeaconInsights(BCBeaconInsights insights);

    /**
     * Called on a success when {@link BCBeaconApi#getBeaconVersion(Integer, BCBeaconCallback)} is called.
     *
     * @param beaconVersion The version of the beacon.
     */
    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    /**
     * Called on a success when {@link BCBeaconApi#getLatestBeaconVersion(BCBeaconCallback)} is called.
     *
     * @param beaconVersion The version of the beacon.
     */
    void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion);

    /**
     * Called on a success when {@link BCBeaconApi#confirmBeaconVersion(Integer, BCBeaconCallback)} is called.
     */
    void onDidConfirmBeaconVersion();

    /**
     * Called on a success when {@link BCBeaconApi#refreshBeacon(BCBeaconCallback)} or
     * {@link BCBeaconApi#moveBeaconToTeam(BCTeam, BCSite, boolean, BCBeaconCallback)} is called.
     */
    void onDidRefreshBeacon();

    /**
     * Called on a success when {@link BCBeaconApi#getLatestBeacon(BCBeaconCallback)} is called.
     *
     * @param latestBeacon The latest beacon object representation.
     */
    void onDidGetLatestBeacon(BCBeacon latestBeacon);

    /**
     * Called for any failed request; switchToTeam calls it after reverting the beacon's team, site
     * and categories.
     */
    void onDidFailWithError(BCError error);
}
