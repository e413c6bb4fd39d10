/*
 * Runs one POST for a BCOperation and turns the response into a Bundle for an OperationCallback.
 * execute either builds the body from a batch provider's bundle (beacon visits or events,
 * serialized with Gson) or uses a body set earlier. It then starts a PostJsonTask whose
 * StringResultCallback, jsonCallback, parses the reply by operation type into the bundle and
 * reports success or failure. run cancels the running task and marks the operation cancelled.
 * bundle and body are shared between execute and the callback, and the callback runs on the task's
 * worker thread.
 */
package app.beacon;

import android.os.Bundle;
import android.os.Parcelable;

import com.valtenor.sdk.BCAppInternal;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconVisit;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCEvent;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCTeam;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operation that will POST given objects to the service.
 */
public class PostObjectsOperation extends BCOperation {

    /**
     * Created lazily by getBundle; when execute reads a batch, the batch bundle becomes the one
     * passed to the listener on success.
     */
    public Bundle bundle;
    public PostJsonTask postTask;
    public OperationCallback listener;
    public JSONObject body;

    public static PostObjectsOperation createBeaconVisitsPost() {
        PostObjectsOperation operation = new PostObjectsOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        operation.setEndpoint("beaconvisits");
        return operation;
    }

    public static PostObjectsOperation createEventsPost() {
        PostObjectsOperation operation = new PostObjectsOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        operation.setEndpoint("events");
        return operation;
    }

    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void execute(OperationCallback listener, OperationHandler batchProvider) {
        BCLog.Log.d("BCPostObjectsRequestOperation", "Executing operation %s", getType());
        this.listener = listener;

        // Without a batch provider, the body from setBody is posted as it is.
        if (batchProvider != null) {
            // get the post body data - if there is no post data, there is no work to do

            int code = batchProvider.getOperationCode(getType());
            // A code of 0 or less, or a null bundle below, returns without posting and without
            // calling the listener.
            if (code <= 0) {
                return;
            }

            // see if there are things to process for this operation
            bundle = batchProvider.buildOperationBundle(code, getType());

            // get the formatted data for the POST operation
            if (bundle == null) {
                // no post data - exit out
                return;
            }

            try {
                if (getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    // Gson turns the Parcelable list into a BCBeaconVisit array, which is wrapped
                    // as {"beaconVisits": [...]}; events use the 'events' key in the same way.
                    List<Parcelable> extras = bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    JSONArray dataArray = new JSONArray(GsonProvider.getGson().toJson(extras.toArray(), BCBeaconVisit[].class));
                    body = new JSONObject().put("beaconVisits", dataArray);
                } else if (getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<Parcelable> extras = bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray dataArray = new JSONArray(GsonProvider.getGson().toJson(extras.toArray(), BCEvent[].class));
                    body = new JSONObject().put("events", dataArray);
                }
            } catch (JSONException ex) {
                // A JSONException is only logged; the post still goes ahead with whatever body was
                // set before, and PostJsonTask then reports a null body as a failure.
                BCLog.Log.e("BCPostObjectsRequestOperation", ex.toString());
            }
        }

        postTask = new PostJsonTask();
        postTask.setPath(getEndpoint());
        postTask.setCallback(jsonCallback);
        postTask.executeOnExecutor(ThreadPools.executor, body);
    }

    @Override
    public synchronized void run() {
        if (postTask != null)
            postTask.cancel(true);
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    public StringResultCallback jsonCallback = new StringResultCallback() {
        @Override
        public void onResult(String json) {
            // For the two batch post types no branch below matches, so the listener gets the batch
            // bundle back unchanged.
            Bundle extras = getBundle();

            if (!BleUtils.isNullOrBlank(json)) {
                // A malformed body makes the parser throw; because PostJsonTask calls onResult
                // inside its try, that becomes an onDidFailWithError call.
                JsonElement element = new JsonParser().parse(json);
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                        BCTeam team = GsonProvider.getGson().fromJson(object.get("team"), BCTeam.class);
                        extras.putParcelable("ValteNorSDK_TEAM", team);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                        BCAppInternal app = GsonProvider.getGson().fromJson(object.get("app"), BCAppInternal.class);
                        extras.putParcelable("ValteNorSDK_APP", app);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                        BCSiteInternal site = GsonProvider.getGson().fromJson(object.get("site"), BCSiteInternal.class);
                        extras.putParcelable("ValteNorSDK_SITE", site);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                        BCCategory category = GsonProvider.getGson().fromJson(object.get("category"), BCCategory.class);
                        extras.putParcelable("ValteNorSDK_CATEGORY", category);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                        // The plural type reads the same 'category' key and stores a single
                        // BCCategory under the same bundle key.
                        BCCategory category = GsonProvider.getGson().fromJson(object.get("category"), BCCategory.class);
                        extras.putParcelable("ValteNorSDK_CATEGORY", category);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                        BCBeaconInternal beacon = GsonProvider.getGson().fromJson(object.get("beacon"), BCBeaconInternal.class);
                        // The beacon's Bluetooth address and proximity UUID are upper-cased before
                        // it goes into the bundle; a missing 'beacon' member yields null, which is
                        // stored as it is.
                        if (beacon != null) {
                            ((BCBeaconApi) beacon).setBluetoothAddressUpperCase();
                            ((BCBeaconApi) beacon).setProximityUUIDStringUpperCase();
                        }
                        extras.putParcelable("ValteNorSDK_BEACON", beacon);
                    } else if (getType() == BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                        // The raw response text is passed on instead of a parsed object.
                        extras.putString("ValteNorSDK_START_PURRING", json);
                    }
                }
            }

            // Success is reported even when the body is blank or not a JSON object, with the
            // bundle unchanged.
            listener.onOperationSuccess(PostObjectsOperation.this, extras);
        }

        @Override
        public void onDidFailWithError(BCError error) {
            listener.onOperationFailed(PostObjectsOperation.this, error);
        }
    };
}
