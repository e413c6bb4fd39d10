package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.Map;

public interface BCLassoManagerCallback
{
    /**
     * The lasso manager will ask if there is an action you would like to perform when a lasso is entered.
     * Used for custom behavior when a lasso is detected.
     *
     * Example code:
     *
     * if(cause.getSite().getSiteID().equals("111-111") && cause.getUUID().equals("XXXX"))
     * {
     *     Log.debug(TAG, "site: 111-111 and uuid: XXX -- Special actions carrying out..."
     *     ...
     *     ...
     *
     * }
     *
     * @param lasso
     * @return true if you would like there to be an action performed, on yourself
     */
    boolean shouldBeginRedemptionRequest(BCLasso lasso);

    /**
     * You can optionally override a particular lassos default behavior and provide a specific request data.
     *
     * Example code:
     *
     * if(cause.getSite().getSiteID().equals("111-111") && cause.getUUID().equals("XXXX"))
     * {
     *     Log.debug(TAG, "site: 111-111 and uuid: XXX -- Special action data being setup..."
     *     ...
     *     ...
     *
     * }
     *
     * @param lasso
     *
     * @return custom request data
     */
    ByteBuffer getDataRequestForLasso(BCLasso lasso);

    /**
     * You can optionally override a particular lassos default behavior and provide custom mapping.
     *
     * Example code:
     *
     * if(cause.getSite().getSiteID().equals("111-111") && cause.getUUID().equals("XXXX"))
     * {
     * Log.debug(TAG, "site: 111-111 and uuid: XXX -- Special action mapping being setup..."
     * ...
     * ...
     *
     * }
     *
     * @param cause
     */
    Map<String, String> getMappingForLasso(BCLasso cause);

    /**
     * Responce for Lasso request
     *
     * @param lasso
     * @param response
     * @param error
     */
    void didLassoResponse(BCLasso lasso, Map<String, Object> response, BCError error);

    /**
     * Called when a lasso is entered, and at most once per entry; the interface gives no threading
     * guarantee, so implementations must not assume the main thread.
     */
    void didEnterLasso(BCLasso lasso);

    /**
     * Pairs with didEnterLasso; any state an implementation keys by lasso on entry should be
     * released here.
     */
    void didExitLasso(BCLasso lasso);

    /**
     * Called on each ranging pass while inside the lasso, so work done here repeats at ranging
     * frequency and should stay light.
     */
    void didRangeLasso(BCLasso lasso);
}
