/*
 * Tracks beacon visits. Ranging updates open or refresh one visit per serial number, exit events
 * end them, and ended visits are queued for upload and saved to the local store. The in-memory
 * visits map, keyed by serial number, is the shared state, and changes to it are made under its
 * lock. Listener callbacks run afterward on a copied list. On service start the store is pruned,
 * still-open stored visits are merged back into memory, and unposted ones are re-queued. Ranging
 * is ignored until setEnabled(true), and store-backed steps are skipped when no store is set or it
 * has been collected.
 */
package app.beacon;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconVisit;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.IdentityProvider;
import com.valtenor.sdk.ValteNorSDKService;
import com.valtenor.sdk.IValteNorSDKServiceCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to track visits to a BCBeacon
 *
 */
public class VisitTracker {

	/**
	 * Gates the ranging listener only; exit events and service start still change visits while
	 * this is false.
	 */
	public volatile Boolean enabled = false;
	/**
	 * Holds at most one visit per serial number; a visit leaves the map when it expires or ends,
	 * or when a stored duplicate replaces it during resume.
	 */
	public Map<String, BCBeaconVisit> visits;
	public BeaconManagerInternal scanner;
	public IdentityProvider deviceIdentity;
	public UploadOperationManager visitPoster;
	public LocationClient locationProvider;
	/**
	 * Weak keys let an entry drop once its key object is no longer referenced elsewhere, so a
	 * forgotten removeListener does not keep that key alive.
	 */
	public WeakHashMap<Object, SiteListener> listeners;

	/**
	 * Held weakly, so the tracker never keeps the store alive; every store use re-checks get() for
	 * null.
	 */
	public WeakReference<LocalStorageManager> store;

	public VisitTracker() {
		visits = new ConcurrentHashMap<String, BCBeaconVisit>();
		deviceIdentity = ServiceLocator.getInstance().getNetworkClient();
		visitPoster = ServiceLocator.getInstance().getRequestQueue();
		locationProvider = ServiceLocator.getInstance().getSyncManager();
		this.listeners = new WeakHashMap<Object, SiteListener>();
		this.scanner = ServiceLocator.getInstance().getBeaconCache();
		// Both listeners are registered under this class name as soon as the tracker is built,
		// before any store or enabled flag is set.
		this.scanner.addListener(VisitTracker.class.getName(), rangingListener);
		ServiceLocator.getInstance().getCommandRunner().addListener(VisitTracker.class.getName(), discoveryListener);
	}

	public void setEnabled(boolean enabled) {
		synchronized (this.enabled) {
			this.enabled = enabled;
		}
	}

	public VisitTracker setStore(LocalStorageManager store) {
		this.store = new WeakReference<LocalStorageManager>(store);
		return this;
	}

	/**
	 * Adds a visit listener.
	 */
	public void addListener(Object key, SiteListener listener) {
		synchronized (listeners) {
			listeners.put(key, listener);
		}
	}

	/**
	 * Removes a visit listener.
	 */
	public void removeListener(Object key) {
		synchronized (listeners) {
			listeners.remove(key);
		}
	}

	/**
	 * Must be called for onDidStartService to run the prune, resume and repost sequence.
	 */
	public void register() {
		ValteNorSDKService.registerValteNorSDKServiceCallback(VisitTracker.class.getName(), serviceCallback);
	}

	/**
	 * Returns null for a null or blank serial, so callers treat that the same as an unknown
	 * beacon.
	 */
	public BCBeaconVisit getVisit(String serialNumber) {
		if (BleUtils.isNullOrBlank(serialNumber)) {
			return null;
		} else {
			return visits.get(serialNumber);
		}
	}

	/**
	 * Returns null, not an empty list, when there is no store; the resume and repost methods stop
	 * early on that null.
	 */
	public List<BCBeaconVisit> queryVisits(String whereClause, String[] whereArgs) {
		if (store != null && store.get() != null) {
			return store.get().findVisits(whereClause, whereArgs);
		} else {
			return null;
		}
	}

