/*
 * Tracks when the device enters, stays in and leaves beacon zones, and tells registered listeners
 * about each change. Beacon events arrive through ZoneEventHandler, which turns each ranged
 * beacon's zone custom values into lowercase zone names. It creates or updates a BCZone per name
 * in zoneMap and records the ranged beacons per zone in beaconsByZone. Dead-beacon notices come
 * through beaconListener and checkExitZone, which drop those beacons and mark a zone exited once
 * its list empties. Both paths run under lock and share zoneMap and beaconsByZone, while dwell
 * thresholds in dwellTimes are filled in by SiteDwellTimeLoader.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BCZoneMonitorInternal {
	Object lock = new Object(); // for blocks with main synchronization logic
	/**
	 * Keyed by lowercase zone name; each value holds the BCZone under "BCZoneObjectKey", the zone
	 * custom value's key under "BCZoneIdentifierKey" and a BCZoneDwellStatus under
	 * "BCZoneMonitorDwellStatusKey".
	 */
	Map<String, Map<String, Object>> zoneMap;

	/**
	 * Records whether onZoneDwelled has fired since the zone was last entered; code compares
	 * statuses through getValue, so the numbers 1 and 2 must stay distinct.
	 */
	public enum BCZoneDwellStatus {
	    BC_ZONE_MONITOR_NOT_CALLED_DWELL_CALLBACK(1),
	    BC_ZONE_MONITOR_CALLED_DWELL_CALLBACK(2);

	    private int mValue;
	    BCZoneDwellStatus(int value) {
	        mValue = value;
	    }

	    public int getValue() {
	        return mValue;
	    }

	}

	/**
	 * Dwell threshold in seconds per lowercase zone name, written by SiteDwellTimeLoader and read
	 * by handleDwell.
	 */
	Map<String, Integer> dwellTimes;
	Set<ZoneMonitorListener> listeners;
	/**
	 * Custom value keys that mark a zone; CustomValueKeyPredicate keeps only custom values whose
	 * key is in this list.
	 */
	List<String> zoneKeys;

	BCEventManager eventManager;

	BCEventManagerCallback eventCallback;

	private BCSiteManager siteManager;
	private SiteDwellTimeLoader siteDwellLoader;


	/**
	 * Beacons ranged so far in each zone, kept in a plain HashMap, so it is read and changed only
	 * inside synchronized (lock) blocks.
	 */
	Map<String, List<BCBeacon>> beaconsByZone;

	private BeaconSerialListener beaconListener = new BeaconSerialListener() {
		@Override
		public void onBeaconsDied(List<String> deadBeacons) {
			checkExitZone(deadBeacons);
		}
	};

	// Private Constructor
	private BCZoneMonitorInternal() {
		// Builds the shared maps, then registers the dwell loader with the site manager and
		// beaconListener with the dead-beacon notifier under this class's name, so both feeds
		// reach the single instance.
		zoneMap = new ConcurrentHashMap<String, Map<String, Object>>();
		dwellTimes = new ConcurrentHashMap<String, Integer>();
		listeners = Collections.synchronizedSet(new HashSet<ZoneMonitorListener>());
		zoneKeys = Collections.synchronizedList(new ArrayList<String>());

		eventManager = BCEventManager.getInstance();
		eventCallback = new BCZoneMonitorInternal.ZoneEventHandler(this);

		siteManager = ServiceContainer.Holder.INSTANCE.getSiteManager();
		siteDwellLoader = new SiteDwellTimeLoader(this);
		siteManager.registerDwellTimeLoader(siteDwellLoader);

		beaconsByZone = new HashMap<String, List<BCBeacon>>();

		ServiceContainer.Holder.INSTANCE.getDeadBeaconNotifier().addListener(this.getClass().getName(), beaconListener);

	}


	/**
	 * Singleton holder.
	 */
	static final class Holder {
		/**
		 * Created when Holder is first initialized, which the JVM does once and without races, so
		 * the constructor's registrations happen only once.
		 */
		public static BCZoneMonitorInternal INSTANCE = new BCZoneMonitorInternal();
	}

	/**
	 * Marks an INSIDE zone as exited once every one of its ranged beacons has died. For example, a
	 * zone holding beacons A and B gets no exit for dead list [A]; a later dead list [B] empties
	 * it and fires onZoneExited.
	 */
	private void checkExitZone(List<String> deadBeacons) {
		Date now = new Date();
		BCLog.Log.d("BCZoneMonitorInternal", "checkExitZone " + deadBeacons.size());
		synchronized (lock) {
			// Keys and listeners are copied so the loop is not affected by zones or listeners
			// added while it runs.
			List<String> zoneKeysCopy = new ArrayList(zoneMap.keySet());
			List<ZoneMonitorListener> listenersCopy = new ArrayList(listeners);
			for (String zoneKey : zoneKeysCopy) {
				Map<String, Object> zoneDict = zoneMap.get(zoneKey);

				if(zoneDict == null) {
					continue;
				}
				BCZone zone = (BCZone) zoneDict.get("BCZoneObjectKey");
				if(zone == null) {
					continue;
				}
				if (zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
					continue;
				}

				// No beacons at all
				if(zone.getLastRangedBeaconsInZoneAt() == null) {
					continue;
				}
				boolean exitedZoneWithoutBeacons = removeExitedBeacons(zoneKey, deadBeacons);
				if(!exitedZoneWithoutBeacons) {
					continue;
				}

				String zoneId = (String) zoneDict.get("BCZoneIdentifierKey");
				BCLog.Log.d("BCZoneMonitorInternal", "exit zone " + zoneId);
				for (ZoneMonitorListener listener : listenersCopy) {
					if(listener != null) {
						listener.onZoneExited(zone, zoneId);
					}
				}

				// The state is set to OUTSIDE and the dwell status is reset after the listeners
				// run, so the next event counts as a re-entry and the dwell callback can fire
				// again.
				zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
				zoneDict.put("BCZoneMonitorDwellStatusKey", BCZoneDwellStatus.BC_ZONE_MONITOR_NOT_CALLED_DWELL_CALLBACK);
			}

		}

	}

	/**
	 * Removes, in place, every beacon of the zone whose serial is in deadBeacons, and reports true
	 * only if this left the list empty. A missing or already empty list returns false, so a zone
	 * is not exited twice. Beacons without a serial are never removed, so they keep the zone
	 * occupied.
	 */
	boolean removeExitedBeacons(String zoneKey, List<String> deadBeacons) {
		List<BCBeacon> beaconsInZone = beaconsByZone.get(zoneKey);
		if(beaconsInZone == null) {
			return false;
		}
		if(beaconsInZone.isEmpty()) {
			return false;
		}
		Iterator<BCBeacon> iter = beaconsInZone.iterator();
		while(iter.hasNext()) {
			BCBeacon beacon = iter.next();
			String serialNumber = beacon.getSerialNumber();
			if(serialNumber == null) {
				continue;
			}
			if(deadBeacons.contains(serialNumber)) {
				iter.remove();
			}
		}
		return beaconsInZone.isEmpty();

	}


	/**
	 * Beacon event callback handler.
	 */
	final static class ZoneEventHandler implements BCEventManagerCallback {

		BCZoneMonitorInternal monitor;

		ZoneEventHandler(BCZoneMonitorInternal monitor) {
			this.monitor = monitor;
		}

		@Override
		public void onTriggeredEvent(BCTriggeredEvent event) {

			Date now = new Date();

			BCSiteManager siteManager = ServiceContainer.Holder.INSTANCE.getSiteManager();

			// get the filtered beacons
			List<BCBeacon> beacons = event.getFilteredMicroLocation().getBeacons();

			// setup temporary references
			List<ZoneMonitorListener> listenersCopy = new ArrayList(monitor.listeners);

			// keeps only custom values whose key is a zone key
			CustomValueKeyPredicate customValueKeyPredicate = new CustomValueKeyPredicate(this);

			synchronized (monitor.lock) {

				for (BCBeacon beacon : beacons) {

					// short circuit if site is not synced
					BCSite site = siteManager.getSite(beacon.siteID);
					if (!site.isSynced()) {
						continue;
					}

					// check their categories
					BCCategory[] categories = beacon.getCategories();

					// now get all zone custom values
					for (BCCategory category : categories) {

						final List<BCCustomValue> zoneCustomValues = CustomValueFilters.filter(Arrays.asList(category.getCustomValues()), customValueKeyPredicate);
						for (BCCustomValue customValue : zoneCustomValues) {

							if (CustomValueFilters.isBlank(customValue.getValue())) {
								// custom value is blank
								continue;
							}

							// get zone name
							String zoneName = customValue.getValue().toLowerCase(Locale.US);
							boolean isNewZone = false;
							Map<String, Object> zoneDict = monitor.zoneMap.get(zoneName);
							if (zoneDict == null) { // zone not found
								isNewZone = true;

								// create new zone
								BCZone newZone = new BCZone();
								newZone.setZoneSite(site);
								newZone.setZoneScope(BCZone.BCZoneScope.BC_ZONE_SCOPE_ALL_BEACONS_WITH_ZONE_INDENTIFIER_CUSTOMVALUE);
								newZone.setZoneId(zoneName);
								newZone.setEnteredZoneAt(now);

								zoneDict = new HashMap<String, Object>();
								zoneDict.put("BCZoneIdentifierKey", customValue.getKey());
								zoneDict.put("BCZoneMonitorDwellStatusKey", BCZoneDwellStatus.BC_ZONE_MONITOR_NOT_CALLED_DWELL_CALLBACK);
								zoneDict.put("BCZoneObjectKey", newZone);
								monitor.zoneMap.put(zoneName, zoneDict);
							}

							BCZone zone = (BCZone) zoneDict.get("BCZoneObjectKey");
							// figure out if we are still inside, or just entered again
							if (isNewZone || zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
								handleEntry(zone, listenersCopy, zoneDict, isNewZone, now);
							} else {
								handleDwell(zone, zoneName, zoneDict, now, listenersCopy);
							}

							// This timestamp is what lets checkExitZone consider the zone for
							// exit.
							zone.setLastRangedBeaconsInZoneAt(now);

							BCLog.Log.d("BCZoneMonitorInternal", "beacon ranged " + beacon.getSerialNumber());
							List<BCBeacon> beaconsRanged = monitor.beaconsByZone.get(zone.getIdentifier());
							if (beaconsRanged == null) {
								beaconsRanged = new ArrayList<BCBeacon>();
								monitor.beaconsByZone.put(zone.getIdentifier(), beaconsRanged);
							}
							// Each beacon is listed once per zone even though it is ranged again
							// on every event.
							if(!beaconsRanged.contains(beacon)) {
								beaconsRanged.add(beacon);
							}

						}
					}
				}

				for(String zoneKey : monitor.beaconsByZone.keySet()) {
					Map<String, Object> zoneDict = monitor.zoneMap.get(zoneKey);
					BCZone zone = (BCZone) zoneDict.get("BCZoneObjectKey");
					String zoneId = (String) zoneDict.get("BCZoneIdentifierKey");
					List<BCBeacon> beaconsRanged = monitor.beaconsByZone.get(zoneKey);
					for (ZoneMonitorListener listener : listenersCopy) {
						if (listener != null) {
							listener.onBeaconsRanged(beaconsRanged, zone, zoneId);
						}
					}
				}
			}
		}

		/**
		 * Fires onZoneDwelled once per stay, when more whole seconds than the zone's threshold
		 * have passed since getLastEnteredZoneAt. For example, entered at 1,000,000 ms and now
		 * 1,045,500 ms gives 45 s after integer division, which passes a 30 s threshold; at
		 * exactly 30 s it does not fire, because the test is strict. Zones with no entry in
		 * dwellTimes never dwell.
		 */
		private void handleDwell(BCZone zone, String zoneName, Map<String, Object> zoneDict, Date now, List<ZoneMonitorListener> listenersCopy) {
			Integer dwellTime = monitor.dwellTimes.get(zoneName);
			BCZoneMonitorInternal.BCZoneDwellStatus status = (BCZoneMonitorInternal.BCZoneDwellStatus) zoneDict.get("BCZoneMonitorDwellStatusKey");

			if(dwellTime != null
					&& status.getValue() == BCZoneDwellStatus.BC_ZONE_MONITOR_NOT_CALLED_DWELL_CALLBACK.getValue()) {

				Date entered = zone.getLastEnteredZoneAt();
				// seconds since the zone was last entered
				long totalSeconds = (now.getTime() - entered.getTime()) / 1000;
				if(totalSeconds > dwellTime) {
					String zoneId = (String) zoneDict.get("BCZoneIdentifierKey");
					BCLog.Log.d("BCZoneMonitorInternal", "dwell in zone " + zoneId);
					for(ZoneMonitorListener listener : listenersCopy) {
						if (listener != null) {
							listener.onZoneDwelled(zone, dwellTime, zoneId);
						}
					}
					// Setting CALLED stops later events in the same stay from firing again;
					// checkExitZone resets it.
					zoneDict.put("BCZoneMonitorDwellStatusKey", BCZoneDwellStatus.BC_ZONE_MONITOR_CALLED_DWELL_CALLBACK);
				}

			}
		}

		/**
		 * Marks the zone INSIDE and counts the entry. A zone just created in zoneMap fires
		 * onZoneEntered, while one returning from OUTSIDE is stamped with a re-entry time and
		 * fires onZoneReentered.
		 */
		private static void handleEntry(BCZone zone, List<ZoneMonitorListener> listenersCopy, Map<String, Object> zoneDict, boolean isNewZone, Date now) {
			zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
			zone.increaseEntryCount();

			String zoneId = (String) zoneDict.get("BCZoneIdentifierKey");
			if (!isNewZone) {
				// reentered
				zone.setReenteredZoneAt(now);
				BCLog.Log.d("BCZoneMonitorInternal", "reenter zone " + zoneId);
				for(ZoneMonitorListener listener : listenersCopy) {
					if (listener != null) {
						listener.onZoneReentered(zone, zoneId);
					}
				}
			} else {
				// entered
				BCLog.Log.d("BCZoneMonitorInternal", "enter zone " + zoneId);
				for(ZoneMonitorListener listener : listenersCopy) {
					if (listener != null) {
						listener.onZoneEntered(zone, zoneId);
					}
				}
			}
		}

	}

	/**
	 * Keeps only non-null custom values whose key appears in the monitor's zoneKeys, reached
	 * through the owning handler.
	 */
	final static class CustomValueKeyPredicate implements BCPredicate {
		private BCZoneMonitorInternal.ZoneEventHandler owner;

		CustomValueKeyPredicate(BCZoneMonitorInternal.ZoneEventHandler owner) {
			this.owner = owner;
		}

		@Override
		public boolean apply(Object object) {
			BCCustomValue customValue = (BCCustomValue) object;
			if (customValue == null) {
				return false;
			}

			BCZoneMonitorInternal monitor = owner.monitor;

			return monitor.zoneKeys.contains(customValue.getKey());
		}
	}
}
