package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * The class responsible for a PUT request to the server.
 */
class PutObjectsOperation extends BCOperation {
    /**
     * The task responsible for executing the PUT request on a background worker thread.
     */
    private PutTask task;
    /**
     * Set only by execute; the result callbacks dereference it, so execute must run before the
     * task can report.
     */
    private OperationListener listener;
    private Bundle resultBundle;
    private JSONObject payload;

    /**
     * Get the result bundle, creating an empty one if none is set yet.
     *
     * @return
     * 	The result bundle.
     */
    public Bundle getResultBundle() {
        // Lazily created so onSuccess always hands the listener a non-null bundle, empty when
        // setResultBundle was never called.
        if (this.resultBundle == null) {
            this.resultBundle = new Bundle();
        }
        return this.resultBundle;
    }

    public void setResultBundle(Bundle resultBundle) {
        this.resultBundle = resultBundle;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public PutObjectsOperation() {
    }

    public void execute(OperationListener listener) {
        BCLog.Log.d("BCPutObjectsRequestOperation", "Executing operation " + this.getType());
        this.listener = listener;

        // perform the put request on a background worker thread
        task = new PutTask();
        task.setPath(this.getPath());
        task.setCallback(taskCallback);
        // With no payload the task is never started, so neither listener callback fires for this
        // run.
        if (payload != null) {
            task.setPayload(payload);
            task.executeOnExecutor(OperationThreadPool.EXECUTOR, new Void[0]);
        }
    }

    @Override
    public synchronized void run() {
        if (task != null) {
            task.cancel(true);
        }
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    /**
     * The class implementing the ResultHandler interface to handle the result from the async PUT task
     */
    private ResultHandler taskCallback = new ResultHandler() {
        @Override
        public void onSuccess(String jsonResult) {
            // The server's JSON reply is not parsed here; the listener receives the bundle that
            // was set beforehand, or an empty one.
            Bundle bundle = getResultBundle();
            listener.onOperationSuccess(PutObjectsOperation.this, bundle);
        }

        @Override
        public void onError(BCError error)
        {
            listener.onOperationError(PutObjectsOperation.this, error);
        }
    };
}
