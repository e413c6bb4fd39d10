/*
 * Sends one JSON payload as an HTTP PUT on an AsyncTask worker thread and reports the outcome
 * through a ResultHandler. The caller sets path, callback and payload before executing. The URL is
 * the API environment's base URL, a slash, then the path. Failures reach the callback as a BCError
 * instead of being thrown to the caller.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * The class responsible for executing the PUT operation on a background thread
 */
class PutTask extends AsyncTask<Void, Void, Void> {
    private ClientResource client;
    private String path;
    private ResultHandler callback;
    private JSONObject payload;

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getApiEnvironment().getBaseUrl();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(ResultHandler callback) {
        this.callback = callback;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public PutTask() {
        // The client is looked up once, when the task is built, while the base URL is read again
        // at send time.
        client = ServiceLocator.getInstance().getApiEnvironment().getClientResource();
    }

    protected Void put(Void... unused) {
        // A missing payload or client is reported with code 0 before any request is made.
        if (payload == null) {
            BCError bcError = new BCError(0, "JSON object is null");
            callback.onError(bcError);
            return null;
        }
        BCLog.Log.d("BCPutOperation", "putting " + payload.toString());

        if (client == null) {
            BCError bcError = new BCError(0, "Client Resource is not initialized");
            callback.onError(bcError);
            return null;
        }

        // For example, path "visits" gives the base URL followed by "/visits"; a null path becomes
        // "/null" through string concatenation.
        client.setUrl(getBaseUrl() + "/" + path);

        try {
            client.put(payload);
            if (client.getResponse().isSuccess()) {
                String jsonResult = client.getResponseBody();
                // A successful status with no body still counts as an error, carrying the real
                // status code.
                if (jsonResult != null)
                    callback.onSuccess(jsonResult);
                else {
                    BCError bcError = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                    callback.onError(bcError);
                }
            } else {
                BCError bcError = new BCError(client.getResponse().getStatusCode(),
                        "An error occured: " + client.getResponse().getStatusMessage());
                callback.onError(bcError);
            }
        } catch (Exception exception) {
            BCError bcError = null;
            // -1 stands in for the status code when no response was received; otherwise the
            // response's own code is kept.
            if (client.getResponse() == null) {
                bcError = new BCError(-1, exception.toString());
            } else {
                bcError = new BCError(client.getResponse().getStatusCode(), exception.toString());
            }
            callback.onError(bcError);
        }

        return null;
    }

    /**
     * Runs on the worker thread, so the callback methods run there as well, not on the UI thread.
     */
    protected Void doInBackground(Void... unused) {
        return put(unused);
    }

}
