/*
 * Fetches a paginated REST resource one page at a time on a background executor. Each JSON page is
 * parsed into the typed list that matches the operation type. Beacon, site and beacon-region pages
 * are also handed to their managers for caching, and the OperationListener finally gets the
 * accumulated list in a Bundle. fetchAll sets fetchingAll and calls loadPage(1), which starts a
 * PaginatorTask with the current pagination and a URL template. The task calls responseListener on
 * its worker thread, and onSuccess replaces the pagination with the server's block and chains
 * loadNextPage while pages remain. The running flag allows only one task per instance at a time.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Paginator {

    /**
     * Gets the whole operation when the first reply shows it is long. After that handoff this
     * instance stops paging and does not call its callback.
     */
    private OperationBridge longOperationHandler;
    private BCOperation operation;
    /**
     * Holds the most recently started task, which is the only one cancel() can reach.
     */
    private PaginatorTask task;
    private OperationListener callback;
    private String resourcePath;
    private BCPagination pagination;
    /**
     * Set when a task is started and cleared at the top of onSuccess and in onError. While it is
     * true, loadPage ignores requests.
     */
    private boolean running;
    /**
     * Makes onSuccess chain to the next page instead of reporting after one page. It is cleared
     * after the final success callback.
     */
    private boolean fetchingAll;
    /**
     * Extra query parameters that buildUrl appends to every page request.
     */
    private Map<String, String> params;

    /**
     * Holds one list per result kind, and only the list matching the operation type is filled.
     * They are synchronized lists because pages are appended on the task's worker thread. The
     * shown code never clears them, so items accumulate for the life of the instance.
     */
    private List<BCBeacon> beacons;
    private List<BCSite> sites;
    private List<BCCategory> categories;
    private List<BCBeaconRegion> beaconRegions;
    private List<BCTeam> teams;
    private List<BCApp> apps;
    private List<BCPerson> people;
    private List<BCAlert> alerts;

    public BCPagination getPagination() {
        return this.pagination;
    }

    /**
     * Sets only the path, so operation, callback, params and the bridge stay null.
     */
    public Paginator(String resourcePath) {
        this.resourcePath = resourcePath;
        this.initFields();
    }

    public Paginator(final BCOperation op, String resourcePath, Map<String, String> params, OperationListener callback, OperationBridge longOperationHandler) {
        this.operation = op;
        this.resourcePath = resourcePath;
        this.params = params;
        this.callback = callback;
        this.longOperationHandler = longOperationHandler;
        this.initFields();
    }

    /**
     * Runs from both constructors. The fresh BCPagination supplies the perPage value for the first
     * request, before any server reply has replaced it.
     */
    private void initFields() {
        this.pagination = new BCPagination();
        this.running = false;
        this.fetchingAll = false;

        this.beacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        this.sites = Collections.synchronizedList(new ArrayList<BCSite>());
        this.categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        this.beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        this.teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        this.apps = Collections.synchronizedList(new ArrayList<BCApp>());
        this.people = Collections.synchronizedList(new ArrayList<BCPerson>());
        this.alerts = Collections.synchronizedList(new ArrayList<BCAlert>());
    }

    /**
     * Page 1 is the starting point. Every successful page then triggers the next until hasNextPage
     * is false, and only then does one success callback fire. If a task is already running,
     * loadPage drops the call, but fetchingAll stays set.
     */
    public void fetchAll() {
        this.fetchingAll = true;
        this.loadPage(1);
    }

    /**
     * Cancels only the current task. Items already appended to the lists stay there.
     */
    public synchronized void cancel() {
        if (this.task != null)
            this.task.cancel(true);
    }

    /**
     * With a blank resourcePath nothing is requested and no callback fires. Callers only hear
     * about the problem through the log.
     */
    private void loadPage(int page) {
        if (Strings.isBlank(resourcePath)) {
            BCLog.Log.d("BCPaginator", "Need to set resourcePath.");
            return;
        }

        // A call made while a page is in flight is dropped, not queued.
        if (!this.running) {
            this.task = new PaginatorTask();
            // The task reads perPage from this object when it fills the URL. onSuccess later swaps
            // in a new object, so the next task gets the server's values.
            this.task.setPagination(this.pagination);
            this.task.setUrl(this.buildUrl());
            this.task.setListener(this.responseListener);
            // The page number travels as the task's single argument and becomes params[0] in
            // fetchPage.
            this.task.executeOnExecutor(OperationThreadPool.executor, page);
            this.running = true;
        }
    }

    public int getPage() {
        return this.pagination.getPage();
    }

    /**
     * Compares the server-reported page with pageCount. With page 2 of 3 it returns true; with
     * page 3 of 3, or a pageCount of 0, it returns false.
     */
    private boolean hasNextPage() {
        return (this.pagination.getPage() < this.pagination.getPageCount());
    }

    /**
     * Starts from the page number the server last returned, so after page 2 it requests page 3.
     */
    private void loadNextPage() {
        this.loadPage(this.getPage() + 1);
    }

    /**
     * Leaves the page and perPage placeholders for the task to fill in per request. Extra
     * parameters are appended with keys and values URL-encoded as UTF-8.
     */
    private String buildUrl() {
        // For example, resourcePath "sites" with params {q="a b"} gives
        // "sites?page=:currentPage&perPage=:perPage&q=a+b", because URLEncoder writes a space as
        // "+". Pairs are appended in the map's keySet order.
        String urlFormation = this.resourcePath + "?page=:currentPage&perPage=:perPage";
        if (this.params != null) {
            for (String key : this.params.keySet()) {
                try {
                    String encodedKey = URLEncoder.encode(key, "UTF-8");
                    String encodedValue = URLEncoder.encode(this.params.get(key), "UTF-8");
                    urlFormation = urlFormation + "&" + encodedKey + "=" + encodedValue;
                } catch (UnsupportedEncodingException e) {
                    // A key or value that fails to encode drops only that pair. The rest of the
                    // URL is still built.
                    BCLog.Log.e("BCPaginator", e.toString());
                }
            }
        }
        return urlFormation;
    }

    /**
     * Both methods run on the PaginatorTask worker thread, because fetchPage calls them directly
     * from doInBackground. The OperationListener is therefore called on that thread as well.
     */
    @SuppressWarnings("unchecked")
    private ResultCallback responseListener = new ResultCallback() {
        @Override
        public void onSuccess(final String jsonResult) {

            BCLog.Log.d("BCPaginator", "OPERATION SUCCEEDED for " + Paginator.this.operation.getType());

            // Cleared before anything else, so that loadNextPage further down is not blocked by
            // the running guard.
            Paginator.this.running = false;

            // The reply must be a JSON object with a "pagination" object and an array under the
            // type's key. fetchPage wraps this call in a try/catch, so a parse failure here, or a
            // missing array, surfaces as onError with the HTTP status of the successful response.
            JsonObject jsonObj = new JsonParser().parse(jsonResult).getAsJsonObject();
            JsonObject page = jsonObj.getAsJsonObject("pagination");
            // Replaces the pagination object rather than updating it. The object already handed to
            // the finished task is left as it was.
            Paginator.this.pagination = GsonProvider.getGson().fromJson(page.getAsJsonObject(), BCPagination.class);

            // if the operation is flagged as manually cacheable / non transient, do not pass it to the long running operation manager
            if (!Paginator.this.operation.isCacheable() && Paginator.this.pagination.getPageCount() > 4 && Paginator.this.longOperationHandler != null) {

                // "Long" means more than four pages, so a pageCount of 5 qualifies and 4 does not.
                // The items in this first reply are not parsed or stored, and the chain of pages
                // stops here.
                BCLog.Log.d("BCPaginator", "detected long operation for " + Paginator.this.operation.getType());

                // If the operation carries a paginator, that paginator's pagination is set to 100
                // per page before the handoff. Later URLs built from that pagination then ask for
                // 100 items.
                if (Paginator.this.operation instanceof PaginatedRequestOperation) {
                    Paginator p = ((PaginatedRequestOperation) Paginator.this.operation).getPaginator();
                    if (p != null) {
                        p.getPagination().setPerPage(100);
                    }
                }

                Paginator.this.longOperationHandler.execute(Paginator.this.operation);
                return;
            }

            if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                // Every beacon on the page is stamped with the current time and a synced status,
                // and gets its Bluetooth address upper-cased, before it is stored or cached.
                JsonArray beaconsObj = jsonObj.getAsJsonArray("beacons");
                BCBeacon[] tmpAry = GsonProvider.getGson().fromJson(beaconsObj.getAsJsonArray(), BCBeacon[].class);
                List<BCBeacon> beaconList = Arrays.asList(tmpAry);
                for (BCBeacon beacon : beaconList) {
                    beacon.setSyncedAt(new Date());
                    beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    beacon.setBluetoothAddressUpperCase();
                }
                Paginator.this.beacons.addAll(beaconList);
                // The site-based type takes the site id from the operation. The other beacon types
                // take it from the first beacon on the page, and an empty page leaves it null.
                String siteId = null;
                if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    siteId = ((PaginatedRequestOperation) Paginator.this.operation).getSiteId();
                } else if (beaconList.size() > 0) {
                    siteId = beaconList.get(0).getSiteID();
                }

                // Only the cache-all type passes true as the third argument, and only on the last
                // page. With pageCount 3 the calls pass false, false, true. Every other beacon
                // type always passes false.
                if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    ServiceLocator.getInstance().getBeaconManager().cacheBeacons(beaconList, siteId, !Paginator.this.hasNextPage());
                } else {
                    ServiceLocator.getInstance().getBeaconManager().cacheBeacons(beaconList, siteId, false);
                }
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
                    || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

                JsonArray sitesObj = jsonObj.getAsJsonArray("sites");
                List<BCSite> siteList = Arrays.asList(GsonProvider.getGson().fromJson(sitesObj.getAsJsonArray(), BCSite[].class));
                for (BCSite site : siteList) {
                    site.setSyncedAt(new Date());
                }
                Paginator.this.sites.addAll(siteList);
                // A caching failure is logged and does not stop paging. The cache-all site type
                // passes true on every page, unlike the beacon path, which passes true only on the
                // last page.
                try {
                    if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        ServiceLocator.getInstance().getSiteManager().cacheSites(siteList, true);
                    } else {
                        ServiceLocator.getInstance().getSiteManager().cacheSites(siteList, false);
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCPaginator", e.toString());
                }
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                // Categories are only accumulated here; no manager caches them.
                JsonArray catObj = jsonObj.getAsJsonArray("categories");
                List<BCCategory> catList = Arrays.asList(GsonProvider.getGson().fromJson(catObj.getAsJsonArray(), BCCategory[].class));
                Paginator.this.categories.addAll(catList);
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {

                // Regions are cached page by page, and cache errors are logged and ignored.
                JsonArray regionObjs = jsonObj.getAsJsonArray("beaconRegions");
                List<BCBeaconRegion> regionList = Arrays.asList(GsonProvider.getGson().fromJson(regionObjs.getAsJsonArray(), BCBeaconRegion[].class));
                Paginator.this.beaconRegions.addAll(regionList);
                try {
                    ServiceLocator.getInstance().getBeaconRegionManager().cacheBeaconRegions(regionList);
                } catch (Exception e) {
                    BCLog.Log.e("BCPaginator", e.toString());
                }
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {

                // Teams are only accumulated for the final Bundle.
                JsonArray teamObjs = jsonObj.getAsJsonArray("teams");
                List<BCTeam> teamList = Arrays.asList(GsonProvider.getGson().fromJson(teamObjs.getAsJsonArray(), BCTeam[].class));
                Paginator.this.teams.addAll(teamList);
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {

                JsonArray appObj = jsonObj.getAsJsonArray("apps");
                List<BCApp> appList = Arrays.asList(GsonProvider.getGson().fromJson(appObj.getAsJsonArray(), BCApp[].class));
                Paginator.this.apps.addAll(appList);
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {

                // Each teammate is unwrapped to its person. The Bundle key says teammates but
                // holds BCPerson objects.
                JsonArray teammateObj = jsonObj.getAsJsonArray("teammates");
                List<BCTeammate> tmList = Arrays.asList(GsonProvider.getGson().fromJson(teammateObj.getAsJsonArray(), BCTeammate[].class));
                for (BCTeammate tm : tmList) {
                    Paginator.this.people.add(tm.getPerson());
                }
            } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {

                // Alerts are only accumulated for the final Bundle.
                JsonArray alertObj = jsonObj.getAsJsonArray("alerts");
                List<BCAlert> alertList = Arrays.asList(GsonProvider.getGson().fromJson(alertObj.getAsJsonArray(), BCAlert[].class));
                Paginator.this.alerts.addAll(alertList);
            }

            // Without fetchAll, fetchingAll is false, so a single page goes straight to the
            // callback.
            if (Paginator.this.fetchingAll && Paginator.this.hasNextPage()) {
                Paginator.this.loadNextPage();
            } else {
                // Each list is copied into a new ArrayList, so the Bundle does not share the
                // synchronized list. A type with no branch below gets an empty Bundle.
                Bundle result = new Bundle();

                if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                    result.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<BCBeacon>(Paginator.this.beacons));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
                        || Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

                    result.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<BCSite>(Paginator.this.sites));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                    result.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(Paginator.this.categories));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {

                    result.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<BCBeaconRegion>(Paginator.this.beaconRegions));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {

                    result.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<BCTeam>(Paginator.this.teams));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {

                    result.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList<BCApp>(Paginator.this.apps));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {

                    result.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList<BCPerson>(Paginator.this.people));

                } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {

                    result.putParcelableArrayList("ValteNorSDK_ALERTS", new ArrayList<BCAlert>(Paginator.this.alerts));
                }
                // This is the only success callback for the whole fetch, and it carries every
                // page's items.
                Paginator.this.callback.onOperationSuccess(Paginator.this.operation, result);
                // Cleared only after the callback returns, so a callback that calls fetchAll again
                // does not undo it.
                Paginator.this.fetchingAll = false;
            }
        }

        @Override
        public void onError(BCError error) {

            BCLog.Log.d("BCPaginator", "OPERATION FAILED for " + Paginator.this.operation.getType());

            // on these status codes, the affected beacons are marked as not to be synced
            if (error != null) {
                // The codes 400, 401, 403, 404 and anything of 500 or more (for example 503) mark
                // beacons. Codes such as 409 or 422 do not, and neither do the 0 and -1 codes that
                // the task uses for local failures.
                if (error.getStatusCode() == 400
                        || error.getStatusCode() == 401
                        || error.getStatusCode() == 403
                        || error.getStatusCode() == 404
                        || error.getStatusCode() >= 500) {

                    // Only the cached beacon that matches the operation's iBeacon key is marked,
                    // and nothing happens if it is not cached.
                    if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        PaginatedRequestOperation op = (PaginatedRequestOperation) Paginator.this.operation;
                        BCBeacon beacon = ServiceLocator.getInstance().getBeaconManager().getBeaconWithIBeaconKey(op.getIBeaconKey());
                        if (beacon != null)
                            beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        PaginatedRequestOperation op = (PaginatedRequestOperation) Paginator.this.operation;
                        BCBeacon beacon = ServiceLocator.getInstance().getBeaconManager().getBeaconWithBluetoothAddress(op.getBluetoothAddress());
                        if (beacon != null)
                            beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    } else if (Paginator.this.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                        // Every cached beacon whose site id matches the operation's site id is
                        // marked.
                        PaginatedRequestOperation op = (PaginatedRequestOperation) Paginator.this.operation;
                        List<BCBeacon> beacons = ServiceLocator.getInstance().getBeaconManager().getCachedBeacons();
                        for (BCBeacon beacon : ListFilters.filterBySiteId(beacons, op.getSiteId()))
                            beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    }
                }
            }
            // The error callback always runs, even for a null error. The running flag is reset
            // here, so this instance can start another page after a failure.
            Paginator.this.running = false;
            // Items already gathered from earlier pages stay in the lists.
            Paginator.this.callback.onOperationError(Paginator.this.operation, error);
        }
    };
}
