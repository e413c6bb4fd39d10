package app.beacon;

import com.valtenor.sdk.BCError;

/**
 * Receives each fetched page's JSON from PaginatedFetchTask, or the error that ended the fetch.
 */
public interface PageResultListener {

    void onPageReceived(String json);

    /**
     * Ends the fetch: no pages arrive after this call.
     */
    void onDidFailWithError(BCError error);
}
