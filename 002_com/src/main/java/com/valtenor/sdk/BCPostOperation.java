/*
 * Posts one JSON body on a background AsyncTask through a Restlet ClientResource and reports the
 * outcome to a Handler: message 29 on a success status, or 28 with an error text in the bundle for
 * a thrown exception or any other status.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

/**
 * Not part of the public API.
 */
class BCPostOperation extends AsyncTask<String, Void, Void> {
    private ClientResource clientResource;

    private Handler operationHandler;
    public void setOperationHandler(Handler value) { operationHandler = value; }

    private JSONObject jsonObject;
    public void setJSONObject(JSONObject object) { jsonObject = object; }

    public BCPostOperation() {
        clientResource = BCInstanceProvider.getInstance().getSharedObjectManager().getClientResource();
    }

    private Void postRequest(String... apiCall) {

        // Sets the target to base + "/" + path, so {"B", "markers"} gives B/markers; with no
        // client resource the post below throws, and the exception is reported as message 28.
        if (clientResource != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(apiCall[0])
            .append("/")
            .append(apiCall[1]);

            clientResource.setReference(sb.toString());
        }

        JsonRepresentation jsonRep;
        try {
            jsonRep = new JsonRepresentation(jsonObject);
            clientResource.post(jsonRep, MediaType.APPLICATION_JSON);
        } catch (Exception ex) {
            sendError(ex.toString(), operationHandler);

            return null;
        }

        if (clientResource.getStatus().isSuccess()) {
            // Success is reported only if the task was not cancelled, but error messages are sent
            // either way.
            if (!isCancelled()) {
                // 29: the post succeeded
                Message m = Message.obtain(operationHandler, 29);
                m.sendToTarget();
            }
        } else if (clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
            sendError("Access unauthorized by the server, check your credentials", operationHandler);
        } else if (clientResource.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
            sendError("Remote object not found", operationHandler);
        } else {
            sendError("An unexpected status was returned: " + clientResource.getStatus(), operationHandler);
        }

        return null;
    }

    /**
     * Puts the message in the bundle under "ValteNorSDK_ERROR" so receivers can read it.
     */
    private static void sendError(String errorMessage, Handler handler) {
        Bundle bundle = new Bundle();
        bundle.putString("ValteNorSDK_ERROR", errorMessage);
        // 28: the post failed
        Message msg = Message.obtain(handler, 28);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    protected Void doInBackground(String... apiCall) {
        return postRequest(apiCall);
    }
}
