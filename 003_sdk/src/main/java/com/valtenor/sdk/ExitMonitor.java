/*
 * Tracks beacons by serial number across scan updates and tells listeners which ones have left.
 * Each updateBeacons call resets the state of beacons that were seen and increments a missed count
 * for unseen ones not yet exited. A beacon is marked exited once its count exceeds a threshold
 * that getExitThreshold takes from the BLE scanner's scan mode. Serials heard for the first time
 * get a fresh state. Exits found in one call go to every listener as one list, after the
 * beaconStates lock has been released, so the two locks are never held together.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class monitors for Beacon exits and triggers callbacks.
 */
class ExitMonitor {
    /**
     * State information for Beacons being tracked.
     */
    class BeaconState {
        /**
         * Refreshed to the update's time whenever the beacon is seen.
         */
        public Date lastSeenAt;
        public String serialNumber;
        /**
         * Counts consecutive updates without this beacon and is reset to 0 when it is heard again.
         */
        public int missedCount;
        /**
         * 1 means present and 2 means exit already reported. No other value is assigned here.
         */
        public int state;

        public BeaconState(Date seenAt, String serialNo) {
            this.lastSeenAt = seenAt;
            this.serialNumber = serialNo;
            this.missedCount = 0;
            this.state = 1;
        }
    }

    public ExitMonitor() {

    }

    /**
     * Add an exit listener to be notified when Beacons exit proximity.
     */
    public void addExitListener(String key, StringsListener listener) {
        // Adding a key that already exists replaces that key's listener.
        synchronized (exitListeners) {
            exitListeners.put(key, listener);
        }
    }

    /**
     * Remove an exit listener.
     */
    public void removeExitListener(String key) {
        synchronized (exitListeners) {
            exitListeners.remove(key);
        }
    }

    /**
     * Update this instance with the latest environmental Beacon list.
     */
    public void updateBeacons(List<BCBeacon> beacons) {
        // Beacons without a serial number are ignored. If two beacons share a serial, the later
        // one in the list wins.
        Map<String, BCBeacon> beaconsFound = new HashMap<>();

        List<String> exitedBeacons = new ArrayList<>();

        for(BCBeacon beacon: beacons) {
            if(beacon.getSerialNumber() != null) {
                beaconsFound.put(beacon.getSerialNumber(), beacon);
            }
        }

        Set<String> serialNos = beaconsFound.keySet();

        synchronized (beaconStates) {
            Date now = new Date();

            for (String sno: beaconStates.keySet()) {
                BeaconState state = beaconStates.get(sno);

                 if (serialNos.contains(sno)) {
                    state.missedCount = 0;
                    state.lastSeenAt = now;
                    state.state = 1;
                } else {
                    // Beacons already in state 2 are not counted further, so each exit is reported
                    // once until the beacon reappears and returns to state 1.
                    if (state.state != 2) {
                        ++state.missedCount;
                        // In scan mode 2 the threshold is 3, so the exit is reported on the fourth
                        // consecutive missed update, when missedCount reaches 4.
                        if (isBeaconExpired(state, now)) {
                            exitedBeacons.add(sno);   // Yes, notify for this exit
                            state.state = 2;
                            BCLog.Log.d("BCExitMonitor", "exiting beacon " + sno);
                        }
                    }
                }
            }

            // add new beaconStates
            Set<String> knownBeacons = new HashSet<String>(beaconStates.keySet());
            for (String sno: serialNos) {
                // A serial added here skips the exit test in this call and starts with missedCount
                // 0.
                if (!knownBeacons.contains(sno)) {
                    BeaconState state = new BeaconState(now, sno);
                    beaconStates.put(sno, state);
                    BCLog.Log.d("BCExitMonitor", "First heard " + sno);
                }
            }
        }

        // Listeners run outside the beaconStates lock. They all receive the same list instance.
        if (exitedBeacons.size() > 0) {
            BCLog.Log.d("BCExitMonitor", "beacons_exits: " + Arrays.toString(
                            exitedBeacons.toArray(new String[exitedBeacons.size()])));
            synchronized (exitListeners) {
                for(StringsListener listener: exitListeners.values()) {
                    listener.onStringsReceived(exitedBeacons);
                }
            }
        }
    }

    // Number of missed updates after which a beacon counts as exited, by scan mode
    private long getExitThreshold() {
        // The scanner lookup is lazy and is retried on every call while it is still null.
        if (scanner == null) {
            scanner = ValteNorSDKService.getValteNorBLEScanner();
        }

        // With no scanner available, the threshold is the shortest one, 3.
        if (scanner == null)
            return 3L;

        int scanMode = scanner.getScanMode();
        switch (scanMode) {
            case 0:
                return 40L;

            case 1:
            case 3:
            case 4:
                return 20L;

            case 2:
                return 3L;

            // Any scan mode not listed gets the longest threshold.
            default:
                return 40L;
        }
    }


    /**
     * The comparison is strictly greater than, so a threshold of 20 marks the exit when
     * missedCount reaches 21.
     */
    private boolean isBeaconExpired(BeaconState tempBeaconState, Date timestamp) {
        if (tempBeaconState == null) return false;
        else if (tempBeaconState.missedCount > getExitThreshold()) return true;
        else return false;
    }

    private BaseScanner scanner;
    /**
     * The map is concurrent, yet updateBeacons still locks it so that its read-modify-write and
     * the insertion of new serials happen as one step.
     */
    private Map<String, BeaconState> beaconStates = new ConcurrentHashMap<>();
    private Map<String, StringsListener> exitListeners = new ConcurrentHashMap<>();
}
