package app.beacon;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDKService;
import com.valtenor.sdk.IValteNorSDKServiceCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The exit monitor keeps a state of all the scanned beacons and sends out exit events when a beacon did not appear in a certain amount of
 * scan cycles. The number of misses depends on the application state.
 */
public class ExitMonitor {
    /**
     * Necessary to access a certain beacon on the beacon cache directly
     */
    public interface BeaconLookup {
        BCBeacon find(final String identifier);
    }

    /**
     * Resolves beacons without a serial by their cache identifier.
     */
    public BeaconLookup cacheLookup = new BeaconLookup() {
        @Override
        public BCBeacon find(final String identifier) {
            return ServiceLocator.getInstance().getBeaconCache().getBeaconByCacheId(identifier);
        }
    };

    /**
     * Resolves beacons by serial number.
     */
    public BeaconLookup serialLookup = new BeaconLookup() {
        @Override
        public BCBeacon find(final String identifier) {
            return ServiceLocator.getInstance().getBeaconCache().getBeaconBySerialNumber(identifier);
        }
    };

    /**
     * The lock object to make sure only one processing run is active at a time
     */
    public final Object lock = new Object();

    /**
     * Reference to the beacon scanner. This will help to determine the application state
     */
    public BeaconScanner scanState;

    /**
     * The status of a currently visited serial
     */
    public Map<String, VisitStatus> serialEntries = new ConcurrentHashMap<String, VisitStatus>();

    /**
     * The status of a currently visisted cache identifier. Those are utilized for beacons without a serial number.
     */
    public Map<String, VisitStatus> cacheEntries = new ConcurrentHashMap<String, VisitStatus>();

    /**
     * The list of registered listeners
     */
    public Map<String, BeaconListCallback> listeners = new ConcurrentHashMap<String, BeaconListCallback>();

    /**
     * A reference to the local storage manager used to persist entries and load them on service start
     */
    public WeakReference<LocalStorageManager> listenerRef;

    /**
     * On service start, persisted serial visit states are loaded back into serialEntries and the
     * stored copies are cleared. Cache entries are never persisted.
     */
    public IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCExitMonitor", "onDidStartService");

            // The weak reference may already be cleared, and then nothing is restored.
            if(listenerRef != null && listenerRef.get() != null) {
                // An empty label with a null second argument is passed here to load the stored
                // visit statuses.
                List<VisitStatus> records = listenerRef.get().findVisitStatuses("", null);
                synchronized (serialEntries) {
                    for (VisitStatus record : records)
                        serialEntries.put(record.getLabel(), record);
                }
                listenerRef.get().clearVisitStatuses();
            }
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

    public ExitMonitor() {

    }

    /**
     * Set the database listener to ensure all states are properly persisted. If this is not set, the exit state will not be restorable
     * state of the SDK gets lost.
     * @param listener The local storage manager used to persist data
     * @return Returns this object
     */
    public ExitMonitor setListener(final LocalStorageManager listener) {
        // Held weakly, so the monitor does not keep the storage manager alive. Once it is
        // collected, states are no longer persisted.
        this.listenerRef = new WeakReference<LocalStorageManager>(listener);
        return this;
    }

