/*
 * Performs one JSON POST as an AsyncTask to the API base URL plus the configured path, using the
 * shared ClientResource. The result goes to the listener from the background thread. A null
 * argument array, a null body or a missing client each give a status-0 BCError. A non-successful
 * response reports its own code. Unlike PaginatorTask, any non-null reply body counts as success,
 * even an empty one.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

class PostTask extends AsyncTask<JSONObject, Void, Void> {
    private String url;
    private ResultListener listener;
    private JSONObject body;
    /**
     * Fetched when the task is constructed and checked for null before it is used.
     */
    private ClientResource client = ServiceLocator.getInstance().getApiManager().getClientResource();

    public PostTask() {
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getApiManager().getBaseUrl();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        return postBody(params);
    }

    protected Void postBody(JSONObject... params) {
        if (params == null) {
            BCError error = new BCError(0, "params is null");
            listener.onError(error);
            return null;
        }

        // Only the first JSON object passed to execute is sent.
        this.body = params[0];
        if (this.body == null) {
            BCError error = new BCError(0, "JSON object is null");
            listener.onError(error);
            return null;
        }

        BCLog.Log.d("BCPostOperation", "posting " + this.body.toString());

        BCError error;

        // ensure that we have a client resource
        if (this.client == null) {
            error = new BCError(0, "Client Resource is not initialized");
            listener.onError(error);
            return null;
        }

        String baseUrl = getBaseUrl();
        this.client.setUrl(baseUrl + "/" + this.url);

        try {

            this.client.post(this.body);

            if (this.client.getResponse().isSuccessful()) {
                String jsonResult = this.client.getResponseBody();
                // An empty string passes this check and goes to onSuccess.
                if (jsonResult != null) {
                    listener.onSuccess(jsonResult);
                } else {
                    error = new BCError(this.client.getResponse().getStatusCode(), "jsonResult is null");
                    listener.onError(error);
                }
            } else {
                error = new BCError(this.client.getResponse().getStatusCode(), "An error occured: " + this.client.getResponse().getStatusMessage());
                listener.onError(error);
            }

        } catch (Exception e) {
            // An exception with no response yet is reported with code -1; otherwise the response's
            // status code is used.
            if (this.client.getResponse() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(this.client.getResponse().getStatusCode(), e.toString());
            }
            listener.onError(error);
        }

        return null;
    }
}
