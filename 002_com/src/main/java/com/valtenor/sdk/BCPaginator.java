/*
 * Fetches a server collection page by page on behalf of a caller's Handler and gathers the items
 * into lists. fetchPage gives a paginator task a pattern built from the resource path and
 * parameters. The task's replies come back to the inner handler as message 30 with a JSON page, or
 * as 28 on failure. Each page replaces the stored pagination and appends the items that match the
 * operation type. In load-all mode the handler asks for the next page itself until none remain,
 * then sends the gathered list to the request handler as message 29; the fetching flag lets only
 * one task run at a time.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not part of the public API.
 */
class BCPaginator {
    /**
     * Receives the paginator task's replies; when mReference yields null the message is dropped
     * and the request handler hears nothing.
     */
    private final BCHandler<BCPaginator> messageHandler = new BCHandler<BCPaginator>(this)
    {
        public void handleMessage(Message msg) {
            BCPaginator paginator = (BCPaginator)this.mReference.get();
            if (paginator != null){

                Bundle bundle = msg.getData();

                switch (msg.what) {
                    case 30: // a page of JSON data has arrived
                        // Cleared first so that the fetchPage call below, for the next page, is
                        // not turned away by the fetching guard.
                        paginator.setFetching(false);

                        // The Gson instance is static, so it is built on the first page any
                        // paginator receives and then shared by all of them; BCHandler is passed
                        // to ExclusionUtils as a class to ignore, and Date goes through the
                        // SerializationUtils adapters.
                        if (gson == null) {
                            Set<Class<?>> classes = new HashSet<Class<?>>(); // create classes to ignore here
                            classes.add(BCHandler.class);
                            ExclusionUtils exclusionStrategy = new ExclusionUtils(classes);

                            gson = new GsonBuilder()
                                .setExclusionStrategies(exclusionStrategy)
                                .registerTypeAdapter(Date.class, SerializationUtils.dateSerializer)
                                .registerTypeAdapter(Date.class, SerializationUtils.dateDeserializer)
                                .create();
                        }

                        String jsonData = bundle.getString("ValteNorSDK_JSON_DATA");

                        // The page must be a JSON object holding a pagination object plus an array
                        // named for the item kind; a non-object body or a missing pagination
                        // object makes these calls throw inside the handler.
                        JsonElement jelement = new JsonParser().parse(jsonData);
                        JsonObject jobject = jelement.getAsJsonObject();
                        JsonObject jobjectPagination = jobject.getAsJsonObject("pagination"); // pagination object
                        // Replaces the previous pagination, so getPage and getPageCount now
                        // describe the page just received, which the next-page decision below
                        // relies on.
                        paginator.setPagination(gson.fromJson(jobjectPagination.getAsJsonObject(), BCPagination.class));

                        // Only the first matching branch runs; for an operation type not listed
                        // here, the page updates the pagination and adds no items.
                        if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY || paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                            JsonArray beaconsArray = jobject.getAsJsonArray("beacons"); // beacons object
                            BCBeacon[] beaconsArr = gson.fromJson(beaconsArray.getAsJsonArray(), BCBeacon[].class);
                            List<BCBeacon> list = Arrays.asList(beaconsArr);

                            for (BCBeacon beacon : list) {
                                // Each beacon from the server is stamped with the local time it
                                // arrived.
                                beacon.setSyncedAt(new Date()); // Don't forget to add a sync date !
                            }

                            // Items are only appended; these lists are never cleared in this
                            // class, so a second load on the same paginator adds to the items of
                            // the first.
                            paginator.getBeacons().addAll(list);
                        } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                            JsonArray sitesArray = jobject.getAsJsonArray("sites"); // sites object
                            BCSite[] sitesArr = gson.fromJson(sitesArray.getAsJsonArray(), BCSite[].class);
                            List<BCSite> list = Arrays.asList(sitesArr);

                            for (BCSite site : list) {
                                // Stamping syncedAt makes isSynced return true for each of these
                                // sites.
                                site.setSyncedAt(new Date()); // Don't forget to add a sync date !
                            }

                            paginator.getSites().addAll(list);
                        } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID) {
                            JsonArray categories = jobject.getAsJsonArray("categories"); // categories object
                            BCCategory[] arr = gson.fromJson(categories.getAsJsonArray(), BCCategory[].class);
                            List<BCCategory> list = Arrays.asList(arr);

                            paginator.getCategories().addAll(list);
                        } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                            JsonArray beaconRegions = jobject.getAsJsonArray("beaconRegions"); // beaconRegions object
                            BCBeaconRegion[] arr = gson.fromJson(beaconRegions.getAsJsonArray(), BCBeaconRegion[].class);
                            List<BCBeaconRegion> list = Arrays.asList(arr);

                            paginator.getBeaconRegions().addAll(list);
                        }

