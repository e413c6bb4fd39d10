/*
 * Sends a JSON body by POST to the operation's path and turns the created object in the reply into
 * a Bundle entry for the OperationListener. The two factories fix the type and path for beacon
 * visits and events. When execute gets an OperationBridge, it obtains pending items from a Bundle
 * the bridge creates and serialises them into the body. Without a bridge, the body must come from
 * setBody beforehand. PostTask performs the request and reports back to responseListener, which
 * chooses one response key by operation type.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostObjectsRequestOperation extends BCOperation {

    private OperationListener callback;
    private PostTask task;
    /**
     * Holds the bridge's Bundle when one was used. On success this same Bundle, with any parsed
     * object added, goes to the callback.
     */
    private Bundle result;
    private JSONObject body;

    public PostObjectsRequestOperation() {
    }

    /**
     * Creates an empty Bundle lazily, so the success path always has one to fill.
     */
    public Bundle getResult() {
        if (result == null) {
            result = new Bundle();
        }
        return this.result;
    }

    public void setResult(Bundle result) {
        this.result = result;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public static PostObjectsRequestOperation createVisitsOperation() {
        PostObjectsRequestOperation op = new PostObjectsRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        op.setPath("beaconvisits");
        return op;
    }

    public static PostObjectsRequestOperation createEventsOperation() {
        PostObjectsRequestOperation op = new PostObjectsRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        op.setPath("events");
        return op;
    }

    /**
     * With a bridge, a request code of 0 or less, or a null Bundle, makes this return without
     * starting a task or calling back. Without a bridge, a body that was never set makes PostTask
     * report a "JSON object is null" error.
     */
    public void execute(final OperationListener callback, final OperationBridge b) {

        BCLog.Log.d("BCPostObjectsRequestOperation", "Executing operation " + this.getType());
        this.callback = callback;

        if (b != null) {

            int requestCode = b.getRequestCode(this.getType());
            if (requestCode <= 0) {
                return;
            }

            this.result = b.createBundle(requestCode, this.getType());
            if (this.result == null) {
                return;
            }

            try {
                if (this.getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<Parcelable> items = this.result.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    // Gson writes the parcelled items as a BCBeaconVisit array. That JSON text is
                    // re-read as an org.json JSONArray and placed under "beaconVisits".
                    JSONArray visits = new JSONArray(GsonProvider.getGson().toJson(items.toArray(), BCBeaconVisit[].class));
                    this.body = new JSONObject().put("beaconVisits", visits);
                } else if (this.getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<Parcelable> items = this.result.getParcelableArrayList("ValteNorSDK_EVENTS");
                    // Events follow the same path as visits, placed under "events".
                    JSONArray events = new JSONArray(GsonProvider.getGson().toJson(items.toArray(), BCEvent[].class));
                    this.body = new JSONObject().put("events", events);
                }
            } catch (JSONException e) {
                // After a JSON failure the body keeps its earlier value, which is null unless
                // setBody was called.
                BCLog.Log.e("BCPostObjectsRequestOperation", e.toString());
            }
        }

        this.task = new PostTask();
        this.task.setUrl(this.getPath());
        this.task.setListener(this.responseListener);
        // The body is the task's single argument. Only the first argument is posted.
        this.task.executeOnExecutor(OperationThreadPool.executor, this.body);
    }

    @Override
    public synchronized void cancel() {
        if (this.task != null) {
            this.task.cancel(true);
        }
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    private ResultListener responseListener = new ResultListener() {
        // Runs on the PostTask worker thread. A parse exception thrown here falls into PostTask's
        // catch block and reaches onError instead.
        @Override
        public void onSuccess(final String jsonResult) {

            Bundle result = PostObjectsRequestOperation.this.getResult();

            // A blank reply still counts as success, and the callback gets the Bundle unchanged.
            if (!Strings.isBlank(jsonResult)) {
                JsonObject jsonObj = new JsonParser().parse(jsonResult).getAsJsonObject();

                // Only the create and move types add an entry. The visit and event types have no
                // branch here, so their success Bundle is the bridge's Bundle as it was.
                if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                    BCTeam object = GsonProvider.getGson().fromJson(jsonObj.get("team"), BCTeam.class);
                    result.putParcelable("ValteNorSDK_TEAM", object);
                } else if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                    BCApp object = GsonProvider.getGson().fromJson(jsonObj.get("app"), BCApp.class);
                    result.putParcelable("ValteNorSDK_APP", object);
                } else if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                    BCSite object = GsonProvider.getGson().fromJson(jsonObj.get("site"), BCSite.class);
                    result.putParcelable("ValteNorSDK_SITE", object);
                } else if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                    BCCategory object = GsonProvider.getGson().fromJson(jsonObj.get("category"), BCCategory.class);
                    result.putParcelable("ValteNorSDK_CATEGORY", object);
                } else if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                    // Both category types read the single "category" field and store it under the
                    // same key.
                    BCCategory object = GsonProvider.getGson().fromJson(jsonObj.get("category"), BCCategory.class);
                    result.putParcelable("ValteNorSDK_CATEGORY", object);
                } else if (PostObjectsRequestOperation.this.getType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                    BCBeacon object = GsonProvider.getGson().fromJson(jsonObj.get("beacon"), BCBeacon.class);
                    result.putParcelable("ValteNorSDK_BEACON", object);
                }
            }
            PostObjectsRequestOperation.this.callback.onOperationSuccess(PostObjectsRequestOperation.this, result);
        }

        @Override
        public void onError(BCError error) {
            // The error comes straight from PostTask, including its 0 and -1 codes for local
            // failures.
            PostObjectsRequestOperation.this.callback.onOperationError(PostObjectsRequestOperation.this, error);
        }
    };
}
