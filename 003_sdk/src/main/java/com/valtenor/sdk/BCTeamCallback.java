package com.valtenor.sdk;

import java.util.List;

/**
 * Team callbacks interface
 */
public interface BCTeamCallback {
    /**
     * Called when team is updated
     */
    void onDidUpdateTeam();

    /**
     * Called when apps are loaded
     * @param apps list of apps
     */
	void onDidLoadApps(List<BCApp> apps);

    /**
     * Called when an app is created
     * @param app app created
     */
	void onDidCreateApp(BCApp app);

    /**
     * Called when an app is deleted
     */
	void onDidDeleteApp();

    /**
     * Called when teammates are loaded
     * @param teammates list of teammates
     */
	void onDidLoadTeammates(List<BCPerson> teammates);

    /**
     * Called when sites are loaded
     * @param sites list of sites
     */
	void onDidLoadSites(List<BCSite> sites);

    /**
     * Called when a site is created
     * @param site site created
     */
	void onDidCreateSite(BCSite site);

    /**
     * Called when a site is deleted
     */
	void onDidDeleteSite();

    /**
     * Called when beacon regions are loaded
     * @param beaconRegions list of beacon regions
     */
	void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    /**
     * Called when categories are loaded
     * @param categories list of categories
     */
	void onDidLoadCategories(List<BCCategory> categories);

    /**
     * Called when a category is created
     * @param category category created
     */
	void onDidCreateCategory(BCCategory category);

    /**
     * Called when a category is deleted
     */
	void onDidDeleteCategory();

    /**
     * Called when categories are created
     * @param categories list of categories
     */
	void onDidCreateCategories(List<BCCategory> categories);

    /**
     * Called when beacons are loaded
     * @param beacons list of beacons
     */
	void onDidLoadBeacons(List<BCBeacon> beacons);

    /**
     * Called when invites are loaded
     * @param invites list of invites
     */
	void onDidLoadTeamInvites(List<BCTeamInvite> invites);

    /**
     * Called when an invite is sent
     * @param invite invite sent
     */
	void onDidSendTeamInvite(BCTeamInvite invite);

    /**
     * Called when alerts are loaded
     * @param alerts list of alerts
     */
	void onDidLoadAlerts(List<BCAlert> alerts);

    /**
     * Called when team insights are loaded
     * @param teamInsights insights of team
     */
	void onDidLoadTeamInsights(BCTeamInsights teamInsights);

    /**
     * Called when an error occurs
     * @param error error returned
     */
	void onDidFailWithError(BCError error);
}
