/*
 * Fetches a paginated server resource one page at a time, turns each JSON page into SDK model
 * objects chosen by the operation type, and collects them in per-kind synchronized lists. start
 * sets fetchAllPages and requests page 1. loadPage runs a PaginatedFetchTask with the URL template
 * and operationListener. Each received page replaces pagination, is parsed, is pushed into the
 * beacon, site or region caches for those kinds, and chains the next page. After the last page the
 * accumulated bundle goes to the callback. The running flag limits the paginator to one request at
 * a time and is cleared by both listener callbacks.
 */
package app.beacon;

import android.os.Bundle;

import com.valtenor.sdk.BCAlert;
import com.valtenor.sdk.BCAppInternal;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconUpdates.BCBeaconIdentifierType;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.valtenor.sdk.BCPagination;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCSiteSyncResult;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeammate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Paginator {
    /**
     * Replaced wholesale by the object parsed from each response, so getPage and hasNextPage
     * always describe the most recently received page.
     */
    public BCPagination pagination;
    public String resourcePath;
    /**
     * Extra key/value pairs appended after the page placeholders in buildUrl; may be null, but
     * every value present must be non-null or buildUrl throws a NullPointerException.
     */
    public Map<String, String> queryParams;
    public BCOperation operation;
    /**
     * Receives the whole operation when a non-auto-retry result spans more than four pages; when
     * null, large results are fetched here page by page instead.
     */
    public OperationHandler longOperationHandler;
    /**
     * Most recent task started by loadPage, kept so cancel can reach it.
     */
    public PaginatedFetchTask task;
    /**
     * True from the moment loadPage launches a task until onPageReceived or onDidFailWithError
     * runs; while true, further loadPage calls are ignored.
     */
    public boolean running;
    /**
     * When false, onPageReceived reports after the current page instead of chaining to the next
     * one; start sets it and a successful final report clears it.
     */
    public boolean fetchAllPages;
    public OperationCallback callback;
    /**
     * One accumulating list per resource kind; only the list that matches the operation type is
     * filled during a run.
     */
    public List<BCBeaconInternal> beacons;
    public List<BCSiteInternal> sites;
    public List<BCCategory> categories;
    public List<BCBeaconRegion> beaconRegions;
    public List<BCTeam> teams;
    public List<BCAppInternal> apps;
    /**
     * Holds the BCPerson taken from each received BCTeammate, not the teammate objects themselves.
     */
    public List<BCPerson> teammates;
    public List<BCAlert> alerts;

    /**
     * The listener reads operation and callback on every response without null checks, so a run
     * that reaches the listener needs both set, as this constructor does.
     */
    public Paginator(BCOperation operation, String resourcePath, Map<String, String> queryParams, OperationCallback callback, OperationHandler longOperationHandler) {
        this.operation = operation;
        this.resourcePath = resourcePath;
        this.queryParams = queryParams;
        this.callback = callback;
        this.longOperationHandler = longOperationHandler;
        this.initialize();
    }

    /**
     * Leaves operation, callback, queryParams and longOperationHandler null; queryParams may stay
     * null, but operation and callback must be assigned before any page response arrives.
     */
    public Paginator(String resourcePath) {
        this.resourcePath = resourcePath;
        this.initialize();
    }

    public BCPagination getPagination() {
        return this.pagination;
    }

    /**
     * Begins a full fetch; later pages are requested by onPageReceived for as long as hasNextPage
     * holds.
     */
    public void start() {
        this.fetchAllPages = true;
        this.loadPage(1);
    }

    /**
     * Passes true so a task already running may be interrupted; does nothing before the first
     * loadPage.
     */
    public synchronized void cancel() {
        if (this.task != null) {
            this.task.cancel(true);
        }

    }

    /**
     * Page number of the last parsed response; loadNextPage adds one to it.
     */
    public int getPage() {
        return this.pagination.getPage();
    }

    /**
     * For example, page 2 of pageCount 3 gives true and page 3 of 3 gives false, which ends the
     * chain in onPageReceived.
     */
    public boolean hasNextPage() {
        return this.pagination.getPage() < this.pagination.getPageCount();
    }

    /**
     * Resets pagination, flags and every list; final so the constructors cannot reach an
     * overridden version. The synchronized wrappers make each add and addAll call hold the list's
     * lock.
     */
    public final void initialize() {
        this.pagination = new BCPagination();
        this.running = false;
        this.fetchAllPages = false;
        this.beacons = Collections.synchronizedList(new ArrayList());
        this.sites = Collections.synchronizedList(new ArrayList());
        this.categories = Collections.synchronizedList(new ArrayList());
        this.beaconRegions = Collections.synchronizedList(new ArrayList());
        this.teams = Collections.synchronizedList(new ArrayList());
        this.apps = Collections.synchronizedList(new ArrayList());
        this.teammates = Collections.synchronizedList(new ArrayList());
        this.alerts = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Does nothing beyond logging when resourcePath is null or blank, and drops the request
     * silently while another page is in flight.
     */
    public final void loadPage(int page) {
        if (BleUtils.isNullOrBlank(this.resourcePath)) {
            BCLog.Log.d("BCPaginator", "Need to set resourcePath.");
        } else {
            // only one page request may be in flight at a time
            if (!this.running) {
                this.task = new PaginatedFetchTask();
                this.task.setPagination(this.pagination);
                // The template keeps the :currentPage and :perPage placeholders; the task receives
                // the page number and the pagination object alongside it.
                this.task.setUrlTemplate(this.buildUrl());
                this.task.setListener(this.operationListener);
                // The requested page is passed as the task's single parameter on the shared pool
                // executor.
                this.task.executeOnExecutor(ThreadPools.executor, new Integer[]{page});
                this.running = true;
            }

        }
    }

    /**
     * For example, after a response reporting page 2 this requests page 3; the call is still
     * dropped if running is true.
     */
    public final void loadNextPage() {
        this.loadPage(this.getPage() + 1);
    }

    /**
     * Example: resourcePath "/beacons" with queryParams {siteId=7} gives
     * "/beacons?page=:currentPage&perPage=:perPage&siteId=7"; pairs follow the map's key iteration
     * order.
     */
    public final String buildUrl() {
        String url = this.resourcePath + "?page=:currentPage&perPage=:perPage";
        if (this.queryParams != null) {
            Iterator keyIterator = this.queryParams.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();

                try {
                    // Encodes with the platform default charset and decodes as UTF-8; on Android,
                    // where the default is UTF-8, the text is unchanged. UTF-8 is a required
                    // charset, so the catch below is not reached on a standard runtime.
                    String param = new String(key.getBytes(), "UTF-8");
                    String value = new String(((String) this.queryParams.get(key)).getBytes(), "UTF-8");
                    url = url + "&" + param + "=" + value;
                } catch (UnsupportedEncodingException encodingException) {
                    BCLog.Log.e("BCPaginator", encodingException.toString());
                }
            }
        }

        return url;
    }

    /**
     * Shared by every task this paginator starts; dispatchResult runs once per beacon, site or
     * region page and once more with the accumulated bundle at the end.
     */
    public PageResultListener operationListener = new PageResultListener() {
        // Routes a bundle to the cache for its kind: beacons to the beacon cache, sites to the
        // settings site cache, regions to the region manager; other operation types do nothing.
        // Returns early when the expected key is absent.
        public void dispatchResult(Bundle bundle) {
            BCLog.Log.d("BCPaginator", "OPERATION SUCCEEDED for %s", new Object[]{Paginator.this.operation.getType()});
            // Pagination has already been replaced by onPageReceived, so this is true while
            // handling the last page, for example page 5 of 5.
            boolean paginationFinished = !Paginator.this.hasNextPage();
            if (Paginator.this.operation.isBeaconLookup()) {
                List<BCBeaconInternal> beaconInternals = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beaconInternals == null) {
                    return;
                }

                String siteHandle = null;
                // A site handle is attached only on the last page of site or nearby lookups: taken
                // from the operation for the two site-id cache types, otherwise from the first
                // beacon, and left null when the list is empty.
                if (paginationFinished && Paginator.this.operation.isSiteOrNearbyBeaconLookup()) {

                    if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                        siteHandle = ((BeaconRequestOperation) Paginator.this.operation).getSiteId();
                    } else if (beaconInternals.size() > 0) {
                        siteHandle = beaconInternals.get(0).getSiteID();
                    }

                }

                BeaconManagerInternal handler = ServiceLocator.getInstance().getBeaconCache();

                BeaconUpdateInfo args = new BeaconUpdateInfo();
                // Count carries an HTTP status here; the failure path stores the error's status
                // code in the same field.
                args.setCount(200);
                args.setBeacons(beaconInternals);
                if (siteHandle != null) {
                    args.setDescription(siteHandle);
                }

                // For app-wide cache operations the enabled flag is true only on the final page.
                if (Paginator.this.operation.isCacheAllForApp()) {
                    args.setEnabled(paginationFinished);
                }

                if (Paginator.this.operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation beaconOp = (BeaconRequestOperation) Paginator.this.operation;
                    args.setUpdatedAt(beaconOp.getModifiedAfter());
                }

                if (Paginator.this.operation.isNearbyBeaconLookup()) {
                    args.setDirty(true);
                }

                handler.handleSyncResponse(args);
            } else if (Paginator.this.operation.isSiteOperation()) {
                ArrayList<BCSiteInternal> siteInternals = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                if (siteInternals == null) {
                    return;
                }

                SiteManager siteManager = ServiceLocator.getInstance().getSettings();
                BCSiteSyncResult result = new BCSiteSyncResult();
                result.setHttpStatusCode(200);
                result.setSites(siteInternals);
                // For the app-wide site cache, the latest-for-app flag is true only on the final
                // page and modifiedAfter is copied; this type must be a BeaconRequestOperation for
                // the cast.
                if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                    result.setIsIncludeLatestForApp(paginationFinished);
                    BeaconRequestOperation beaconOp = (BeaconRequestOperation) Paginator.this.operation;
                    result.setModifiedAfter(beaconOp.getModifiedAfter());
                }

                siteManager.cacheSitesFromSyncResult(result);
                // The nearby-location site fetch records the request location only after the sites
                // are cached.
                if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                    BeaconRequestOperation beaconOp = (BeaconRequestOperation) Paginator.this.operation;
                    LocationConfig.setLastLocation(beaconOp.getLocation());
                }
            } else if (Paginator.this.operation.isBeaconRegionCache()) {
                ArrayList<BCBeaconRegion> beaconRegions = bundle.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                if (beaconRegions == null) {
                    return;
                }

                RegionBatch batch = new RegionBatch();
                // Total carries the success status, as count does for beacons above.
                batch.setTotal(200);
                batch.setRegions(beaconRegions);
                ServiceLocator.getInstance().getBeaconRegionManager().applyResponse(batch);
            }

        }

        @Override
        public void onPageReceived(String result) {
            BCLog.Log.d("BCPaginator", "OPERATION SUCCEEDED for %s", new Object[]{Paginator.this.operation.getType()});
            Paginator.this.running = false;
            JsonObject json = (new JsonParser()).parse(result).getAsJsonObject();
            JsonObject paginationObject = json.getAsJsonObject("pagination");
            Paginator.this.pagination = (BCPagination) GsonProvider.getGson().fromJson(paginationObject.getAsJsonObject(), BCPagination.class);
            // results spanning many pages are handed over to the long-operation handler
            if (!Paginator.this.operation.getAutoRetry() && Paginator.this.pagination.getPageCount() > 4 && Paginator.this.longOperationHandler != null) {
                BCLog.Log.d("BCPaginator", "detected long operation for %s", new Object[]{Paginator.this.operation.getType()});
                if (Paginator.this.operation instanceof BeaconRequestOperation) {
                    BeaconRequestOperation op = (BeaconRequestOperation) Paginator.this.operation;
                    // The operation's executor is itself a Paginator; its perPage is set to 100
                    // before the handler runs the operation.
                    Paginator callback = op.getExecutor();
                    if (callback != null) {
                        callback.getPagination().setPerPage(100);
                    }
                }

                Paginator.this.longOperationHandler.executeOperation(Paginator.this.operation);
            } else {
                // Each branch reads the array under its own key, converts it to model objects and
                // appends them to the matching list; beacon, site and region pages are also
                // dispatched to the caches at once.
                if (Paginator.this.operation.isBeaconLookup()) {
                    JsonArray batch = json.getAsJsonArray("beacons");
                    BCBeaconInternal[] temp = (BCBeaconInternal[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCBeaconInternal[].class);
                    List<BCBeaconInternal> newBeacons = Arrays.asList(temp);
                    // An empty nearby-lookup page becomes a 403 failure. Since nearby types are in
                    // the failure handler's list, the beacon cache receives an empty result
                    // carrying 403 and the lookup identifier, and the callback's failure method
                    // ends the run.
                    if (Paginator.this.operation.isNearbyBeaconLookup() && (newBeacons == null || newBeacons.size() <= 0)) {
                        BCLog.Log.d("BCPaginator", "result code 200, but object count <=0");
                        this.onDidFailWithError(new BCError(403, "result code 200, but object count <=0"));
                        return;
                    }

                    Iterator beaconIterator = newBeacons.iterator();

                    while (beaconIterator.hasNext()) {
                        BCBeaconInternal newBeacon = (BCBeaconInternal) beaconIterator.next();
                        ((BCBeaconApi) newBeacon).syncBeaconFromApi();
                    }

                    Paginator.this.beacons.addAll(newBeacons);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList(newBeacons));
                    this.dispatchResult(bundle);
                } else if (Paginator.this.operation.isSiteOperation()) {
                    JsonArray batch = json.getAsJsonArray("sites");
                    BCSiteInternal[] temp = (BCSiteInternal[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCSiteInternal[].class);
                    List newSites = Arrays.asList(temp);
                    Iterator siteIterator = newSites.iterator();

                    while (siteIterator.hasNext()) {
                        BCSiteInternal newSite = (BCSiteInternal) siteIterator.next();
                        // Each site is stamped with the current time and marked synced before it
                        // is cached.
                        newSite.setSyncedAt(new Date());
                        newSite.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    }

                    Paginator.this.sites.addAll(newSites);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList(newSites));
                    this.dispatchResult(bundle);
                } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                    JsonArray batch = json.getAsJsonArray("categories");
                    BCCategory[] temp = (BCCategory[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCCategory[].class);
                    List newCategories = Arrays.asList(temp);
                    Paginator.this.categories.addAll(newCategories);
                } else if (Paginator.this.operation.isBeaconRegionCache()) {
                    JsonArray batch = json.getAsJsonArray("beaconRegions");
                    BCBeaconRegion[] temp = (BCBeaconRegion[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCBeaconRegion[].class);
                    List newBeaconRegions = Arrays.asList(temp);
                    Paginator.this.beaconRegions.addAll(newBeaconRegions);
                    // The upper-casing runs after addAll, but on the same objects, so the
                    // accumulated list sees the changed UUID strings too.
                    Iterator regionIterator = newBeaconRegions.iterator();

                    while (regionIterator.hasNext()) {
                        BCBeaconRegion newBeaconRegion = (BCBeaconRegion) regionIterator.next();
                        newBeaconRegion.setProximityUUIDStringUpperCase();
                        newBeaconRegion.setKeepAliveProximityUUIDStringUpperCase();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList(newBeaconRegions));
                    this.dispatchResult(bundle);
                } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                    JsonArray batch = json.getAsJsonArray("teams");
                    BCTeam[] temp = (BCTeam[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCTeam[].class);
                    List newTeams = Arrays.asList(temp);
                    Paginator.this.teams.addAll(newTeams);
                } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                    JsonArray batch = json.getAsJsonArray("apps");
                    BCAppInternal[] temp = (BCAppInternal[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCAppInternal[].class);
                    List newApps = Arrays.asList(temp);
                    Paginator.this.apps.addAll(newApps);
                } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                    JsonArray batch = json.getAsJsonArray("teammates");
                    BCTeammate[] temp = (BCTeammate[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCTeammate[].class);
                    List newTeammates = Arrays.asList(temp);
                    Iterator teammateIterator = newTeammates.iterator();

                    while (teammateIterator.hasNext()) {
                        BCTeammate newTeammate = (BCTeammate) teammateIterator.next();
                        Paginator.this.teammates.add(newTeammate.getPerson());
                    }
                } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                    JsonArray batch = json.getAsJsonArray("alerts");
                    BCAlert[] temp = (BCAlert[]) GsonProvider.getGson().fromJson(batch.getAsJsonArray(), BCAlert[].class);
                    List newAlerts = Arrays.asList(temp);
                    Paginator.this.alerts.addAll(newAlerts);
                }

                // A run begun through loadPage instead of start, or one whose last page has
                // arrived, reports here with whatever has accumulated so far.
                if (Paginator.this.fetchAllPages && Paginator.this.hasNextPage()) {
                    Paginator.this.loadNextPage();
                } else {
                    // all pages collected: report the accumulated results
                    Bundle bundle = new Bundle();
                    // Only the list for the operation's kind is copied; an unmatched type yields
                    // an empty bundle.
                    if (Paginator.this.operation.isBeaconLookup()) {
                        bundle.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList(Paginator.this.beacons));
                    } else if (Paginator.this.operation.isSiteOperation()) {
                        bundle.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList(Paginator.this.sites));
                    } else if (Paginator.this.operation.isBeaconRegionCache()) {
                        bundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList(Paginator.this.beaconRegions));
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList(Paginator.this.categories));
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                        bundle.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList(Paginator.this.teams));
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                        bundle.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList(Paginator.this.apps));
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                        bundle.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList(Paginator.this.teammates));
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                        bundle.putParcelableArrayList("ValteNorSDK_ALERTS", new ArrayList(Paginator.this.alerts));
                    }

                    // Beacon, site and region objects reach their cache once with their own page
                    // and again in this accumulated bundle; the callback receives the same bundle,
                    // then fetchAllPages is cleared.
                    this.dispatchResult(bundle);
                    Paginator.this.callback.onOperationSuccess(Paginator.this.operation, bundle);
                    Paginator.this.fetchAllPages = false;
                }

            }
        }

        @Override
        public void onDidFailWithError(BCError error) {
            BCLog.Log.d("BCPaginator", "OPERATION FAILED for %s", new Object[]{Paginator.this.operation.getType()});
            Paginator.this.running = false;
            if (error != null && (error.getStatusCode() == 400 || error.getStatusCode() == 401 || error.getStatusCode() == 404 || error.getStatusCode() == 403 || error.getStatusCode() >= 500)) {
                BeaconUpdateInfo args;
                // Seven beacon cache types record the failure as an empty beacon result whose
                // count is the status code, labelled with the lookup identifier or, for the
                // site-id types, the site ID.
                if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                    args = new BeaconUpdateInfo();
                    args.setCount(error.getStatusCode());
                    args.setBeacons(new ArrayList());
                    if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                        args.setName(operation.getIBeaconKey());
                        args.setIdentifierType(BCBeaconIdentifierType.IBEACON_KEY);
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                        args.setName(operation.getBluetoothAddress());
                        args.setIdentifierType(BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                        args.setName(operation.getEddystoneUid());
                        args.setIdentifierType(BCBeaconIdentifierType.EDDYSTONE_UID);
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER) {
                        BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                        args.setName(operation.getSerialNumber());
                        args.setIdentifierType(BCBeaconIdentifierType.SERIAL_NUMBER);
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        // The single-beacon bluetooth address type is read from a
                        // GetObjectsOperation, unlike the other types, which use
                        // BeaconRequestOperation.
                        GetObjectsOperation operation = (GetObjectsOperation) Paginator.this.operation;
                        args.setName(operation.getBluetoothAddress());
                        args.setIdentifierType(BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                        BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                        args.setDescription(operation.getSiteId());
                    }

                    ServiceLocator.getInstance().getBeaconCache().handleSyncResponse(args);
                }

                // A failed single-site fetch is passed to the site cache as a result carrying only
                // the status code and site ID.
                if (Paginator.this.operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    BCSiteSyncResult siteResult = new BCSiteSyncResult();
                    siteResult.setHttpStatusCode(error.getStatusCode());
                    BeaconRequestOperation operation = (BeaconRequestOperation) Paginator.this.operation;
                    siteResult.setSiteID(operation.getSiteId());
                    ServiceLocator.getInstance().getSettings().cacheSitesFromSyncResult(siteResult);
                }

                BCLog.Log.d("BCPaginator", String.format("opeation fail: code %d, op-type: %s", new Object[]{error.getStatusCode(), Paginator.this.operation.getType()}));
            }

            // Reached for every failure, whether or not the caches were updated, including a null
            // error.
            Paginator.this.callback.onOperationFailed(Paginator.this.operation, error);
        }
    };
}
