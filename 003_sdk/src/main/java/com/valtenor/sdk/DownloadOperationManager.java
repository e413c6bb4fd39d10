/*
 * Schedules download operations for beacons, sites and beacon regions on four lanes. Each lane is
 * a concurrent queue drained by its own low-priority polling thread. The public queue* methods
 * check the network and, for most request kinds, refuse a duplicate that is already waiting or
 * running, then add the request to a lane's queue. A lane's thread starts the next ready operation
 * only while that lane's busy flag is clear, and the flag stays set until the operation hands off
 * or calls back. Nothing is processed until startProcessing runs, and stopProcessing halts every
 * thread and cancels all queued and current operations.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static com.valtenor.sdk.BCOperation.BCOperationState.*;
import static com.valtenor.sdk.BCOperation.BCOperationType.*;

/**
 * Thread references are static and shared by every instance, while queues, flags and current
 * operations belong to each instance.
 */
class DownloadOperationManager {

    private static final String TAG = "BCDownloadOperationManager";

    /**
     * startProcessing creates a thread only while its reference is null, and stopProcessing nulls
     * it after interrupting, so a second start without a stop reuses the thread already running.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;
    private static Thread longOperationThread;

    /**
     * Pending operations per lane in FIFO order; ConcurrentLinkedQueue lets callers add while the
     * lane thread polls and the canQueue checks iterate, without extra locking.
     */
    private Queue<BCOperation> beaconQueue;
    private Queue<BCOperation> siteQueue;
    private Queue<BCOperation> beaconRegionQueue;
    private Queue<BCOperation> longOperationQueue;

    /**
     * A running flag keeps its lane's loop going; startProcessing sets it true and stopProcessing
     * sets it false.
     */
    private volatile Boolean beaconRunning;
    private volatile Boolean siteRunning;
    private volatile Boolean beaconRegionRunning;
    private volatile Boolean longOperationRunning;

    /**
     * While a busy flag is true the lane thread starts nothing new; it is set just before an
     * operation is delivered and cleared by the executor hand-off, by finishProcessingOperation or
     * by stopProcessing.
     */
    private volatile Boolean beaconBusy;
    private volatile Boolean siteBusy;
    private volatile Boolean beaconRegionBusy;
    private volatile Boolean longOperationBusy;

    private boolean getBeaconRunning() {
        synchronized (beaconRunning) {
            return beaconRunning;
        }
    }

    private void setBeaconRunning(boolean b) {
        synchronized (beaconRunning) {
            beaconRunning = b;
        }
    }

    private boolean getSiteRunning() {
        synchronized (siteRunning) {
            return siteRunning;
        }
    }

    private void setSiteRunning(boolean b) {
        synchronized (siteRunning) {
            siteRunning = b;
        }
    }

    private boolean getBeaconRegionRunning() {
        synchronized (beaconRegionRunning) {
            return beaconRegionRunning;
        }
    }

    private void setBeaconRegionRunning(boolean b) {
        synchronized (beaconRegionRunning) {
            beaconRegionRunning = b;
        }
    }

    private boolean getLongOperationRunning() {
        synchronized (longOperationRunning) {
            return longOperationRunning;
        }
    }

    private void setLongOperationRunning(boolean b) {
        synchronized (longOperationRunning) {
            longOperationRunning = b;
        }
    }

    private boolean getBeaconBusy() {
        synchronized (beaconBusy) {
            return beaconBusy;
        }
    }

    public void setBeaconBusy(boolean b) {
        synchronized (beaconBusy) {
            beaconBusy = b;
        }
    }

    /**
     * Routes a beacon-lane release: an operation moved to the long lane (marked cacheable by the
     * executor) clears the long-operation flag instead of the beacon flag, because that is the
     * lane it now occupies.
     */
    public void setBusy(BCOperation operation, boolean b) {
        if (operation.isCacheable()) {
            setLongOperationBusy(b);
        } else {
            setBeaconBusy(b);
        }
    }

    private boolean getSiteBusy() {
        synchronized (siteBusy) {
            return siteBusy;
        }
    }

    public void setSiteBusy(boolean b) {
        synchronized (siteBusy) {
            siteBusy = b;
        }
    }

    /**
     * Same routing as setBusy for site operations: cacheable ones release the long lane, others
     * release the site lane.
     */
    public void setSiteOperationBusy(BCOperation operation, boolean b) {
        if (operation.isCacheable()) {
            setLongOperationBusy(b);
        } else {
            setSiteBusy(b);
        }
    }

