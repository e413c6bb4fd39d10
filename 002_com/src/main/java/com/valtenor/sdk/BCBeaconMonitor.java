/*
 * Tracks monitored beacon regions and recently ranged beacons, and runs two background loops over
 * them while monitoring is on. Each region maps to a state with a last-heard time and an in-region
 * flag. updateMonitoredRegionState marks a region as heard and posts enter (message 7), and the
 * region loop posts exit (message 8) once a region stays silent too long. Ranged beacons are
 * stored by timestamp through putRangedBeacon, then read, pruned and averaged by
 * BCBeaconRangerTask. All messages go to locationManagerHandler, which must be set before
 * monitoring starts.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconMonitor {

    Handler locationManagerHandler;

    /**
     * Each change replaces a region's state with a new object rather than mutating the stored one.
     */
    private volatile Map<BCBeaconRegion, BCBeaconRegionState> monitoredRegions;

    public synchronized Map<BCBeaconRegion, BCBeaconRegionState> getMonitoredRegions() {
        return monitoredRegions;
    }

    /**
     * Ranged beacons keyed by the time they were heard; a second beacon put with an equal Date
     * replaces the first.
     */
    private volatile Map<Date, BCBeacon> rangedBeacons;

    public synchronized Map<Date, BCBeacon> getRangedBeacons() {
        return rangedBeacons;
    }

    private volatile boolean monitoring;

    final synchronized boolean isMonitoring() {
        return monitoring;
    }

    private synchronized void setMonitoring(boolean value) {
        monitoring = value;
    }

    public BCBeaconMonitor() {
        this.monitoredRegions = new ConcurrentHashMap<>();
        this.rangedBeacons = new ConcurrentHashMap<>();
    }

    public void setLocationManagerHandler(Handler value) {
        locationManagerHandler = value;
    }

    /**
     * These fields are static, so the loop threads are shared by all monitors.
     * startMonitoringBeacons starts a thread only while its slot is null, so a second monitor's
     * start adds no thread while the first's threads are still recorded.
     */
    private static Thread regionMonitorThread;
    private static Thread beaconRangerThread;

    public synchronized void startMonitoringBeacons() {
        // The flag is set before the threads start, because both loops exit as soon as they see it
        // false.
        setMonitoring(true);
        if (regionMonitorThread == null) {
            regionMonitorThread = new Thread(regionMonitorTask, "RegionMonitorThread");
            regionMonitorThread.start();
        }
        if (beaconRangerThread == null) {
            beaconRangerThread = new Thread(beaconRangerTask, "BeaconRangerThread");
            beaconRangerThread.start();
        }
    }

    public void stopMonitoringBeacons() {
        // Clearing the flag ends each loop at its next check; the interrupt cuts a pending sleep
        // short.
        setMonitoring(false);
        if (regionMonitorThread != null) {
            regionMonitorThread.interrupt();
            regionMonitorThread = null;
        }
        if (beaconRangerThread != null) {
            beaconRangerThread.interrupt();
            beaconRangerThread = null;
        }
    }

    public synchronized void addMonitoredRegion(BCBeaconRegion region) {
        // Adding a region that is already monitored replaces its state with a fresh one.
        this.monitoredRegions.put(region, new BCBeaconRegionState(null, false));
    }

    public synchronized void updateMonitoredRegionState(BCBeaconRegion region) {
        // The region must have been added first; for an unknown region the state is null and
        // getLastHeard would throw.
        BCBeaconRegionState state = monitoredRegions.get(region);

        if (state.getLastHeard() == null) {
            Bundle regionEnterData = new Bundle();
            regionEnterData.putParcelable("ValteNorSDK_BEACON_REGION", region);
            Message enterRegionMessage = Message.obtain(this.locationManagerHandler, 7);
            enterRegionMessage.setData(regionEnterData);
            enterRegionMessage.sendToTarget();
        } else if (!state.IsInRegion()) {
            Bundle regionEnterData = new Bundle();
            regionEnterData.putParcelable("ValteNorSDK_BEACON_REGION", region);
            Message enterRegionMessage = Message.obtain(this.locationManagerHandler, 7);
            enterRegionMessage.setData(regionEnterData);
            enterRegionMessage.sendToTarget();
        }
        // Stored after the check, so a region already in range only gets its time refreshed and
        // posts no second enter.
        this.monitoredRegions.put(region, new BCBeaconRegionState(new Date(), true));
    }

    public synchronized void putRangedBeacon(Date date, BCBeacon beacon) {
        this.rangedBeacons.put(date, beacon);
    }

    public synchronized void removeMonitoredRegion(BCBeaconRegion region) {
        this.monitoredRegions.remove(region);
    }

    public synchronized void clearRangedBeacons() {
        this.rangedBeacons.clear();
    }

    /**
     * ConcurrentHashMap views support removal through their iterator, so puts from other threads
     * during the sweep do not throw.
     */
    public synchronized void removeRangedBeaconsInRegion(BCBeaconRegion region) {
        Iterator<Map.Entry<Date, BCBeacon>> rangedBeaconsIterator = getRangedBeacons().entrySet().iterator();
        while (rangedBeaconsIterator.hasNext()) {
            Map.Entry<Date, BCBeacon> entry = rangedBeaconsIterator.next();
            BCBeacon beacon = entry.getValue();
            if ((BCBeacon.beaconIsInRegion(beacon, region))) {
                rangedBeaconsIterator.remove();
            }
        }
    }

    /**
     * Every 2 s, posts exit for each region that is in range but has gone unheard past the
     * timeout, which is 10 s in the foreground. After an exit the state is replaced by an
     * out-of-region one, so exit is posted once per stay.
     */
    private Runnable regionMonitorTask = new Runnable() {

        @Override
        public void run() {
            while (BCBeaconMonitor.this.isMonitoring()) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                for (Map.Entry<BCBeaconRegion, BCBeaconRegionState> regionDemographic : BCBeaconMonitor.this.getMonitoredRegions().entrySet()) {
                    BCBeaconRegion region = regionDemographic.getKey();
                    BCBeaconRegionState regionState = regionDemographic.getValue();

                    if (regionState == null) {
                        continue;
                    }

                    if (ValteNorSDK.isInBackground()) {
                        if (regionState.IsInRegion()) {
                            // In the background, exit follows 30 s more silence than in the
                            // foreground. For example, last heard 42 s ago posts exit.
                            long timeout = (new Date()).getTime() - regionState.getLastHeard().getTime();
                            if (timeout > 10000 + 30000) {
                                Bundle regionExitData = new Bundle();
                                regionExitData.putParcelable("ValteNorSDK_BEACON_REGION", region);
                                Message exitRegionMessage = Message.obtain(BCBeaconMonitor.this.locationManagerHandler, 8);
                                exitRegionMessage.setData(regionExitData);
                                exitRegionMessage.sendToTarget();

                                BCBeaconMonitor.this.getMonitoredRegions().put(region, new BCBeaconRegionState(new Date(), false));
                            }
                        }
                    } else {
                        // The && checks the in-region flag first, so the last-heard time is read
                        // only for in-region states. For example, a region last heard 12 s ago
                        // gives 12000 > 10000 and exit is posted.
                        if (regionState.IsInRegion()
                                && (new Date()).getTime() - regionState.getLastHeard().getTime()
                                > 10000) {
                            Bundle regionExitData = new Bundle();
                            regionExitData.putParcelable("ValteNorSDK_BEACON_REGION", region);
                            Message exitRegionMessage = Message.obtain(BCBeaconMonitor.this.locationManagerHandler, 8);
                            exitRegionMessage.setData(regionExitData);
                            exitRegionMessage.sendToTarget();

                            BCBeaconMonitor.this.getMonitoredRegions().put(region, new BCBeaconRegionState(new Date(), false));
                        }
                    }
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns, so stopMonitoringBeacons ends a
                    // sleeping loop at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    };

    /**
     * Built with this monitor, whose flag, ranged beacons and handler the task uses.
     */
    private Runnable beaconRangerTask = new BCBeaconRangerTask(BCBeaconMonitor.this);
}
