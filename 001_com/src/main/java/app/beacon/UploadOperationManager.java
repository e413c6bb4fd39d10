/*
 * Queues beacon visits and events and uploads them in batches through PostObjectsOperation. A
 * low-priority worker thread handles at most one queued operation every 200 ms. Adding an item
 * also queues a post operation, but only when the network is up and no unfinished post of that
 * type is waiting. processNext checks the operation, then dispatches it with batchProvider, which
 * caps a batch at 5 visits or 10 events and builds the bundle, and with operationListener, which
 * handles the result. A success stamps and saves the batch, removes it from the queue and queues
 * the next one. Every public entry point does nothing while the config's isUseApi is false.
 */
package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCBeaconVisit;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCEvent;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.ValteNorSDKService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Handles the upload of {@link BCBeaconVisit} and {@link BCEvent} using one at a time network requests
 */
public class UploadOperationManager implements Runnable {

    /**
     * Static, so it is shared by all instances. start only creates a thread while it is null, and
     * stop clears it.
     */
    public static Thread workerThread;


    public Queue<BCOperation> pendingOperations;
    public Queue<BCBeaconVisit> beaconVisitQueue;
    public Queue<BCEvent> eventQueue;
    /**
     * Written by start and stop and read by the worker loop. Being volatile makes the change
     * visible to the worker.
     */
    public volatile Boolean running;
    /**
     * Held weakly, so this manager does not keep the storage manager alive. Saving is skipped once
     * it has been collected.
     */
    public WeakReference<LocalStorageManager> callback;
    public volatile BCOperation currentOperation;

    public UploadOperationManager() {
        pendingOperations = new ConcurrentLinkedQueue<>();
        // A placeholder, so the non-null reference that getCurrentOperation locks on exists before
        // the first poll; synchronizing on null would throw.
        currentOperation = new NoOpOperation();
        beaconVisitQueue = new ConcurrentLinkedQueue<>();
        eventQueue = new ConcurrentLinkedQueue<>();

        running = false;
    }

    public UploadOperationManager setCallback(LocalStorageManager callback) {
        this.callback = new WeakReference<LocalStorageManager>(callback);
        return this;
    }

