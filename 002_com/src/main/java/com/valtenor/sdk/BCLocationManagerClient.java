/*
 * Wraps a BCLocationManager to start and stop location updates, to monitor and range beacon
 * regions, and to pass the manager's events on to other handlers. Two handlers receive messages.
 * The first comes from the location manager: it caches nearby sites, starts or stops ranging when
 * a region is entered or exited, and forwards some codes to the site manager and beacon manager
 * handlers. The second comes from the shared beacon region manager: it turns regions announced
 * there into monitored regions, but only while the monitor-all flag is set. The site and beacon
 * manager handlers should be set before events arrive, because the forwarding cases send messages
 * to them.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

/**
 * BCLocationManagerClient manages a BCLocationManager instance and the beacon regions it monitors and ranges.
 * 
 */
class BCLocationManagerClient {
	
	private static final String TAG = "BCLocationManagerClient";
	
	/**
	 * Static, so it points at the manager of the most recently constructed client. The region and
	 * ranging methods go through it, while location updates use ownManager.
	 */
	private static BCLocationManager locationManager;
	/**
	 * This instance's own manager, used only for starting and stopping location updates.
	 */
	private final BCLocationManager ownManager;
	/**
	 * Shared instance from BCInstanceProvider. Each new client replaces the handler registered on
	 * it with its own beaconRegionEventHandler.
	 */
	private static BCBeaconRegionManager beaconRegionManager;
	/**
	 * Set by the monitor-all methods and read on the handler's thread, hence the synchronized
	 * accessors. While false, regions announced by the beacon region manager are ignored.
	 */
	private boolean monitoringAllRegions;
	/**
	 * Built lazily by getValteNorBeaconRegion and then reused, so start and stop calls refer to
	 * one instance.
	 */
	private BCBeaconRegion valteNorBeaconRegion;
	
	/**
	 * Targets for forwarded messages, read from this instance by the handler. Message.sendToTarget
	 * needs a non-null target, so both must be set before the forwarded events occur.
	 */
	private Handler beaconManagerHandler;
	private Handler siteManagerHandler;
	
	/**
	 * True between startUpdatingLocation and stopUpdatingLocation, so a second start does not
	 * start updates again.
	 */
	private boolean updatingLocation;
	private synchronized boolean isUpdatingLocation() { return updatingLocation; };
	private synchronized void setUpdatingLocation(boolean value) { updatingLocation = value; };
	
	private synchronized boolean isMonitoringAllRegions() { return monitoringAllRegions; };
	private synchronized void setMonitoringAllRegions(boolean value) { monitoringAllRegions = value; };
	
	public BCLocationManagerClient() {

		// The static field is overwritten here, so creating another client redirects every
		// client's region calls to the newer manager.
		ownManager = new BCLocationManager();
		locationManager = ownManager;
		locationManager.setDistanceFilter(BCDownloadOperationManager.getDistanceFilter());
		// Field initialisers run before the constructor body, so the handler fields are already
		// assigned when they are registered here.
		locationManager.setLocationManagerClientHandler(locationEventHandler);
		
		beaconRegionManager = BCInstanceProvider.getInstance().getSharedBeaconRegionManager(); 
		beaconRegionManager.setLocationManagerClientHandler(beaconRegionEventHandler);
				
		updatingLocation = false;
		monitoringAllRegions = false;
	}

	public void setBeaconManagerHandler(Handler value) {
		beaconManagerHandler = value;
	}

	public void setSiteManagerHandler(Handler value) {
		siteManagerHandler = value;
	}

	/**
	 * Synchronized so that concurrent first calls build only one region. The region notifies on
	 * both entry and exit.
	 */
	public synchronized BCBeaconRegion getValteNorBeaconRegion() {
		if (valteNorBeaconRegion == null) {
			valteNorBeaconRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valteNor.beaconRegion1");
			valteNorBeaconRegion.setNotifyOnEntry(true);
			valteNorBeaconRegion.setNotifyOnExit(true);
		}
		
		return valteNorBeaconRegion;
	}
	
	public boolean locationServicesEnabled() {
		return BCLocationManager.isLocationServicesEnabled();
	}
	
