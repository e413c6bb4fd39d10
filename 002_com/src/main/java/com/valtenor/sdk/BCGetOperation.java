/*
 * Performs the HTTP GET for one resource on an AsyncTask worker thread and reports the outcome
 * only as messages to the handler set through setOperationHandler. doInBackground delegates to
 * fetchResource, which joins the base URL and path, requests JSON and maps the response status to
 * either a success message or an error built by sendError.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

/**
 * Runs one GET off the main thread and reports back only through messages: 29 with
 * "ValteNorSDK_JSON_DATA" on success, 28 with "ValteNorSDK_ERROR" on failure.
 */
class BCGetOperation extends AsyncTask<String, Void, Void> {
    /**
     * Taken from the shared object manager when the task is constructed, not when it runs.
     */
    private ClientResource clientResource = BCInstanceProvider.getInstance().getSharedObjectManager().getClientResource();

    private Handler operationHandler;

    public void setOperationHandler(Handler value) {
        operationHandler = value;
    }

    // CONSTRUCTOR
    public BCGetOperation() {
        super();
    }

    /**
     * params[0] is the base URL and params[1] the resource path, joined with one slash: base "B"
     * and path "sites/42" give "B/sites/42". Always returns null.
     */
    private Void fetchResource(String... params){
        if (clientResource != null) {
            clientResource.setReference(new StringBuilder().append(params[0]).append("/").append(params[1]).toString());
        }

       // If clientResource is null, the get throws and this catch reports it as an error message
       // like any other request failure.
       try {
           clientResource.get(MediaType.APPLICATION_JSON);
       } catch (Exception e) {
           sendError(e.toString(), this.operationHandler);
           return null;
       }

        if (clientResource.getStatus().isSuccess()) {
            try {
                JsonRepresentation jsonRepresentation = new JsonRepresentation(clientResource.getResponseEntity());
                try {
                    // A cancelled task sends nothing for a successful response, but the error
                    // paths below do not check cancellation.
                    if (!isCancelled()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ValteNorSDK_JSON_DATA", jsonRepresentation.getJsonObject().toString());

                        Message message = Message.obtain(operationHandler, 29);
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                } catch (JSONException exc) {
                    sendError(exc.toString(), this.operationHandler);
                }
            } catch (IOException exc) {
                sendError(exc.toString(), this.operationHandler);
            }
        } else if (clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
            sendError("Access unauthorized by the server, check your credentials", this.operationHandler);
        } else if (clientResource.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
            sendError("Remote object not found", this.operationHandler);
        } else {
            sendError(new StringBuilder().append("An unexpected status was returned: ").append(clientResource.getStatus()).toString(), this.operationHandler);

        }
        return null;

    }

    private static void sendError(String errorMessage, Handler operationHandler) {
        Bundle bundle = new Bundle();
        bundle.putString("ValteNorSDK_ERROR", errorMessage);
        Message message = Message.obtain(operationHandler, 28);
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    protected Void doInBackground(String... params) {
        return fetchResource(params);
    }

}
