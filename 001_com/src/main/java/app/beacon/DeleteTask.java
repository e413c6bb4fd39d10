/*
 * Sends an HTTP delete for the session base URL plus "/" plus path on an AsyncTask worker thread,
 * and reports through a PaginatorCallback. Call setPath and setListener before executing, since
 * doInBackground reads both. Callbacks run on the worker thread, not the main thread, because no
 * onPostExecute is defined. apiClient is read from the session once, when the task object is
 * built.
 */
package app.beacon;

import android.os.AsyncTask;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

public class DeleteTask extends AsyncTask<Void, Void, Void> {

    public ClientResource apiClient = ServiceLocator.getInstance().getSession().getHeaders();
    public String path;
    public PaginatorCallback listener;

    public void setPath(String path) {
        this.path = path;
    }

    public void setListener(PaginatorCallback listener) {
        this.listener = listener;
    }


    @Override
    public Void doInBackground(Void... params) {
        BCLog.Log.d("BCDeleteOperation", "deleting %s/%s", new Object[]{getBaseUrl(), path});

        // With no client, error code 0 is reported and no request is made.
        if (apiClient == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            listener.onDidFailWithError(error);
            return null;
        }

        apiClient.setUrl(getBaseUrl() + "/" + path);
        try {
            apiClient.delete();
            // A response that is not a success becomes an error carrying the server's status code
            // and message.
            if (apiClient.getResponse().isSuccess()) {
                listener.onDidFinish();
            } else {
                BCError error = new BCError(apiClient.getResponse().getStatusCode(), apiClient.getResponse().getMessage());
                listener.onDidFailWithError(error);
            }
        } catch (Exception e) {
            BCError error;
            // If the exception came before any response, code -1 is used; otherwise the response
            // status is paired with the exception text.
            if (apiClient.getResponse() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(apiClient.getResponse().getStatusCode(), e.toString());
            }
            listener.onDidFailWithError(error);
        }

        return null;
    }

    public final String getBaseUrl() {
        return ServiceLocator.getInstance().getSession().getBaseUrl();
    }
}
