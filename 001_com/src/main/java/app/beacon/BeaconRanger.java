/*
 * Turns raw RSSI readings into a ranged beacon list about once a second. recordRssi feeds
 * per-beacon readings into the Session for a scan id. onScanStarted and onScanStopped keep the
 * active and last scan ids and link each new session to the previous one. A single background
 * thread started by start() reads the chosen session, copies the matching cached beacons with
 * RSSI, distance and proximity filled in, and hands the sorted list to the listener. Every access
 * to sessions shown here synchronizes on the scanSessions map, and each of the three scan ids has
 * its own lock.
 */
package app.beacon;

import android.os.Build;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDKService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconRanger {

    /**
     * Id of the most recently stopped scan; the ranging loop falls back to it when no scan is
     * active, and onScanStarted links the new session to it.
     */
    public volatile String lastScanId;
    /**
     * Id of the scan in progress, set by onScanStarted and set to null by onScanStopped.
     */
    public volatile String activeScanId;
    /**
     * Fallback id the loop adopts from lastScanId when no scan is active; onScanStarted clears it
     * so a fresh scan takes over.
     */
    public volatile String rangingScanId;

    public BeaconListener listener;
    /**
     * Sessions keyed by scan id, each holding per-beacon RSSI filters keyed by cache id; lock the
     * map itself before reading or changing it, as every method here does.
     */
    public Map<String, Session> scanSessions;
    public volatile Boolean running;
    public BeaconManagerInternal beaconCache;
    /**
     * Static, so one stored thread is shared by all instances; start() only creates a thread when
     * this is null.
     */
    public static Thread rangerThread;

    public final Object activeScanLock = new Object();
    public final Object lastScanLock = new Object();
    public final Object rangingScanLock = new Object();

    public BeaconRanger(BeaconManagerInternal beaconCache, BeaconListener listener) {

        this.listener = listener;
        this.running = false;
        this.beaconCache = beaconCache;
        scanSessions = new HashMap<String, Session>();
    }

    /**
     * Tries three sources of measured power at one meter in order: the beacon's own value, then
     * its loudness setting, then the value parsed from advertising data. It returns
     * Integer.MAX_VALUE when none gives a value, and scanLoop then cannot compute a distance and
     * leaves the beacon out.
     */
    public static int getMeasuredPower(BCBeaconInternal beacon) {
        if (beacon == null) {
            return Integer.MAX_VALUE;
        }
        int mp = Integer.MAX_VALUE;
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            mp = beacon.getMeasuredPowerAt1Meter();
            BCLog.Log.d("BCBeaconRanger", "beacon.getMeasuredPowerAt1Meter");

        } else if (((BCBeaconUpdates) beacon).getBeaconLoudness() != null) {
            mp = ((BCBeaconUpdates) beacon).getBeaconLoudness().getMeasuredPowerAt1Meter();
            BCLog.Log.d("BCBeaconRanger", "beacon.getBeaconLoudness().getMeasuredPowerAt1Meter");

        } else {
            Integer mpa = ((BCBeaconUpdates) beacon).getMeasuredPowerAt1MeterFromAdData();

            BCLog.Log.d("BCBeaconRanger", "beacon.getMeasuredPowerAt1MeterFromAdData");
            if (mpa != null) {
                mp = mpa;
            }
        }
        return mp;
    }

    public void start() {
        // JELLY_BEAN_MR2 is API level 18, where Android added Bluetooth LE; on older versions the
        // ranger never runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (!isRunning()) {
            setRunning(true);
            // A thread is only created when none is stored; minimum priority keeps the
            // once-per-second loop from competing with other work.
            if (rangerThread == null) {
                rangerThread = new Thread(scanLoop, "mBeaconRangerThread");
                rangerThread.setPriority(Thread.MIN_PRIORITY);
                rangerThread.start();
            }
        }
    }

    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (rangerThread != null) {
                // Interrupting wakes the loop from its sleep so it exits at once instead of
                // finishing the one-second wait.
                rangerThread.interrupt();
                rangerThread = null;
            }
        }
    }

    /**
     * Makes the scan active, clears any fallback ranging id and creates the scan's session unless
     * one already exists; blank ids are ignored.
     */
    public void onScanStarted(String scanId, long timestampMillisecond) {
        BCLog.Log.d("BCBeaconRanger", "didStartScanning for scanID %s", scanId);

        if (BleUtils.isNullOrBlank(scanId)) {
            return;
        }

        setActiveScanId(scanId);
        setRangingScanId((String) null);
        synchronized (scanSessions) {
            Session session = scanSessions.get(scanId);
            if (session == null) {
                String lastScanId = getLastScanId();
                // The new session gets lastScanId; the cleanup and ranging code treat getName() as
                // the key of an earlier session.
                session = new Session(scanId, lastScanId, new Date(timestampMillisecond));
                if (!BleUtils.isNullOrBlank(lastScanId)) {
                    Session lastSession = scanSessions.get(lastScanId);
                    // The last session's getStartedAt holds its stop time, because onScanStopped
                    // overwrites it. A gap over 60,000 ms discards every session and the new one
                    // starts alone; a shorter gap carries the old session's data over. Example:
                    // stopped at 10,000 and restarted at 75,000 gives 65,000, so everything is
                    // cleared; restarted at 50,000 gives 40,000, so the data merges.
                    if (lastSession != null && lastSession.getStartedAt() != null) {
                        if ((timestampMillisecond - lastSession.getStartedAt().getTime()) > 60 * 1000) {
                            scanSessions.clear();
                        } else {
                            session.mergeFrom(lastSession);
                        }
                    }
                }
                scanSessions.put(scanId, session);
            }
        }
    }

    /**
     * Stamps the scan's session with the stop time, makes the scan the last scan, clears the
     * active id, then trims the session map.
     */
    public void onScanStopped(String scanId, long timestampMillisecond) {

        BCLog.Log.d("BCBeaconRanger", "didStopScanning for scanID %s", scanId);
        if (BleUtils.isNullOrBlank(scanId)) {
            return;
        }

        synchronized (scanSessions) {
            Session session = scanSessions.get(scanId);
            if (session != null) {
                session.setStartedAt(new Date(timestampMillisecond));
            }
            setLastScanId(scanId);
            setActiveScanId((String) null);

            // Clean up
            session = scanSessions.get(scanId);
            // While more than five sessions exist, walks from this session along getName() links
            // to the oldest one still in the map (blank name or missing parent) and removes only
            // that one, so each stop removes at most one session. Example: seven sessions chained
            // G back to A, with A's name blank, lose A and leave six.
            while (session != null && scanSessions.size() > 5) {
                if (BleUtils.isNullOrBlank(session.getName())) {
                    scanSessions.remove(session.getId());
                    break;
                } else {
                    Session nextSession = scanSessions.get(session.getName());
                    if (nextSession == null) {
                        scanSessions.remove(session.getId());
                        break;
                    } else {
                        session = nextSession;
                    }
                }
            }
        }
    }

    /**
     * Static accessors through which scanLoop's anonymous Runnable reaches this instance's state.
     */
    public static boolean isRangerRunning(BeaconRanger ranger) {
        return ranger.isRunning();
    }

    public static String getActiveScanIdOf(BeaconRanger ranger) {
        return ranger.getActiveScanId();
    }

    public static String getRangingScanIdOf(BeaconRanger ranger) {
        return ranger.getRangingScanId();
    }

    public static String getLastScanIdOf(BeaconRanger ranger) {
        return ranger.getLastScanId();
    }

    public static void setRangingScanIdOf(BeaconRanger ranger, String scanId) {
        ranger.setRangingScanId(scanId);
    }

    public static Map<String, Session> getScanSessionsOf(BeaconRanger ranger) {
        return ranger.scanSessions;
    }

    public static BeaconManagerInternal getBeaconCacheOf(BeaconRanger ranger) {
        return ranger.beaconCache;
    }

    public static BeaconListener getListenerOf(BeaconRanger ranger) {
        return ranger.listener;
    }

    /**
     * Runs on the ranger thread until stop() clears running or the thread is interrupted; each
     * pass sends one list to the listener, even an empty one.
     */
    public Runnable scanLoop = new Runnable() {
        @Override
        public void run() {

            while (isRangerRunning(BeaconRanger.this) && !Thread.currentThread().isInterrupted()) {
                long timestampMillisecond = System.currentTimeMillis();

                // Reads the active scan, else the fallback ranging id, else the last stopped scan,
                // which is then saved as the ranging id so later passes keep it until a new scan
                // starts.
                String activeScanId = getActiveScanIdOf(BeaconRanger.this);
                if (BleUtils.isNullOrBlank(activeScanId)) {
                    activeScanId = getRangingScanIdOf(BeaconRanger.this);
                }
                if (BleUtils.isNullOrBlank(activeScanId) && BleUtils.isNullOrBlank(getRangingScanIdOf(BeaconRanger.this)) && !BleUtils.isNullOrBlank(getLastScanIdOf(BeaconRanger.this))) {
                    activeScanId = getLastScanIdOf(BeaconRanger.this);
                    setRangingScanIdOf(BeaconRanger.this, activeScanId);
                    BCLog.Log.d("BCBeaconRanger", "Using previous scan %s", activeScanId);
                }

                //log app state for beacon ranger
                BCLog.Log.d("BCBeaconRanger", "app state is background?%s, screenoff:%s",
                        ValteNorSDKService.getValteNorBLEScanner().isInBackground(),
                        ValteNorSDKService.getValteNorBLEScanner().isScreenOff());

                // refresh visible beacons
                List<BCBeacon> beacons = new ArrayList<BCBeacon>(32);
                if (!BleUtils.isNullOrBlank(activeScanId)) {

                    BCLog.Log.d("BCBeaconRanger", "scanning %s", activeScanId);
                    // The map lock is held for the whole pass so recordRssi and the scan callbacks
                    // cannot change the session's counters mid-iteration.
                    synchronized (getScanSessionsOf(BeaconRanger.this)) {
                        Session session = getScanSessionsOf(BeaconRanger.this).get(activeScanId);
                        if (session != null) {
                            Set<String> cacheIds = session.getCounters().keySet();
                            for (String cacheId : cacheIds) {
                                RssiFilter measurements = session.getCounters().get(cacheId);
                                BCBeaconInternal beacon = getBeaconCacheOf(BeaconRanger.this).getBeaconByCacheId(cacheId);
                                if (beacon != null) {
                                    // Ranged timestamps go on the cached beacon itself, while
                                    // RSSI, distance and proximity go on a copy, so the cache
                                    // keeps no per-pass values.
                                    beacon.setLastRangedAt(new Date());
                                    if (beacon.getFirstRangedAt() == null) {
                                        beacon.setFirstRangedAt(new Date());
                                    }

                                    BCBeaconInternal beaconCopy = beacon.copyInternal();
                                    // Only a negative reported RSSI is used as a reading;
                                    // otherwise earlier sessions are consulted.
                                    if (measurements.getReportedRssi() < 0) {
                                        beaconCopy.setRSSI(measurements.getReportedRssi());
                                        int measuredPower = getMeasuredPower(beacon);
                                        // Beacons with no known measured power are left out of the
                                        // list.
                                        if (measuredPower != Integer.MAX_VALUE) {
                                            beaconCopy.setAccuracy(BeaconUtils.calculateDistance(beaconCopy.getRSSI(), measuredPower));

                                            BCBeacon.BCProximity proximity = BeaconUtils.getProximity(beaconCopy.getAccuracy());
                                            beaconCopy.setProximity(proximity);

                                            beacons.add(beaconCopy);
                                        }
                                    } else if (!BleUtils.isNullOrBlank(session.getName())) {
                                        Session superSession = getScanSessionsOf(BeaconRanger.this).get(session.getName());
                                        int degree = 0;
                                        while (superSession != null && !BleUtils.isNullOrBlank(superSession.getName())) {
                                            if (degree >= 3) {
                                                break;
                                            }
                                            RssiFilter superMeasurement = superSession.getCounters().get(cacheId);
                                            if (superMeasurement != null && superMeasurement.getSmoothedRssi() >= 0) {
                                                superSession = getScanSessionsOf(BeaconRanger.this).get(superSession.getName());
                                                degree++;
                                            } else {
                                                beaconCopy.setRSSI(0);
                                                beaconCopy.setAccuracy(-1.0);
                                                beaconCopy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                beacons.add(beaconCopy);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                BCLog.Log.medium("BCBeaconRanger", "bcbeaconranger ranged %d beacons", beacons.size());
                // The listener is called on the ranger thread with the list sorted by accuracy.
                getListenerOf(BeaconRanger.this).onBeaconsRanged(BeaconListUtils.sortByAccuracy(beacons, true));

                // Keeps passes about 1000 ms apart: a pass taking 150 ms sleeps 850 ms, and one
                // taking 1,200 ms does not sleep.
                long usedTimeMillis = System.currentTimeMillis() - timestampMillisecond;
                try {
                    long waitTimeMillis = 1000 - usedTimeMillis;
                    if (waitTimeMillis > 0) {
                        Thread.sleep(waitTimeMillis);
                    }
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, since throwing InterruptedException clears
                    // it, then leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }
    };

    /**
     * Adds one reading for beacon wid to the scan's session. If the scan has no session, the last
     * scan is closed and a new session is started at the current time, so readings for an
     * unannounced scan id are still kept. The nested calls take the scanSessions lock again, which
     * Java monitors allow because they are reentrant.
     */
    public void recordRssi(String scanId, String wid, int rssi) {
        if (BleUtils.isNullOrBlank(scanId)) {
            return;
        }

        synchronized (scanSessions) {
            Session session = scanSessions.get(scanId);
            if (session == null) {
                onScanStopped(getLastScanId(), System.currentTimeMillis());
                onScanStarted(scanId, System.currentTimeMillis());
                session = scanSessions.get(scanId);
            }

            session.recordCount(wid, rssi);
        }
    }

    /**
     * Each scan id has its own lock, so reading one id never waits on a writer of another.
     */
    public final String getActiveScanId() {
        synchronized (activeScanLock) {
            return activeScanId;
        }
    }

    public final void setActiveScanId(String scanId) {
        synchronized (activeScanLock) {
            activeScanId = scanId;
        }
    }

    public final String getLastScanId() {
        synchronized (lastScanLock) {
            return lastScanId;
        }
    }

    public final void setLastScanId(String scanId) {
        synchronized (lastScanLock) {
            lastScanId = scanId;
        }
    }

    public final String getRangingScanId() {
        synchronized (rangingScanLock) {
            return rangingScanId;
        }
    }

    public final void setRangingScanId(String scanId) {
        synchronized (rangingScanLock) {
            rangingScanId = scanId;
        }
    }

    public final boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    public final void setRunning(boolean flag) {
        synchronized (running) {
            running = flag;
        }
    }
}
