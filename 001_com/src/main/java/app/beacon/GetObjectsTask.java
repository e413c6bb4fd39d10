/*
 * Fetches one resource from the session's API on an AsyncTask worker thread. doInBackground builds
 * the URL from the session base URL and path, sends a GET through the session's client resource,
 * and reports through callback. Both callback and path must be set before execute.
 */
package app.beacon;

import android.os.AsyncTask;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

/**
 * Runs one HTTP GET of the base URL plus path and hands a non-blank body to onResult; everything
 * else goes to onDidFailWithError.
 */
public class GetObjectsTask extends AsyncTask<Void, Void, Void> {
    public String path;
    public StringResultListener callback;
    /**
     * Read once, when the task is constructed.
     */
    public ClientResource apiClient = ServiceLocator.getInstance().getSession().getHeaders();

    public void setUrl(String path) {
        this.path = path;
    }

    public void setCallback(StringResultListener callback) {
        this.callback = callback;
    }

    public final String getBaseUrl() {
        return ServiceLocator.getInstance().getSession().getBaseUrl();
    }

    @Override
    public Void doInBackground(Void... params) {
        BCLog.Log.d("BCGetOperation", "getting %s/%s", getBaseUrl(), path);
        if (apiClient == null) {
            callback.onDidFailWithError(new BCError(0, "Client Resource is not initialized"));
            return null;
        }

        // Base URL and path are joined with one slash: base api and path beacons/B1 give
        // api/beacons/B1.
        apiClient.setUrl(getBaseUrl() + "/" + path);

        try {
            apiClient.get();
            if (apiClient.getResponse().isSuccess()) {
                String jsonResult = apiClient.getResult();
                if (!BleUtils.isNullOrBlank(jsonResult)) {
                    callback.onResult(jsonResult);
                } else {
                    callback.onDidFailWithError(new BCError(apiClient.getResponse().getStatusCode(), "jsonResult is null"));
                }
            } else {
                callback.onDidFailWithError(new BCError(apiClient.getResponse().getStatusCode(), "An error occured: " + apiClient.getResponse().getMessage()));
            }
        } catch (Exception e) {
            // With no response object, as when the request fails before any reply, the error code
            // is -1.
            if (apiClient.getResponse() == null) {
                callback.onDidFailWithError(new BCError(-1, e.toString()));
            } else {
                callback.onDidFailWithError(new BCError(apiClient.getResponse().getStatusCode(), e.toString()));
            }
        }
        return null;
    }
}
