/*
 * Batches pending beacon visits and events and uploads them through post operations on one
 * low-priority background thread. Adding an item queues a post operation of its type only when the
 * network is up, no unfinished operation of that type is queued and items are pending. Every 200
 * ms the thread polls one operation; processNext cancels it if it can't run, otherwise hands it
 * dataProvider, which polls up to 5 visits or 10 events into a bundle, and uploadListener. After
 * success, visits are stamped and stored and the next upload is queued; after an error, the batch
 * returns to the pending queues.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.valtenor.sdk.BCOperation.BCOperationState;
import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
* The class responsible for managing the upload post operations on a separated background thread
* */
class UploadOperationManager implements Runnable {
    /**
     * Static, so every instance shares one worker thread reference; start creates a thread only
     * when none exists.
     */
    private static Thread thread;

    private Queue<BCOperation> operations;
    /**
     * Begins as a NoOpOperation instead of null.
     */
    private volatile BCOperation currentOperation;
    private Queue<BCBeaconVisit> pendingVisits;
    private Queue<BCEvent> pendingEvents;
    /**
     * Starts false, so nothing is processed until start is called.
     */
    private volatile Boolean running;

    private boolean isRunning() {
        synchronized (this.running) {
            return this.running;
        }
    }

    private void setRunning(boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    private BCOperation getCurrentOperation() {
        synchronized (this.currentOperation) {
            return this.currentOperation;
        }
    }

    private void setCurrentOperation(BCOperation operation) {
        synchronized (this.currentOperation) {
            this.currentOperation = operation;
        }
    }

    public UploadOperationManager() {
        this.operations = new ConcurrentLinkedQueue<BCOperation>();
        this.currentOperation = new NoOpOperation();
        this.pendingVisits = new ConcurrentLinkedQueue<BCBeaconVisit>();
        this.pendingEvents = new ConcurrentLinkedQueue<BCEvent>();
        this.running = Boolean.valueOf(false);
    }

    @Override
    public void run() {
        // Each pass handles at most one queued operation and then sleeps 200 ms, so the queue
        // drains at no more than about five operations per second.
        while (isRunning() && !Thread.currentThread().isInterrupted()) {
            processNext();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Setting the interrupt flag again keeps the interruption visible after the catch,
                // and the loop then exits.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public void start() {
        // Calling start while already running does nothing.
        if (isRunning()) {
            return;
        }

        setRunning(true);

        // stop clears this reference, so a start after a stop builds a fresh thread.
        if (thread == null) {
            thread = new Thread(this, "UploadOperationManagerThread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }

        setRunning(false);
        if (thread != null) {
            // The interrupt wakes the thread from its sleep so it exits without waiting out the
            // pause; cancelAll then calls run on every queued operation, empties the queue and
            // calls run on the current one.
            thread.interrupt();
            thread = null;
        }
        cancelAll();
    }

    public void addVisit(BCBeaconVisit visit) {
        this.pendingVisits.add(visit);
        // If the checks in queueVisitUpload fail, the visit simply stays pending until a later
        // add, refreshVisits or finished upload queues another operation.
        queueVisitUpload();
    }

    public void addEvent(BCEvent event) {
        this.pendingEvents.add(event);
        queueEventUpload();
    }

    public boolean isTypeAvailable(BCOperationType type) {
        // Only operations still in the queue are checked; one already polled by processNext,
        // including an executing one, no longer counts.
        for (BCOperation operation : this.operations) {
            if (operation != null && operation.getType() == type && !operation.isFinished() && !operation.isCancelled())
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasPendingVisits() {
        // size() on a ConcurrentLinkedQueue walks the whole queue, so this costs time in
        // proportion to the pending count.
        return this.pendingVisits != null && this.pendingVisits.size() > 0;
    }

    public boolean hasPendingEvents() {
        return this.pendingEvents != null && this.pendingEvents.size() > 0;
    }

    public void queueVisitUpload() {
        // Skips queuing when offline, when a live visits operation is already queued, or when no
        // visits are pending.
        if (NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && isTypeAvailable(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) && hasPendingVisits()) {
            PostObjectsRequestOperation operation = PostObjectsRequestOperation.createVisitsOperation();
            this.operations.add(operation);
        }
    }

    public void queueEventUpload() {
        if (NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && isTypeAvailable(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) && hasPendingEvents()) {
            PostObjectsRequestOperation operation = PostObjectsRequestOperation.createEventsOperation();
            this.operations.add(operation);
        }
    }

    private void removeVisits(List<BCBeaconVisit> visits) {
        if (this.pendingVisits != null) {
            this.pendingVisits.removeAll(visits);
        }
    }

    private void removeEvents(List<BCEvent> events) {
        if (this.pendingEvents != null) {
            this.pendingEvents.removeAll(events);
        }
    }

    public void refreshVisits() {
        queueVisitUpload();
    }

    private boolean canRun(BCOperation operation) {
        // The network is checked first, and only visit and event post operations can pass at all.
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            return false;
        }

        if (operation == null) {
            return false;
        }

        // visit upload operation can only run if the pending queue is not empty
        if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            return hasPendingVisits();
        } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            return hasPendingEvents();
        } else {
            // other operation types cannot run here
            return false;
        }
    }

    private void cancelAll() {
        for (BCOperation operation : this.operations) {
            operation.run();
        }
        this.operations.clear();

        if (getCurrentOperation() != null) {
            getCurrentOperation().run();
        }
    }

    /**
     * Processes the next request post operation. Note that a request operation is processed only when
     * all the following conditions are met:
     * <p/>
     * 1. There is network connectivity.
     * 2. There is a pending visit or event to upload.
     * 3. The operation reports that it should start.
     * <p/>
     */
    private void processNext() {
        // poll returns null on an empty queue, so an idle pass simply returns.
        BCOperation operation = this.operations.poll();
        if (operation == null) {
            return;
        }
        setCurrentOperation(operation);

        // An operation not in the READY state is dropped here: it has already left the queue and
        // is neither run nor requeued.
        if (getCurrentOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
            // cancel the operation if it cannot or should not start
            if (!canRun(getCurrentOperation()) || !getCurrentOperation().shouldStart()) {
                getCurrentOperation().run();
            } else {
                getCurrentOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                // deliverResult gets dataProvider, which sizes and fills the batch, and
                // uploadListener, which receives success or failure.
                getCurrentOperation().deliverResult(dataProvider, uploadListener);
            }
        }
    }

    /**
     * - Mark the operation as BC_OPERATION_FINISHED_STATE
     * - When the operation is "post beacon visit", sets the last posted time of the posted visits and stores them,
     * then removes them from the "Pending visits" queue and queues another "post beacon visit" operation.
     * - When the operation is "post event", removes the posted events from the "Pending events" queue and queue another
     * "post event" operation.
     */
    private void onOperationFinished(BCOperation operation, Bundle bundle) {
        // The finished state is set whatever the outcome; on the error path the bundle is null, so
        // nothing below runs and no follow-up upload is queued from here.
        operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);

        // if operation is a post beacon visits request operation
        if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            if (bundle != null) {
                // set the last posted time, store the visits and remove them from the pending queue
                List<BCBeaconVisit> visits = bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                for (BCBeaconVisit visit : visits) {
                    // Each visit is stamped with the current time before the batch is written to
                    // the visit store.
                    visit.setLastPostedAt(new Date());
                }

                ServiceLocator.getInstance().getBeaconVisitStore().updateVisits(visits);

                removeVisits(visits);
                // Queuing the next upload here keeps batches flowing while visits remain pending.
                queueVisitUpload();
            }
        } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            if (bundle != null) {
                // remove pending events from the event queue
                List<BCEvent> events = bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                removeEvents(events);
                queueEventUpload();
            }
        }
    }

