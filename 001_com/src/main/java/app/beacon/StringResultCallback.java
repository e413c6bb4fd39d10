/*
 * Receives a POST response body as text, or a BCError on failure.
 */
package app.beacon;

import com.valtenor.sdk.BCError;

public interface StringResultCallback {
    void onResult(String json);
    void onDidFailWithError(BCError error);
}