	/**
	 * Only visits that have a lastRangedAt count; one with none is never expired here.
	 */
	public void expireStaleVisits() {
		synchronized (visits) {
			if (visits.size() <= 0) {
				return;
			}
			List<BCBeaconVisit> staleVisits = new ArrayList<BCBeaconVisit>();
			for (BCBeaconVisit visit : visits.values()) {
				if (visit.getLastRangedAt() != null) {
					// 120000 ms is two minutes: a visit last ranged 130 s ago is stale, one ranged
					// 90 s ago stays.
					if (System.currentTimeMillis() - visit.getLastRangedAt().getTime() > 120000L) {
						staleVisits.add(visit);
					}
				}
			}
			if (staleVisits.size() <= 0) {
				return;
			}
			// Ends and saves the stale visits before they leave the map, while the lock is still
			// held.
			finishVisits(staleVisits);
			for (BCBeaconVisit visit : staleVisits) {
				visits.remove(visit.getSerialNumber());
			}
		}
	}

	public final boolean isEnabled() {
		synchronized (enabled) {
			return enabled;
		}
	}

	/**
	 * Reports background when the scanner is unavailable.
	 */
	public final boolean isInBackground() {
		boolean sdkInBackground = true;
		BeaconScanner beaconScanner = ValteNorSDKService.getValteNorBLEScanner();
		if (beaconScanner != null) {
			sdkInBackground = beaconScanner.isInBackground();
		}
		return sdkInBackground;
	}

	/**
	 * Gets ranging gap in milli seconds:
	 * the time since the last scan plus 40 seconds, or 40 seconds when no scan is known.
	 */
	public final long getScanGap() {
		// Example: a last scan 15000 ms ago gives 15000 + 40000 = 55000 ms.
		long gap = 40000L;
		BeaconScanner beaconScanner = ValteNorSDKService.getValteNorBLEScanner();
		if (beaconScanner != null) {
			long lastScanTime = beaconScanner.getLastScanTime();
			if (lastScanTime > 0) {
				BCLog.Log.d("BCVisitTracker", "last scanned at %s", new Date(lastScanTime));
				gap = System.currentTimeMillis() - beaconScanner.getLastScanTime()
						+ 40000L;
			}
		}
		return gap;
	}

