/*
 * Queues download operations that fetch and cache sites, categories, beacons and beacon regions,
 * and runs them one at a time on a single low-priority background thread. The cache methods build
 * an operation through the BCPaginatedRequestOperation or BCGetObjectsRequestOperation factories
 * and append it to a concurrent queue; some first scan the queue so a pending operation for the
 * same site ID, beacon address or composite key is not added twice. The run loop polls the queue
 * every 100 ms, but takes nothing while processingOperation is true; the flag is set when an
 * operation is executed and must be cleared through setIsProcessingOperation(false) before the
 * next one is taken. Nothing queued runs until startProcessingOperationQueue is called.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class BCDownloadOperationManager implements Runnable {

    /**
     * Base distance for nearby-site requests; getDistanceFilter halves it.
     */
    public static final double KBC_NEARBY_SITES_REQUEST_OPERATION_FILTER_IN_METERS = 250.0;

    /**
     * ConcurrentLinkedQueue lets caller threads add and iterate while the processing thread polls;
     * its iterators are weakly consistent and never throw ConcurrentModificationException.
     */
    private Queue<BCOperation> operationQueue;
    private volatile boolean queueRunning;
    /**
     * Gate for the one-at-a-time rule: while true the run loop takes no new operation.
     */
    private volatile boolean processingOperation;
    private volatile BCOperation currentOperation;
    /**
     * Static and read or written only through the static synchronized accessors, so all instances
     * share one last request location under the class lock.
     */
    private static Location lastNearbySitesLocation;
    /**
     * Static, so the reference is shared by all instances.
     */
    private static Thread processingThread;

    private synchronized boolean isQueueRunning() {
        return queueRunning;
    }

    private synchronized boolean isProcessingOperation() {
        return processingOperation;
    }

    public synchronized void setIsProcessingOperation(boolean value) {
        processingOperation = value;
    }

    public synchronized static Location getLocationOfLastNearbySitesRequestOperation() {
        return lastNearbySitesLocation;
    }

    public synchronized static void setLocationOfLastNearbySitesRequestOperation(Location value) {
        lastNearbySitesLocation = value;
    }

    private synchronized BCOperation getCurrentOperation() {
        return currentOperation;
    }

    private synchronized void setCurrentOperation(BCOperation currentOperation) {
        this.currentOperation = currentOperation;
    }

    public BCDownloadOperationManager() {
        operationQueue = new ConcurrentLinkedQueue<BCOperation>();
        queueRunning = false;
    }

    /**
     * Each pass, when idle, takes the head of the queue and executes it only if it is still in the
     * ready state and operationShouldStart agrees, otherwise cancels it. An operation polled in
     * any other state, e.g. one already cancelled by cancelAllOperations, is dropped without
     * action.
     */
    public void run() {
        while (this.isQueueRunning() && !Thread.currentThread().isInterrupted()) {
            if (!this.isProcessingOperation()) {
                // poll returns null on an empty queue, which the null check below turns into an
                // idle pass.
                this.setCurrentOperation(operationQueue.poll());
                if (this.getCurrentOperation() != null && this.getCurrentOperation().getOperationState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                    if (this.getCurrentOperation().operationShouldStart()) {
                        // Set before execute so the loop stays idle while the operation runs; this
                        // loop never clears it, only setIsProcessingOperation and
                        // stopProcessingOperationQueue do.
                        this.setIsProcessingOperation(true);
                        this.getCurrentOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                        this.getCurrentOperation().execute();
                    } else {
                        this.getCurrentOperation().cancel(true);
                    }
                }
            }
            // An interrupt from stopProcessingOperationQueue either ends the loop at the while
            // check or surfaces here as InterruptedException; the interrupt flag is restored and
            // the loop exits.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public static double getDistanceFilter() {
        // Worked: 0.5 × 250.0 = 125.0 meters.
        return 0.5 * KBC_NEARBY_SITES_REQUEST_OPERATION_FILTER_IN_METERS;
    }

    /**
     * The new thread's first isQueueRunning call needs this object's lock, which this method holds
     * until queueRunning is true, so the loop cannot read false and exit at once.
     */
    public synchronized void startProcessingOperationQueue() {
        if (!this.queueRunning) {
            processingThread = new Thread(this, "DownloadOperationManagerThread");
            processingThread.setPriority(Thread.MIN_PRIORITY);

            processingThread.start();
            this.queueRunning = true;
        }
    }

    /**
     * Also clears processingOperation, so after a restart the loop takes the next queued operation
     * even if the last executed one never cleared the flag.
     */
    public synchronized void stopProcessingOperationQueue() {
        if (this.queueRunning) {
            processingThread.interrupt();
            processingThread = null;
            this.processingOperation = false;
            this.queueRunning = false;
        }
    }

    /**
     * Queued operations are cancelled and removed; the executing one is cancelled but stays
     * current, and processingOperation is left as it is.
     */
    public void cancelAllOperations() {
        for (BCOperation op : this.operationQueue) {
            op.cancel(true);
        }
        operationQueue.clear();

        if (this.getCurrentOperation() != null) {
            this.getCurrentOperation().cancel(true);
        }
    }

    public void cacheCategoriesInSiteWithSiteID(String siteID) {
        // checkNotNull throws NullPointerException on a null ID before anything is queued.
        Preconditions.checkNotNull(siteID);
        BCPaginatedRequestOperation op = BCPaginatedRequestOperation.operationForCachingCategoriesInSiteWithSiteID(siteID);
        operationQueue.add(op);
    }

    public void cacheBeaconsInSiteWithSiteID(String siteID) {
        Preconditions.checkNotNull(siteID);
        BCPaginatedRequestOperation op = BCPaginatedRequestOperation.operationForCachingBeaconsInSiteWithSiteID(siteID);
        operationQueue.add(op);
    }

    public void cacheBeaconsNearbyBeaconWithCompositeKey(String compositeKey) {
        Preconditions.checkNotNull(compositeKey);
        // Skipped when the queue already holds an unfinished, uncancelled operation for the same
        // composite key.
        if (this.shouldAddOperationForBeaconsNearbyBeaconWithCompositeKey(compositeKey)) {
            BCPaginatedRequestOperation op = BCPaginatedRequestOperation.operationForCachingBeaconsNearbyBeaconWithCompositeKey(compositeKey);
            operationQueue.add(op);
        } else {
            Log.d("BCDownloadOperationManager", "PRO SKIPPED for " + BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY);
        }
    }

    public void cacheSitesNearbyLocation(Location location) {
        Preconditions.checkNotNull(location);
        BCPaginatedRequestOperation op = BCPaginatedRequestOperation.operationForCachingSitesNearbyLocation(location);
        operationQueue.add(op);
    }

    /**
     * No null check here, unlike the other cache methods, so a null token goes straight to the
     * factory.
     */
    public void cacheBeaconRegionsWithAppToken(String appToken) {
        BCPaginatedRequestOperation op = BCPaginatedRequestOperation.operationForCachingBeaconRegionsWithAppToken(appToken);
        operationQueue.add(op);
    }

    public void cacheBeaconWithBluetoothAddress(String bluetoothAddress) {
        Preconditions.checkNotNull(bluetoothAddress);
        // A null address has already thrown above; an empty one is silently ignored here.
        if (!Strings.isNullOrEmpty(bluetoothAddress)) {
            if (this.shouldAddOperationForBeaconWithBluetoothAddress(bluetoothAddress)) {
                BCGetObjectsRequestOperation op = BCGetObjectsRequestOperation.operationForCachingBeaconWithBluetoothAddress(bluetoothAddress);
                operationQueue.add(op);
            } else {
                Log.d("BCDownloadOperationManager", "PRO SKIPPED for " + BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS);
            }
        }
    }

    public void cacheSiteWithSiteID(String siteID) {
        Preconditions.checkNotNull(siteID);
        if (this.shouldAddOperationForSiteWithSiteID(siteID)) {
            BCGetObjectsRequestOperation op = BCGetObjectsRequestOperation.operationForCachingSiteWithSiteID(siteID);
            operationQueue.add(op);
        } else {
            Log.d("BCDownloadOperationManager", "PRO SKIPPED for " + BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        }
    }

    /**
     * Scans only operations still waiting in the queue, not the one currently executing, so a
     * request for a site being downloaded right now is still added. A match needs the same
     * operation type and an equal site ID, and finished or cancelled matches do not count; with no
     * match the result is true.
     */
    public boolean shouldAddOperationForSiteWithSiteID(String siteID) {
        for (BCOperation op : operationQueue) {
            if (op instanceof BCGetObjectsRequestOperation) {
                BCGetObjectsRequestOperation getReqOp = (BCGetObjectsRequestOperation) op;
                if (getReqOp.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID ) {
                    if (getReqOp.getSiteID().equals(siteID)) {
                        if (!getReqOp.isFinished() && !getReqOp.isCancelled()) {
                            Log.d("BCDownloadOperationManager", "PRO SHOULD NOT ADD for "+BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
                            return false;
                        }
                    }
                }
            }
        }
        Log.d("BCDownloadOperationManager", "PRO SHOULD ADD for "+BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        return true;
    }

    public boolean shouldAddOperationForBeaconsNearbyBeaconWithCompositeKey(String compositeKey) {
        for (BCOperation op : operationQueue) {
            if (op instanceof BCPaginatedRequestOperation) {
                BCPaginatedRequestOperation nearbyOp = (BCPaginatedRequestOperation) op;
                // An exception while inspecting one queued operation, such as a null composite key
                // from getCompositeKey, is logged and that operation is treated as non-matching;
                // the scan then goes on.
                try {
                    if (nearbyOp.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY) {
                        if (nearbyOp.getCompositeKey().equals(compositeKey)) {
                            if (!nearbyOp.isFinished() && !nearbyOp.isCancelled()) {
                                Log.d("BCDownloadOperationManager", "PRO SHOULD NOT ADD for " + BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY);
                                return false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("BCDownloadOperationManager", ex.toString());
                }
            }
        }
        Log.d("BCDownloadOperationManager", "PRO SHOULD ADD for " + BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY);
        return true;
    }

    /**
     * Same rule as shouldAddOperationForSiteWithSiteID, matching on the bluetooth address instead
     * of the site ID.
     */
    public boolean shouldAddOperationForBeaconWithBluetoothAddress(String bluetoothAddress) {
        for (BCOperation op : operationQueue) {
            if (op instanceof BCGetObjectsRequestOperation) {
                BCGetObjectsRequestOperation getReqOp = (BCGetObjectsRequestOperation) op;
                if (getReqOp.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS ) {
                    if (getReqOp.getBluetoothAddress().equals(bluetoothAddress)) {
                        if (!getReqOp.isFinished() && !getReqOp.isCancelled()) {
                            Log.d("BCDownloadOperationManager", "PRO SHOULD NOT ADD for "+BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS);
                            return false;
                        }
                    }
                }
            }
        }
        Log.d("BCDownloadOperationManager", "PRO SHOULD ADD for "+BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS);
        return true;
    }


}