                        // Example: after page 1 with a pageCount of 3 the handler asks for page 2,
                        // then page 3; after page 3, 3 < 3 is false and the else branch reports.
                        // In single-page mode the else branch runs after the first page.
                        if (paginator.isLoadingAllPages() && hasNextPage()) {
                            paginator.fetchPage(paginator.getPagination().getPage() + 1);
                        } else {
                            // We've fetched all pages that are required
                            Bundle paginatorBundle = new Bundle();
                            // The cast holds because the constructor creates each list as an
                            // ArrayList and later code only appends to it.
                            if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY || paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                                paginatorBundle.putParcelableArrayList("ValteNorSDK_BEACONS", (ArrayList<? extends android.os.Parcelable>) paginator.getBeacons());
                            } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                                paginatorBundle.putParcelableArrayList("ValteNorSDK_SITES", (ArrayList<? extends android.os.Parcelable>) paginator.getSites());
                            } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID) {
                                paginatorBundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", (ArrayList<? extends android.os.Parcelable>) paginator.getCategories());
                            } else if (paginator.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                                paginatorBundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", (ArrayList<? extends android.os.Parcelable>) paginator.getBeaconRegions());
                            }

                            // Message 29 carries everything gathered across all pages, not just
                            // the last one.
                            Message paginatorMessage = Message.obtain(paginator.getPaginatedRequestHandler(), 29);
                            paginatorMessage.setData(paginatorBundle);
                            paginatorMessage.sendToTarget();

                            // Reset after reporting so a later loadFirstPage on this paginator
                            // stops after one page.
                            paginator.setLoadingAllPages(false);
                        }

                        break;
                    // The failure is copied unchanged, error bundle included, and sent to the
                    // request handler. The fetching flag is reset here, so a later fetchPage can
                    // start another task after a failure.
                    case 28: // the fetch failed; pass the message on
                        paginator.setFetching(false);

                        Message message = Message.obtain(msg);
                        message.setTarget(paginator.getPaginatedRequestHandler());
                        message.sendToTarget();
                        break;
                }
            }
        }
    };

    /**
     * True while a task is running; fetchPage starts no task while it is set, and a reply from the
     * task or cancel clears it.
     */
    private volatile boolean fetching;
    /**
     * Set by loadAllPages; while true, each arriving page triggers the request for the next one.
     */
    private volatile boolean loadingAllPages;

    private volatile BCOperation.BCOperationType operationType;

    private Handler paginatedRequestHandler;
    private static Gson gson;

    /**
     * Holds the pagination last received, and each new task is given it before it runs.
     */
    private volatile BCPagination pagination;
    private synchronized BCPagination getPagination() { return pagination; }
    private synchronized void setPagination(BCPagination value) { pagination = value; }

    private String resourcePath;
    private Map<String, String> parameters;
    private RLPaginator paginatorTask;

    private volatile List<BCBeacon> beacons;
    private volatile List<BCSite> sites;
    private volatile List<BCCategory> categories;
    private volatile List<BCBeaconRegion> beaconRegions;

    public Handler getPaginatedRequestHandler() { return paginatedRequestHandler; }
    public void setPaginatedRequestHandler(Handler value) { paginatedRequestHandler = value; }

    private synchronized BCOperation.BCOperationType getOperationType() { return operationType; }

    private synchronized void setFetching(boolean value) { fetching = value; }

    private synchronized List<BCBeacon> getBeacons() { return beacons; }
    private synchronized List<BCSite> getSites() { return sites; }
    private synchronized List<BCCategory> getCategories() { return categories; }
    private synchronized List<BCBeaconRegion> getBeaconRegions() { return beaconRegions; }

    private synchronized boolean isLoadingAllPages() { return loadingAllPages; }
    private synchronized void setLoadingAllPages(boolean val) { loadingAllPages = val; }

    /**
     * <p>Creates a new paginator for the given resource (operation type) and parameters.</p>
     * @param resourcePath resource path on ValteNor
     * @param parameters parameters to append to the call (eg: verbose=true)
     * @param operationType the Operation Type that allows the paginator to know what kind of items it's paginating
     * @param paginatedRequestHandler the Handler which will be notified when this request completes
     */
    public BCPaginator(String resourcePath, Map<String, String> parameters, BCOperation.BCOperationType operationType, Handler paginatedRequestHandler) {
        pagination = new BCPagination();
        this.resourcePath = resourcePath;
        this.parameters = parameters;
        this.operationType = operationType;
        this.paginatedRequestHandler = paginatedRequestHandler;

        fetching = false;
        loadingAllPages = false;

        // Created as ArrayList because the completion step casts them to ArrayList to put them in
        // a Bundle.
        beacons = new ArrayList<BCBeacon>();
        sites = new ArrayList<BCSite>();
        categories = new ArrayList<BCCategory>();
        beaconRegions = new ArrayList<BCBeaconRegion>();
    }

    /**
     * <p>Executes the call for the first page and then automatically asks for next pages until all pages have been retrieved.</p>
     */
    public void loadAllPages() {
        // Set before the fetch so the handler keeps requesting pages; if a task is already
        // running, fetchPage ignores the call but the flag stays set.
        loadingAllPages = true;
        fetchPage(1);
    }

    /**
     * <p>Cancels the currently running task.</p>
     */
    public synchronized void cancel() {
        // cancel(true) lets the task's thread be interrupted; clearing the reference and the
        // fetching flag lets the next fetchPage start a fresh task, while loadingAllPages is left
        // as it is.
        if (paginatorTask != null) {
            paginatorTask.cancel(true);
        }
        paginatorTask = null;
        fetching = false;
    }

    /**
     * <p>Executes the call and returns only one page.</p>
     */
    public void loadFirstPage() {
        // loadingAllPages is not set here, so the handler reports after this page unless an
        // earlier load-all left it set.
        fetchPage(1);
    }

    private synchronized void fetchPage(int desiredPageNumber) {
        // With no resource path the request is only logged and no message reaches the request
        // handler; while a task runs, a request for another page is dropped silently.
        if (Strings.isNullOrEmpty(resourcePath)) {
            Log.d("BCPaginator", "Need to set resourcePath.");
        } else if (!fetching) {
            // A fresh task is taken from the shared object manager for each page and given the
            // current pagination, the placeholder pattern and this class's handler.
            paginatorTask = BCInstanceProvider.getInstance().getSharedObjectManager().getNewPaginatorInstance();

            paginatorTask.setPagination(getPagination());
            paginatorTask.setResourcePattern(buildResourcePattern());
            paginatorTask.setPaginatorHandler(messageHandler);
            paginatorTask.execute(desiredPageNumber);

            // Both this method and setFetching are synchronized, so the handler cannot clear the
            // flag between execute and this assignment.
            fetching = true;
        }
    }

    /**
     * <p>Checks if there is a next page to ask for.</p>
     * @return returns true if there is a next page, false otherwise.
     */
    public boolean hasNextPage() {
        // Example: page 2 of pageCount 3 gives true; page 3 of 3 gives false, as does any page
        // past the count.
        if (getPagination().getPage() < getPagination().getPageCount()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>Checks if there is a previous page so the user can go back.</p>
     * @return returns true if there is a previous page, false otherwise.
     */
    public boolean hasPreviousPage() {
        if (getPagination().getPage() > 1) {
            return true;
        } else {
            return false;
        }
    }

    private String buildResourcePattern() {
        // :currentPage and :perPage stay as placeholders, and this class does not replace them.
        // Example: path "sites" with {verbose=true} yields
        // sites?page=:currentPage&perPage=:perPage&verbose=true.
        String resourcePattern = this.resourcePath + "?page=:currentPage&perPage=:perPage";

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                try {
                    // Key and value are turned into bytes in the platform charset, read back as
                    // UTF-8 and appended as they are; the pair order follows the map's key
                    // iteration.
                    String encodedKey = new String(key.getBytes(), "UTF-8");
                    String encodedValue = new String(parameters.get(key).getBytes(), "UTF-8");

                    resourcePattern += "&" + encodedKey + "=" + encodedValue;
                } catch (UnsupportedEncodingException ex) {
                    // If the charset is refused, that pair is skipped and the pattern is built
                    // from the rest.
                    Log.e("BCPaginator", ex.getMessage());
                }
            }
        }

        return resourcePattern;
    }
}
