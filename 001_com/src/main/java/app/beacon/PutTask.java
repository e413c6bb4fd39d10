/*
 * Sends one PUT request from a background thread and reports the outcome to a
 * StringResultListener. The constructor takes its ClientResource from the session held by
 * ServiceLocator. setPath, setListener and setBody must be called before the task runs, because
 * doInBackground reads them. doInBackground joins the session base URL with the path, issues the
 * put and turns the client's stored response into listener calls: onResult for a successful
 * response with a body, onDidFailWithError otherwise.
 */
package app.beacon;

import android.os.AsyncTask;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This task make a PUT request with a JSON string.
 */
public class PutTask extends AsyncTask<Void, Void, Void>
{
    public StringResultListener listener;
    public String path;
    public JSONObject body;
    public ClientResource client;

    public PutTask()
    {
        ServiceLocator loc = ServiceLocator.getInstance();
        ApiSession sess = loc.getSession();
        this.client = sess.getHeaders();
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setListener(StringResultListener listener)
    {
        this.listener = listener;
    }

    public void setBody(JSONObject body)
    {
        this.body = body;
    }

    @Override
    public Void doInBackground(Void... params)
    {
        if (this.body != null)
        {
            BCLog.Log.d("BCPutOperation", "putting %s", this.body);
        }
        else
        {
            BCError error = new BCError(0, "JSON object is null");
            listener.onDidFailWithError(error);
            return null;
        }

        if (this.client == null)
        {
            BCError error = new BCError(0, "Client Resource is not initialized");
            listener.onDidFailWithError(error);
            return null;
        }

        // Invoking request
        this.client.setUrl(getBaseUrl() + "/" + path);
        try
        {
            this.client.put(this.body);
            if (this.client.getResponse().isSuccess())
            {
                String jsonResult = this.client.getResult();
                if (jsonResult != null)
                {
                    listener.onResult(jsonResult);
                }
                else
                {
                    BCError error = new BCError(this.client.getResponse().getStatusCode(), "jsonResult is null");
                    listener.onDidFailWithError(error);
                }
            }
            else
            {
                BCError error = new BCError(this.client.getResponse().getStatusCode(), this.client.getResponse().getMessage());
                // For 400 and 422 the client has kept the error body; its message field, plus
                // validationErrors when present, replaces the HTTP message. A body with message
                // Invalid and validationErrors [name] gives the error Invalid [name].
                if (error.getStatusCode() == 400 || error.getStatusCode() == 422)
                {
                    String jsonResult = this.client.getResult();
                    if (jsonResult != null)
                    {
                        Map map = GsonProvider.getGson().fromJson(jsonResult, HashMap.class);
                        if (map != null)
                        {
                            String message = (String) map.get("message");
                            if (map.containsKey("validationErrors"))
                            {
                                message += " ";
                                message += map.get("validationErrors").toString();
                            }
                            error.setMessage(message);
                        }
                    }
                }

                listener.onDidFailWithError(error);
            }
        }
        catch (Exception e)
        {
            // put catches its own network failures, so this catches exceptions raised afterwards,
            // such as from parsing the error body or from the listener's own onResult.
            BCError error;
            if (this.client.getResponse() == null)
            {
                error = new BCError(-1, e.toString());
            }
            else
            {
                error = new BCError(this.client.getResponse().getStatusCode(), e.toString());
            }
            listener.onDidFailWithError(error);
        }
        return null;
    }


    public final String getBaseUrl()
    {
        ServiceLocator loc = ServiceLocator.getInstance();
        ApiSession sess = loc.getSession();
        return sess.getBaseUrl();
    }
}
