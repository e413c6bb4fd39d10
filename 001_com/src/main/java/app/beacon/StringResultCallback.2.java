package app.beacon;

import com.valtenor.sdk.BCError;

/**
 * Delivers either a string result or an error.
 */
public interface StringResultCallback {

    void onResult(String result);

    void onDidFailWithError(BCError error);
}
