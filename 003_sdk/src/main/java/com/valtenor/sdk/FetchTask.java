/*
 * Runs one HTTP GET on a background AsyncTask and hands the response body to a StringCallback. The
 * caller sets path and callback before executing, and the URL is the configured base URL, a slash,
 * then the path. A successful response with a non-blank body calls onSuccess. A blank body, a
 * non-successful status or a thrown exception calls onError with a BCError: the status code when a
 * response exists, -1 when none does, and 0 when no client resource was created. Both callbacks
 * run on the worker thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class FetchTask extends AsyncTask<Void, Void, Void>{
    private String path;
    private StringCallback callback;
    private ClientResource request;

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getApiConfig().getBaseUrl();
    }

    public FetchTask() {
        request = ServiceLocator.getInstance().getApiConfig().createClientResource();
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setCallback(StringCallback callback){
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BCLog.Log.d("BCGetOperation", "getting " + getBaseUrl() + "/" + path);
        // Without a client resource the request is never sent, and the error uses code 0.
        if(request == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onError(error);
            return null;
        }
        
        request.setUrl(getBaseUrl() + "/" + path);

        try {
            request.get();
            if(request.getResponse().isSuccessful()) {
                String jsonResult = request.getResponseBody();
                // A successful status with a blank body is reported as an error that still carries
                // the success status code, so receivers cannot rely on the code alone to tell the
                // two apart.
                if(!Strings.isBlank(jsonResult)) {
                    callback.onSuccess(jsonResult);
                } else {
                    BCError error = new BCError(request.getResponse().getStatusCode(), "jsonResult is null");
                    callback.onError(error);
                }
                // This early return keeps the success path from falling through to the shared
                // return.
                return null;
            } else {
                BCError error = new BCError(request.getResponse().getStatusCode(), "An error occured: " + request.getResponse().getStatusMessage());
                callback.onError(error);
            }
        } catch (final Exception e) {
            BCError error;
            // -1 separates a failure with no response, such as a network error, from an HTTP
            // status code.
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