    @Override
    public void run() {
        while (isRunning() && !Thread.currentThread().isInterrupted()) {

            processNext();

            try {
                // timeout sleep
                Thread.sleep(50L * 4L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, so an interrupt from stop ends
                // the thread even during the sleep.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void start() {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        // A second start while running changes nothing. The null check keeps a second worker
        // thread from being created.
        if (isRunning()) {
            return;
        }
        setRunning(true);

        if (workerThread == null) {

            workerThread = new Thread(this, "UploadOperationManagerThread");
            workerThread.setPriority(Thread.MIN_PRIORITY);// low prio
            workerThread.start();
        }
    }

    public void stop() {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        if (!isRunning()) {
            return;
        }

        setRunning(false);

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        // Runs after the worker is interrupted, so the loop does not poll the queue while it is
        // being emptied.
        cancelAll();
    }

    public void addBeaconVisit(BCBeaconVisit beaconVisit) {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        // The item is queued even when no post operation can be created now. It waits for a later
        // add, a later success or scheduleUploads.
        beaconVisitQueue.add(beaconVisit);
        enqueueBeaconUpload();
    }

    public void addEvent(BCEvent eventVisit) {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        eventQueue.add(eventVisit);
        enqueueEventUpload();
    }

    /**
     * Tries again to create post operations for items already queued, for example after an earlier
     * enqueue was declined.
     */
    public void scheduleUploads() {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        enqueueBeaconUpload();
        enqueueEventUpload();
    }

    public final boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    public final void setRunning(boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    public final BCOperation getCurrentOperation() {
        synchronized (currentOperation) {
            return currentOperation;
        }
    }

    public final void setCurrentOperation(BCOperation currentOperation) {
        synchronized (this.currentOperation) {
            this.currentOperation = currentOperation;
        }
    }

    public final void enqueueBeaconUpload() {

        // All three must hold: a network, no waiting unfinished post of this type, and at least
        // one visit. Otherwise nothing is queued.
        if (NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext()) &&
            isTypeIdle(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) &&
            hasBeaconVisits()) {

            PostObjectsOperation postOp = PostObjectsOperation.createBeaconVisitsPost();
            pendingOperations.add(postOp);
        }
    }

    public final void enqueueEventUpload() {

        if (NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext()) &&
            isTypeIdle(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) &&
            hasEvents()) {

            PostObjectsOperation postOp = PostObjectsOperation.createEventsPost();
            pendingOperations.add(postOp);
        }
    }

    public final boolean hasBeaconVisits() {
        return beaconVisitQueue != null && beaconVisitQueue.size() > 0;
    }

    public final boolean hasEvents() {
        return eventQueue != null && eventQueue.size() > 0;
    }

    public final void removeBeaconVisits(List<BCBeaconVisit> objects) {
        if (beaconVisitQueue != null) {
            // One entry per sent item, so a visit queued again while the batch was sent stays.
            for (BCBeaconVisit visit : objects) {
                beaconVisitQueue.remove(visit);
            }
        }
    }

    public final void removeEvents(List<BCEvent> objects) {
        if (eventQueue != null) {
            for (BCEvent event : objects) {
                eventQueue.remove(event);
            }
        }
    }

    /**
     * Checks that there is no pending operation of the same type
     *
     * @param operationType the type of operation to check
     * @return true if there is no unfinished operation of the same type in the queue. False otherwise.
     */
    public final boolean isTypeIdle(BCOperation.BCOperationType operationType) {
        // Operations leave this queue when processNext polls them, so a waiting post of the same
        // type blocks another. With the API disabled, any entry makes the type count as busy.
        for (BCOperation operation : pendingOperations) {
            if (!isOperationValid(operation)) {
                return false;
            }
            if (operation.getType() == operationType) {
                if (!operation.isFinished() && !operation.isCancelled()) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Checks that an operation is not null and SDK is enabled
     *
     * @param operation an operation to check
     * @return <b>true</b>  if operation is not null and SDK is enabled <br/>
     * <b>false</b> if operation is null or SDK is not enabled
     */
    public final boolean isOperationValid(BCOperation operation) {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return false;
        }
        if (operation == null) {
            return false;
        }
        return true;
    }

    /**
     * Checks that an operation can be executed
     *
     * @param operation the operation to execute
     * @return true if the operation can be executed, Otherwise false.
     */
    public final boolean canExecute(BCOperation operation) {
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return false;
        }

        // Uploads run only once the app token has been verified.
        if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            return false;
        }
        if (operation == null) {
            return false;
        }

        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            return hasBeaconVisits();
        }
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            return hasEvents();
        }
        // Only the two post types can run. Any other type is ended by processNext.
        return false;
    }

    /**
     * Cancels all operations in the queue and the current operation
     */
    public final void cancelAll() {
        for (BCOperation operation : pendingOperations) {
            operation.run();
        }
        pendingOperations.clear();

        if (getCurrentOperation() != null) {
            getCurrentOperation().run();
        }
    }