    /**
     * The listener object responsible for handling the post operation's success or failure cases.
     */
    private OperationListener uploadListener = new OperationListener() {

        @Override
        public void onOperationProgress(BCOperation operation, Bundle data) {
            // nothing to do here
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION SUCCEEDED for " + operation.getType());

            onOperationFinished(operation, resultBundle);
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION FAILED for " + operation.getType() + " with error "
                    + error.toString() + ".");

            // return the batch taken for this operation to the pending queues, then finish the operation
            if (operation instanceof PostObjectsRequestOperation) {
                // Returned items go to the tail of the pending queues, so order changes: with [c]
                // pending and a failed batch [a, b], the queue becomes [c, a, b].
                Bundle taken = ((PostObjectsRequestOperation) operation).getResult();
                ArrayList<BCBeaconVisit> visits = taken.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                if (visits != null) pendingVisits.addAll(visits);
                ArrayList<BCEvent> events = taken.getParcelableArrayList("ValteNorSDK_EVENTS");
                if (events != null) pendingEvents.addAll(events);
            }
            onOperationFinished(operation, null);
        }
    };

    private OperationBridge dataProvider = new OperationBridge() {
        @Override
        public int getRequestCode(BCOperationType type) {
            if (type == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasPendingVisits()) {
                    // Batch size is the pending count capped at 5 for visits and 10 for events: 12
                    // pending visits give 5, 3 give 3, none gives 0.
                    return Math.min(pendingVisits.size(), 5);
                }
            } else if (type == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasPendingEvents()) {
                    return Math.min(pendingEvents.size(), 10);
                }
            }
            return 0;
        }

        @Override
        public Bundle createBundle(int requestCode, BCOperationType type) {
            Bundle bundle = new Bundle();

            if (type == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                // The bundle is filled only when at least requestCode items are pending, otherwise
                // it comes back empty; a requestCode of 0 stores an empty list.
                if (pendingVisits != null && pendingVisits.size() >= requestCode) {
                    List<BCBeaconVisit> visits = new ArrayList<BCBeaconVisit>();

                    for (int i = 0; i < requestCode; i++) {
                        // Items are polled, so they leave the pending queue as soon as they enter
                        // a batch.
                        BCBeaconVisit v = pendingVisits.poll();

                        // A visit with a blank device UUID gets the identity provider's device
                        // UUID, and the change is made on the visit object itself.
                        if (v != null && Strings.isBlank(v.getDeviceUUID())) {
                            BCLog.Log.e("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                            v.setDeviceUUID(ServiceLocator.getInstance().getIdentityProvider().getDeviceUUID());
                        }

                        visits.add(v);
                    }

                    bundle.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", (ArrayList<? extends Parcelable>) visits);
                }
            } else if (type == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (pendingEvents != null && pendingEvents.size() >= requestCode) {
                    List<BCEvent> events = new ArrayList<BCEvent>();

                    for (int i = 0; i < requestCode; i++) {
                        // Events are added as polled, with no per-item checks.
                        BCEvent p = pendingEvents.poll();

                        events.add(p);
                    }

                    bundle.putParcelableArrayList("ValteNorSDK_EVENTS", (ArrayList<? extends Parcelable>) events);
                }
            }

            return bundle;
        }

        @Override
        public void execute(BCOperation operation) {
            // nothing to do here
        }
    };
}
