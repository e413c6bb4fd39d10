/*
 * Runs one beacon API write as an operation. execute builds a PutTask for the operation's endpoint
 * and optional JSON body, then starts it on the shared executor. The task reports back through
 * responseHandler, which tags the extras bundle with the operation type and, for beacon updates,
 * adds the decoded beacon. The handler then passes the bundle to the callback that execute stored.
 * PutTask calls the handler from its background method, so the callback runs off the main thread.
 */
package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class BeaconOperation extends BCOperation
{
    public PutTask task;
    public Bundle extras;
    public JSONObject body;
    public OperationCallback callback;


    /**
     * Creates the bundle lazily, so the handler always has a bundle to fill even if setExtras was
     * never called. A bundle given to setExtras is added to, not replaced.
     */
    public Bundle getExtras()
    {
        if (this.extras == null)
        {
            this.extras = new Bundle();
        }
        return this.extras;
    }


    public StringResultListener responseHandler = new StringResultListener()
    {
        @Override
        public void onResult(String result)
        {
            Bundle extras = getExtras();
            extras.putSerializable("ValteNorSDK_OPERATION_TYPE", BeaconOperation.this.getType());
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(result);
            // Only a JSON object response to a beacon update yields a beacon; any other shape or
            // operation type still reaches onOperationSuccess with just the type entry.
            if (json.isJsonObject())
            {
                JsonObject elem = json.getAsJsonObject();
                if (BeaconOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON)
                {
                    BCBeaconInternal beacon = GsonProvider.getGson().fromJson(elem.get("beacon"), BCBeaconInternal.class);
                    beacon.syncBeaconFromApi();
                    extras.putParcelable("ValteNorSDK_BEACON", beacon);
                }
            }
            getCallback(BeaconOperation.this).onOperationSuccess(BeaconOperation.this, extras);
        }


        @Override
        public void onDidFailWithError(BCError error)
        {
            getCallback(BeaconOperation.this).onOperationFailed(BeaconOperation.this, error);
        }
    };



    public void setExtras(Bundle extras)
    {
        this.extras = extras;
    }


    /**
     * Sets the JSON body of the request.
     *
     * @param body the JSON body
     */
    public void setBody(JSONObject body)
    {
        this.body = body;
    }

    @Override
    public void run()
    {
        // run cancels rather than starts work: under this object's lock it stops any task started
        // by execute and marks the operation cancelled.
        synchronized ((Object)this)
        {
            if (task != null)
            {
                task.cancel(true);
            }
            setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
        }
    }

    public void execute(OperationCallback callback)
    {
        BCLog.Log.d("BCPutObjectsRequestOperation", "Executing operation %s", getType());
        this.callback = callback;
        this.task = new PutTask();
        this.task.setPath(getEndpoint());
        this.task.setListener(responseHandler);
        // Without a body PutTask fails straight away with a JSON object is null error instead of
        // sending a request.
        if (body != null)
        {
            this.task.setBody(body);
        }

        task.executeOnExecutor(ThreadPools.executor);
    }

    public static OperationCallback getCallback(BeaconOperation instance)
    {
        return instance.callback;
    }
}
