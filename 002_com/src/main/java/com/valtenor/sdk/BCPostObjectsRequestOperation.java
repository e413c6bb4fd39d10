/*
 * Builds and starts a JSON POST for one kind of upload: the factories fix the operation type and
 * resource path, and doOperation gives the body and a result Handler to a new BCPostOperation.
 */
package com.valtenor.sdk;

import android.os.Handler;

import org.json.JSONObject;

/**
 * Not part of the public API.
 */
class BCPostObjectsRequestOperation extends BCOperation {
    private BCPostOperation postOperation;

    private JSONObject jsonObject;
    public JSONObject getJsonObject() { return jsonObject; }
    public void setJsonObject(JSONObject value) { jsonObject = value; }

    public static BCPostObjectsRequestOperation operationForPostingBeaconVisits() {
        BCPostObjectsRequestOperation operation = new BCPostObjectsRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        operation.setResourcePath("beaconvisits");

        return operation;
    }

    public static BCPostObjectsRequestOperation operationForPostingMarkers() {
        BCPostObjectsRequestOperation operation = new BCPostObjectsRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_MARKERS);
        operation.setResourcePath("markers");

        return operation;
    }

    /**
     * A new BCPostOperation is made on each call because an AsyncTask runs only once; the array
     * holds the base URL and then the resource path, which the task joins with a slash. The body
     * posted is the argument, not the jsonObject field.
     */
    public void doOperation(JSONObject jobject, Handler handler) {
        postOperation = new BCPostOperation();
        postOperation.setOperationHandler(handler);
        postOperation.setJSONObject(jobject);

        String[] resourcePath = new String[2];
        resourcePath[0] = BCInstanceProvider.getInstance().getSharedObjectManager().getBaseUrl();
        resourcePath[1] = getResourcePath();

        postOperation.execute(resourcePath);
    }
}