	public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
		return locationManager.getAuthorizationStatus();
	}
	
	public boolean isBeaconRegionMonitoringAvailable() {
		return BCLocationManager.isMonitoringAvailable();
	}
	
	public boolean isBeaconRangingAvailable() {
		return BCLocationManager.isRangingAvailable();
	}

	public Location getLocation() {
		return locationManager.getLocation();
	}
	
	/**
	 * Prefers significant-change monitoring when the manager offers it and otherwise falls back to
	 * continuous updates. Repeated calls do nothing until stopUpdatingLocation is called.
	 */
	public void startUpdatingLocation() {
		if (!isUpdatingLocation()) {
			if (ownManager.isSignificantLocationChangeMonitoringAvailable()) {
				ownManager.startMonitoringSignificantLocationChanges();
			} else {
				ownManager.startUpdatingLocation();
			}
			
			setUpdatingLocation(true);
		}
	}
	
	/**
	 * Stops both kinds of updates without checking which one was started, so it also works when
	 * nothing is running.
	 */
	public void stopUpdatingLocation() {		
		ownManager.stopMonitoringSignificantLocationChanges();
		ownManager.stopUpdatingLocation();
		
		setUpdatingLocation(false);
	}
	
	public void startMonitoringValteNorBeaconRegion() {
		startMonitoringBeaconRegion(getValteNorBeaconRegion());
	}
	
	public void stopMonitoringValteNorBeaconRegion() {
		stopMonitoringBeaconRegion(getValteNorBeaconRegion());
	}
	
	/**
	 * Only sets the flag. Regions are started later, as the beacon region manager reports them to
	 * beaconRegionEventHandler.
	 */
	public void startMonitoringAllAvailableBeaconRegions() {
		setMonitoringAllRegions(true);		
	}
	
	public void stopMonitoringAllAvailableBeaconRegions() {
		setMonitoringAllRegions(false);
	}
	
	public void startMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {
		// Nothing happens unless both monitoring and ranging are available.
		if (isBeaconRegionMonitoringAvailable() && isBeaconRangingAvailable()) {

			if (!isMonitoringBeaconRegion(beaconRegion)) {				
				// Removes any monitored region with the same identifier, so an unequal region that
				// shares the identifier is replaced rather than kept alongside.
				stopMonitoringBeaconRegion(beaconRegion); // don't allow duplicates in our monitoredRegions
				locationManager.startMonitoringForRegion(beaconRegion);
				
				Log.d(TAG, new StringBuilder().append("STARTED MONITORING beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());
			}
			
			// Runs even when the region was already monitored. startRangingBeaconsInRegion skips
			// regions that are already being ranged.
			startRangingBeaconsInRegion(beaconRegion);
		}
	}
	
	public void stopMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {
		
		stopRangingBeaconsInRegion(beaconRegion);
		
		// The monitored regions are copied into a list first, so the loop does not iterate over
		// the manager's map while stopMonitoringForRegion is called.
		ImmutableList<BCBeaconRegion> monitoredRegions = new ImmutableList.Builder<BCBeaconRegion>().addAll(locationManager.getMonitoredRegions().keySet()).build();
		// Every monitored region with a matching identifier is stopped, not only one equal to the
		// argument. If none match, only ranging is stopped.
		ImmutableList<BCBeaconRegion> filteredRegions = FilterAndSortUtils.filteredArrayUsingIdentifier(monitoredRegions, beaconRegion.getIdentifier());
		for (BCBeaconRegion region : filteredRegions) {
			locationManager.stopMonitoringForRegion(region);
			Log.d(TAG, new StringBuilder().append("STOPPED MONITORING beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());
		}
	}
	
	public boolean isMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {
		return locationManager.getMonitoredRegions().containsKey(beaconRegion);
	}
	
	public boolean isRangingBeaconRegion(BCBeaconRegion beaconRegion) {
		return locationManager.getRangedRegions().contains(beaconRegion);
	}
	
	public void startRangingBeaconsInRegion(BCBeaconRegion beaconRegion) {
		if (isBeaconRangingAvailable() && !isRangingBeaconRegion(beaconRegion)) {
			locationManager.startRangingBeaconsInRegion(beaconRegion);
			
			Log.d(TAG, new StringBuilder().append("STARTED RANGING beacons in beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());
		}
	}
	
	public void stopRangingBeaconsInRegion(BCBeaconRegion beaconRegion) {
		if (isRangingBeaconRegion(beaconRegion)) {
			locationManager.stopRangingBeaconsInRegion(beaconRegion);
			
			Log.d(TAG, new StringBuilder().append("STOPPED RANGING beacons in beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());
		}
	}
	
	public boolean isLocationServicesEnabled() {
		return BCLocationManager.isLocationServicesEnabled();
	}
	
	/** 
	 * Event handler for events issued by the location manager instance
	 * 
	 */
	private final BCHandler<BCLocationManagerClient> locationEventHandler = new BCHandler<BCLocationManagerClient>(this) {

		@Override
		public void handleMessage(Message msg) {
			// When the reference yields null, the message is dropped.
			BCLocationManagerClient client = mReference.get();
			if (client != null) {
				Bundle bundle = msg.getData();
				int what = msg.what;
				switch(what) {
					// Logs the current enabled state. Code 2 and unknown codes are ignored.
					case 1: {
						Log.d(TAG, new StringBuilder().append("LOCATION SERVICES ENABLED: ").append(BCLocationManager.isLocationServicesEnabled()).toString());
						break;
					}
					case 2: {
						break;
					}
					// Hands the location from the bundle to the download manager so it can cache
					// nearby sites.
					case 5: {
						
						BCDownloadOperationManager downloadManager = BCInstanceProvider.getInstance().getSharedDownloadOperationManager();
						downloadManager.cacheSitesNearbyLocation((Location)bundle.getParcelable("ValteNorSDK_LOCATION"));
						break;
					}
					case 7: {
						
						// Logged as an entry: ranging starts for the region, and the site manager
						// handler is sent the same code with no data.
						BCBeaconRegion beaconRegion = (BCBeaconRegion)bundle.getParcelable("ValteNorSDK_BEACON_REGION");
						Log.d(TAG, new StringBuilder().append("ENTERED beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());
						
						client.startRangingBeaconsInRegion(beaconRegion);
						
						Message sendMessage = Message.obtain(siteManagerHandler, 7);
						sendMessage.sendToTarget();
						break;
					}
					case 8: {
						
						BCBeaconRegion beaconRegion = (BCBeaconRegion)bundle.getParcelable("ValteNorSDK_BEACON_REGION");
						Log.d(TAG, new StringBuilder().append("EXITED beacon region with identifier ").append(beaconRegion.getIdentifier()).toString());

						// Only ranging stops. Monitoring of the region is left running.
						client.stopRangingBeaconsInRegion(beaconRegion);
						break;
					}
					case 11: {
						
						// Forwarded to the site manager handler with no data.
						Message sendMessage = Message.obtain(siteManagerHandler, 11);
						sendMessage.sendToTarget();	
						break;
					}
					case 13: {

						// The beacon list is copied into a new bundle under the same key and sent
						// with code 13 to the beacon manager handler.
						ArrayList<BCBeacon> beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
						
						Bundle beaconsBundle = new Bundle();
						beaconsBundle.putParcelableArrayList("ValteNorSDK_BEACONS", beacons);
						Message sendMessage = Message.obtain(beaconManagerHandler, 13);
						sendMessage.setData(beaconsBundle);
						sendMessage.sendToTarget();
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	};
	
	/** 
	 * Event handler for ValteNor region events issued by the beacon region manager
	 * 
	 */
	private final BCHandler<BCLocationManagerClient> beaconRegionEventHandler = new BCHandler<BCLocationManagerClient>(this) {
		
		@Override
		public void handleMessage(Message msg) {
			// When the reference yields null, the message is dropped.
			BCLocationManagerClient client = mReference.get();
			if (client != null) {
				
				Bundle bundle = msg.getData();
				int what = msg.what;
				switch(what) {
				case 18: {
					
					BCBeaconRegion beaconRegion = (BCBeaconRegion)bundle.getParcelable("ValteNorSDK_BEACON_REGION");
					// The region is used only while the monitor-all flag is set and both features
					// are available. Otherwise the message is dropped and nothing is recorded.
					if (client.isBeaconRegionMonitoringAvailable() && client.isBeaconRangingAvailable() && client.isMonitoringAllRegions()) {

						BCBeaconRegion newRegion;
						// Rebuilds the region by choosing a constructor from which values are set.
						// Major 3 with minor 7 uses all four values. Major 3 with no minor leaves
						// the minor out. A null major keeps only the UUID and identifier, ignoring
						// any minor.
						if (beaconRegion.getMajor() != null && beaconRegion.getMinor() != null) {
							newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getMajor(), beaconRegion.getMinor(), beaconRegion.getIdentifier());
						} else if (beaconRegion.getMajor() != null) {
							newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getMajor(), beaconRegion.getIdentifier());
						} else {
							newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getIdentifier());
						}
						
						newRegion.setNotifyOnEntry(true);
						newRegion.setNotifyOnExit(true);
						// Unlike the fixed region, these regions also notify their entry state on
						// display.
						newRegion.setNotifyEntryStateOnDisplay(true);

						// Replaces any monitored region with the same identifier and starts
						// ranging.
						client.startMonitoringBeaconRegion(newRegion);
					}

					break;
				}
				case 19: {
					
					// Handled the same as code 18, for each region of the list in order. A later
					// region that has an earlier one's identifier but is not equal to it replaces
					// that earlier region.
					ArrayList<BCBeaconRegion> beaconRegions = bundle.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
					if (client.isBeaconRegionMonitoringAvailable() && client.isBeaconRangingAvailable() && client.isMonitoringAllRegions()) {

						for (BCBeaconRegion beaconRegion : beaconRegions) {	

							BCBeaconRegion newRegion;
							if (beaconRegion.getMajor() != null && beaconRegion.getMinor() != null) {
								newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getMajor(), beaconRegion.getMinor(), beaconRegion.getIdentifier());
							} else if (beaconRegion.getMajor() != null) {
								newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getMajor(), beaconRegion.getIdentifier());
							} else {
								newRegion = new BCBeaconRegion(beaconRegion.getProximityUUIDString(), beaconRegion.getIdentifier());
							}
							
							newRegion.setNotifyOnEntry(true);
							newRegion.setNotifyOnExit(true);
							newRegion.setNotifyEntryStateOnDisplay(true);
							
							client.startMonitoringBeaconRegion(newRegion);
						}
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	};
}
