/*
 * POSTs one JSON object to a path under the session's base URL on an AsyncTask worker thread and
 * reports the response body or a BCError to a StringResultCallback. The caller sets the path and
 * callback and executes the task with the body. Each early exit and each failure is reported to
 * the callback, and all callbacks run on the worker thread.
 */
package app.beacon;

import android.os.AsyncTask;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

import org.json.JSONObject;

public class PostJsonTask extends AsyncTask<JSONObject, Void, Void> {
    public String path;
    public StringResultCallback callback;
    /**
     * Read from the session at construction; if it is null, the task fails with code 0 before any
     * request is made.
     */
    public ClientResource client = ServiceLocator.getInstance().getSession().getHeaders();
    public JSONObject body;

    public PostJsonTask() {
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(StringResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public Void doInBackground(JSONObject... params) {
        if (params == null) {
            BCError error = new BCError(0, "params is null");
            callback.onDidFailWithError(error);
            return null;
        }

        body = params[0];

        if (body == null) {
            BCError error = new BCError(0, "JSON object is null");
            callback.onDidFailWithError(error);
            return null;
        }

        BCLog.Log.d("BCPostOperation", "posting %s", body);

        if(client == null){
            BCError error = new BCError(0, "Client Resource is not initialized");
            this.callback.onDidFailWithError(error);

            return null;
        }

        this.client.setUrl(getBaseUrl() + '/' + path);


        try {
            client.post(body);
            if (client.getResponse().isSuccess()) {
                String result = client.getResult();
                // Only a null body counts as a failure; an empty string is passed to onResult.
                if (result != null)
                    callback.onResult(result);
                else {
                    BCError error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                    callback.onDidFailWithError(error);
                }
            } else {
                BCError error = new BCError(client.getResponse().getStatusCode(), client.getResponse().getMessage());
                callback.onDidFailWithError(error);
            }
        }
        catch (Exception e){
            // The callback's own onResult runs inside this try, so an exception it throws is also
            // caught here and reported to onDidFailWithError.
            BCError error;
            if(client.getResponse() == null)
                error = new BCError(-1, e.toString());
            else
                error = new BCError(client.getResponse().getStatusCode(), e.toString());
            callback.onDidFailWithError(error);
        }

        return null;
    }

    public final String getBaseUrl() {
        return ServiceLocator.getInstance().getSession().getBaseUrl();
    }
}
