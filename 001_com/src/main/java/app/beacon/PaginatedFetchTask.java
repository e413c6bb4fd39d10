/*
 * Fetches one page of a paged API resource on an AsyncTask worker thread and hands the raw JSON or
 * an error to a PageResultListener. The caller sets the URL template, pagination and listener,
 * then executes the task with the page number. doInBackground builds the URL with buildUrl, issues
 * a GET through the session's ClientResource and reports the outcome. Listener calls therefore run
 * on the worker thread, not the main thread.
 */
package app.beacon;

import android.os.AsyncTask;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCPagination;

public class PaginatedFetchTask extends AsyncTask<Integer, Void, Void> {

    public BCPagination pagination = new BCPagination();
    public String urlTemplate;
    public PageResultListener listener;
    public int page;
    /**
     * Taken from the session when the task is constructed, so a session set up later is not seen
     * by this task.
     */
    public ClientResource client = ServiceLocator.getInstance().getSession().getHeaders();

    public PaginatedFetchTask() {

    }

    public void setPagination(BCPagination pagination) {
        this.pagination = pagination;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public void setListener(PageResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Integer... params) {
        // A null parameter array ends the task without any listener call.
        if(params == null)
        {
            return null;
        }

        // Get the page number
        this.page = params[0];

        BCLog.Log.d("BCPaginatorOperation", buildUrl(page));

        if(client == null){
            BCError error = new BCError(0, "Client Resource is not initialized");
            this.listener.onDidFailWithError(error);

            return null;
        }

        this.client.setUrl(getBaseUrl() + '/' + buildUrl(page));


        try{
            client.get();
            if (client.getResponse().isSuccess()) {
                String jsonResult = client.getResult();

                // Pass the returned json to the listener
                if (!BleUtils.isNullOrBlank(jsonResult)) {
                    listener.onPageReceived(jsonResult);
                } else {
                    BCError error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                    this.listener.onDidFailWithError(error);
                }

            } else {
                BCError error = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getMessage());
                this.listener.onDidFailWithError(error);
            }
        }
        catch (Exception e){
            // Error codes: 0 when there is no client, -1 when the call threw before any response,
            // and otherwise the HTTP status code.
            BCError error;
            if(client.getResponse() == null)
                error = new BCError(-1, e.toString());
            else
                error = new BCError(client.getResponse().getStatusCode(), e.toString());

            this.listener.onDidFailWithError(error);
        }

        return null;
    }

    public final String getBaseUrl() {
        return ServiceLocator.getInstance().getSession().getBaseUrl();
    }

    /**
     * Fills the ':currentPage' and ':perPage' placeholders, then drops any parameter whose value
     * is 0 together with its '&'. For example, 'beacons?page=:currentPage&perPage=:perPage' with
     * page 2 and perPage 20 gives 'beacons?page=2&perPage=20'; with page 0 it gives
     * 'beacons?perPage=20'.
     */
    public final String buildUrl(int page)
    {
        String result = urlTemplate;

        if (!BleUtils.isNullOrBlank(result)) {
            result = result.replace("page=:currentPage", "page=" + page);
            result = result.replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
        }

        if(page == 0){
            result = result.replace("&page=" + page, "");
            result = result.replace("page=" + page + "&", "");
            result = result.replace("page=" + page, "");
        }

        if(pagination.getPerPage() == 0)
        {
            result = result.replace("&perPage=" + pagination.getPerPage(), "");
            result = result.replace("perPage=" + pagination.getPerPage() + "&", "");
            result = result.replace("perPage=" + pagination.getPerPage(), "");
        }

        return result;
    }
}