    /**
     * Checks the front of the queue for the next operation to upload
     */
    public final void processNext() {

        // At most one operation is taken per tick. Because poll removes it, one that is not in the
        // ready state is simply dropped.
        BCOperation operation = pendingOperations.poll();
        if (operation == null) {
            return;
        }

        setCurrentOperation(operation);

        if (getCurrentOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {

            if (!canExecute(getCurrentOperation()) || !getCurrentOperation().shouldStart()) {
                // An operation that cannot run is ended with run() and is not queued again. Its
                // items stay in the item queues for a later enqueue.
                getCurrentOperation().run();
            } else {
                getCurrentOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                // Marked executing first, so it is not started again, and then handed the batch
                // source and the result callbacks.
                getCurrentOperation().dispatchResult(batchProvider, operationListener);
            }
        }
    }

    /**
     * Callback handling for the beacon upload operations.
     */
    public OperationCallback operationListener = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation colleague, Bundle data) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION SUCCEEDED for %s", new Object[]{colleague.getType()});
            UploadOperationManager.this.handleFinished(colleague, data);
        }

        // Not used for uploads; only onOperationSuccess saves and removes a batch.
        @Override
        public void onOperationResult(BCOperation operation, Bundle data) {
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION FAILED for %s with error %s", new Object[]{operation.getType(), error.toString()});
            // On failure the batch is not saved; its items move to the end of the queue for a
            // later upload, so a batch that the server refuses does not hold back the rest.
            Bundle sent = ((PostObjectsOperation) operation).getBundle();
            ArrayList<BCBeaconVisit> visits = sent.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
            if (visits != null) {
                removeBeaconVisits(visits);
                // Moves the sent items to the tail. Example: with queue A B C D E F, a failed
                // batch A–E leaves F A B C D E.
                beaconVisitQueue.addAll(visits);
            }
            ArrayList<BCEvent> events = sent.getParcelableArrayList("ValteNorSDK_EVENTS");
            if (events != null) {
                removeEvents(events);
                eventQueue.addAll(events);
            }
            // Null data means handleFinished only marks the operation finished and queues nothing
            // new. The retry waits for the next add or scheduleUploads.
            UploadOperationManager.this.handleFinished(operation, null);
        }
    };

    public OperationHandler batchProvider = new OperationHandler() {
        @Override
        public int getOperationCode(BCOperation.BCOperationType operationType) {
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasBeaconVisits()) {
                    int size = beaconVisitQueue.size();
                    // Example: 12 queued visits give 5, 3 give 3, and an empty queue falls through
                    // to 0.
                    return Math.min(size, 5);
                }
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasEvents()) {
                    int size = eventQueue.size();
                    return Math.min(size, 10);
                }
            }
            return 0;
        }

        @Override
        public void executeOperation(BCOperation operation) {

        }

        @Override
        public Bundle buildOperationBundle(int code, BCOperation.BCOperationType operationType) {
            Bundle bundle = new Bundle();
            try {

                if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS &&
                    beaconVisitQueue != null && beaconVisitQueue.size() >= code) {

                    ArrayList<BCBeaconVisit> beaconsForBundle = new ArrayList<>();
                    Iterator<BCBeaconVisit> visits = beaconVisitQueue.iterator();
                    for (int i = 0; i < code && visits.hasNext(); i++) {
                        // Items stay queued here and are removed once the upload succeeds.
                        BCBeaconVisit visit = visits.next();
                        // Visits with a blank device UUID get the device id here. Events below are
                        // filled only when their UUID is null.
                        if (visit != null && BleUtils.isNullOrBlank(visit.getDeviceUUID())) {
                            BCLog.Log.e("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                            visit.setDeviceUUID(ServiceLocator.getInstance().getNetworkClient().getDeviceId(ValteNorSDKService.getServiceContext()));
                        }
                        beaconsForBundle.add(visit);
                    }
                    bundle.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", beaconsForBundle);

                } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS &&
                           eventQueue != null && eventQueue.size() >= code) {
                    ArrayList<BCEvent> eventsForBundle = new ArrayList<>();
                    Iterator<BCEvent> events = eventQueue.iterator();
                    for (int i = 0; i < code && events.hasNext(); i++) {
                        BCEvent event = events.next();
                        if (event != null && event.getDeviceUUID() == null) {
                            event.setDeviceUUID(ServiceLocator.getInstance().getNetworkClient().getDeviceId(ValteNorSDKService.getServiceContext()));
                        }
                        eventsForBundle.add(event);
                    }
                    bundle.putParcelableArrayList("ValteNorSDK_EVENTS", eventsForBundle);
                }
            } catch (Exception ignored) {
            }
            return bundle;
        }
    };

    public final void handleFinished(BCOperation operation, Bundle data) {

        // The finished state makes isTypeIdle stop counting this operation, which lets the enqueue
        // below add a new one.
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);

        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            if (data != null) {

                ArrayList<BCBeaconVisit> posted = data.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");

                for (BCBeaconVisit p : posted) {
                    // Stamped before saving, so the stored record carries the post time.
                    p.setLastPostedAt(new Date());// mark as posted
                }

                if (callback != null && callback.get() != null) {
                    callback.get().saveVisits(posted);
                }

                // Removal follows the save, then the next batch is queued if items remain.
                // Example: 12 visits are sent as 5, then 5, then 2.
                removeBeaconVisits(posted);
                enqueueBeaconUpload();
            }

        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            if (data != null) {

                ArrayList<BCEvent> posted = data.getParcelableArrayList("ValteNorSDK_EVENTS");

                for (BCEvent p : posted) {
                    p.setLastPostedAt(new Date());// mark as posted
                }

                if (callback != null && callback.get() != null) {
                    callback.get().saveEvents(posted);
                }

                removeEvents(posted);
                enqueueEventUpload();
            }

        }
    }
}