	/**
	 * Opens visits for newly seen beacons and updates open ones with mode, battery, firmware,
	 * closest distance and proximity entry or exit. It then notifies listeners with the serials of
	 * new visits only and returns the ranged beacons keyed by serial for refreshVisits. Beacons
	 * with a null serial are skipped.
	 */
	public final Map<String, BCBeaconInternal> processRangedBeacons(List<BCBeaconInternal> beacons) {
		// Use the same timestamp for visit updates
		Date now = new Date();
		Map<String, BCBeaconInternal> visibleBeacons = new HashMap<String, BCBeaconInternal>();
		List<String> visitingBeaconUUIDs = new ArrayList<String>();
		List<BCBeaconVisit> beginningVisits = new ArrayList<BCBeaconVisit>();

		synchronized (visits) {
			for (BCBeaconInternal beacon : beacons) {
				// Determine the proximity
				BCBeacon.BCProximity curProx = beacon.getProximity();
				BCBeaconVisit visit = getVisit(beacon.getSerialNumber());

				// Create a new visit if the beacon hasn't been seen before
				if (visit == null) {
					// A beacon with unknown proximity never starts a visit, but it can still
					// update one that exists.
					if (curProx != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && beacon.getSerialNumber() != null) {
						visit = createVisit(beacon);
						beginningVisits.add(visit);
						visitingBeaconUUIDs.add(beacon.getSerialNumber());
						BCLog.Log.d("BCVisitTracker", "did begin beacon visit %s", visit.getSerialNumber());
					}
				} else {
					// A visit stays in the map with the flag off after it ends, so ranging it
					// again turns the same visit back on.
					if (!visit.isCurrentlyVisiting()) {
						visit.setIsCurrentlyVisiting(true);

						if (store != null && store.get() != null) {
							store.get().saveVisit(visit);
						}

						BCLog.Log.d("BCVisitTracker", "did resume beacon visit %s", visit.getSerialNumber());
					}

					if (beacon.getBeaconMode() != null) {
						visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
					}
					visit.setBatteryLevel(
							beacon.getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY"));
					visit.setFirmwareUID(
							beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY"));

					// Update closest distance if it is closer than the existing recorded
					// distance
					if (beacon.getAccuracy() > -0.5
							&& (visit.getCDist() == null || beacon.getAccuracy() < visit.getCDist())) {
						// Negative accuracy such as -1 never reaches here. With a recorded CDist
						// of 2.3 and a new accuracy of 1.1, this stores 1.1 with the current time
						// and RSSI.
						visit.setCDist(beacon.getAccuracy());
						visit.setDeviceWasClosestAt(now);
						visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
					}

					// Update closest proximity if the device is now closer than the existing
					// closest proximity
					if (curProx.getValue() < visit.getCProx().getValue()
							&& curProx != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
						// A lower proximity value means closer: moving from value 2 to 1 records a
						// new entry and clears the exit time.
						visit.setEnteredCProxAt(now);
						visit.setExitedCProxAt(null);
						visit.setCProx(curProx);
						visit.setRSSIWhenCProxEntered(beacon.getRSSI());
					} else if (visit.getExitedCProxAt() == null && (curProx.getValue() > visit.getCProx().getValue()
							|| curProx == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
						// Update the visit with exit proximity information
						visit.setExitedCProxAt(now);
						// Runs only while exitedCProxAt is null, so the first exit after an entry
						// is kept and later readings do not overwrite it.
						visit.setRSSIWhenCProxExited(beacon.getRSSI());
					}
				}
				if (beacon.getSerialNumber() != null) {
					visibleBeacons.put(beacon.getSerialNumber(), beacon);
				}
			}
		}

		// New visits are saved together after the lock is released.
		if (beginningVisits.size() > 0 && store != null && store.get() != null) {
			store.get().saveVisits(beginningVisits);
		}

		// The copy is taken under the listeners lock so callbacks run without holding it.
		// Listeners are notified even when the list is empty.
		List<SiteListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<SiteListener>(listeners.values());
		}
		for (SiteListener listener : listenersCopy) {
			if (listener != null) {
				listener.onRegionsEntered(visitingBeaconUUIDs);
			}
		}

		return visibleBeacons;
	}

	/**
	 * Skips visits that are not currently visiting, and visits whose beacon is absent from this
	 * batch keep their old lastRangedAt. That older value is what lets expireStaleVisits and the
	 * endVisits timeout eventually apply.
	 */
	public final void refreshVisits(Map<String, BCBeaconInternal> visibleBeacons) {
		for (BCBeaconVisit visit : visits.values()) {
			if (visit.isCurrentlyVisiting()) {
				BCBeaconInternal beacon = visibleBeacons.get(visit.getSerialNumber());
				// Cleared for every currently visiting visit, even when its beacon was not in this
				// batch.
				visit.setLastPostedAt(null);
				if (beacon != null) {
					visit.setLastRangedAt(beacon.getLastDiscoveredAt());

					// Recomputed on each sighting, so it reflects the app state at the latest
					// ranging.
					visit.setEndedInBackground(isInBackground());

					if (store != null && store.get() != null) {
						store.get().saveVisit(visit);
					}
				}
			}
		}
	}

	/**
	 * Builds a visit from the beacon's current advertisement data, location and device identity,
	 * then adds it to the map. It posts the visit right away if begin posting is configured. The
	 * caller saves it to the store.
	 */
	public final BCBeaconVisit createVisit(BCBeaconInternal beacon) {
		Date now = new Date();
		String version = beacon
				.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_SETTINGS_VERSION_KEY");
		String firmwareUID = beacon
				.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY");
		Integer batteryLevel = beacon.getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

		BCBeaconVisit visit = new BCBeaconVisit();
		visit.setBeaconVisitID(UUID.randomUUID().toString());
		visit.setProximityUUIDString(beacon.getProximityUUIDString());
		visit.setBluetoothAddress(beacon.getBluetoothAddress());
		visit.setMajor(beacon.getMajor());
		visit.setMinor(beacon.getMinor());
		visit.setVersion(version);
		visit.setSerialNumber(beacon.getSerialNumber());
		visit.setSDKVersion("2.1.8-r1");
		visit.setFirmwareUID(firmwareUID);
		visit.setBatteryLevel(batteryLevel);
		visit.setSiteID(beacon.getSiteID());
		visit.setLocation(locationProvider.getLastLocation());
		visit.setDeviceUUID(deviceIdentity.getDeviceId());
		visit.setSessionUUID(deviceIdentity.getRandomId());
		visit.setBeganAt(now);
		visit.setRSSIWhenVisitBegan(beacon.getRSSI());
		visit.setRSSIWhenVisitEnded(null);
		visit.setCProx(beacon.getProximity());
		visit.setEnteredCProxAt(now);
		visit.setRSSIWhenCProxEntered(beacon.getRSSI());
		visit.setExitedCProxAt(null);
		visit.setRSSIWhenCProxExited(null);
		visit.setDeviceWasClosestAt(now);
		visit.setCDist(beacon.getAccuracy());
		visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
		visit.setLastRangedAt(beacon.getLastDiscoveredAt());
		visit.setEndedAt(null);
		visit.setBeganInBackground(isInBackground());

		if (beacon.getBeaconMode() != null) {
			visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
		}

		visit.setIsCurrentlyVisiting(true);
		// Replaces any entry with the same serial; callers reach this only after getVisit returned
		// null.
		visits.put(visit.getSerialNumber(), visit);

		if (ServiceLocator.getInstance().getConfig().isPostOnVisitBeginsEnabled()) {
			postVisitBegin(visit);
		}
		return visit;
	}

	public final void resumeVisits() {
		synchronized (visits) {
			// only visits ranged within the scan gap are loaded
			Long staleAt = System.currentTimeMillis() - getScanGap();
			List<BCBeaconVisit> visitsEnd = new ArrayList<BCBeaconVisit>();

			// The cutoff is now minus the scan gap, so with a 55000 ms gap, ended visits ranged in
			// the last 55 s are loaded along with all open ones.
			List<BCBeaconVisit> visitsInStore = queryVisits(
					"endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc",
					new String[] { staleAt.toString() });
			if (visitsInStore == null) {
				return;
			}

			BCLog.Log.d("BCVisitTracker", "loaded %d visits from local store", visitsInStore.size());

			for (BCBeaconVisit visit : visitsInStore) {
				if (visit.getSerialNumber() == null) {
					continue;
				}
				// check if exists
				BCBeaconVisit currentVisit = visits.get(visit.getSerialNumber());
				// a duplicated visit needs one of the two to end
				if (currentVisit == null) {
					BCLog.Log.d("BCVisitTracker", "visit %s does not exist", visit.getSerialNumber());
					if (visit.getEndedAt() != null) {
						visit.setIsCurrentlyVisiting(true);
					}
					visits.put(visit.getSerialNumber(), visit);
				} else { // current visit exists
					BCLog.Log.d("BCVisitTracker", "visit %s exists", visit.getSerialNumber());
					// On equal begin times the stored visit is the one ended and the in-memory one
					// is kept.
					if (currentVisit.getBeganAt().getTime() - visit.getBeganAt().getTime() >= 0L) {
						// the visit in memory began later, so the stored visit ends when it began
						visit.setEndedAt(currentVisit.getBeganAt());
						visitsEnd.add(visit);
					} else {
						// the stored visit began later, so the visit in memory ends and the stored one replaces it
						currentVisit.setEndedAt(visit.getBeganAt());
						visitsEnd.add(currentVisit);
						// swap them
						visits.put(visit.getSerialNumber(), visit);
					}
				}
			}

			// finishVisits stamps endedAt with the current time and posts each duplicate before
			// saving the list.
			finishVisits(visitsEnd);
		}
	}

	// post unposted visits from the local store
	public final void postUnpostedVisits() {
		// 259200000 ms is three days; ended visits that began before then are reposted.
		Long staleTime = System.currentTimeMillis() - 259200000L;

		List<BCBeaconVisit> visitsInStore = queryVisits(
				"(beganAt < ? and endedAt is not null) or (endedAt > lastPostedAt)",
				new String[] { staleTime.toString() });
		if (visitsInStore == null)
			return;

		BCLog.Log.d("BCVisitTracker", "posting %d unposted visits from local store", visitsInStore.size());

		// post them in store
		for (BCBeaconVisit visit : visitsInStore) {
			if (visit.getSerialNumber() == null) {
				continue;
			}
			// Queues each visit for upload without changing its fields.
			visitPoster.addBeaconVisit(visit);
		}
	}

	/** Ends the visits of the given beacons and posts them */
	public final void endVisits(List<String> beaconUUIDs) {
		List<BCBeaconVisit> visitsEnd = new ArrayList<BCBeaconVisit>();
		List<String> visitingBeaconUUIDs = new ArrayList<String>();
		// when set, a visit only ends once the beacon has not been ranged for the configured timeout
		boolean hasEndVisitTimeout = ServiceLocator.getInstance().getConfig().isPostOnVisitBeginsEnabled();
		// Visits are read, ended and removed under one lock so ranging cannot reopen them midway.
		synchronized (visits) {
			for (String beaconUUID : beaconUUIDs) {
				BCBeaconVisit visit = visits.get(beaconUUID);
				// Example with a 60000 ms holding interval: a visit last ranged 45 s ago is
				// skipped and stays open, and one ranged 70 s ago is ended.
				if (hasEndVisitTimeout) {
					if (visit == null || visit.getLastRangedAt() == null || System
							.currentTimeMillis() - visit.getLastRangedAt().getTime() <= ServiceLocator.getInstance().getConfig().getMinimumVisitHoldingIntervalMillis()) {
						BCLog.Log.d("BCVisitTracker", "beacon visit for beacon " + beaconUUID + " ends too soon since "
								+ (visit != null ? visit.getBeganAt() : "UNKNOWN") + ", skipping.");
					} else {
						if (visit.isCurrentlyVisiting()) {
							visitsEnd.add(visit);
						}

						visitingBeaconUUIDs.add(beaconUUID);
					}
				} else {
					// Without the timeout, any known serial is removed, but only a visit that is
					// currently visiting is posted and saved as ended.
					if (visit != null) { // visit exists
						if (visit.isCurrentlyVisiting()) {
							visitsEnd.add(visit);
						}
						visitingBeaconUUIDs.add(beaconUUID);
					}
				}
			}

			// Called even when the list is empty; the store then receives an empty save.
			finishVisits(visitsEnd);

			for (String beaconUUID : visitingBeaconUUIDs) {
				BCLog.Log.d("BCVisitTracker", "did end beacon visit %s", beaconUUID);
				visits.remove(beaconUUID);
			}
		}

		// Listeners receive only the serials actually removed, not every serial that was passed
		// in.
		List<SiteListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<SiteListener>(listeners.values());
		}

		for (SiteListener listener : listenersCopy) {
			if (listener != null) {
				listener.onRegionsExited(visitingBeaconUUIDs);
			}
		}
	}

	/** Marks the visit as begun and posts it */
	public final void postVisitBegin(BCBeaconVisit visit) {
		// Reopens the visit before queueing it, so a visit posted here is sent as open.
		visit.setIsCurrentlyVisiting(true);
		visit.setEndedAt(null);
		visit.setEndedInBackground(isInBackground());
		visit.setDeviceUUID(deviceIdentity.getDeviceId());

		BCLog.Log.d("BCVisitTracker", "posting beacon visit on begin %s", visit.getSerialNumber());

		visitPoster.addBeaconVisit(visit);
	}

	/** Marks the visit as ended and posts it */
	public final void postVisitEnd(BCBeaconVisit visit) {
		// Sets endedAt to now, overwriting any end time a caller set earlier.
		visit.setIsCurrentlyVisiting(false);
		visit.setEndedAt(new Date());
		visit.setEndedInBackground(isInBackground());
		visit.setDeviceUUID(deviceIdentity.getDeviceId());

		BCLog.Log.d("BCVisitTracker", "posting beacon visit on end %s", visit.getSerialNumber());

		visitPoster.addBeaconVisit(visit);
	}

	/**
	 * Ends and posts each visit, then saves them to the store
	 */
	public final void finishVisits(List<BCBeaconVisit> visitsEnd) {

		// Each visit is marked ended before the batch save, so the store records the ended state.
		for (BCBeaconVisit visit : visitsEnd) {
			postVisitEnd(visit);
		}

		if (store != null && store.get() != null) {
			store.get().saveVisits(visitsEnd);
		}
	}

	public IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
		@Override
		public void onDidStartService() {
			BCLog.Log.d("BCVisitTracker", "onDidStartService");
			// prune old visits
			Date staleTime = new Date(System.currentTimeMillis() - 259200000L);
			if (store != null && store.get() != null) {
				// Pruning runs first, so visits older than three days are gone before resume and
				// repost query the store; 2000 is passed through as given.
				store.get().pruneVisits(staleTime, 2000);
			}

			// resume visits
			resumeVisits();

			// post visits
			postUnpostedVisits();
		}

		@Override
		public void onDidStopService() {
		}

		@Override
		public void onScanStart(String s, long l) {
		}

		@Override
		public void onScanStop(String s, long l) {
		}

		@Override
		public void onScanResult(String s) {
		}

		@Override
		public void onDidFailWithError(BCError bcError) {
		}
	};

