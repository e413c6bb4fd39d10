/*
 * Fetches one API resource as a BCOperation and turns the JSON reply into an Android Bundle for an
 * OperationListener. A factory such as createSiteWithSiteID sets the operation type and path.
 * start stores the listener, builds the URL from the path and any query parameters, and runs a
 * FetchTask on the shared OperationThreadPool executor. FetchTask calls back into responseHandler:
 * onSuccess picks the JSON field and Bundle key by operation type, and onError updates the cached
 * beacon or site for some status codes before passing the error on. run cancels the pending
 * FetchTask and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCBeaconUpdates.BCSyncStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The class serves many operation types, not only sites, because each branch in responseHandler is
 * chosen by getType() alone.
 */
class CreateSiteOperation extends BCOperation {

    /**
     * Must be called before start, because buildUrl reads the map only once, inside start. A null
     * map leaves the URL as the bare path.
     */
    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    /**
     * Read by onError to look up the cached beacon when the type is the
     * cache-beacon-by-Bluetooth-address type.
     */
    private String bluetoothAddress;
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Set by createSiteWithSiteID. onError uses it to find the cached site whose sync time it
     * stamps after a failed fetch.
     */
    private String siteID;
    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    /**
     * Stays null until start runs, which is why run checks it before cancelling.
     */
    private FetchTask fetchTask;

    /**
     * Set in start before the task executes. Both callbacks dereference it, so start must be the
     * entry point.
     */
    private OperationListener listener;
    private Map<String, String> queryParams;

    public CreateSiteOperation() {
        super();
    }

    /**
     * Rejects a null id. Otherwise the path is "sites/" plus the id, so id "abc" gives
     * "sites/abc", which FetchTask later appends to the base URL after a slash.
     */
    public static CreateSiteOperation createSiteWithSiteID(String siteID) throws Exception {
        if(siteID == null){
            throw new Exception("Expected String is null");
        }
        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        operation.setPath("sites/" + siteID);
        operation.siteID = siteID;
        BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingSiteWithSiteID " + operation.siteID);

        return operation;
    }

    /**
     * The listener is stored before the task is executed because FetchTask calls the callback from
     * doInBackground. Results therefore arrive on a pool thread, not on the caller's thread.
     */
    public void start(OperationListener operationListener){
        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation " + this.getType());

        this.listener = operationListener;

        fetchTask = new FetchTask();
        fetchTask.setPath(buildUrl());
        fetchTask.setCallback(responseHandler);
        fetchTask.executeOnExecutor(OperationThreadPool.executor);
    }

