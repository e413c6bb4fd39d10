package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all upload operations. Creates {@link com.valtenor.sdk.BCPostObjectsRequestOperation}s. Uploaded data to the
 * ValteNor platform is managed by a queue that asynchronously posts data.
 * <p/>
 * <p/>
 * Posts {@link com.valtenor.sdk.BCMarker}s and {@link com.valtenor.sdk.BCBeaconVisit}s to the ValteNor platform.
 * <p/>
 * The maximum number of {@link com.valtenor.sdk.BCBeaconVisit}s or {@link com.valtenor.sdk.BCMarker}s per
 * {@link com.valtenor.sdk.BCPostObjectsRequestOperation} is determined by
 * {@link com.valtenor.sdk.BCUploadOperationManager#BC_BEACON_VISITS_PER_POST_LIMIT}.
 *
 * @see com.valtenor.sdk.BCOperation
 */
class BCUploadOperationManager implements Runnable {

  // ValteNor Capabilities
  public static final int BC_BEACON_VISITS_PER_POST_LIMIT    = 5;
  public static final int BC_MARKERS_PER_POST_LIMIT          = 10;

  /**
   * Lazily builds one shared Gson that skips BCHandler types and uses the shared date serializer
   * and deserializer; the null check is not synchronized, so two threads may each build one.
   */
  private static Gson getGson() {
    if (gson == null) {
      HashSet<Class<? extends BCHandler>> set = new HashSet<Class<? extends BCHandler>>();
      set.add(BCHandler.class);
      ExclusionStrategy strategy = new ExclusionUtils(set);

      // Registering both adapters for Date keeps dates symmetric between posting and any later
      // parsing with the same instance.
      gson = new GsonBuilder().setExclusionStrategies(strategy).registerTypeAdapter(
          Date.class, SerializationUtils.dateSerializer).registerTypeAdapter(Date.class,
          SerializationUtils.dateDeserializer).create();
    }

    return gson;
  }


  private volatile BCOperation currentOperation;

  private Queue<BCOperation> operationQueue;

  private Queue<BCBeaconVisit> beaconVisitQueue;

  private Queue<BCMarker> markerQueue;

  private static Thread uploadThread;

  private volatile boolean processing;

  private static Gson gson;

  /**
   * Returns if the queue is currently being processed.
   *
   * @return true if the queue is being processed.
   */
  private synchronized boolean isProcessing() {
    return processing;
  }

  /**
   * Returns the current operation that is being processed by the queue.
   *
   * @return the current operation being processed.
   */
  private synchronized BCOperation getCurrentOperation() {
    return currentOperation;
  }

  /**
   * Sets the current operation being processed.
   *
   * @param currentOperation operation to set as the current operation.
   */
  private synchronized void setCurrentOperation(BCOperation currentOperation) {
    this.currentOperation = currentOperation;
  }

  /**
   * Starts the processing operation queue.
   */
  public synchronized void startProcessingOperationQueue() {
    // Guarded by the processing flag so a second start neither registers the receiver twice nor
    // spawns a second upload thread.
    if (!processing) {
      Context context =
          (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
      if (context != null) {
        // Without a context no connectivity receiver is registered, so queued items are only
        // picked up by later post calls.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      }

      uploadThread = new Thread(this, "UploadOperationManagerThread");
      uploadThread.setPriority(Thread.MIN_PRIORITY);
      uploadThread.start();

      // Set after the thread starts, but run() reads it through the synchronized getter, which
      // blocks until this method returns, so the loop sees true.
      processing = true;
    }
  }

  /**
   * Stops the processing of the operation queue, if it is being processed.
   */
  public synchronized void stopProcessingOperationQueue() {
    // Unregistering only happens when processing, which pairs it with the registration in start
    // and avoids unregistering a receiver never registered.
    if (processing) {
      Context context =
          (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
      if (context != null) {
        context.unregisterReceiver(connectivityReceiver);
      }

      // Interrupting ends the loop at its next interrupt check or during its sleep.
      uploadThread.interrupt();
      uploadThread = null;

      processing = false;
    }
  }

  /**
   * Cancels all operations currently in the queue and clears out the queue.
   */
  public synchronized void cancelAllOperations() {
    // Cancels each queued operation before clearing; an operation already polled as current is no
    // longer in the queue and is not cancelled here.
    for (BCOperation request : operationQueue) {
      request.cancel(true);
    }

    operationQueue.clear();
  }

  /**
   * Execute an object of type {@link com.valtenor.sdk.BCBeaconVisit} against the ValteNor Platform.
   *
   * @param newBeaconVisit new beacon visit to post to the ValteNor platform.
   * @see com.valtenor.sdk.BCBeaconVisit
   */
  public synchronized void postBeaconVisit(BCBeaconVisit newBeaconVisit) {
    beaconVisitQueue.add(newBeaconVisit);
    // Queuing is attempted right away, but it does nothing while a beacon-visit post is already
    // queued, so the visit waits in its own queue until later.
    queueNextBeaconVisitRequestOperation();
  }

  /**
   * Execute an object of type {@link com.valtenor.sdk.BCMarker} against the ValteNor platform.
   *
   * @param newMarker new marker to post to the ValteNor platform.
   * @see com.valtenor.sdk.BCMarker
   */
  public synchronized void postMarker(BCMarker newMarker) {
    markerQueue.add(newMarker);
    queueNextMarkerRequestOperation();
  }

  /**
   * Checks whether a network connection is available.
   *
   * @return is true when a network connection is available.
   */

  public synchronized boolean isNetworkReachable() {
    Context context =
        (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
    if (context != null) {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks for a specific {@link BCOperation.BCOperationType} within the queue.
   *
   * @param operationType operation type of object.
   * @return true when there is at least one {@link BCOperation.BCOperationType} of operationType in the queue.
   */
  public boolean shouldAddOperationForOperationType(BCOperation.BCOperationType operationType) {
    // Despite the name, a true result means an operation of this type is already queued, and
    // callers then skip adding another.
    for (BCOperation currentOperation : operationQueue) {
      if (currentOperation == null) {
        continue;
      }

      if (currentOperation.getOperationType() == operationType) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns if there is at least one {@link com.valtenor.sdk.BCBeaconVisit} in the queue.
   *
   * @return true if there is at least one {@link com.valtenor.sdk.BCBeaconVisit}
   */
  public synchronized boolean hasBeaconVisitToPost() {
    return (beaconVisitQueue != null && beaconVisitQueue.size() > 0);
  }

  /**
   * Returns if there is at least one {@link com.valtenor.sdk.BCMarker} in the queue.
   *
   * @return true if there is at least one {@link com.valtenor.sdk.BCMarker}
   */
  public synchronized boolean hasMarkerToPost() {
    return (markerQueue != null && markerQueue.size() > 0);
  }

  /**
   * Gets the next {@link BCOperation} and associated
   * {@link com.valtenor.sdk.BCBeaconVisit}s, and places them
   * into the {@link BCPostObjectsRequestOperation}. The max number of {@link com.valtenor.sdk.BCBeaconVisit}s set by
   * {@link com.valtenor.sdk.BCUploadOperationManager#BC_BEACON_VISITS_PER_POST_LIMIT} is prepared and added to the
   * operation queue.
   *
   * @see BCOperation
   * @see com.valtenor.sdk.BCBeaconVisit
   */
  public void queueNextBeaconVisitRequestOperation() {
    // At most one beacon-visit post sits in the operation queue at a time; nothing is built when
    // offline or when no visits are waiting.
    if (!isNetworkReachable() ||
        shouldAddOperationForOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) ||
        !hasBeaconVisitToPost()) {
      return;
    }

    BCPostObjectsRequestOperation postObjectsRequestOperation =
        BCPostObjectsRequestOperation.operationForPostingBeaconVisits();

    // Extract beacons from the beaconVisitQueue and put them in a list.
    ArrayList<BCBeaconVisit> beaconVisits = new ArrayList<BCBeaconVisit>();
    // Takes up to 5 visits per post; for example, 12 waiting visits yield one post of 5 now,
    // leaving 7 queued.
    for (int i = 0; i < BC_BEACON_VISITS_PER_POST_LIMIT; i++) {
      BCBeaconVisit beaconVisit = beaconVisitQueue.poll();
      if (beaconVisit != null) {
        beaconVisits.add(beaconVisit);
      } else {
        break;
      }
    }

    // put all objects into the request body.
    if (beaconVisits.size() > 0) {
      try {
        // The visits are already removed from their queue, so if the JSON step fails they are
        // logged and dropped, not re-queued.
        JSONArray beaconVisitArray =
            new JSONArray(getGson().toJson(beaconVisits.toArray(), BCBeaconVisit[].class));
        JSONObject jsonObject = new JSONObject().put("beaconVisit", beaconVisitArray);
        postObjectsRequestOperation.setJsonObject(jsonObject);
        operationQueue.add(postObjectsRequestOperation);
      } catch (JSONException ex) {
        Log.e("BCUploadOperationManager", ex.toString());
      }

    }

  }

  /**
   * Gets the next {@link BCOperation} and associated
   * {@link com.valtenor.sdk.BCMarker}s, and places them
   * into the {@link com.valtenor.sdk.BCPostObjectsRequestOperation}. The max number of
   * {@link com.valtenor.sdk.BCMarker}s set by
   * {@link com.valtenor.sdk.BCUploadOperationManager#BC_BEACON_VISITS_PER_POST_LIMIT} is prepared and added to the
   * operation queue.
   *
   * @see BCOperation
   * @see com.valtenor.sdk.BCMarker
   */
  public void queueNextMarkerRequestOperation() {
    // Same one-queued-post rule as beacon visits, applied to markers.
    if (!isNetworkReachable() ||
        shouldAddOperationForOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) ||
        !hasMarkerToPost()) {
      return;
    }

    BCPostObjectsRequestOperation postObjectsRequestOperation =
        BCPostObjectsRequestOperation.operationForPostingMarkers();

    // Extract markers from the markerQueue and put them in a list.
    ArrayList<BCMarker> markers = new ArrayList<BCMarker>();
    // The batch size is BC_BEACON_VISITS_PER_POST_LIMIT (5), not BC_MARKERS_PER_POST_LIMIT (10),
    // so at most 5 markers go in each post.
    for (int i = 0; i < BC_BEACON_VISITS_PER_POST_LIMIT; i++) {
      BCMarker marker = markerQueue.poll();
      if (marker != null) {
        markers.add(marker);
      } else {
        break;
      }
    }

    // put all objects into the request body.
    if (markers.size() > 0) {

      try {
        // Markers polled above are lost if serialization or the put throws a JSONException.
        JSONArray markerArray =
            new JSONArray(getGson().toJson(markers.toArray(), BCMarker[].class));
        JSONObject jsonObject = new JSONObject().put("marker", markerArray);
        postObjectsRequestOperation.setJsonObject(jsonObject);
        operationQueue.add(postObjectsRequestOperation);
      } catch (JSONException ex) {
        Log.e("BCUploadOperationManager", ex.toString());
      }

    }
  }

  /**
   * Returns whether or not a {@link BCOperation} should start.
   *
   * @param operation operation determined to start or not.
   * @return true when the network is reachable and the {@link BCOperation} posts
   * {@link com.valtenor.sdk.BCBeaconVisit}s or {@link com.valtenor.sdk.BCMarker}s and the respective queue has at
   * least one member.
   */
  public boolean operationShouldStart(BCOperation operation) {

    // Checked when an operation asks to start, as well as when it was queued, because the network
    // may drop in between.
    if (!isNetworkReachable()) {
      return false;
    }

    if (operation == null) {
      return false;
    }

    // Only the two post types can start, and only while their source queue still has items; any
    // other type returns false.
    if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
      return hasBeaconVisitToPost();
    } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {
      return hasMarkerToPost();
    }

    return false;
  }

  public void operationDidCancel(BCOperation operation) {
    Log.d("BCUploadOperationManager", "Canceled request operation.");
  }

  public void operationDidFinish(BCOperation operation) {
    Log.d("BCUploadOperationManager", "Finished request operation.");
  }

  /**
   * On each connectivity change that leaves the network reachable, queues one pending post of each
   * kind if items are waiting.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isNetworkReachable()) {
        queueNextBeaconVisitRequestOperation();
        queueNextMarkerRequestOperation();
      }
    }
  };

  /**
   * Creates the manager with empty operation, beacon visit and marker queues.
   */
  public BCUploadOperationManager() {
    operationQueue = new ConcurrentLinkedQueue<BCOperation>();
    beaconVisitQueue = new ConcurrentLinkedQueue<BCBeaconVisit>();
    markerQueue = new ConcurrentLinkedQueue<BCMarker>();

    processing = false;
  }

  /**
   * Background loop that runs the operations that are posting data to the ValteNor platform.
   */
  @Override
  public void run() {
    // Both the processing flag and the interrupt status end the loop, so stop works whether it
    // clears the flag or interrupts first.
    while (isProcessing() && !Thread.currentThread().isInterrupted()) {
      // start a request operation if we have one.
      setCurrentOperation(operationQueue.poll());
      if (getCurrentOperation() != null) {
        // Operations not in the ready state are polled and dropped without being run or cancelled.
        if (getCurrentOperation().getOperationState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
          if (getCurrentOperation().operationShouldStart()) {
            getCurrentOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
            getCurrentOperation().execute();
          } else {
            // A ready operation that should not start is cancelled, not put back, so it is gone
            // from the queue.
            getCurrentOperation().cancel(true);
          }
        }
      }

      try {
        // The 100 ms pause keeps the loop from spinning while the queue is empty.
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        // Restores the interrupt flag cleared by the exception before leaving the loop.
        Thread.currentThread().interrupt();
        break;
      }
    }
  }
}