	/** Beacon ranging listener for visit tracking */
	public BeaconListener rangingListener = new BeaconListener() {
		@Override
		public void onBeaconsUpdated(List<? extends BCBeacon> beacons) {
			// Empty or null batches return before the enabled check and change nothing.
			if (beacons != null && beacons.size() > 0) {
				if (!isEnabled()) {
					return;
				}

				// Processing must come before refreshVisits, which relies on the visible beacons
				// map it returns.
				Map<String, BCBeaconInternal> visibleBeacons = processRangedBeacons((List<BCBeaconInternal>) beacons);

				refreshVisits(visibleBeacons);
			}
		}
	};

	/** Beacon discovery listener for tracking when visits end */
	public BeaconListCallback discoveryListener = new BeaconListCallback() {
		@Override
		public void onBeaconsEntered(List<BCBeacon> beacons) {
		}

		@Override
		public void onBeaconsExited(List<BCBeacon> beacons) {
			// End visits for beacons that were lost
			List<String> beaconSerialNumbers = new ArrayList<String>();
			// Serials that are null are dropped; an empty result still runs endVisits and notifies
			// listeners.
			for (BCBeacon beacon : beacons) {
				if (beacon.getSerialNumber() != null) {
					beaconSerialNumbers.add(beacon.getSerialNumber());
				}
			}

			endVisits(beaconSerialNumbers);
		}

		@Override
		public boolean isScanning() {
			// Always reports not scanning.
			return false;
		}
	};
}