    private boolean getBeaconRegionBusy() {
        synchronized (beaconRegionBusy) {
            return beaconRegionBusy;
        }
    }

    public void setBeaconRegionBusy(boolean b) {
        synchronized (beaconRegionBusy) {
            beaconRegionBusy = b;
        }
    }

    /**
     * Same routing for beacon-region operations: cacheable ones release the long lane, others the
     * region lane.
     */
    public void setBeaconRegionOperationBusy(BCOperation operation, boolean b) {
        if (operation.isCacheable()) {
            setLongOperationBusy(b);
        } else {
            setBeaconRegionBusy(b);
        }
    }

    private boolean getLongOperationBusy() {
        synchronized (longOperationBusy) {
            return longOperationBusy;
        }
    }

    public void setLongOperationBusy(boolean b) {
        synchronized (longOperationBusy) {
            longOperationBusy = b;
        }
    }

    /**
     * Static read-write lock around lastLocation, so concurrent readers on any thread proceed
     * together while a writer replaces the value alone.
     */
    private static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
    private static final Lock locationReadLock = locationLock.readLock();
    private static final Lock locationWriteLock = locationLock.writeLock();
    /**
     * Location of the last nearby-sites request whose results were cached, or whatever
     * setLastLocation was last given; null until first set.
     */
    private static Location lastLocation;

    public static Location getLastLocation() {
        locationReadLock.lock();
        try {
            Location l = lastLocation;
            return l;
        } finally {
            locationReadLock.unlock();
        }
    }

    public static void setLastLocation(Location location) {
        locationWriteLock.lock();
        try {
            lastLocation = location;
        } finally {
            locationWriteLock.unlock();
        }
    }

    /**
     * Operation most recently polled from each lane, kept after it finishes so the canQueue checks
     * and cancelAllOperations can still see it.
     */
    private volatile BCOperation beaconOperation;
    private volatile BCOperation siteOperation;
    private volatile BCOperation beaconRegionOperation;
    private volatile BCOperation longOperation;

    private BCOperation getBeaconOperation() {
        synchronized (beaconOperation) {
            return beaconOperation;
        }
    }

    private void setBeaconOperation(BCOperation op) {
        synchronized (beaconOperation) {
            beaconOperation = op;
        }
    }

    private BCOperation getSiteOperation() {
        synchronized (siteOperation) {
            return siteOperation;
        }
    }

    private void setSiteOperation(BCOperation op) {
        synchronized (siteOperation) {
            siteOperation = op;
        }
    }

    private BCOperation getBeaconRegionOperation() {
        synchronized (beaconRegionOperation) {
            return beaconRegionOperation;
        }
    }

    private void setBeaconRegionOperation(BCOperation op) {
        synchronized (beaconRegionOperation) {
            beaconRegionOperation = op;
        }
    }

    private BCOperation getLongOperation() {
        synchronized (longOperation) {
            return longOperation;
        }
    }

    private void setLongOperation(BCOperation op) {
        synchronized (longOperation) {
            longOperation = op;
        }
    }

    /* public methods */

    public DownloadOperationManager() {

        beaconQueue = new ConcurrentLinkedQueue<BCOperation>();
        siteQueue = new ConcurrentLinkedQueue<BCOperation>();
        beaconRegionQueue = new ConcurrentLinkedQueue<BCOperation>();
        longOperationQueue = new ConcurrentLinkedQueue<BCOperation>();

        // Placeholders give the duplicate checks and the synchronized getters a non-null current
        // operation before anything has been polled.
        beaconOperation = new NoOpOperation();
        siteOperation = new NoOpOperation();
        beaconRegionOperation = new NoOpOperation();
        longOperation = new NoOpOperation();

        beaconRunning = false;
        siteRunning = false;
        beaconRegionRunning = false;
        longOperationRunning = false;

        beaconBusy = false;
        siteBusy = false;
        beaconRegionBusy = false;
        longOperationBusy = false;
    }

    public static double getDefaultRadius() {
        return 125.0;
    }

    // -----------------------------------------------------
    //	SERVICE LOOPS
    // -----------------------------------------------------

