/*
 * Callback contract for a paginated fetch finishing or failing with a BCError.
 */
package app.beacon;

import com.valtenor.sdk.BCError;

public interface PaginatorCallback {
    void onDidFinish();

    void onDidFailWithError(BCError error);
}
