/*
 * Runs as the monitor's ranging loop. Once a second it keeps ranged beacons heard within the last
 * 3 s, drops older ones from the monitor's map, and groups the rest per beacon into an RSSI sum
 * and count. Each batch, including an empty one, goes to a new BCBeaconRangerAsyncTask for
 * averaging and delivery. The loop ends when monitoring is turned off or the thread is
 * interrupted.
 */
package com.valtenor.sdk;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class BCBeaconRangerTask implements Runnable {

    BCBeaconMonitor monitor;

    BCBeaconRangerTask(BCBeaconMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void run() {

        while (this.monitor.isMonitoring()) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            ArrayList<BCBeacon> recentRangingResults = new ArrayList<>();
            // The ConcurrentHashMap iterator tolerates both removal and concurrent puts, so
            // results can keep arriving during the sweep.
            Iterator<Map.Entry<Date, BCBeacon>> iterator = this.monitor.getRangedBeacons().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Date, BCBeacon> entry = iterator.next();
                Date resultTimestamp = entry.getKey();
                BCBeacon beacon = entry.getValue();

                // A result 2999 ms old is kept; one 3000 ms or older is removed from the monitor.
                if ((new Date()).getTime() - resultTimestamp.getTime() < 3000) {
                    recentRangingResults.add(beacon);
                } else {
                    iterator.remove();
                }
            }

            Map<BCBeacon, Map.Entry<Integer, Integer>> rangingResultsCountDictionary = new HashMap<>();
            for (BCBeacon beacon : recentRangingResults) {
                // Grouping relies on BCBeacon equality. A put with an equal key keeps the key
                // object stored first, so the averages are later set on that instance. For
                // example, readings of -70, -66 and -68 build the entry (-204, 3).
                if (rangingResultsCountDictionary.containsKey(beacon)) {
                    Map.Entry<Integer, Integer> resultCount = rangingResultsCountDictionary.get(beacon);
                    rangingResultsCountDictionary.put(
                            beacon,
                            Maps.immutableEntry(
                                    resultCount.getKey() + beacon.getRSSI(),
                                    resultCount.getValue() + 1
                            )
                    );
                } else {
                    rangingResultsCountDictionary.put(
                            beacon,
                            Maps.immutableEntry(beacon.getRSSI(), 1)
                    );
                }
            }

            // A new AsyncTask is created on each pass, because an AsyncTask instance can execute
            // only once.
            BCBeaconRangerAsyncTask task = new BCBeaconRangerAsyncTask(this);
            //noinspection unchecked
            task.execute(rangingResultsCountDictionary);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