    public void startProcessing() {

        BCLog.Log.d(TAG, "startProcessingOperationQueues");

        // The running flag is set before the thread starts, so the loop condition is already true
        // on its first check; a lane whose flag is already true is left alone.
        if (getBeaconRunning() == false) {
            setBeaconRunning(true);
            if (beaconThread == null) {
                beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                beaconThread.setPriority(Thread.MIN_PRIORITY);
                beaconThread.start();
            }
        }

        if (getSiteRunning() == false) {
            setSiteRunning(true);
            if (siteThread == null) {
                siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                siteThread.setPriority(Thread.MIN_PRIORITY);
                siteThread.start();
            }
        }

        if (getBeaconRegionRunning() == false) {
            setBeaconRegionRunning(true);
            if (beaconRegionThread == null) {
                beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                beaconRegionThread.start();
            }
        }

        if (getLongOperationRunning() == false) {
            setLongOperationRunning(true);
            if (longOperationThread == null) {
                longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
                longOperationThread.setPriority(Thread.MIN_PRIORITY);
                longOperationThread.start();
            }
        }
    }

    public void stopProcessing() {

        BCLog.Log.d(TAG, "stopProcessingOperationQueues");

        // Clearing the running flag ends the loop at its next check, and the interrupt wakes the
        // thread from its sleep so it returns at once instead of after up to 200 ms (1000 ms on
        // the long lane).
        if (getBeaconRunning()) {
            setBeaconRunning(false);
            if (beaconThread != null) {
                beaconThread.interrupt();
                beaconThread = null;
            }
            // Busy is cleared so that a later startProcessing does not find the lane blocked by an
            // operation that was abandoned mid-run.
            setBeaconBusy(false);
        }

        if (getSiteRunning()) {
            setSiteRunning(false);
            if (siteThread != null) {
                siteThread.interrupt();
                siteThread = null;
            }
            setSiteBusy(false);
        }

        if (getBeaconRegionRunning()) {
            setBeaconRegionRunning(false);
            if (beaconRegionThread != null) {
                beaconRegionThread.interrupt();
                beaconRegionThread = null;
            }
            setBeaconRegionBusy(false);
        }

        if (getLongOperationRunning()) {
            setLongOperationRunning(false);
            if (longOperationThread != null) {
                longOperationThread.interrupt();
                longOperationThread = null;
            }
            setLongOperationBusy(false);
        }

        // Runs after every thread has been told to stop; queued work is cancelled and dropped, and
        // each lane's current operation is cancelled too, including a NoOpOperation placeholder.
        cancelAllOperations();
    }

    // -----------------------------------------------------
    //	DOWNLOAD OPERATIONS
    // -----------------------------------------------------

    public void queueAllBeacons(Date deltaUpdateDate) {

        // With no network the request is dropped after a log line, not deferred until the network
        // returns.
        if (!isNetworkAvailable()) {
            return;
        }

        // Skipped while an all-beacons request is waiting or running in the beacon queue, the long
        // queue or the current beacon slot.
        if (canQueueAllBeacons()) {
            enqueueBeaconOperation(PaginatedRequestOperation.cacheAllBeaconsModifiedAfter(deltaUpdateDate));
        }
    }

    public void queueBeaconsInSite(String siteID, Date deltaUpdateDate)
            throws Exception {
        // The network check comes first, so with no network this returns quietly even for a null
        // siteID instead of throwing.
        if (!isNetworkAvailable()) {
            return;
        }

        if (siteID == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueBeaconsInSite(siteID)) {
            enqueueBeaconOperation(PaginatedRequestOperation.cacheBeaconsInSite(siteID, deltaUpdateDate));
        }
    }

