/*
 * Runs four background worker queues (beacon, site, beacon region, and a long queue for handed-off
 * work) that take BCOperation objects one at a time. A worker dispatches an operation only when
 * the API is enabled, the app token is verified and the network is up. Producers add work through
 * the queue* methods, which skip an operation when an equivalent unfinished one is already queued
 * or current. Each worker polls only while its running flag is set and its active flag is clear;
 * dispatch sets the active flag and completion or handoff clears it. A lock-guarded last known
 * Location is kept alongside.
 */
package app.beacon;

import android.location.Location;
import android.os.Bundle;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCSiteSyncResult;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.ValteNorSDKService;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LocationConfig {
    /**
     * One static lock shared by every instance; only getLastLocation and setLastLocation take it,
     * so it orders reads and writes of lastLocation made through those two methods.
     */
    public static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
    public static final Lock readLock = locationLock.readLock();
    public static final Lock writeLock = locationLock.writeLock();
    /**
     * Each queue is a ConcurrentLinkedQueue, created in the constructor, so producers and the
     * worker threads can add and poll without extra locking. A worker reads only its own queue,
     * but the long queue also receives operations handed off from the other three through
     * executeOperation.
     */
    public Queue<BCOperation> beaconQueue;
    public Queue<BCOperation> siteQueue;
    public Queue<BCOperation> beaconRegionQueue;
    public Queue<BCOperation> longOperationQueue;
    /**
     * Each current* field holds the operation most recently polled from its queue and starts as a
     * NoOpOperation, so the duplicate checks and cancelAllOperations see a non-null value before
     * anything runs. These fields are replaced on each poll and are not reset after an operation
     * finishes.
     */
    public volatile BCOperation currentBeaconOperation;
    public volatile BCOperation currentSiteOperation;
    public volatile BCOperation currentBeaconRegionOperation;
    public volatile BCOperation currentLongOperation;
    public static Location lastLocation;
    public static Location getLastLocation() {
        // The read lock lets several threads read at once, while the write lock taken in
        // setLastLocation excludes them during the update.
        readLock.lock();
        try {
            return lastLocation;
        } finally {
            readLock.unlock();
        }
    }
    public static void setLastLocation(Location loc) {
        writeLock.lock();
        try {
            lastLocation = loc;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The running flags gate both the worker loops and the start/stop methods. They are boxed
     * Booleans that the setters replace with a new object on every write; volatile makes each
     * replacement visible to the looping thread.
     */
    public volatile Boolean beaconThreadRunning;
    public volatile Boolean siteThreadRunning;
    public volatile Boolean beaconRegionThreadRunning;
    public volatile Boolean longOperationThreadRunning;
    /**
     * An active flag is true while its queue has a dispatched operation in flight; the matching
     * worker polls the next operation only when the flag is false.
     */
    public volatile Boolean beaconOperationActive;
    public volatile Boolean siteOperationActive;
    public volatile Boolean beaconRegionOperationActive;
    public volatile Boolean longOperationActive;
    /**
     * The thread slots are static, so all instances share one thread per queue.
     * startProcessingOperationQueues creates a thread only when its slot is null, so a second
     * instance can set its own running flag without gaining a thread of its own.
     */
    public static Thread beaconThread;
    public static Thread siteThread;
    public static Thread beaconRegionThread;
    public static Thread longOperationThread;
    public final Runnable beaconRunnable = new Runnable() {
            @Override
            public void run() {
                BCLog.Log.d("BCDownloadOperationManager", "started mBeaconThread");
            // The loop ends when stopProcessingOperationQueues clears the running flag or when the
            // thread is interrupted; either signal alone is enough.
            while (LocationConfig.beaconThreadAlive(LocationConfig.this) && !Thread.currentThread().isInterrupted()) {
                // Keeps at most one beacon operation in flight from this worker: a new one is
                // polled only after finishProcessingOperation or executeOperation clears the
                // active flag.
                if (!LocationConfig.beaconOperationActiveFor(LocationConfig.this)) {
                    LocationConfig.this.processNextBeaconOperation();
                }
                    try {
                        // A 200 ms pause between checks, so an idle worker wakes about five times
                        // per second and takes at most one operation per pass.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        BCLog.Log.d("BCDownloadOperationManager", "mBeaconThread interrupted");
                        // Restores the interrupt status cleared by sleep() before leaving, so code
                        // further up the thread can still see that it was interrupted.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mBeaconThread");
            }
        };
    public final Runnable siteRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mSiteThread");
            // Uses the same polling pattern as the beacon worker, reading the site queue and the
            // site active flag.
            while(LocationConfig.siteThreadAlive(LocationConfig.this) && !Thread.currentThread().isInterrupted()) {
                if(!LocationConfig.siteOperationActiveFor(LocationConfig.this)) {
                    LocationConfig.this.processNextSiteOperation();
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mSiteThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mSiteThread");
        }
    };
    public final Runnable beaconRegionRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mBeaconRegionThread");
            // Uses the same polling pattern again, reading the beacon region queue and its active
            // flag.
            while(LocationConfig.beaconRegionThreadAlive(LocationConfig.this) && !Thread.currentThread().isInterrupted()) {
                if(!LocationConfig.beaconRegionOperationActiveFor(LocationConfig.this)) {
                    LocationConfig.this.processNextBeaconRegionOperation();
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mBeaconRegionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mBeaconRegionThread");
        }
    };
    public final Runnable longOperationRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mLongOperaionThread");
            // Uses the same pattern for the long queue, but its 1000 ms sleep means a handed-off
            // operation can wait up to about a second, plus the time for anything queued ahead of
            // it, before being polled.
            while(LocationConfig.longThreadAlive(LocationConfig.this) && !Thread.currentThread().isInterrupted()) {
                if(!LocationConfig.longOperationActiveFor(LocationConfig.this)) {
                    LocationConfig.this.processNextLongOperation();
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mLongOperaionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mLongOperaionThread");
        }
    };
    /**
     * One callback is passed to every dispatch from all four queues. It reports completion back to
     * this manager, which is what clears the active flags.
     */
    public OperationCallback operationCallback = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle bundle) {
            Object[] args = new Object[1];
            args[0] = operation.getType();
            BCLog.Log.d("BCDownloadOperationManager", "OPERATION SUCCEEDED for %s", args);
            BCSiteInternal site;
            // On success for the Bluetooth-address beacon type, the beacon is read from the bundle
            // and wrapped alone in a BeaconUpdateInfo with a count of 200, then given to the
            // beacon cache. If the parcelable is missing, nothing is cached, but the operation is
            // still finished below.
            if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconInternal beacon = bundle.getParcelable("ValteNorSDK_BEACON");
                if(beacon != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo updateInfo = new BeaconUpdateInfo();
                    updateInfo.setCount(200);
                    updateInfo.setBeacons(Arrays.asList(beacon));
                    beaconManager.handleSyncResponse(updateInfo);
                }
            } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                site = bundle.getParcelable("ValteNorSDK_SITE");
                if(site != null) {
                    SiteManager siteManager = ServiceLocator.getInstance().getSettings();
                    // Wraps the one site in a BCSiteSyncResult with status HTTP_OK (200) before
                    // handing it to the site manager's cacheSitesFromSyncResult.
                    BCSiteSyncResult syncResult = new BCSiteSyncResult();
                    syncResult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    syncResult.setSites(Arrays.asList(site));
                    siteManager.cacheSitesFromSyncResult(syncResult);
                }
            }
            // Runs after the type-specific caching whatever the operation type, so success for any
            // type releases the queue's active flag.
            LocationConfig.onOperationFinished(LocationConfig.this, operation);
        }

        @Override
        public void onOperationResult(BCOperation operation, Bundle bundle) {
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            Object[] args = new Object[2];
            args[0] = operation.getType();
            args[1] = error.toString();
            BCLog.Log.d("BCDownloadOperationManager", "OPERATION FAILED for %s with error %s.", args);
            // Failure is finished the same way as success. No retry is queued here; operations
            // reach the long queue only through executeOperation.
            LocationConfig.onOperationFinished(LocationConfig.this, operation);
        }
    };
    /**
     * This handler is passed to dispatches from the beacon, site and region queues; the long queue
     * passes null instead. getOperationCode returns 0 and buildOperationBundle returns null for
     * every input.
     */
    public OperationHandler operationListener = new OperationHandler() {
        @Override
        public int getOperationCode(BCOperation.BCOperationType operationType) {
            return 0;
        }

        @Override
        public Bundle buildOperationBundle(int eventType, BCOperation.BCOperationType operationType) {
            return null;
        }

        @Override
        public void executeOperation(BCOperation operation) {
            // Clearing the originating queue's active flag lets that worker poll its next
            // operation while this one waits in the long queue. Only the first matching category
            // is cleared; an operation matching none of the three still moves to the long queue.
            if(operation.isBeaconLookup()) {
                LocationConfig.this.setBeaconOperationActive(false);
            } else if(operation.isSiteOperation()) {
                LocationConfig.this.setSiteOperationActive(false);
            } else if(operation.isBeaconRegionCache()) {
                LocationConfig.this.setBeaconRegionOperationActive(false);
            }

            // Reset the operation and move it to the long operation queue.
            operation.setAutoRetry(Boolean.valueOf(true));
            // Setting autoRetry to true makes the later finishProcessingOperation clear the long
            // flag instead of the original queue's flag. The READY state is needed because
            // processNextLongOperation dispatches only operations in that state.
            operation.setState(BCOperation.BCOperationState.BC_OPERATION_READY_STATE);

            LocationConfig.this.queueLongOperation(operation);
        }
    };

    /**
     * Every field gets a non-null value here, because the getters and setters synchronize on the
     * field's current object and would throw on null.
     */
    public LocationConfig() {
        this.beaconQueue = new ConcurrentLinkedQueue();
        this.siteQueue = new ConcurrentLinkedQueue();
        this.beaconRegionQueue = new ConcurrentLinkedQueue();
        this.longOperationQueue = new ConcurrentLinkedQueue();
        this.currentBeaconOperation = new NoOpOperation();
        this.currentSiteOperation = new NoOpOperation();
        this.currentBeaconRegionOperation = new NoOpOperation();
        this.currentLongOperation = new NoOpOperation();
        this.beaconThreadRunning = Boolean.valueOf(false);
        this.siteThreadRunning = Boolean.valueOf(false);
        this.beaconRegionThreadRunning = Boolean.valueOf(false);
        this.longOperationThreadRunning = Boolean.valueOf(false);
        this.beaconOperationActive = Boolean.valueOf(false);
        this.siteOperationActive = Boolean.valueOf(false);
        this.beaconRegionOperationActive = Boolean.valueOf(false);
        this.longOperationActive = Boolean.valueOf(false);
    }

    /**
     * Returns the constant 125.0 on every call; the unit is not stated here.
     */
    public static double getDefaultDistance() {
        return 125.0D;
    }

    /**
     * These static helpers let the anonymous Runnables and callbacks reach the outer instance.
     * Each one only forwards its call.
     */
    public static boolean beaconThreadAlive(LocationConfig instance){return instance.isBeaconThreadRunning();}
    public static boolean beaconOperationActiveFor(LocationConfig instance){return instance.isBeaconOperationActive() ? true : false; }
    /**
     * Processes one beacon operation on the calling thread, without the active-flag check that the
     * worker loop makes first.
     */
    public static void runBeaconQueue(LocationConfig instance){instance.processNextBeaconOperation();}
    public static boolean siteThreadAlive(LocationConfig instance){return instance.isSiteThreadRunning(); }
    public static boolean siteOperationActiveFor(LocationConfig instance){return instance.isSiteOperationActive() ? true : false; }
    public static void runSiteQueue(LocationConfig instance){instance.processNextSiteOperation(); }
    public static boolean beaconRegionThreadAlive(LocationConfig instance){return instance.isBeaconRegionThreadRunning();}
    public static boolean beaconRegionOperationActiveFor(LocationConfig instance){return instance.isBeaconRegionOperationActive() ? true : false; }
    public static void runBeaconRegionQueue(LocationConfig instance){instance.processNextBeaconRegionOperation();}
    public static boolean longOperationActiveFor(LocationConfig instance){return instance.isLongOperationActive() ? true : false; }
    public static void runLongQueue(LocationConfig instance){instance.processNextLongOperation();}
    public static boolean longThreadAlive(LocationConfig instance){return instance.isLongOperationThreadRunning();}
    /**
     * The single route by which the success and failure callbacks reach finishProcessingOperation.
     */
    public static void onOperationFinished(LocationConfig instance, BCOperation operation){instance.finishProcessingOperation(operation);}

    /**
     * Autoboxes the value into the field inside a block synchronized on the Boolean the field held
     * on entry; the volatile write publishes the new value to the worker loop.
     */
    public void setBeaconOperationActive(boolean value) {
        synchronized(this.beaconOperationActive) {
            this.beaconOperationActive = value;
        }
    }

    /**
     * Picks which flag to release by autoRetry. For example, a beacon lookup handed off by
     * executeOperation has autoRetry true, so its completion clears the long flag; a beacon lookup
     * dispatched straight from the beacon queue, if its autoRetry is false, clears the beacon
     * flag.
     */
    public void markBeaconOperationState(BCOperation operation, boolean value) {
        if(operation.getAutoRetry()) {
            this.setLongOperationActive(value);
        } else {
            this.setBeaconOperationActive(value);
        }

    }

    public void setSiteOperationActive(boolean value) {
        synchronized(this.siteOperationActive) {
            this.siteOperationActive = value;
        }
    }

    /**
     * Applies the same autoRetry routing as markBeaconOperationState, releasing either the long
     * flag or the site flag.
     */
    public void markSiteOperationState(BCOperation operation, boolean value) {
        if(operation.getAutoRetry()) {
            this.setLongOperationActive(value);
        } else {
            this.setSiteOperationActive(value);
        }

    }

    public void setBeaconRegionOperationActive(boolean value) {
        synchronized(this.beaconRegionOperationActive) {
            this.beaconRegionOperationActive = value;
        }
    }

    /**
     * Applies the same autoRetry routing, releasing either the long flag or the beacon region
     * flag.
     */
    public void markBeaconRegionOperationState(BCOperation operation, boolean value) {
        if(operation.getAutoRetry()) {
            this.setLongOperationActive(value);
        } else {
            this.setBeaconRegionOperationActive(value);
        }

    }

    public void setLongOperationActive(boolean value) {
        synchronized(this.longOperationActive) {
            this.longOperationActive = value;
        }
    }

    public void startProcessingOperationQueues() {
        // When isUseApi is false, this returns without setting flags or starting threads.
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) {

        } else {
            BCLog.Log.d("BCDownloadOperationManager", "startProcessingOperationQueues");
            // Runs only when the flag is false, so a second call while workers are running starts
            // nothing new.
            if(!this.isBeaconThreadRunning()) {
                // The flag is set before the thread starts so that the loop's first check sees
                // true; starting first could let the new thread find the flag false and exit at
                // once.
                this.setBeaconThreadRunning(true);
                if(beaconThread == null) {
                    beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                    beaconThread.setPriority(Thread.MIN_PRIORITY);
                    beaconThread.start();
                }
            }

            if(!this.isSiteThreadRunning()) {
                this.setSiteThreadRunning(true);
                if(siteThread == null) {
                    siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                    siteThread.setPriority(Thread.MIN_PRIORITY);
                    siteThread.start();
                }
            }

            if(!this.isBeaconRegionThreadRunning()) {
                this.setBeaconRegionThreadRunning(true);
                if(beaconRegionThread == null) {
                    beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                    beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                    beaconRegionThread.start();
                }
            }

            if(!this.isLongOperationThreadRunning()) {
                this.setLongOperationThreadRunning(true);
                if(longOperationThread == null) {
                    longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
                    longOperationThread.setPriority(Thread.MIN_PRIORITY);
                    longOperationThread.start();
                }
            }

        }
    }

    public void stopProcessingOperationQueues() {
        // When isUseApi is false, this returns without touching threads, flags or queues.
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) {

        } else {
            BCLog.Log.d("BCDownloadOperationManager", "stopProcessingOperationQueues");
            /* Stopping Beacon Operation Queue */
            if(this.isBeaconThreadRunning()) {
                // The running flag is cleared before interrupting so the loop ends on its next
                // check even if the interrupt lands outside sleep. Nulling the static slot lets a
                // later start create a fresh thread.
                this.setBeaconThreadRunning(false);
                if(beaconThread != null) {
                    beaconThread.interrupt();
                    beaconThread = null;
                }
                // Clearing the active flag means a restarted worker polls at once instead of
                // waiting on an operation dispatched before the stop.
                this.setBeaconOperationActive(false);
            }
            /* Stopping Site Operation Queue */
            if(this.isSiteThreadRunning()) {
                this.setSiteThreadRunning(false);
                if(siteThread != null) {
                    siteThread.interrupt();
                    siteThread = null;
                }
                this.setSiteOperationActive(false);
            }
            /* Stopping Beacon Region Queue */
            if(this.isBeaconRegionThreadRunning()) {
                this.setBeaconRegionThreadRunning(false);
                if(beaconRegionThread != null) {
                    beaconRegionThread.interrupt();
                    beaconRegionThread = null;
                }
                this.setBeaconRegionOperationActive(false);
            }
            /* Stopping Long Operation Queue */
            if(this.isLongOperationThreadRunning()) {
                this.setLongOperationThreadRunning(false);
                if(longOperationThread != null) {
                    longOperationThread.interrupt();
                    longOperationThread = null;
                }
                this.setLongOperationActive(false);
            }
            // Runs only after all four workers have been signalled, and then processes whatever is
            // left in the queues and the current slots.
            this.cancelAllOperations();
        }
    }

    public void queueBeaconsUpdatedSince(Date lastUpdateDate) {
        if(!this.isSdkEnabled()) {
        } else {
            // The duplicate check matches any pending all-beacons operation whatever its date, so
            // a second call with a different date while the first is still queued adds nothing.
            if(this.canAddAllBeaconsForApp()) {
                BeaconRequestOperation operation = BeaconRequestOperation.allBeaconsForApp(lastUpdateDate);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueBeaconsInSite(String siteId, Date lastUpdateDate) throws Exception {
        // When the SDK is disabled, this returns silently even for a null siteId; otherwise null
        // throws before any duplicate check.
        if(!this.isSdkEnabled()) {
        } else if(siteId == null) {
            throw new Exception("Expected String is null");
        } else {
            if(this.canAddBeaconsInSite(siteId)) {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconsInSite(siteId, lastUpdateDate);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueNearbyBeaconByAddress(String bluetoothAddress) throws Exception {
        // Uses the same order as queueBeaconsInSite: the disabled check first, then the null
        // check, then the duplicate check across the beacon queue, long queue and current beacon
        // operation.
        if (!this.isSdkEnabled()) {
        } else if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        } else {
            if (this.canAddNearbyByAddress(bluetoothAddress)) {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconsNearbyBluetoothAddress(bluetoothAddress);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueNearbyBeaconByIbeaconKey(String ibeaconKey) throws Exception {
        // Uses the same order of checks, matching pending operations by iBeacon key.
        if (!this.isSdkEnabled()) {
        } else if(ibeaconKey == null) {
            throw new Exception("Expected String is null");
        } else {
            if(this.canAddNearbyByIbeaconKey(ibeaconKey)) {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconsNearbyIBeaconKey(ibeaconKey);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueNearbyBeaconByEddystoneUid(String eddystoneUid) throws Exception {
        if(!this.isSdkEnabled()) {
        } else if(BleUtils.isNullOrBlank(eddystoneUid) || eddystoneUid.length() != 32) {
            throw new Exception("Eddystone UID is null or length is not 32.");
        } else {
            // This duplicate check covers the beacon queue and the current beacon operation, but
            // not the long queue.
            if(this.canAddNearbyByEddystone(eddystoneUid)) {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconsNearbyEddystoneUid(eddystoneUid);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueNearbyBeaconBySerialNumber(String serialNumber) throws Exception {
        if(!this.isSdkEnabled()) {
        } else if(BleUtils.isNullOrBlank(serialNumber)) {
            throw new Exception("serial number is null or length.");
        } else {
            if(this.canAddNearbyBySerial(serialNumber)) {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconsNearbySerialNumber(serialNumber);
                this.queueBeaconOperation(operation);
            }
        }
    }

    public void queueSitesUpdatedSince(Date lastUpdateDate) {
        if(!this.isSdkEnabled()) {
        } else {
            // As with all beacons, any pending all-sites operation blocks a new one regardless of
            // lastUpdateDate.
            if(this.canAddAllSites()) {
                BeaconRequestOperation operation = BeaconRequestOperation.allSitesForApp(lastUpdateDate);
                this.queueSiteOperation(operation);
            }
        }
    }

    public void queueSitesNearLocation(Location location) throws Exception {
        // No duplicate check is made, so each call with a non-null location appends a new site
        // operation.
        if(!this.isSdkEnabled()) {
        } else if(location == null) {
            throw new Exception("Expected Location is null");
        } else {
            BeaconRequestOperation operation = BeaconRequestOperation.sitesNearbyLocation(location);
            this.queueSiteOperation(operation);
        }
    }

    public void queueBeaconRegionsById(String beaconRegionId) {
        // beaconRegionId is passed on unchecked, and no duplicate check is made. Any exception
        // from building or queueing is logged, so callers never see it thrown.
        if(!this.isSdkEnabled()) {
        } else {
            try {
                BeaconRequestOperation operation = BeaconRequestOperation.beaconRegions(beaconRegionId);
                this.queueBeaconRegionOperation(operation);
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

        }
    }

    /**
     * Uses GetObjectsOperation instead of BeaconRequestOperation. Only GetObjectsOperation instances are
     * matched in the duplicate check. The long queue is not searched.
     */
    public void queueSiteById(String siteId) throws Exception {
        if(!this.isSdkEnabled()) {
        } else if(siteId == null) {
            throw new Exception("Expected String is null");
        } else {
            if(this.canAddSiteById(siteId)) {
                GetObjectsOperation operation = GetObjectsOperation.forSiteId(siteId);
                this.queueSiteOperation(operation);
            }
        }
    }

    /**
     * Appends without a duplicate check. It is called by executeOperation for each handoff.
     */
    public void queueLongOperation(BCOperation operation) {
        this.longOperationQueue.add(operation);
    }

    /**
     * Each flag getter and setter synchronizes on the Boolean the field holds at that moment, then
     * reads or replaces it.
     */
    public final boolean isBeaconThreadRunning() {
        synchronized(this.beaconThreadRunning) {
            return this.beaconThreadRunning.booleanValue();
        }
    }

    public final void setBeaconThreadRunning(boolean value) {
        synchronized(this.beaconThreadRunning) {
            this.beaconThreadRunning = Boolean.valueOf(value);
        }
    }

    public final boolean isSiteThreadRunning() {
        synchronized(this.siteThreadRunning) {
            return this.siteThreadRunning.booleanValue();
        }
    }

    public final void setSiteThreadRunning(boolean value) {
        synchronized(this.siteThreadRunning) {
            this.siteThreadRunning = Boolean.valueOf(value);
        }
    }

    public final boolean isBeaconRegionThreadRunning() {
        synchronized(this.beaconRegionThreadRunning) {
            return this.beaconRegionThreadRunning.booleanValue();
        }
    }

    public final void setBeaconRegionThreadRunning(boolean value) {
        synchronized(this.beaconRegionThreadRunning) {
            this.beaconRegionThreadRunning = Boolean.valueOf(value);
        }
    }

    public final boolean isLongOperationThreadRunning() {
        synchronized(this.longOperationThreadRunning) {
            return this.longOperationThreadRunning.booleanValue();
        }
    }

    public final void setLongOperationThreadRunning(boolean value) {
        synchronized(this.longOperationThreadRunning) {
            this.longOperationThreadRunning = Boolean.valueOf(value);
        }
    }

    public final boolean isBeaconOperationActive() {
        synchronized(this.beaconOperationActive) {
            return this.beaconOperationActive.booleanValue();
        }
    }

    public final boolean isSiteOperationActive() {
        synchronized(this.siteOperationActive) {
            return this.siteOperationActive.booleanValue();
        }
    }

    public final boolean isBeaconRegionOperationActive() {
        synchronized(this.beaconRegionOperationActive) {
            return this.beaconRegionOperationActive.booleanValue();
        }
    }

    public final boolean isLongOperationActive() {
        synchronized(this.longOperationActive) {
            return this.longOperationActive.booleanValue();
        }
    }

    /**
     * Synchronizes on the operation currently held, which the constructor makes non-null from the
     * start.
     */
    public final BCOperation getCurrentBeaconOperation() {
        synchronized(this.currentBeaconOperation) {
            return this.currentBeaconOperation;
        }
    }

    public final void setCurrentBeaconOperation(BCOperation currentBeaconOperation) {
        synchronized(this.currentBeaconOperation) {
            this.currentBeaconOperation = currentBeaconOperation;
        }
    }

    public final BCOperation getCurrentSiteOperation() {
        synchronized(this.currentSiteOperation) {
            return this.currentSiteOperation;
        }
    }

    public final void setCurrentSiteOperation(BCOperation currentSiteOperation) {
        synchronized(this.currentSiteOperation) {
            this.currentSiteOperation = currentSiteOperation;
        }
    }

    public final BCOperation getCurrentBeaconRegionOperation() {
        synchronized(this.currentBeaconRegionOperation) {
            return this.currentBeaconRegionOperation;
        }
    }

    public final void setCurrentBeaconRegionOperation(BCOperation currentBeaconRegionOperation) {
        synchronized(this.currentBeaconRegionOperation) {
            this.currentBeaconRegionOperation = currentBeaconRegionOperation;
        }
    }

    public final BCOperation getCurrentLongOperation() {
        synchronized(this.currentLongOperation) {
            return this.currentLongOperation;
        }
    }

    public final void setCurrentLongOperation(BCOperation currentLongOperation) {
        synchronized(this.currentLongOperation) {
            this.currentLongOperation = currentLongOperation;
        }
    }

    // The canAdd* checks return false while an equivalent operation is still pending.
    public final boolean canAddBeaconsInSite(String siteId) {
        // The check runs in three stages (beacon queue, long queue, current beacon operation) and
        // stops at the first conflict. ConcurrentLinkedQueue iterators are weakly consistent, so a
        // worker polling at the same time does not raise ConcurrentModificationException.
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleSiteBeaconsOp(operation, siteId)) {
                return false;
            }
        }

        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleSiteBeaconsOp(operation, siteId)) {
                return false;
            }
        }

        // The current operation stays in its slot after it completes, so only its
        // isFinished/isCancelled state, tested in the compatibility check, keeps a finished one
        // from blocking new requests.
        return this.isCompatibleSiteBeaconsOp(this.getCurrentBeaconOperation(), siteId);
    }

    /**
     * Returns false when the API is off or the operation is null (via isValidOperation), or when
     * it is an unfinished, uncancelled beacons-in-site request for the same site. For example, if
     * site A is pending, a request for A gives false and one for B gives true. An exception, such
     * as a null stored site id making equals throw, is logged and counts as compatible.
     */
    public final boolean isCompatibleSiteBeaconsOp(BCOperation operation, String siteId) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID && requestOperation.getSiteId().equals(siteId) && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Scans the same three places as canAddBeaconsInSite, but matches on type alone, with no key.
     */
    public final boolean canAddAllBeaconsForApp() {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleAllBeaconsOp(operation)) {
                return false;
            }
        }

        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleAllBeaconsOp(operation)) {
                return false;
            }
        }

        return this.isCompatibleAllBeaconsOp(this.getCurrentBeaconOperation());
    }

    /**
     * Any unfinished, uncancelled all-beacons request conflicts, whatever its lastUpdateDate;
     * other operation classes and types are compatible.
     */
    public final boolean isCompatibleAllBeaconsOp(BCOperation operation) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Scans the beacon queue, the long queue, then the current beacon operation, rejecting on the
     * first pending request for the same Bluetooth address.
     */
    public final boolean canAddNearbyByAddress(String bluetoothAddress) {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbyAddressOp(operation, bluetoothAddress)) {
                return false;
            }
        }

        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbyAddressOp(operation, bluetoothAddress)) {
                return false;
            }
        }

        return this.isCompatibleNearbyAddressOp(this.getCurrentBeaconOperation(), bluetoothAddress);
    }

    public final boolean isCompatibleNearbyAddressOp(BCOperation operation, String bluetoothAddress) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    // String.equals is case-sensitive, so two addresses that differ only in letter
                    // case count as different requests.
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS && requestOperation.getBluetoothAddress().equals(bluetoothAddress) && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Scans the same three places, matching pending nearby requests by iBeacon key.
     */
    public final boolean canAddNearbyByIbeaconKey(String ibeaconKey) {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbyIbeaconOp(operation, ibeaconKey)) {
                return false;
            }
        }

        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbyIbeaconOp(operation, ibeaconKey)) {
                return false;
            }
        }

        return this.isCompatibleNearbyIbeaconOp(this.getCurrentBeaconOperation(), ibeaconKey);
    }

    public final boolean isCompatibleNearbyIbeaconOp(BCOperation operation, String ibeaconKey) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    // Exceptions from the comparison, such as a null stored key, are caught below
                    // and count as compatible.
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY && requestOperation.getIBeaconKey().equals(ibeaconKey) && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Only the beacon queue and the current beacon operation are scanned. An Eddystone request
     * waiting in the long queue after a handoff does not block a new one.
     */
    public final boolean canAddNearbyByEddystone(String eddystoneUid) {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbyEddystoneOp(operation, eddystoneUid)) {
                return false;
            }
        }

        return this.isCompatibleNearbyEddystoneOp(this.getCurrentBeaconOperation(), eddystoneUid);
    }

    public final boolean isCompatibleNearbyEddystoneOp(BCOperation operation, String eddystoneUid) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    // The explicit null guard lets a stored null UID count as compatible without
                    // going through the exception path.
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID && requestOperation.getEddystoneUid() != null && requestOperation.getEddystoneUid().equals(eddystoneUid) && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Like the Eddystone check, this skips the long queue.
     */
    public final boolean canAddNearbyBySerial(String serialNumber) {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleNearbySerialOp(operation, serialNumber)) {
                return false;
            }
        }

        return this.isCompatibleNearbySerialOp(this.getCurrentBeaconOperation(), serialNumber);
    }

    public final boolean isCompatibleNearbySerialOp(BCOperation operation, String serialNumber) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            try {
                if(operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                    if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER && requestOperation.getSerialNumber() != null && requestOperation.getSerialNumber().equals(serialNumber) && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }

            return true;
        }
    }

    /**
     * Scans the site queue, the long queue, then the current site operation.
     */
    public final boolean canAddAllSites() {
        Iterator iterator = this.siteQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleAllSitesOp(operation)) {
                return false;
            }
        }

        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleAllSitesOp(operation)) {
                return false;
            }
        }

        return this.isCompatibleAllSitesOp(this.getCurrentSiteOperation());
    }

    /**
     * Unlike the beacon checks, there is no try/catch here, so an exception from the operation's
     * getters would reach the caller. Matching is by type alone.
     */
    public final boolean isCompatibleAllSitesOp(BCOperation operation) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            if(operation instanceof BeaconRequestOperation) {
                BeaconRequestOperation requestOperation = (BeaconRequestOperation)operation;
                if(requestOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP && !requestOperation.isFinished() && !requestOperation.isCancelled()) {
                    return false;
                }
            }

            return true;
        }
    }

    public final boolean canAddSiteById(String siteId) {
        Iterator iterator = this.siteQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            if(!this.isCompatibleSiteOp(operation, siteId)) {
                return false;
            }
        }

        return this.isCompatibleSiteOp(this.getCurrentSiteOperation(), siteId);
    }

    /**
     * Only GetObjectsOperation operations are matched. A null site id on the queued operation throws to
     * the caller, since there is no try/catch here.
     */
    public final boolean isCompatibleSiteOp(BCOperation operation, String siteId) {
        if(!this.isValidOperation(operation)) {
            return false;
        } else {
            if(operation instanceof GetObjectsOperation) {
                GetObjectsOperation siteOperation = (GetObjectsOperation)operation;
                if(siteOperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID && siteOperation.getSiteId().equals(siteId) && !siteOperation.isFinished() && !siteOperation.isCancelled()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * True for any non-null operation while the API is enabled, whatever its state. Because it
     * returns false when the API is off, every isCompatible* and canAdd* method then returns
     * false.
     */
    public final boolean isValidOperation(BCOperation operation) {
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return false;
        } else if(operation == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The checks run in order: API enabled, app token verified, network available, non-null. For
     * example, a verified token while offline gives false, and processNext* then calls run()
     * instead of dispatching.
     */
    public final boolean canExecuteOperation(BCOperation operation) {
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return false;
        } else if(ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        } else if(!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            return false;
        } else if(operation == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Calls run() on every operation still waiting, in the order beacon, site, region, long,
     * emptying each queue after its pass. It then calls run() on each current operation whatever
     * its state, including NoOpOperation placeholders.
     */
    public final void cancelAllOperations() {
        Iterator iterator = this.beaconQueue.iterator();

        BCOperation operation;
        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            operation.run();
        }

        this.beaconQueue.clear();
        iterator = this.siteQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            operation.run();
        }

        this.siteQueue.clear();
        iterator = this.beaconRegionQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            operation.run();
        }

        this.beaconRegionQueue.clear();
        iterator = this.longOperationQueue.iterator();

        while(iterator.hasNext()) {
            operation = (BCOperation)iterator.next();
            operation.run();
        }

        this.longOperationQueue.clear();
        if(this.getCurrentBeaconOperation() != null) {
            this.getCurrentBeaconOperation().run();
        }

        if(this.getCurrentSiteOperation() != null) {
            this.getCurrentSiteOperation().run();
        }

        if(this.getCurrentBeaconRegionOperation() != null) {
            this.getCurrentBeaconRegionOperation().run();
        }

        if(this.getCurrentLongOperation() != null) {
            this.getCurrentLongOperation().run();
        }

    }

    /**
     * Uses the same API flag as the first test in isValidOperation and canExecuteOperation.
     */
    public final boolean isSdkEnabled() {
        return ServiceLocator.getInstance().getConfig().isUseApi();
    }

    /**
     * Appends with no checks; the duplicate filtering happens in the queue* callers.
     */
    public final void queueBeaconOperation(BCOperation operation) {
        this.beaconQueue.add(operation);
    }

    public final void queueSiteOperation(BCOperation operation) {
        this.siteQueue.add(operation);
    }

    public final void queueBeaconRegionOperation(BCOperation operation) {
        this.beaconRegionQueue.add(operation);
    }

    public final void processNextBeaconOperation() {
        BCOperation op = (BCOperation)this.beaconQueue.poll();
        if(op != null) {
            // The operation becomes current before its state is checked, so the duplicate checks
            // see it from this point on.
            this.setCurrentBeaconOperation(op);
            // An operation polled in any state other than READY stays as current but is neither
            // dispatched nor run, and it is no longer in the queue.
            if(this.getCurrentBeaconOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                if(this.canExecuteOperation(this.getCurrentBeaconOperation()) && this.getCurrentBeaconOperation().shouldStart()) {
                    // The active flag is set before dispatch so that if the callback fires inside
                    // dispatchResult, its finish clears the flag afterwards. Setting it after
                    // dispatch would leave the flag true and stall the worker.
                    this.setBeaconOperationActive(true);
                    this.getCurrentBeaconOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    this.getCurrentBeaconOperation().dispatchResult(this.operationListener, this.operationCallback);
                } else {
                    // The operation is not dispatched, so the active flag stays false and the
                    // worker polls the next operation on its following pass.
                    this.getCurrentBeaconOperation().run();
                }
            }

        }
    }

    public final void processNextSiteOperation() {
        BCOperation op = (BCOperation)this.siteQueue.poll();
        if(op != null) {
            this.setCurrentSiteOperation(op);
            if(this.getCurrentSiteOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                if(this.canExecuteOperation(this.getCurrentSiteOperation()) && this.getCurrentSiteOperation().shouldStart()) {
                    Object[] args = new Object[1];
                    // The logged size is taken after the poll, so it counts only the operations
                    // still waiting. ConcurrentLinkedQueue.size() walks the whole queue to count
                    // them.
                    args[0] = Integer.valueOf(this.siteQueue.size());
                    BCLog.Log.d("BCDownloadOperationManager", "processNextSiteOperationInQueue %d", args);
                    this.setSiteOperationActive(true);
                    this.getCurrentSiteOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    this.getCurrentSiteOperation().dispatchResult(this.operationListener, this.operationCallback);
                } else {
                    this.getCurrentSiteOperation().run();
                }
            }

        }
    }

    public final void processNextBeaconRegionOperation() {
        BCOperation op = (BCOperation)this.beaconRegionQueue.poll();
        if(op != null) {
            this.setCurrentBeaconRegionOperation(op);
            // Follows the same sequence as the beacon and site queues: current slot, READY check,
            // gate, active flag, then dispatch or run().
            if(this.getCurrentBeaconRegionOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                if(this.canExecuteOperation(this.getCurrentBeaconRegionOperation()) && this.getCurrentBeaconRegionOperation().shouldStart()) {
                    Object[] args = new Object[1];
                    args[0] = Integer.valueOf(this.beaconRegionQueue.size());
                    BCLog.Log.d("BCDownloadOperationManager", "processNextBeaconRegionOperationInQueue %d", args);
                    this.setBeaconRegionOperationActive(true);
                    this.getCurrentBeaconRegionOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    this.getCurrentBeaconRegionOperation().dispatchResult(this.operationListener, this.operationCallback);
                } else {
                    this.getCurrentBeaconRegionOperation().run();
                }
            }

        }
    }

    /**
     * The first log labels the beacon queue's size as the total number of operations. Unlike the
     * other queues, execution receives a null OperationHandler, so this manager's executeOperation
     * handoff is not supplied again.
     */
    public final void processNextLongOperation() {
        BCOperation op = (BCOperation)this.longOperationQueue.poll();
        if(op != null) {
            this.setCurrentLongOperation(op);
            Object[] args = new Object[2];
            args[0] = Integer.valueOf(this.beaconQueue.size());
            args[1] = op.getType();
            BCLog.Log.d("BCDownloadOperationManager", "long_op_check: total ops:%d,current op:%s", args);
            // Trace: a beacon lookup handed off arrives READY with autoRetry true. If it is
            // dispatched, the long flag turns on here, and its finish routes through
            // markBeaconOperationState to setLongOperationActive(false).
            if(this.getCurrentLongOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                if(this.canExecuteOperation(this.getCurrentLongOperation()) && this.getCurrentLongOperation().shouldStart()) {
                    Object[] sizeArgs = new Object[1];
                    sizeArgs[0] = Integer.valueOf(this.longOperationQueue.size());
                    BCLog.Log.d("BCDownloadOperationManager", "processNextLongOperationInQueue %d", sizeArgs);
                    // The flag is set before dispatch for the same reason as in the beacon queue:
                    // a finish that runs inside dispatchResult must be the last write.
                    this.setLongOperationActive(true);
                    this.getCurrentLongOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    this.getCurrentLongOperation().dispatchResult((OperationHandler)null, this.operationCallback);
                } else {
                    this.getCurrentLongOperation().run();
                }
            }

        }
    }

    public final void finishProcessingOperation(BCOperation operation) {
        Object[] args = new Object[1];
        args[0] = operation.getType();
        BCLog.Log.d("BCDownloadOperationManager", "finishProcessingOperation %s", args);
        // The state is set to FINISHED before the flag is released, so once the worker can poll
        // again, this operation already carries its final state.
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);
        // The first matching category wins. An operation matching none of the three changes only
        // its state and releases no active flag.
        if(operation.isBeaconLookup()) {
            this.markBeaconOperationState(operation, false);
        } else if(operation.isSiteOperation()) {
            this.markSiteOperationState(operation, false);
        } else if(operation.isBeaconRegionCache()) {
            this.markBeaconRegionOperationState(operation, false);
        }

    }
}
