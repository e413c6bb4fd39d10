/*
 * Fetches one page of JSON from a REST endpoint on an Android background thread and reports the
 * outcome to a Handler. Before execute, the caller sets the base URL, a resource pattern with page
 * and perPage placeholders, the pagination and the handler, and passes the page number as the
 * first argument. fetchPage fills the placeholders, drops zero-valued parameters, issues a GET
 * through the shared client resource, and posts either message 30 with the JSON text or message 28
 * with an error string.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.common.base.Strings;

import java.io.IOException;

import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

class RLPaginator extends AsyncTask<Integer, Void, Void>
{
    private ClientResource clientResource;
    private BCPagination pagination;
    private String baseUrl;
    private String resourcePattern;
    private Handler paginatorHandler;

    public void setPagination(BCPagination pagination)
    {
        this.pagination = pagination;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setResourcePattern(String resourcePattern)
    {
        this.resourcePattern = resourcePattern;
    }

    public Handler getPaginatorHandler()
    {
        return this.paginatorHandler;
    }

    public RLPaginator()
    {
        // The client resource is taken from the shared object manager, and each fetch overwrites
        // its reference.
        this.clientResource = BCInstanceProvider.getInstance().getSharedObjectManager().getClientResource();
        this.pagination = new BCPagination();
    }

    public void setPaginatorHandler(Handler handler)
    {
        this.paginatorHandler = handler;
    }

    private Void fetchPage(Integer... params)
    {
        if (clientResource != null)
        {
            // Only the first execute argument is read, so params must hold at least one value.
            int page = params[0].intValue();
            String resource = this.resourcePattern;
            if (!Strings.isNullOrEmpty(resource))
            {
                // With the pattern "items?page=:currentPage&perPage=:perPage", page 2 and perPage
                // 20, this gives "items?page=2&perPage=20".
                resource = resource.replace("page=:currentPage", "page=" + page)
                        .replace("perPage=:perPage", "perPage=" + this.pagination.getPerPage());
            }

            // A zero page or page size means the parameter is left out of the query
            if (page == 0)
            {
                // The leading-ampersand form is tried first, then the trailing one, then the bare
                // one. So "items?page=0&perPage=20" becomes "items?perPage=20", without a stray
                // ampersand.
                resource = resource.replace("&page=" + page, "")
                        .replace("page=" + page + "&", "")
                        .replace("page=" + page, "");
            }
            if (this.pagination.getPerPage() == 0)
            {
                resource = resource.replace("&perPage=" + this.pagination.getPerPage(), "")
                        .replace("perPage=" + this.pagination.getPerPage() + "&", "")
                        .replace("perPage=" + this.pagination.getPerPage(), "");
            }

            // The final URL is the base URL, a slash, then the filled resource, with no check for
            // duplicate slashes.
            this.clientResource.setReference(this.baseUrl + "/" + resource);
        }

        try
        {
            this.clientResource.get(MediaType.APPLICATION_JSON);
        }
        catch (Exception e)
        {
            sendError(e.toString());
            return null;
        }

        if (this.clientResource.getStatus().isSuccess())
        {
            try
            {
                JsonRepresentation jsonResponse = new JsonRepresentation(this.clientResource.getResponseEntity());
                try
                {
                    // A cancelled task still performs the request, but it posts no data message.
                    if (!isCancelled())
                    {
                        final Bundle data = new Bundle();
                        data.putString("ValteNorSDK_JSON_DATA", jsonResponse.getJsonObject().toString());
                        // Success goes to the handler as code 30, with the JSON text under the key
                        // set above.
                        final Message message = Message.obtain(this.paginatorHandler, 30);
                        message.setData(data);
                        message.sendToTarget();
                    }

                }
                catch (JSONException e)
                {
                    sendError(e.toString());
                }
            }
            catch (IOException e)
            {
                sendError(e.toString());
            }
        }
        else if (this.clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))
        {
            sendError("Access unauthorized by the server, check your credentials");
        }
        else if (this.clientResource.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
        {
            sendError("Remote object not found");
        }
        else
        {
            sendError("An unexpected status was returned: " + this.clientResource.getStatus());
        }

        return null;
    }

    /**
     * Error messages are posted even after cancellation, unlike the data message.
     */
    private void sendError(String message)
    {
        final Bundle data = new Bundle();
        data.putString("ValteNorSDK_ERROR", message);
        final Message result = Message.obtain(this.paginatorHandler, 28);
        result.setData(data);
        result.sendToTarget();
    }

    @Override
    protected Void doInBackground(Integer[] params)
    {
        // The result is always null, so callers get results only through paginatorHandler and not
        // through onPostExecute.
        return fetchPage(params);
    }
}