    /**
     * Returns false only for a paginated in-site request with an equal site ID that is neither
     * finished nor cancelled; other types and finished requests count as compatible. Example: a
     * queued in-site request for "A" blocks a new request for "A" but not one for "B".
     */
    public boolean isCompatibleSiteBeaconsOperation(BCOperation operation, String siteID) {
        if (operation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
            if (op.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                if (op.getSiteId().equals(siteID)) {
                    if (op.isFinished() == false && op.isCancelled() == false) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean canQueueBeaconsInSite(String siteID) {
        // Checks the beacon queue, then the long queue where handed-off operations wait, then the
        // current beacon operation; a single conflict anywhere refuses the request.
        for (BCOperation operation : beaconQueue) {
            if (isCompatibleSiteBeaconsOperation(operation, siteID) == false) {
                return false;
            }
        }
        for (BCOperation operation : longOperationQueue) {
            if (isCompatibleSiteBeaconsOperation(operation, siteID) == false) {
                return false;
            }
        }
        return isCompatibleSiteBeaconsOperation(getBeaconOperation(), siteID);
    }

    public void queueNearbyBeaconByBluetoothAddress(String bluetoothAddress) throws Exception {
        // Like queueBeaconsInSite: the network check comes before the null check, and a duplicate
        // pending for the same address is skipped.
        if (!isNetworkAvailable()) {
            return;
        }

        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueNearbyBeaconByBluetoothAddress(bluetoothAddress)) {
            enqueueBeaconOperation(
                    PaginatedRequestOperation.cacheBeaconsNearbyBluetoothAddress(bluetoothAddress));
        }
    }

    public void queueNearbyBeaconByIBeaconKey(String iBeaconKey) throws Exception {
        // Same gate order as the bluetooth variant, with duplicates matched by iBeacon key.
        if (!isNetworkAvailable()) {
            return;
        }

        if (iBeaconKey == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueNearbyBeaconByIBeaconKey(iBeaconKey)) {
            enqueueBeaconOperation(
                    PaginatedRequestOperation.cacheBeaconsNearbyIBeaconKey(iBeaconKey));
        }
    }

    public void queueAllSites(Date deltaUpdate) {
        // Skipped while an all-sites request is waiting or running on the site lane or the long
        // lane.
        if (!isNetworkAvailable()) {
            return;
        }

        if (canQueueAllSites()) {
            enqueueSiteOperation(PaginatedRequestOperation.cacheAllSitesModifiedAfter(deltaUpdate));
        }
    }

    public void queueSitesNearLocation(Location location) throws Exception {
        if (!isNetworkAvailable()) {
            return;
        }

        if (location == null) {
            throw new Exception("Expected Location is null");
        }
        // No duplicate check: each call with network adds a new nearby-location request, even for
        // the same location.
        enqueueSiteOperation(PaginatedRequestOperation.cacheSitesNearbyLocation(location));
    }

    public void queueBeaconRegion(String beaconRegionKey) {

        // No null or duplicate check here; an exception from building the request is logged and
        // the request dropped rather than thrown to the caller.
        if (!isNetworkAvailable()) {
            return;
        }

        try {
            enqueueBeaconRegionOperation(PaginatedRequestOperation
                    .cacheBeaconRegions(beaconRegionKey));
        } catch (Exception e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void queueSite(String siteID) throws Exception {
        if (!isNetworkAvailable()) {
            return;
        }

        if (siteID == null) {
            throw new Exception("Expected String is null");
        }
        // Site-by-ID requests are built by CreateSiteOperation, not PaginatedRequestOperation, so
        // only isNotPendingSite can match them.
        if (canQueueSite(siteID)) {
            enqueueSiteOperation(CreateSiteOperation.createSiteWithSiteID(siteID));
        }
    }

    // -----------------------------------------------------
    //	OPERATIONS CHECKS
    // -----------------------------------------------------

    public boolean canQueueAllBeacons() {
        // Same three-place scan as canQueueBeaconsInSite: beacon queue, long queue, then current
        // beacon operation.
        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingAllBeacons(operation)) {
                return false;
            }
        }

        for (BCOperation operation : longOperationQueue) {
            if (!isNotPendingAllBeacons(operation)) {
                return false;
            }
        }

        return isNotPendingAllBeacons(getBeaconOperation());
    }

    public boolean canQueueAllSites() {
        // Scans the site queue, the long queue and the current site operation for an unfinished
        // all-sites request.
        for (BCOperation operation : siteQueue) {
            if (!isNotPendingAllSites(operation)) {
                return false;
            }
        }

        for (BCOperation operation : longOperationQueue) {
            if (!isNotPendingAllSites(operation)) {
                return false;
            }
        }

        return isNotPendingAllSites(getSiteOperation());
    }

    public boolean canQueueNearbyBeaconByBluetoothAddress(String bluetoothAddress) {
        // A pending nearby request for the same bluetooth address in the beacon queue, long queue
        // or current slot refuses a new one.
        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingBluetoothBeacon(operation, bluetoothAddress)) {
                return false;
            }
        }

        for (BCOperation operation : longOperationQueue) {
            if (!isNotPendingBluetoothBeacon(operation, bluetoothAddress)) {
                return false;
            }
        }

        return isNotPendingBluetoothBeacon(getBeaconOperation(), bluetoothAddress);
    }

    public boolean canQueueNearbyBeaconByIBeaconKey(String iBeaconKey) {
        // A pending nearby request for the same iBeacon key in the beacon queue, long queue or
        // current slot refuses a new one.
        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingIBeaconBeacon(operation, iBeaconKey)) {
                return false;
            }
        }