    /**
     * Register the service callback. On service start the callback restores the persisted states
     */
    public void registerCallback() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(ExitMonitor.class.getName(), serviceCallback);
    }

    /**
     * Register a listener to get notified about enter and exit events.
     * @param identifier A unique identifier used to keep track of the listeners
     * @param callback The list callback to get events sent back
     */
    public void addListener(final String identifier, final BeaconListCallback callback) {
        synchronized (listeners) {
            listeners.put(identifier, callback);
        }
    }

    /**
     * Removes a listener with a given unique identifier again so it wont be informed about future events anymore
     * @param identifier The unique identifier to identify the listener to be removed
     */
    public void removeListener(final String identifier) {
        synchronized (listeners) {
            listeners.remove(identifier);
        }
    }

    /**
     * Processes a list of beacons that have just been seen
     * @param beacons The list of BCBeacons to utilize for the next scan cycle
     */
    public void processBeacons(final List<? extends BCBeacon> beacons) {
        // One scan cycle at a time. Both entry maps are aged and marked inside this lock.
        synchronized (lock) {
            Set<String> serialSet = new HashSet<String>();
            Set<String> cacheSet = new HashSet<String>();

            List<BCBeacon> serialExitlist = new ArrayList<BCBeacon>();
            List<BCBeacon> cacheExitList = new ArrayList<BCBeacon>();
            List<BCBeacon> serialEnterlist = new ArrayList<BCBeacon>();
            List<BCBeacon> cacheEnterList = new ArrayList<BCBeacon>();

            for (BCBeacon b : beacons) {
                // A beacon with a serial is tracked only by serial, so any entry it left under its
                // cache identifier is dropped.
                if (b.getSerialNumber() != null) {
                    cacheEntries.remove(b.getCacheIdentifier());
                    serialSet.add(b.getSerialNumber());
                    continue;
                }
                else if (!b.isSyncedOrRestored() && b.getCacheIdentifier() != null &&
                        (b.isIBeacon() || b.isEddystone())) {
                    cacheSet.add(b.getCacheIdentifier());
                }
            }

            // Aging runs before marking, so records created in this cycle start with a count of 0
            // and are not aged until the next cycle.
            updateExits(serialSet, serialEntries, serialExitlist, serialEnterlist, serialLookup, true);
            updateExits(cacheSet, cacheEntries, cacheExitList, cacheEnterList, cacheLookup, false);
            markEntries(serialSet, serialEntries, serialEnterlist, serialLookup, true);
            markEntries(cacheSet, cacheEntries, cacheEnterList, cacheLookup, false);

            // Notify all listeners about exit and enter events. Listeners that are not scanning only get
            // the beacons identified by serial number
            List<BeaconListCallback> listenerCopy = new ArrayList<BeaconListCallback>(listeners.values());
            List<BCBeacon> exitList = new ArrayList<BCBeacon>(serialExitlist);
            exitList.addAll(cacheExitList);
            List<BCBeacon> enterList = new ArrayList<BCBeacon>(serialEnterlist);
            enterList.addAll(cacheEnterList);

            for (BeaconListCallback listener : listenerCopy) {
                // Listeners that are not scanning only get the serial lists. Scanning listeners
                // get the serial and cache lists merged.
                if (!listener.isScanning()) {
                    if (!serialExitlist.isEmpty()) {
                        listener.onBeaconsExited(serialExitlist);
                    }
                    if (!serialEnterlist.isEmpty()) {
                        listener.onBeaconsEntered(serialEnterlist);
                    }
                } else {
                    if (!exitList.isEmpty()) {
                        listener.onBeaconsExited(exitList);
                    }
                    if (!enterList.isEmpty()) {
                        listener.onBeaconsEntered(enterList);
                    }
                }
            }
        }
    }

    /**
     * This method will determine which of the beacon list should be sent out as enter or exit event. Entries which have not been seen
     * in this cycle are aged and exited when expired, and exited entries which are seen again are entered again
     * @param set The set of serialnumbers (or cache Identifiers for no serial number beacons) which have been seen
     * @param outerMap The set of beacons already in visit state (aka have been entered)
     * @param exitList An empty list of beacons which will be filled with exited objects
     * @param enterList An empty list of beacons which will be filled with entered objects
     * @param lookup Lookup source to find beacons if known to be in range to be added into exit / enter list
     * @param isSerialEntry If the entry is identified by serialNumber or not
     */
    public final void updateExits(final Set<String> set, final Map<String, VisitStatus> outerMap, final List<BCBeacon> exitList,
                             final List<BCBeacon> enterList, final BeaconLookup lookup, final boolean isSerialEntry) {
        // Interval 1 means inside and 2 means exited. Count is the number of consecutive cycles in
        // which the entry was not seen.
        Date now = new Date();
        LocalStorageManager manager = null;

        if(listenerRef != null)
            manager = listenerRef.get();

        for (String identifier : outerMap.keySet()) {
            VisitStatus record = outerMap.get(identifier);
            if (set.contains(identifier)) {
                // A seen entry resets its misses. If it had exited (2), it is re-entered and
                // persisted again.
                record.setCount(0);
                record.setTimestamp(now);
                if (record.getInterval() == 2) {
                    BCBeacon beacon = lookup.find(identifier);
                    if (beacon != null) {
                        enterList.add(beacon);
                    }

                    record.setInterval(1);

                    if (isSerialEntry && manager != null) {
                        manager.saveVisitStatus(record);
                    }
                } else {
                    record.setInterval(1);
                }
            } else {
                // Records already at outside (2) are left as they are
                if (record.getInterval() != 2) {
                    // Each missed cycle adds one. With a timeout of 3, the fourth consecutive miss
                    // exceeds it and exits the entry.
                    record.setCount(record.getCount() + 1);

                    if (isExpired(record, now)) {
                        BCBeacon beacon = lookup.find(identifier);
                        if (beacon != null) {
                            exitList.add(beacon);
                        }

                        // Exited records stay in the map at interval 2, so a later sighting counts
                        // as a re-entry and not as a first sighting.
                        record.setInterval(2);

                        // This identifier has been expired, delete the connected status
                        BCLog.Log.d("BCExitMonitor", "exiting beacon %s", identifier);
                        // Only serial entries are persisted. An exit deletes the stored state, and
                        // a miss that does not yet exit saves the new count.
                        if (isSerialEntry && manager != null) {
                            manager.deleteVisitStatus(record);
                        }
                    } else {
                        if (isSerialEntry && manager != null) {
                            manager.saveVisitStatus(record);
                        }
                    }

                }
            }
        }
    }

    /**
     * This method will add unknown beacons into the set of entries
     * @param set The set of serialnumbers (or cache Identifiers for no serial number beacons) which have been seen
     * @param map The list of known enter objects
     * @param enterList The list which will be expanded by this method
     * @param lookup A lookup method to find the corresponding beacon objects
     * @param isSerialEntry If the entry is identified by serial number or not
     */
    public final void markEntries(final Set<String> set, final Map<String, VisitStatus> map, final List<BCBeacon> enterList,
                             final BeaconLookup lookup, final boolean isSerialEntry) {
        Date now = new Date();
        LocalStorageManager manager = null;

        if(listenerRef != null)
            manager = listenerRef.get();

        // Adds only identifiers not yet in the map. Known ones, including exited ones, are handled
        // in updateExits.
        for (String identifier : set) {
            if(!map.containsKey(identifier)) {
                VisitStatus record = new VisitStatus(now, identifier);
                map.put(identifier, record);

                BCBeacon beacon = lookup.find(identifier);
                // The record is kept even when the lookup finds no beacon. Then only the event is
                // skipped.
                if (beacon != null) {
                    enterList.add(beacon);
                }

                if (isSerialEntry && manager != null) {
                    manager.saveVisitStatus(record);
                }

                BCLog.Log.d("BCExitMonitor", "First heard %s", identifier);
            }
        }
    }

    /**
     * Retrieve the exit timeout value. The exit timeout is the number of scan cycles without a scan result
     * after which an exit event is sent
     * @return The number of "misses" for an exit event
     */
    public final long getExitTimeout() {
        // The scanner is fetched lazily. If it is still null, the configured counter with default
        // 3 is used.
        if (scanState == null) {
            scanState = ValteNorSDKService.getValteNorBLEScanner();
        }

        SdkConfig cnf = ServiceLocator.getInstance().getConfig();
        if (scanState == null) {
            return cnf.getExitMonitorMissesCounter(3);
        } else {
            // States 1 and 2 use the configured counter. States 3 and 4 use 20 misses, and any
            // other state uses 40.
            switch (scanState.getApplicationState()) {
                case 1:
                case 2:
                    return cnf.getExitMonitorMissesCounter(3);
                case 3:
                case 4:
                    return 20;
                default:
                    return 40;
            }
        }
    }

    /**
     * Checks if a certain visit status has been expired (aka the number of misses is larger than the exit timeout)
     * @param status The record to check for its expiry state
     * @param now The date and time objet of the current scan cycle
     * @return A boolean flag indicating if the record is expired or not
     */
    public final boolean isExpired(final VisitStatus status, final Date now) {
        if (status == null) {
            return false;
        }

        // Strictly greater: a count equal to the timeout is not yet expired. A null record never
        // expires.
        if (status.getCount() > getExitTimeout()) {
            return true;
        }

        return false;
    }
}