    /**
     * This method cancels the operation rather than performing work. cancel(true) may interrupt
     * the worker, and the state becomes cancelled whether or not start was ever called.
     */
    @Override
    public synchronized void run() {
        if(fetchTask != null) {
            fetchTask.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    /**
     * Joins the pairs with "?" before the first and "&" before each later one. For example, {a=1,
     * b=2} on path "p" yields "p?a=1&b=2", in the map's key iteration order.
     */
    private String buildUrl() {
        String url = getPath();
        String queryString = "";

        if(queryParams != null) {
            for(String key: queryParams.keySet()) {
                try {
                    // queryString is empty only on the first pair, so that pair gets "?" and every
                    // later pair gets "&".
                    queryString += Strings.isBlank(queryString) ? "?" : "&";
                    String escapedKey = new String(key.getBytes(), "UTF-8");
                    String escapedValue = new String(queryParams.get(key).getBytes(), "UTF-8");
                    queryString += escapedKey + "=" + escapedValue;
                } catch (UnsupportedEncodingException e) {
                    BCLog.Log.e("BCGetObjectsRequestOperation", e.toString());
                }
            }
        }

        return url + queryString;
    }

    /**
     * Each branch reads one top-level field of the reply and stores the parsed model under a fixed
     * Bundle key. The operation type is always stored as well, so a receiver can switch on it. A
     * type that matches no branch still succeeds, with a Bundle holding only the type.
     */
    private StringCallback responseHandler = new StringCallback() {
        @Override
        public void onSuccess(final String jsonResult) {
            // Parse the JSON response according to the operation type
            JsonObject object = new JsonParser().parse(jsonResult).getAsJsonObject();
            Bundle data = new Bundle();
            data.putSerializable("ValteNorSDK_OPERATION_TYPE", getType());
            // Beacons fetched for the cache are stamped with the current time and marked SYNCED
            // before being handed on.
            if(getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS)
            {
                BCBeacon beacon = GsonProvider.getGson().fromJson(object.get("beacon"), BCBeacon.class);
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);

                data.putParcelable("ValteNorSDK_BEACON", beacon);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // Unlike the beacon branches, a site gets a sync time but no sync status.
                BCSite site = GsonProvider.getGson().fromJson(object.get("site"), BCSite.class);
                site.setSyncedAt(new Date());
                data.putParcelable("ValteNorSDK_SITE", site);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                BCPerson person = GsonProvider.getGson().fromJson(object.get("user"), BCPerson.class);
                data.putParcelable("ValteNorSDK_PERSON", person);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {
                BCApp app = GsonProvider.getGson().fromJson(object.get("app"), BCApp.class);
                data.putParcelable("ValteNorSDK_APP", app);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
                JsonArray platformTypesArray = object.getAsJsonArray("platformTypes");
                // Gson parses the field into an array, and Arrays.asList wraps it. The list is
                // copied into an ArrayList because putParcelableArrayList accepts only that type.
                List<BCPlatformType> types = Arrays.asList(GsonProvider.getGson().fromJson(platformTypesArray.getAsJsonArray(), BCPlatformType[].class));
                data.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", new ArrayList<BCPlatformType>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {
                JsonArray loudnessType = object.getAsJsonArray("beaconLoudnesses");
                List<BCBeaconLoudness> types = Arrays.asList(GsonProvider.getGson().fromJson(loudnessType.getAsJsonArray(), BCBeaconLoudness[].class));
                data.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", new ArrayList<BCBeaconLoudness>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {
                JsonArray loudnessType = object.getAsJsonArray("targetSpeeds");
                List<BCTargetSpeed> types = Arrays.asList(GsonProvider.getGson().fromJson(loudnessType.getAsJsonArray(), BCTargetSpeed[].class));
                data.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", new ArrayList<BCTargetSpeed>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
                JsonArray loudnessType = object.getAsJsonArray("siteAccessTypes");
                List<BCSiteAccessType> types = Arrays.asList(GsonProvider.getGson().fromJson(loudnessType.getAsJsonArray(), BCSiteAccessType[].class));
                data.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", new ArrayList<BCSiteAccessType>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
                JsonArray loudnessType = object.getAsJsonArray("beaconModes");
                List<BCBeaconMode> types = Arrays.asList(GsonProvider.getGson().fromJson(loudnessType.getAsJsonArray(), BCBeaconMode[].class));
                data.putParcelableArrayList("ValteNorSDK_BEACON_MODES", new ArrayList<BCBeaconMode>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID || getType() == BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                BCBeacon beacon = GsonProvider.getGson().fromJson(object.get("beacon"), BCBeacon.class);
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);

                data.putParcelable("ValteNorSDK_BEACON", beacon);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                JsonArray loudnessType = object.getAsJsonArray("teamInvites");
                List<BCTeamInvite> types = Arrays.asList(GsonProvider.getGson().fromJson(loudnessType.getAsJsonArray(), BCTeamInvite[].class));
                data.putParcelableArrayList("ValteNorSDK_TEAM_INVITES", new ArrayList<BCTeamInvite>(types));
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // The four insights types share the key ValteNorSDK_TEAM_INSIGHTS, so readers
                // should tell them apart by the operation type stored above.
                data.putString("ValteNorSDK_APP_TOKEN", object.get("appToken").getAsString());
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                BCBeaconInsights insights = GsonProvider.getGson().fromJson(object.get("beaconInsights"), BCBeaconInsights.class);
                data.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = GsonProvider.getGson().fromJson(object.get("teamInsights"), BCTeamInsights.class);
                data.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights insights = GsonProvider.getGson().fromJson(object.get("siteInsights"), BCSiteInsights.class);
                data.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                BCCategoryInsights insights = GsonProvider.getGson().fromJson(object.get("categoryInsights"), BCCategoryInsights.class);
                data.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights insights = GsonProvider.getGson().fromJson(object.get("appInsights"), BCAppInsights.class);
                data.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {
                JsonArray eventsArray = object.getAsJsonArray("events");
                // Only the first event is kept. An empty "events" array leaves ValteNorSDK_EVENT
                // absent, so receivers must handle its absence.
                List<BCEvent> events = Arrays.asList(GsonProvider.getGson().fromJson(eventsArray.getAsJsonArray(), BCEvent[].class));

                if(events.size() > 0) {
                    data.putParcelable("ValteNorSDK_EVENT", events.get(0));
                }
            }
            else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION || getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                // Both version types store under EXTRA_BEACON_VERSION, which does not use the
                // ValteNorSDK_ prefix that the other keys share.
                data.putParcelable("EXTRA_BEACON_VERSION", GsonProvider.getGson().fromJson(object.get("version"), BCBeaconVersion.class));
            }

            // Reached for every operation type once parsing has not thrown.
            listener.onOperationSuccess(CreateSiteOperation.this, data);
        }

        // Only 400, 401, 403, 404 and codes of 500 and above touch the cache. Others, such as 408,
        // or the 0 and -1 that FetchTask uses when it has no response, go straight to the
        // listener.
        @Override
        public void onError(final BCError error) {

            // Client and server errors
            if (error.getStatusCode() == 400 || // Bad Request
                error.getStatusCode() == 401 || // Unauthorized
                error.getStatusCode() == 403 || // Forbidden
                error.getStatusCode() == 404 || // Resource not found
                error.getStatusCode() >= 500)   // Server-side failures
            {
                if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    // The beacon is marked WILL_NOT_SYNC only if the beacon manager already holds
                    // it under this address.
                    BCBeacon beacon = ServiceLocator.getInstance().getBeaconManager().getBeaconByBluetoothAddress(getBluetoothAddress());
                    if(beacon != null) {
                        beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    }
                } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    BCSite site = ServiceLocator.getInstance().getSiteManager().getSiteWithSiteID(getSiteID());
                    if (site != null) {
                        // syncedAt is stamped with the current time even though the fetch failed.
                        site.setSyncedAt(new Date());
                        BCLog.Log.d("BCGetObjectsRequestOperation", "site " + site.getSiteID() + " sync fails with code " + error.getStatusCode());
                    }
                }
            }

            // Every error is forwarded, whether or not the cache was touched.
            listener.onOperationError(CreateSiteOperation.this, error);
        }
    };
}
