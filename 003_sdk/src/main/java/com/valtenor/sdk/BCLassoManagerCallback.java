package com.valtenor.sdk;

import java.util.Map;

/**
 BCLassoManagerCallback is for sending user notifications
 */
public interface BCLassoManagerCallback {

    /**
     didEnterLasso will be called when a synced BCBeacon with one of the registered lasso keys comes in range
     */
    void didEnterLasso(BCLasso lasso);

    /**
     didExitLasso will be called when the BCBeacon of an entered lasso is exited
     */
    void didExitLasso(BCLasso lasso);

    /**
     shouldBeginRedemptionRequest is called when a lasso is tapped
     @returns true to send the request to the beacon, false to not send the request
     */
    boolean shouldBeginRedemptionRequest(BCLasso lasso);

    /**
     getMappingForLasso will be called when a lasso is tapped and the redemption request should begin

     @returns key value pairs that are packed into the request; a null or empty map cancels the request
     */
    Map<String, String> getMappingForLasso(BCLasso lasso);

    /**
     didLassoResponse will be called when the redemption request has a response or has completed

     @param data key value pairs containing the response values from the lasso, or null on completion without response
     */
    void didLassoResponse(BCLasso lasso, Map<String, Object> data, BCError error);
}
