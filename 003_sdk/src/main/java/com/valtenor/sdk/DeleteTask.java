/*
 * Runs one HTTP DELETE on a background AsyncTask and reports the outcome to an OperationCallback.
 * The caller sets path and callback before executing, and the URL is the configured base URL, a
 * slash, then the path. A successful response calls onSuccess(), and a non-successful one produces
 * a BCError with the response status code and message. A thrown exception produces code -1 when
 * there is no response, or otherwise the response's code. A missing client resource is reported
 * with code 0.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteTask extends AsyncTask<Void, Void, Void> {
    private String path;
    private OperationCallback callback;
    /**
     * Created in the constructor from the API config and possibly null, which doInBackground
     * checks before use.
     */
    private ClientResource request;

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getApiConfig().getBaseUrl();
    }

    public DeleteTask() {
        request = ServiceLocator.getInstance().getApiConfig().createClientResource();
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setCallback(OperationCallback callback){
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BCLog.Log.d("BCDeleteOperation", "deleting " + getBaseUrl() + "/" + path);
        // With no client resource the callback gets code 0 and no request is made. The callback
        // runs on the worker thread here, as on every other path.
        if(request == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onError(error);
            return null;
        }

        request.setUrl(getBaseUrl() + "/" + path);

        try {
            request.delete();
            if(request.getResponse().isSuccessful()) {
                callback.onSuccess();

            } else {
                BCError error = new BCError(request.getResponse().getStatusCode(), "An error occured: " + request.getResponse().getStatusMessage());
                callback.onError(error);
            }
        } catch (final Exception e) {
            BCError error;
            // -1 marks an exception with no response at all, so it stays distinct from real HTTP
            // codes.
            if(request.getResponse() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(request.getResponse().getStatusCode(), e.toString());
            }
            callback.onError(error);
        }

        return null;
    }
}
