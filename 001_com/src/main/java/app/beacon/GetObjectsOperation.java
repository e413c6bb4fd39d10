/*
 * Fetches objects from a server endpoint for one operation type and turns the JSON reply into an
 * Android Bundle for the caller. A factory method or the setters fill in the type, endpoint and
 * identifiers, and setParams may add query values. Then execute builds the URL, starts a
 * GetObjectsTask on the shared thread pool and waits for resultCallback. On success, the operation
 * type decides which response field Gson parses and under which key it is stored. On failure, some
 * status codes first update the cached beacon or site, and in both cases the callback given to
 * execute gets the result.
 */
package app.beacon;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.valtenor.sdk.BCAppInsights;
import com.valtenor.sdk.BCAppInternal;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInsights;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCCategoryInsights;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCEvent;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCPack;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCPlatformType;
import com.valtenor.sdk.BCSiteAccessType;
import com.valtenor.sdk.BCSiteApi;
import com.valtenor.sdk.BCSiteInsights;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCTargetSpeed;
import com.valtenor.sdk.BCTeamInsights;
import com.valtenor.sdk.BCTeamInvite;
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
 * Holds the state that execute, run and the listener share; execute overwrites callback and task,
 * so one instance tracks one running request at a time.
 */
public class GetObjectsOperation extends BCOperation {

    /**
     * Set by execute and called by both listener methods, so it must be set before the task
     * reports back.
     */
    public OperationCallback callback;

    /**
     * Task started by the latest execute call; it stays null until execute runs, and run reads it
     * to cancel.
     */
    public GetObjectsTask task;

    /**
     * Used only by the cache-beacon path: forBluetoothAddress builds the endpoint from it, and a
     * failed request uses it as the lookup key into the beacon cache.
     */
    public String bluetoothAddress;

    /**
     * Used only by the cache-site path: forSiteId builds the endpoint from it, and a failed
     * request uses it to find the stored site.
     */
    public String siteId;

    /**
     * Query values for buildUrl; null means no query string. The map is read when execute builds
     * the URL, so later changes do not reach a task that has already started.
     */
    public Map<String, String> params;