        for (BCOperation operation : longOperationQueue) {
            if (!isNotPendingIBeaconBeacon(operation, iBeaconKey)) {
                return false;
            }
        }

        return isNotPendingIBeaconBeacon(getBeaconOperation(), iBeaconKey);
    }

    public boolean canQueueSite(String siteID) {
        // Scans only the site queue and the current site operation; the long queue is not
        // consulted for site-by-ID requests.
        for (BCOperation operation : siteQueue) {
            if (!isNotPendingSite(operation, siteID)) {
                return false;
            }
        }
        return isNotPendingSite(getSiteOperation(), siteID);
    }

    /* private helper methods */

    private boolean isOperationRunnable(BCOperation operation) {

        // Re-checks the network when the operation's turn comes, so a request queued while online
        // is cancelled by its lane if the network is gone by then.
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            return false;
        }

        if (operation == null) {
            return false;
        }

        return true;
    }

    /**
     * True unless the operation is an unfinished, uncancelled all-beacons request; an exception
     * while inspecting it is logged and the operation counts as not pending, which lets the new
     * request through.
     */
    private boolean isNotPendingAllBeacons(BCOperation operation) {

        if (operation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
            try {
                if (op.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    if (op.isFinished() == false && op.isCancelled() == false) {
                        return false;
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * Also requires the stored bluetooth address to equal the argument; the stored value is the
     * receiver of equals, so a null argument just fails to match, while a null stored address
     * throws inside the try and counts as not pending.
     */
    private boolean isNotPendingBluetoothBeacon(BCOperation operation,
                                                String bluetoothAddress) {
        if (operation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
            try {
                if (op.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    if (op.getBluetoothAddress().equals(bluetoothAddress)) {
                        if (op.isFinished() == false && op.isCancelled() == false) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * Same rule as the bluetooth helper, matching on the iBeacon key instead of the address.
     */
    private boolean isNotPendingIBeaconBeacon(BCOperation operation,
                                              String iBeaconKey) {
        if (operation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
            try {
                if (op.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                    if (op.getIBeaconKey().equals(iBeaconKey)) {
                        if (op.isFinished() == false && op.isCancelled() == false) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * True unless it is an unfinished, uncancelled all-sites request; any other operation type,
     * CreateSiteOperation included, never blocks.
     */
    private boolean isNotPendingAllSites(BCOperation operation) {

        if (operation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
            if (op.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                if (op.isFinished() == false && op.isCancelled() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only a CreateSiteOperation of the site-by-ID type with an equal site ID blocks, and only
     * while neither finished nor cancelled.
     */
    private boolean isNotPendingSite(BCOperation operation, String siteID) {

        if (operation instanceof CreateSiteOperation) {
            CreateSiteOperation op = (CreateSiteOperation) operation;
            if (op.getType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                if (op.getSiteID().equals(siteID)) {
                    if (op.isFinished() == false && op.isCancelled() == false) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void cancelAllOperations() {
        // Each operation is cancelled before its queue is cleared, so anything still holding a
        // reference sees it cancelled rather than just gone.
        for (BCOperation operation : beaconQueue) {
            operation.cancel();
        }
        beaconQueue.clear();

        for (BCOperation operation : siteQueue) {
            operation.cancel();
        }
        siteQueue.clear();

        for (BCOperation operation : beaconRegionQueue) {
            operation.cancel();
        }
        beaconRegionQueue.clear();

        for (BCOperation operation : longOperationQueue) {
            operation.cancel();
        }
        longOperationQueue.clear();

        // The current operations are cancelled too, so a running request is told to stop and the
        // duplicate checks no longer treat it as pending.
        if (getBeaconOperation() != null) {
            getBeaconOperation().cancel();
        }
        if (getSiteOperation() != null) {
            getSiteOperation().cancel();
        }
        if (getBeaconRegionOperation() != null) {
            getBeaconRegionOperation().cancel();
        }
        if (getLongOperation() != null) {
            getLongOperation().cancel();
        }
    }

    // -----------------------------------------------------
    // QUEUE HELPERS
    // -----------------------------------------------------

    private boolean isNetworkAvailable() {
        // Gate used by every queue* method; it only logs and reports, and queues nothing for
        // later.
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            BCLog.Log.d(TAG, "No network connection. Operation not queued.");
            return false;
        } else {
            return true;
        }
    }

    private void enqueueBeaconOperation(BCOperation operation) {
        beaconQueue.add(operation);
    }

    private void enqueueSiteOperation(BCOperation operation) {
        siteQueue.add(operation);
    }

    private void enqueueBeaconRegionOperation(BCOperation operation) {
        beaconRegionQueue.add(operation);
    }

    /**
     * Public so other code can put work straight onto the long lane; the executor bridge uses it
     * to move handed-off operations here.
     */
    public void enqueueLongOperation(BCOperation operation) {
        longOperationQueue.add(operation);
    }

    // -----------------------------------------------------
    // THREAD RUNNABLES
    // -----------------------------------------------------

    private void processNextBeaconOperation() {

        // poll removes the head, so each operation is taken once; an empty queue returns early and
        // leaves the current operation unchanged.
        BCOperation nextOperation = beaconQueue.poll();
        if (nextOperation == null) {
            return;
        }

        // Stored before the state check, so the duplicate checks see it as current even when it
        // turns out not to be ready.
        setBeaconOperation(nextOperation);

        // An operation not in the ready state, such as one already cancelled, is dropped here
        // without being re-queued.
        if (getBeaconOperation().getState() == BC_OPERATION_READY_STATE) {

            // A ready operation that cannot run now, because the network is down or shouldStart
            // refuses, is cancelled rather than retried.
            if (isOperationRunnable(getBeaconOperation())
                    && getBeaconOperation().shouldStart()) {

                BCLog.Log.d(TAG,
                        "processNextBeaconOperationInQueue " + beaconQueue.size());

                // Busy is set before delivery so the loop starts nothing else meanwhile; it is
                // cleared by the executor hand-off or by finishProcessingOperation through the
                // callback.
                setBeaconBusy(true);
                getBeaconOperation().setState(BC_OPERATION_EXECUTING_STATE);
                // Passing operationExecutor lets the operation hand itself over to the long lane
                // instead of finishing on this lane.
                getBeaconOperation().deliverResult(operationExecutor, operationCallback);
            } else {
                getBeaconOperation().cancel();
            }
        }
    }

    private void processNextSiteOperation() {

        BCOperation nextOperation = siteQueue.poll();
        if (nextOperation == null) {
            return;
        }

        setSiteOperation(nextOperation);

        if (getSiteOperation().getState() == BC_OPERATION_READY_STATE) {

            // Same start sequence as the beacon lane, using the site queue, flag and current slot.
            if (isOperationRunnable(getSiteOperation())
                    && getSiteOperation().shouldStart()) {

                BCLog.Log.d(TAG,
                        "processNextSiteOperationInQueue " + siteQueue.size());

                setSiteBusy(true);
                getSiteOperation().setState(BC_OPERATION_EXECUTING_STATE);
                getSiteOperation().deliverResult(operationExecutor, operationCallback);
            } else {
                getSiteOperation().cancel();
            }
        }
    }

    private void processNextBeaconRegionOperation() {

        BCOperation nextOperation = beaconRegionQueue.poll();
        if (nextOperation == null) {
            return;
        }

        setBeaconRegionOperation(nextOperation);

        if (getBeaconRegionOperation().getState() == BC_OPERATION_READY_STATE) {

            // Same start sequence as the beacon lane, using the beacon-region queue, flag and
            // current slot.
            if (isOperationRunnable(getBeaconRegionOperation())
                    && getBeaconRegionOperation().shouldStart()) {

                BCLog.Log.d(TAG,
                        "processNextBeaconRegionOperationInQueue " + beaconRegionQueue.size());

                setBeaconRegionBusy(true);
                getBeaconRegionOperation().setState(BC_OPERATION_EXECUTING_STATE);
                getBeaconRegionOperation().deliverResult(operationExecutor,
                        operationCallback);
            } else {
                getBeaconRegionOperation().cancel();
            }

        }
    }

    private void processNextLongOperation() {

        BCOperation nextOperation = longOperationQueue.poll();
        if (nextOperation == null) {
            return;
        }

        setLongOperation(nextOperation);

        if (getLongOperation().getState() == BC_OPERATION_READY_STATE) {

            if (isOperationRunnable(getLongOperation())
                    && getLongOperation().shouldStart()) {

                BCLog.Log.d(TAG,
                        "processNextLongOperationInQueue " + longOperationQueue.size());

                setLongOperationBusy(true);
                getLongOperation().setState(BC_OPERATION_EXECUTING_STATE);
                // No executor is passed, so an operation on the long lane has no bridge to hand
                // itself off again and reports only through operationCallback.
                getLongOperation().deliverResult(null, operationCallback);

            } else {
                // Cancelled, not retried, exactly as on the short lanes.
                getLongOperation().cancel();
            }
        }
    }

    /**
     * Called from both the success and the error callback. It marks the operation finished first,
     * so the canQueue checks stop counting it as pending, then clears the busy flag of the lane it
     * occupied through the registry's manager. Beacon types go through setBusy, site types through
     * setSiteOperationBusy and region types through setBeaconRegionOperationBusy; each of these
     * picks the long-lane flag when the operation is cacheable. Types not listed clear no flag.
     */
    private void finishProcessingOperation(BCOperation operation) {

        BCLog.Log.d(TAG,
                "finishProcessingOperation "
                        + operation.getType().toString());

        operation.setState(BC_OPERATION_FINISHED_STATE);

        if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {

            // Example: an all-beacons request handed off to the long lane is cacheable, so this
            // clears longOperationBusy rather than beaconBusy.
            ManagerRegistry.getInstance().getDownloadOperationManager().setBusy(operation, false);

        } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
                || operation.getType() == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {

            ManagerRegistry.getInstance().getDownloadOperationManager().setSiteOperationBusy(operation, false);

        } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {

            ManagerRegistry.getInstance().getDownloadOperationManager().setBeaconRegionOperationBusy(operation, false);

        } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

            ManagerRegistry.getInstance().getDownloadOperationManager().setSiteOperationBusy(operation, false);

        }

    }

    /**
     * Polls every 200 ms and starts the next operation only while the beacon lane is not busy, so
     * the lane starts at most five operations per second. The loop exits when the running flag is
     * cleared or the thread is interrupted.
     */
    private final Runnable beaconRunnable = new Runnable() {
        @Override
        public void run() {

            BCLog.Log.d(TAG, "started mBeaconThread");

            while (getBeaconRunning() && !Thread.currentThread().isInterrupted()) {

                if (getBeaconBusy() == false) {
                    processNextBeaconOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mBeaconThread interrupted");
                    // Restores the interrupt status that catching InterruptedException cleared,
                    // then leaves run at once instead of looping again.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d(TAG, "stopped mBeaconThread");
        }
    };

    /**
     * Same loop as the beacon lane, driven by the site running and busy flags.
     */
    private final Runnable siteRunnable = new Runnable() {
        @Override
        public void run() {

            BCLog.Log.d(TAG, "started mSiteThread");

            while (getSiteRunning() && !Thread.currentThread().isInterrupted()) {

                if (getSiteBusy() == false) {
                    processNextSiteOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mSiteThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }

            }

            BCLog.Log.d(TAG, "stopped mSiteThread");
        }
    };

    /**
     * Same loop as the beacon lane, driven by the beacon-region running and busy flags.
     */
    private final Runnable beaconRegionRunnable = new Runnable() {
        @Override
        public void run() {

            BCLog.Log.d(TAG, "started mBeaconRegionThread");

            while (getBeaconRegionRunning() && !Thread.currentThread().isInterrupted()) {

                if (getBeaconRegionBusy() == false) {
                    processNextBeaconRegionOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mBeaconRegionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }

            }

            BCLog.Log.d(TAG, "stopped mBeaconRegionThread");
        }
    };

    /**
     * Polls once per second rather than every 200 ms, so the long lane starts at most one
     * operation per second.
     */
    private final Runnable longOperationRunnable = new Runnable() {
        @Override
        public void run() {

            BCLog.Log.d(TAG, "started mLongOperaionThread");

            while (getLongOperationRunning() && !Thread.currentThread().isInterrupted()) {

                if (getLongOperationBusy() == false) {
                    processNextLongOperation();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mLongOperaionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }

            }

            BCLog.Log.d(TAG, "stopped mLongOperaionThread");
        }
    };

    // -----------------------------------------------------
    // CALLBACK
    // -----------------------------------------------------

    private OperationCallback operationCallback = new OperationCallback() {

        // Reads the result Bundle under the key for the operation's type and stores the items in
        // the matching cache from ManagerRegistry. It then calls finishProcessingOperation to mark
        // the operation finished and release its lane.
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle resultData) {

            BCLog.Log.d(TAG, "OPERATION SUCCEEDED for " + operation.getType());

            if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {

                ArrayList<BCBeacon> beacons = resultData
                        .getParcelableArrayList("ValteNorSDK_BEACONS");
                // Only the all-beacons result passes true as the third argument; every other
                // beacon result here passes false.
                ManagerRegistry.getInstance().getBeaconCache().cacheBeacons(beacons, null, true);

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {

                ArrayList<BCBeacon> beacons = resultData
                        .getParcelableArrayList("ValteNorSDK_BEACONS");
                // For in-site requests the site ID comes from the request; for nearby requests it
                // comes from the first beacon returned and stays null for an empty list. Example:
                // a nearby-by-key result of three beacons whose first has site S1 caches all three
                // under S1.
                String siteID = null;
                if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    siteID = ((PaginatedRequestOperation) operation).getSiteId();
                } else if (beacons.size() > 0) {
                    BCBeacon b = beacons.get(0);
                    siteID = b.getSiteID();
                }
                ManagerRegistry.getInstance().getBeaconCache().cacheBeacons(beacons, siteID, false);

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {

                ArrayList<BCSite> sites = resultData
                        .getParcelableArrayList("ValteNorSDK_SITES");
                try {
                    ManagerRegistry.getInstance().getSiteCache().cacheSites(sites, false);
                    // The request's location is recorded only after cacheSites returns; if caching
                    // throws, the last location keeps its old value.
                    Location loc = ((PaginatedRequestOperation) operation).getLocation();
                    setLastLocation(loc);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {

                ArrayList<BCSite> sites = resultData
                        .getParcelableArrayList("ValteNorSDK_SITES");
                try {
                    // All-sites results pass true to cacheSites, while nearby and single-site
                    // results pass false.
                    ManagerRegistry.getInstance().getSiteCache().cacheSites(sites, true);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {

                ArrayList<BCBeaconRegion> beaconRegions = resultData
                        .getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                try {
                    ManagerRegistry.getInstance().getBeaconRegionCache().cacheBeaconRegions(beaconRegions);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {

                // Single-beacon and single-site results arrive under singular keys and are wrapped
                // in one-element lists for the list-based cache methods.
                BCBeacon beacon = resultData
                        .getParcelable("ValteNorSDK_BEACON");
                List<BCBeacon> beacons = new ArrayList<BCBeacon>();
                beacons.add(beacon);
                ManagerRegistry.getInstance().getBeaconCache().cacheBeacons(beacons, null, false);

            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

                BCSite site = resultData
                        .getParcelable("ValteNorSDK_SITE");
                try {
                    List<BCSite> sites = new ArrayList<BCSite>();
                    sites.add(site);
                    ManagerRegistry.getInstance().getSiteCache().cacheSites(sites, false);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }
            }

            finishProcessingOperation(operation);
        }

        @Override
        public void onOperationProgress(BCOperation operation,
                                        Bundle progressData) {
            // NO-OP
        }

        // A failure caches nothing but still finishes the operation, which frees its lane and lets
        // an identical request be queued again.
        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            BCLog.Log.d(TAG,
                    "OPERATION FAILED for " + operation.getType() + " with error " + error.toString() + ".");
            finishProcessingOperation(operation);
        }
    };

    /**
     * Hand-off bridge given to the three short lanes. It clears the busy flag of the lane the
     * operation came from, marks the operation cacheable and ready, and appends it to the
     * long-operation queue. Being cacheable, it later clears longOperationBusy in
     * finishProcessingOperation. Site-by-ID and single-beacon types match none of the checks and
     * clear no short-lane flag here.
     */
    private OperationBridge operationExecutor = new OperationBridge() {
        @Override
        public void execute(BCOperation operation) {

            if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                setBeaconBusy(false);
            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
                    || operation.getType() == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                setSiteBusy(false);
            } else if (operation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                setBeaconRegionBusy(false);
            }

            operation.setCacheable(true);
            // Resetting to ready is needed because the long lane starts only ready operations; an
            // operation left executing would be dropped when polled.
            operation.setState(BC_OPERATION_READY_STATE);
            enqueueLongOperation(operation);
        }

        // Fixed answers: request code 0 here and a null bundle from createBundle.
        @Override
        public int getRequestCode(BCOperationType operationType) {
            return 0;
        }

        @Override
        public Bundle createBundle(int requestCode, BCOperationType operationType) {
            return null;
        }
    };
}
