package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

/**
 * Every method is an empty no-op, so apps override only the events they need. All calls arrive on
 * the main thread.
 */
public abstract class BCBeaconManagerCallback
{
	/**
	 * Tells the delegate that site entered
	 * @param activatedSite The BCSite that was activated.
	 */
	public void didEnterSite(BCSite activatedSite){};
	
	/**
	 * Tells the delegate that site exited
	 * @param deactivatedSite The BCSite that was deactivated
	 */
	public void didExitSite(BCSite deactivatedSite){};

    /**
	 * Tells the site has new state.
	 * @param state
	 * @param forSite
	 */
	public void didDetermineState(BCSite.BCSiteState state, BCSite forSite){};

	/**
	 * Tells the entered beacons
	 *
	 */
	public void didEnterBeacons(List<BCBeacon> beacons){};

	/**
	 * Tells the exited beacons
	 *
	 */
	public void didExitBeacons(List<BCBeacon> beacons){};

	/**
	 * Tells the beacon has new state.
	 * @param state
	 * @param forBeacon
	 */
	public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon forBeacon){};

	/**
	 * Receives every non-empty ranged batch as a copy made before posting.
	 */
	public void didRangeBeacons(List<BCBeacon> beacons){
	};
	
	/**
	 * Tells the ranged ValteNor beacons
	 *
	 */
	public void didRangeValteNorBeacons(List<BCBeacon> beacons){};
	
	/**
	 * Tells the ranged newborn beacons
	 *
	 */
	public void didRangeNewbornBeacons(List<BCBeacon> newBornBeacons){};

	/**
	 * Tells the ranged iBeacons
	 *
	 */
	public void didRangeIBeacons(List<BCBeacon> iBeacons){};
	
	/**
	 * Tells the ranged Eddystone beacons
	 *
	 */
	public void didRangeEddystoneBeacons(List<BCBeacon> eddystoneBeacons){};
	
	/**
	 * Tells the discovered Eddystone URL
	 *
	 */
	public void didDiscoverEddystoneURL(URL eddystoneUrl){};

	/**
	 * Tell the measurement device has found
	 * @param beacon
	 */
	public void didDiscoverMeasurements(List<BCBeacon> beacon){}
}
