/*
 * Performs one paginated GET as an AsyncTask. It fills the page and perPage placeholders of the
 * template URL, prefixes the API base URL, and reports either the body or a BCError to the
 * listener. The listener is called from doInBackground itself, so results arrive on the executor
 * thread, not the UI thread. Paginator sets the pagination, URL and listener before starting the
 * task with the page number.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class PaginatorTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Only perPage is read from this object. Paginator replaces it with its own pagination before
     * execution.
     */
    private BCPagination pagination = new BCPagination();
    private String url;
    private ResultCallback listener;
    /**
     * Fetched when the task is constructed. fetchPage checks it for null before use.
     */
    private ClientResource client = ServiceLocator.getInstance().getApiManager().getClientResource();
    private int page;

    public PaginatorTask() {
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getApiManager().getBaseUrl();
    }

    public void setPagination(BCPagination pagination) {
        this.pagination = pagination;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * params[0] is the page number. The listener gets exactly one call, except when params is
     * null, where it gets none.
     */
    protected Void fetchPage(Integer... params) {
        if (params == null) {
            return null;
        }
        this.page = params[0];
        BCLog.Log.d("BCPaginatorOperation", this.buildPageUrl(this.page));

        BCError error;

        // ensure that we have a client resource
        if (this.client == null) {
            error = new BCError(0, "Client Resource is not initialized");
            listener.onError(error);
            return null;
        }

        String baseUrl = getBaseUrl();
        // The client's URL becomes the base URL, a slash, and the filled page path.
        this.client.setUrl(baseUrl + "/" + this.buildPageUrl(this.page));

        try {

            this.client.get();

            if (this.client.getResponse().isSuccessful()) {
                String jsonResult = this.client.getResponseBody();
                // An empty or blank body counts as an error, even though the status was
                // successful.
                if (!Strings.isBlank(jsonResult)) {
                    listener.onSuccess(jsonResult);
                } else {
                    error = new BCError(this.client.getResponse().getStatusCode(), "jsonResult is null");
                    listener.onError(error);
                }
            } else {
                error = new BCError(this.client.getResponse().getStatusCode(), "An error occured: " + this.client.getResponse().getStatusMessage());
                listener.onError(error);
            }

        } catch (Exception e) {
            // An exception with no response yet is reported with code -1; otherwise the response's
            // own status code is used.
            if (this.client.getResponse() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(this.client.getResponse().getStatusCode(), e.toString());
            }
            listener.onError(error);
        }

        return null;
    }

    /**
     * Template "sites?page=:currentPage&perPage=:perPage" with page 2 and perPage 25 gives
     * "sites?page=2&perPage=25". Page 0 removes the page pair, giving "sites?perPage=25". If
     * perPage is also 0, the result is "sites?".
     */
    private String buildPageUrl(int page) {
        String pageUrl = this.url;
        if (!Strings.isBlank(pageUrl)) {
            pageUrl = pageUrl.replace("page=:currentPage", "page=" + page);
            pageUrl = pageUrl.replace("perPage=:perPage", "perPage=" + this.pagination.getPerPage());
        }
        if (page == 0) {
            pageUrl = pageUrl.replace("&page=" + page, "");
            pageUrl = pageUrl.replace("page=" + page + "&", "");
            pageUrl = pageUrl.replace("page=" + page, "");
        }
        if (this.pagination.getPerPage() == 0) {
            pageUrl = pageUrl.replace("&perPage=" + this.pagination.getPerPage(), "");
            pageUrl = pageUrl.replace("perPage=" + this.pagination.getPerPage() + "&", "");
            pageUrl = pageUrl.replace("perPage=" + this.pagination.getPerPage(), "");
        }
        return pageUrl;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return fetchPage(params);
    }
}