    /**
     * Listener given to every task started by execute; each of its two methods ends by handing
     * this operation and its result or error to callback.
     */
    public StringResultListener resultCallback = new StringResultListener() {
        @Override
        public void onResult(String jsonString) {
            // The reply must be a JSON object; a top-level array or primitive makes
            // getAsJsonObject throw, and then no success callback is made.
            JsonObject jsonElement = new JsonParser().parse(jsonString).getAsJsonObject();
            Bundle bundle = new Bundle();
            bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", GetObjectsOperation.this.getType());
            // Each branch reads one field of the response and stores it under a fixed Bundle key.
            // Receivers must read the key that matches the operation type carried under
            // ValteNorSDK_OPERATION_TYPE.
            if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS || GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CHECK_BEACON_PERMISSOIN_WITH_BLUETOOTH_ADDRESS) {
                // syncBeaconFromApi runs before the beacon is stored, so receivers get the beacon
                // only after that call.
                BCBeaconInternal beacon = GsonProvider.getGson().fromJson(jsonElement.get("beacon"), BCBeaconInternal.class);
                ((BCBeaconApi) beacon).syncBeaconFromApi();
                bundle.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // A successful site fetch is stamped with the current time and marked synced
                // before it is passed on; the failure path stamps the time too but leaves the
                // status as it was.
                BCSiteInternal site = GsonProvider.getGson().fromJson(jsonElement.get("site"), BCSiteInternal.class);
                site.setSyncedAt(new Date());
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_SITE", site);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                BCPerson person = GsonProvider.getGson().fromJson(jsonElement.get("user"), BCPerson.class);
                bundle.putParcelable("ValteNorSDK_PERSON", person);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {
                BCAppInternal app = GsonProvider.getGson().fromJson(jsonElement.get("app"), BCAppInternal.class);
                bundle.putParcelable("ValteNorSDK_APP", app);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("platformTypes");
                // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList, the
                // type putParcelableArrayList takes; every list branch below follows the same
                // pattern.
                List platformTypes = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCPlatformType[].class));
                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", new ArrayList<>(platformTypes));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("beaconLoudnesses");
                List loudnesses = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCBeaconLoudness[].class));
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", new ArrayList<>(loudnesses));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("targetSpeeds");
                List targetSpeeds = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCTargetSpeed[].class));
                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", new ArrayList<>(targetSpeeds));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("siteAccessTypes");
                List accessTypes = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCSiteAccessType[].class));
                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", new ArrayList<>(accessTypes));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("beaconModes");
                List modes = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCBeaconMode[].class));
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES", new ArrayList<>(modes));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID || GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                // Handled the same way as the cache-beacon branch, but onDidFailWithError makes no
                // cache update for these two types.
                BCBeaconInternal beacon = GsonProvider.getGson().fromJson(jsonElement.get("beacon"), BCBeaconInternal.class);
                ((BCBeaconApi) beacon).syncBeaconFromApi();
                bundle.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("teamInvites");
                List invites = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCTeamInvite[].class));
                bundle.putParcelableArrayList("ValteNorSDK_TEAM_INVITES", new ArrayList<>(invites));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // The appToken field must be present; get returns null for a missing field, and
                // the getAsString call on it then fails.
                bundle.putString("ValteNorSDK_APP_TOKEN", jsonElement.get("appToken").getAsString());
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // Each insights branch maps one field of the same name to one key; Gson returns
                // null for a missing field, so null is stored under the key.
                BCBeaconInsights beaconInsights = GsonProvider.getGson().fromJson(jsonElement.get("beaconInsights"), BCBeaconInsights.class);
                bundle.putParcelable("ValteNorSDK_BEACON_INSIGHTS", beaconInsights);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights teamInsights = GsonProvider.getGson().fromJson(jsonElement.get("teamInsights"), BCTeamInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", teamInsights);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights siteInsights = GsonProvider.getGson().fromJson(jsonElement.get("siteInsights"), BCSiteInsights.class);
                bundle.putParcelable("ValteNorSDK_SITE_INSIGHTS", siteInsights);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                BCCategoryInsights categoryInsights = GsonProvider.getGson().fromJson(jsonElement.get("categoryInsights"), BCCategoryInsights.class);
                bundle.putParcelable("ValteNorSDK_CATEGORY_INSIGHTS", categoryInsights);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights appInsights = GsonProvider.getGson().fromJson(jsonElement.get("appInsights"), BCAppInsights.class);
                bundle.putParcelable("ValteNorSDK_APP_INSIGHTS", appInsights);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {
                JsonArray jsonArray = jsonElement.getAsJsonArray("events");
                List events = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCEvent[].class));
                // An empty events array leaves ValteNorSDK_EVENT absent rather than null, and only
                // the first event is kept.
                if (events.size() > 0) {
                    bundle.putParcelable("ValteNorSDK_EVENT", (Parcelable) events.get(0));
                }
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION || GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                // A missing version is allowed here: the null check skips the call and null is
                // stored, under a key that does not share the naming form of the other keys.
                BCBeaconVersion version = GsonProvider.getGson().fromJson(jsonElement.get("version"), BCBeaconVersion.class);
                if (version != null) {
                    version.setProximityUUIDUpperCase();
                }
                bundle.putParcelable("EXTRA_BEACON_VERSION", version);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK) {
                // The milk string is stored as its bytes in the platform default charset, with no
                // Base64 step, unlike the settings branch below.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY", ((String) GsonProvider.getGson().fromJson(jsonElement.get("milk"), String.class)).getBytes());
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS) {
                // Input that is not valid Base64 throws IllegalArgumentException.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", Base64.decode(GsonProvider.getGson().fromJson(jsonElement.get("settings"), String.class), Base64.NO_WRAP));
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                // The three per-beacon branches store plain arrays with putParcelableArray under
                // the same keys the list branches use, so a receiver must choose
                // getParcelableArray or getParcelableArrayList by operation type.
                BCBeaconMode[] modes = GsonProvider.getGson().fromJson(jsonElement.getAsJsonArray("beaconModes").getAsJsonArray(), BCBeaconMode[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_MODES", modes);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                BCBeaconLoudness[] loudnesses = GsonProvider.getGson().fromJson(jsonElement.getAsJsonArray("beaconLoudnesses").getAsJsonArray(), BCBeaconLoudness[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", loudnesses);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                BCTargetSpeed[] targetSpeeds = GsonProvider.getGson().fromJson(jsonElement.getAsJsonArray("targetSpeeds").getAsJsonArray(), BCTargetSpeed[].class);
                bundle.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", targetSpeeds);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                BCBeaconRegion[] regions = GsonProvider.getGson().fromJson(jsonElement.getAsJsonArray("beaconRegions").getAsJsonArray(), BCBeaconRegion[].class);
                // Both calls run on every region before the array is stored; an empty regions
                // array stores an empty array.
                for (BCBeaconRegion bCBeaconRegion : regions) {
                    bCBeaconRegion.setProximityUUIDStringUpperCase();
                    bCBeaconRegion.setKeepAliveProximityUUIDStringUpperCase();
                }
                bundle.putParcelableArray("ValteNorSDK_BEACON_REGIONS", regions);
            } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS_IN_STARTER_PACK_WITH_CLAIM_CODE) {
                BCPack pack = GsonProvider.getGson().fromJson(jsonElement.get("starterPack"), BCPack.class);
                bundle.putParcelable("ValteNorSDK_PACK", pack);
            } else {
                // Any other operation type gets the unparsed response text, so a new type works
                // without a branch here, but its receiver must parse the JSON itself.
                bundle.putString("ValteNorSDK_JSON_DATA", jsonString);
            }
            // Reached only if none of the parsing above threw.
            GetObjectsOperation.this.callback.onOperationSuccess(GetObjectsOperation.this, bundle);
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Assigned inside the condition below, so the site lookup runs only for the cache-site
            // type.
            BCSiteInternal site;
            // Rejected or failed requests update the state of the cached beacon or site
            if (error.getStatusCode() == 400 || error.getStatusCode() == 401 || error.getStatusCode() == 403 || error.getStatusCode() == 404 || error.getStatusCode() >= 500) {
                // Example: a 404 or a 500 for a cache-beacon request marks the cached beacon with
                // that address unauthorized, while a 409 or 429 skips this block and only reports
                // the error. If no beacon is cached under the address, nothing changes.
                if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    BCBeaconApi beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(GetObjectsOperation.this.getBluetoothAddress());
                    if (beacon != null) {
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                } else if (GetObjectsOperation.this.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID && (site = ServiceLocator.getInstance().getSettings().getSite(GetObjectsOperation.this.getSiteId())) != null) {
                    // Only the sync time changes; the site's sync status stays as it was, and the
                    // failure is logged with the site ID and status code.
                    site.setSyncedAt(new Date());
                    BCLog.Log.d("BCGetObjectsRequestOperation", "site %s sync fails with code %d", ((BCSiteApi) site).getSiteID(), Integer.valueOf(error.getStatusCode()));
                }
            }
            // Every error, whatever its code, reaches the callback after any cache update above.
            GetObjectsOperation.this.callback.onOperationFailed(GetObjectsOperation.this, error);
        }
    };

    /**
     * Builds a cache-beacon operation whose endpoint is beacons/ followed by the address as given,
     * with no encoding. A null address throws, so the path beacons/null is never built.
     */
    public static GetObjectsOperation forBluetoothAddress(String address) throws Exception {
        if (address != null) {
            GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
            getObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS);
            getObjectsOperation.setEndpoint("beacons/" + address);
            getObjectsOperation.setBluetoothAddress(address);
            BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingBeaconWithBluetoothAddress %s", getObjectsOperation.getBluetoothAddress());
            return getObjectsOperation;
        }
        throw new Exception("Expected String is null");
    }

    /**
     * Builds a cache-site operation whose endpoint is sites/ followed by the ID as given; a null
     * ID throws instead of producing a path.
     */
    public static GetObjectsOperation forSiteId(String siteId) throws Exception {
        if (siteId != null) {
            GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
            getObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
            getObjectsOperation.setEndpoint("sites/" + siteId);
            getObjectsOperation.setSiteId(siteId);
            BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingSiteWithSiteID %s", getObjectsOperation.getSiteId());
            return getObjectsOperation;
        }
        throw new Exception("Expected String is null");
    }

    /**
     * Must be called before execute, because execute builds the URL from this map once.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getBluetoothAddress() {
        return this.bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Order matters: the callback is stored before the task starts, because the listener calls it.
     * The task is kept so run can cancel it, and the URL is built now, so params set later have no
     * effect. Calling execute again replaces both callback and task, and run then reaches only the
     * newest task.
     */
    public void execute(OperationCallback callback) {
        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation %s", getType());
        this.callback = callback;
        GetObjectsTask getObjectsTask = new GetObjectsTask();
        this.task = getObjectsTask;
        getObjectsTask.setUrl(buildUrl());
        this.task.setCallback(this.resultCallback);
        this.task.executeOnExecutor(ThreadPools.executor, new Void[0]);
    }

    /**
     * Passes true to the task's cancel and marks the operation cancelled; before execute there is
     * no task, and only the state changes.
     */
    @Override
    public synchronized void run() {
        GetObjectsTask getObjectsTask = this.task;
        if (getObjectsTask != null) {
            getObjectsTask.cancel(true);
        }
        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    // Appends the params as a query string to the endpoint
    public String buildUrl() {
        String endpoint = getEndpoint();
        Map<String, String> map = this.params;
        // A null map returns the bare endpoint; an empty map gives the same result, because the
        // loop adds nothing.
        if (map == null) {
            return endpoint;
        }
        String query = "";
        for (String key : map.keySet()) {
            // The key goes through bytes and a String again but is not percent-encoded, so a key
            // holding & or = lands in the query as is, unlike the value.
            try {
                // The first pair gets "?" and later pairs "&". For example, {a=1, b=2} gives
                // "?a=1&b=2", in map iteration order. The value is percent-encoded, so a "+" in
                // a Base64 status or a UTC offset reaches the server as "+". A null value throws
                // NullPointerException here, which the catch does not handle.
                query = query + (BleUtils.isNullOrBlank(query) ? "?" : "&") + new String(key.getBytes(), "UTF-8") + "=" + Uri.encode(this.params.get(key));
            } catch (UnsupportedEncodingException e) {
                // The String constructor that takes a charset name declares this exception, but
                // Java always supports UTF-8, so this branch is not expected to run.
                BCLog.Log.e("BCGetObjectsRequestOperation", e.toString());
            }
        }
        // Example: endpoint sites/7 with params {limit=10} returns sites/7?limit=10.
        return endpoint + query;
    }
}
