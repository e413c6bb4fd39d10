package com.valtenor.sdk;

import app.beacon.BeaconManagerInternal;
import app.beacon.BeaconUpdateInfo;
import app.beacon.BleUtils;
import app.beacon.DateFormatHelper;
import app.beacon.FirmwareFile;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;
import app.beacon.RequestCallback;
import app.beacon.Paginator;
import app.beacon.PostObjectsOperation;
import app.beacon.BeaconOperation;
import app.beacon.ServiceLocator;
import app.beacon.TimeZoneUtils;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one beacon's API-side state. Each field has its own lock object, so the getters and
 * setters make single reads and writes atomic, but a group of fields is never updated as a unit.
 * Code that reads the fields directly, as the team-switch and operation code does, skips those
 * locks and relies only on volatile visibility.
 */
public class BCBeaconApi
{
    public static final String TAG = "BCBeaconApi";

    public volatile String id;
    public final Object mBeaconIDLock = new Object();

    public volatile String bluetoothAddress;
    public final Object mBluetoothAddressLock = new Object();

    public volatile String proximityUUID;
    public final Object mProximityUUIDStringLock = new Object();

    public volatile BCEddystone eddystone;
    public final Object mEddystoneLock = new Object();

    public volatile String teamID;
    public final Object TeamIDLock = new Object();

    public volatile String siteID;
    public final Object mSiteIDLock = new Object();

    public volatile String siteName;
    public final Object mSiteNameLock = new Object();

    public volatile BCSite site;
    public final Object mSiteLock = new Object();

    public volatile BCCategory[] categories;
    public final Object mCategoriesLock = new Object();

    public volatile BCCustomValue[] customValues;
    public final Object mCustomValuesLock = new Object();

    public volatile Date syncedAt;
    public final Object mSyncedAtLock = new Object();

    public volatile BCBeacon.BCSyncStatus syncStatus;
    public final Object mSyncStatusLock = new Object();

    public String getBeaconID()
    {
        synchronized (mBeaconIDLock)
        {
            return this.id;
        }
    }

    public void setBeaconID(String ID)
    {
        synchronized (mBeaconIDLock)
        {
            this.id = ID;
        }
    }

    public String getBluetoothAddress()
    {
        synchronized (mBluetoothAddressLock)
        {
            return this.bluetoothAddress;
        }
    }

    public void setBluetoothAddress(String address)
    {
        synchronized (mBluetoothAddressLock)
        {
            this.bluetoothAddress = address;
        }
    }

    public void setBluetoothAddressUpperCase()
    {
        synchronized (mBluetoothAddressLock)
        {
            if (null != this.bluetoothAddress)
            {
                // Locale.US keeps the result independent of the device language. Under a Turkish
                // locale, for example, 'i' would not map to 'I'.
                this.bluetoothAddress = this.bluetoothAddress.toUpperCase(Locale.US);
            }
        }
    }

    public String getProximityUUIDString()
    {
        synchronized (mProximityUUIDStringLock)
        {
            return this.proximityUUID;
        }
    }

    public void setProximityUUIDString(String proximityUUIDString)
    {
        synchronized (mProximityUUIDStringLock)
        {
            this.proximityUUID = proximityUUIDString;
        }
    }

    public void setProximityUUIDStringUpperCase()
    {
        synchronized (mProximityUUIDStringLock)
        {
            if (null != this.proximityUUID)
            {
                this.proximityUUID = this.proximityUUID.toUpperCase(Locale.US);
            }
        }
    }

    public BCEddystone getEddystone()
    {
        synchronized (mEddystoneLock)
        {
            return this.eddystone;
        }
    }

    public void setEddystone(BCEddystone eddystone)
    {
        synchronized (mEddystoneLock)
        {
            this.eddystone = eddystone;
        }
    }

    public String getTeamID()
    {
        synchronized (TeamIDLock)
        {
            return this.teamID;
        }
    }

    public void setTeamID(String TeamID)
    {
        synchronized (TeamIDLock)
        {
            this.teamID = TeamID;
        }
    }

    public String getSiteID()
    {
        synchronized (mSiteIDLock)
        {
            return this.siteID;
        }
    }

    public void setSiteID(String siteID)
    {
        synchronized (mSiteIDLock)
        {
            this.siteID = siteID;
        }
    }

    public String getSiteName()
    {
        synchronized (mSiteNameLock)
        {
            return this.siteName;
        }
    }

    public void setSiteName(String siteName)
    {
        synchronized (mSiteNameLock)
        {
            this.siteName = siteName;
        }
    }

    public BCSite getSite()
    {
        synchronized (mSiteLock)
        {
            return this.site;
        }
    }

    public void setSite(BCSite site)
    {
        synchronized (mSiteLock)
        {
            this.site = site;
        }
    }

    public BCCategory[] getCategories()
    {
        synchronized (mCategoriesLock)
        {
            return this.categories;
        }
    }

    public void setCategories(BCCategory[] categories)
    {
        synchronized (mCategoriesLock)
        {
            this.categories = categories;
        }
    }

    public BCCustomValue[] getCustomValues()
    {
        synchronized (mCustomValuesLock)
        {
            return this.customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues)
    {
        synchronized (mCustomValuesLock)
        {
            this.customValues = customValues;
        }
    }

    public Date getSyncedAt()
    {
        synchronized (mSyncedAtLock)
        {
            return this.syncedAt;
        }
    }

    public void setSyncedAt(Date date)
    {
        synchronized (mSyncedAtLock)
        {
            this.syncedAt = date;
        }
    }

    public BCBeacon.BCSyncStatus getSyncStatus()
    {
        synchronized (mSyncStatusLock)
        {
            return this.syncStatus;
        }
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus)
    {
        synchronized (mSyncStatusLock)
        {
            this.syncStatus = syncStatus;
        }
    }

    /**
     * Call this after applying server data. It stamps the time and the synced status, and it
     * upper-cases the UUID, the address and the Eddystone UID so that comparisons with the cached
     * values do not depend on letter case.
     */
    public void syncBeaconFromApi()
    {
        setSyncedAt(new Date());
        setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        setProximityUUIDStringUpperCase();
        setBluetoothAddressUpperCase();
        if (null != getEddystone())
        {
            getEddystone().setUidUpperCase();
        }
    }


    /**
     * These fields are shared state for the operation listener. Every request sets
     * mBeaconCallback, and the insights request also the three fields below it; listenerFor sets
     * them back to a request's own values before its reply is handled.
     */
    public transient BCBeaconCallback    mBeaconCallback;
    public Date                          mEndDate;
    public BCInsights.BCInsightsPeriod   mPeriod;
    public Long                          mDuration;


    /**
     * Stores the query arguments so the listener can attach them to the result. The UTC offset is
     * the device's current offset, so the server groups periods by local time.
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        operation.setEndpoint("beacons/" + id + "/insights");

        String dateAsString = DateFormatHelper.format(endDate);
        // The period is sent as its integer code, not as the enum name.
        String periodAsString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationAsString = String.valueOf(duration);
        String offsetString = TimeZoneUtils.getUtcOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", dateAsString);
        params.put("period", periodAsString);
        params.put("duration", durationAsString);
        params.put("offset", offsetString);

        operation.setParams(params);
        operation.execute(listenerFor());
    }
    //region Move BCBeaconApi to a different BCTeamApi (including POST SITE)

    /**
     * Move a BCBeacon to a different BCTeam
     *
     * @param newTeam        the BCTeam to move the beacon to
     * @param defaultSite    the BCSite to assign the beacon to in the new team
     * @param keepCategories whether or not to keep the beacon's categories
     * @param callback       Notified when the move request succeeds or fails
     */
    public void moveBeaconToTeam(BCTeam newTeam, BCSite defaultSite, boolean keepCategories, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        // Create a JSON object to sync a beacon
        Map<String, Object> map = new HashMap<>();
        // The casts assume newTeam is a BCTeamApi. defaultSite must not be null.
        map.put("teamID", ((BCTeamApi) newTeam).getTeamID());
        map.put("siteID", defaultSite.getSiteID());
        map.put("beaconIDs", Arrays.asList(getBeaconID()));
        // keepCategories is sent as 1 or 0 rather than as a JSON boolean.
        map.put("keepCategories", keepCategories ? 1 : 0);

        try
        {
            // Map to JSON object
            Gson gson = GsonProvider.getGson();
            String jsonString = gson.toJson(map);
            BCLog.Log.d(TAG, "moveBeaconToTeam map: %s", jsonString);
            // The map is serialized by Gson and then reparsed, so the body sent is an org.json
            // object. A parse failure is only logged, and the callback is never notified.
            JSONObject jsonObject = new JSONObject(jsonString);

            // Create the operation and set the callback and heavy weight data
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            operation.setEndpoint("beacontransfer");
            operation.setBody(jsonObject);
            // A move that succeeds is reported through onDidRefreshBeacon, as the listener shows.
            operation.execute(listenerFor(), null);

        }
        catch (JSONException e)
        {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Send this beacon to the server with a PUT request
     *
     * @param callback Notified when the update succeeds or fails
     */
    public void updateBeacon(BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        // Map to JSON object
        Gson gson = GsonProvider.getGson();
        JSONObject jsonObject = null;

        try
        {
            // The beacon is serialized as BCBeaconInternal, so the fields sent are the ones that
            // type declares, including any team, site or category changes already made.
            String jsonString = gson.toJson(this, BCBeaconInternal.class);
            jsonObject = new JSONObject(jsonString);
        }
        catch (JSONException e)
        {
            // On a serialization failure the method only logs and returns, and the callback hears
            // nothing.
            BCLog.Log.e(TAG, e.toString());
            return;
        }

        // Create the operation and set the callback
        BeaconOperation operation = new BeaconOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
        // The endpoint uses the raw id field. A null id becomes "beacons/null".
        operation.setEndpoint("beacons/" + id);
        operation.setBody(jsonObject);
        operation.execute(listenerFor());
    }

    /**
     * Move the beacon to a new team.
     *
     * @param newTeam        The new team that the beacon will be added to
     * @param newSite        The default site for the new team
     * @param keepCategories Optionally maintain existing categories
     * @param callback       Optionally handle the result
     */
    public void switchToTeam(BCTeam newTeam, BCSiteInternal newSite, boolean keepCategories, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        // Looks up the current team by teamID in the logged-in person's cache. This needs a
        // logged-in person. The result may be null if the team is not cached, and then no old site
        // is looked up.
        final BCTeam oldTeam = ((BCPersonApi) ServiceLocator.getInstance().getAccountManager().getLoggedInPerson()).getCachedTeamWithTeamID(teamID);

        // Load the old site
        final BCSiteInternal oldSite;
        // An empty siteID is treated the same as having no site, so no old-site count is
        // decremented later.
        if (null != oldTeam && null != siteID && siteID.length() > 0)
        {
            oldSite = ((BCTeamApi) oldTeam).getCachedSiteWithSiteID(siteID);
        }
        else
        {
            oldSite = null;
        }

        // If we are keeping the categories, load them now
        if (keepCategories && null != categories && categories.length > 0)
        {
            ((BCTeamApi) newTeam).getCategories(true, new EmptyTeamCallback()
            {
                @Override
                public void onDidLoadCategories(List<BCCategory> list)
                {
                    // Keep the beacon's categories that the new team also has, matched by name
                    List<BCCategory> kept = new ArrayList<>();
                    // If the load returns a null list, the beacon switches with an empty category
                    // array rather than null.
                    if (null != list)
                    {
                        for (BCCategory current : categories)
                        {
                            for (BCCategory loaded : list)
                            {
                                if (null != loaded.getName() && loaded.getName().equals(current.getName()))
                                {
                                    kept.add(loaded);
                                    break;
                                }
                            }
                        }
                    }
                    // Passes the categories as they were before, so a failed update can put them
                    // back.
                    switchToTeam(newTeam, newSite, kept.toArray(new BCCategory[0]), oldTeam, oldSite, categories, callback);
                }

                @Override
                public void onDidFailWithError(BCError error)
                {
                    if (null != callback)
                    {
                        callback.onDidFailWithError(error);
                    }
                }
            });
        }
        else
        {
            switchToTeam(newTeam, newSite, null, oldTeam, oldSite, categories, callback);
        }
    }

    /**
     * Writes the new team, site and categories into the fields first, then PUTs the whole beacon.
     * If the PUT fails, the old values are written back, so the local object only keeps the change
     * when the server accepts it. During the request, other readers can see the new values. The
     * callback must not be null, because both branches below call it.
     */
    public void switchToTeam(final BCTeam newTeam, final BCSiteInternal newSite, BCCategory[] newCats, final BCTeam oldTeam, final BCSiteInternal oldSite, BCCategory[] oldCats, final BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        // A null newTeam or newSite clears the matching fields on the beacon rather than leaving
        // the old values in place.
        teamID = (null != newTeam) ? ((BCTeamApi) newTeam).getTeamID() : null;
        siteID = (null != newSite) ? ((BCSiteApi) newSite).getSiteID() : null;
        siteName = (null != newSite) ? newSite.getName() : null;
        // A null newCats clears every category on the beacon. The keepCategories=false path passes
        // null here.
        categories = newCats;

        updateBeacon(new EmptyBeaconCallback()
        {
            @Override
            public void onDidUpdateBeacon()
            {
                // Beacon counts are only adjusted after the server confirms the change. A site
                // count only changes if its team was not null. For example, moving from a team
                // with 5 beacons to a team with 2 leaves them at 4 and 3.
                if (null != oldTeam)
                {
                    oldTeam.setBeaconCount(oldTeam.getBeaconCount() - 1);
                    if (null != oldSite)
                    {
                        oldSite.setBeaconCount(oldSite.getBeaconCount() - 1);
                    }
                }
                if (null != newTeam)
                {
                    newTeam.setBeaconCount(newTeam.getBeaconCount() + 1);
                    if (null != newSite)
                    {
                        newSite.setBeaconCount(newSite.getBeaconCount() + 1);
                    }
                }
                callback.onDidUpdateBeacon();
            }

            @Override
            public void onDidFailWithError(BCError error)
            {
                // Restores the values captured before the request. oldCats is the array reference
                // taken by the caller, so it is the exact array the beacon had before the switch.
                teamID = (null != oldTeam) ? ((BCTeamApi) oldTeam).getTeamID() : null;
                siteID = (null != oldSite) ? ((BCSiteApi) oldSite).getSiteID() : null;
                siteName = (null != oldSite) ? oldSite.getName() : null;
                categories = oldCats;

                callback.onDidFailWithError(error);
            }
        });
    }

    //endregion

    //region Versions

    public Paginator getBeaconVersionPaginator()
    {
        // A null id still produces an endpoint that gets paginated.
        String endpoint = "beacons/" + id + "/versions";
        //URL is ready to be paginated.
        return new Paginator(endpoint);
    }


    public void getBeaconVersion(Integer versionID, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        // A null versionID becomes the text "null" in the path.
        operation.setEndpoint("beacons/" + id + "/versions/" + versionID);
        operation.execute(listenerFor());
    }

    /**
     * Make an API call to get the latest beacon version that is available
     *
     * @param callback Handles the result of the versions call
     */
    public void getLatestBeaconVersion(BCBeaconCallback callback)
    {
        //Assign the current callback for later use
        mBeaconCallback = callback;
        //create a new operation
        GetObjectsOperation operation = new GetObjectsOperation();
        //set the operation type
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        //set the endpoint (portion of the url)
        operation.setEndpoint("beacons/" + id + "/versions/latest");
        //execute the operation
        operation.execute(listenerFor());
    }

    /**
     * Make an API call to get the settings of the latest beacon version
     *
     * @param callback Handles the result of the beacon versions call
     */
    public void getLatestBeaconSettings(BCBeaconCallback callback)
    {
        mBeaconCallback = callback;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        // This uses the same operation type as getLatestBeaconVersion, so the settings result is
        // also delivered through onDidGetLatestBeaconVersion.
        operation.setEndpoint("beacons/" + id + "/versions/latest/settings");
        operation.execute(listenerFor());
    }

    /**
     * Confirm that we are now on the version provided.
     *
     * @param versionID The version to confirm
     * @param callback  Receives a callback indicating success
     */
    public void confirmBeaconVersion(Integer versionID, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;
        BeaconOperation operation = new BeaconOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setEndpoint("beacons/" + id + "/versions/" + versionID + "/confirm");
        // The PUT is sent with an empty JSON body. The path alone carries the confirmation.
        operation.setBody(new JSONObject());
        operation.execute(listenerFor());

    }

    /**
     * Confirm the beacon update with the status data read from the beacon.
     *
     * @param statusBytes The status data, sent Base64 encoded
     * @param callback    Receives a callback indicating success
     */
    public void confirmBeaconUpdateWithStatusData(byte[] statusBytes, BCBeaconCallback callback)
    {
        mBeaconCallback = callback;
        // NO_WRAP keeps the Base64 on one line. The text is URL encoded before it is placed in the
        // query string, so any '+', '/' and '=' characters reach the endpoint intact.
        String base64String = Uri.encode(Base64.encodeToString(statusBytes, Base64.NO_WRAP));
        String endpoint = String.format(Locale.US, "beacons/%s/versions/confirm?status=%s", id, base64String);

        BeaconOperation operation = new BeaconOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setEndpoint(endpoint);
        operation.setBody(new JSONObject());
        operation.execute(listenerFor());
    }

    //endregion

    //region Refresh


    /**
     * GETs this beacon from the server, by beacon ID or else by bluetooth address. Updates the calling beacon with the freshest values
     *
     * @param callback Notified when the beacon was refreshed or on error
     */
    public void refreshBeacon(BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        // Prefers the beacon ID and falls back to the Bluetooth address when the ID is null or
        // blank. Both lookups use the same path.
        String param = !(BleUtils.isNullOrBlank(this.getBeaconID())) ? this.getBeaconID() : this.getBluetoothAddress();

        // When neither value exists, the method returns without making a request and without
        // calling the callback.
        if (BleUtils.isNullOrBlank(param))
        {
            return;
        }

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setEndpoint("beacons/" + param);
        operation.execute(listenerFor());
    }

    //endregion


    /**
     * GET the latest version of this beacon from the server
     */
    public void getLatestBeacon(BCBeaconCallback callback)
    {
        mBeaconCallback = callback;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        operation.setEndpoint("beacons/" + id);

        Map<String, String> params = new HashMap<>();
        // Asks for the latest version through a query parameter on the beacon endpoint itself.
        params.put("version", "latest");
        operation.setParams(params);
        operation.execute(listenerFor());
    }


    //region Beacon Modes

    /**
     * Get beacon modes from API
     *
     * @param callback Notified if an error occurred or when BeaconModes are loaded
     * @param params   optional query parameters
     */
    public void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> params)
    {
        mBeaconCallback = callback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);
        operation.setEndpoint("beacons/" + id + "/beaconModes");
        // A null params map sends the request without any query parameters.
        if (null != params)
        {
            operation.setParams(params);
        }
        operation.execute(listenerFor());
    }


    //endregion

    //region Beacon Loudness

    /**
     * Get beacon loudness from API
     *
     * @param callback Notified if an error occurred or when BeaconLoudness objects are loaded
     * @param params   optional query parameters
     */
    public void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> params)
    {
        mBeaconCallback = callback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);
        operation.setEndpoint("beacons/" + id + "/beaconLoudnesses");
        if (null != params)
        {
            operation.setParams(params);
        }
        operation.execute(listenerFor());
    }

    //endregion

    //region Beacon Target Speed

    /**
     * Get target speeds from API
     *
     * @param callback Notified if an error occurred or when BCTargetSpeeds objects are loaded
     * @param params   optional query parameters
     */
    public void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> params)
    {
        mBeaconCallback = callback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);
        operation.setEndpoint("beacons/" + id + "/targetspeeds");
        if (null != params)
        {
            operation.setParams(params);
        }
        operation.execute(listenerFor());
    }


    //endregion

    //region Beacon Region

    /**
     * Used to retrieve the beacon regions of the beacon's team directly from the API.
     *
     * @param callback Notified if an error occured or when BeaconRegions objects are loaded
     */
    public void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback)
    {
        mBeaconCallback = callback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
        // Uses the beacon's team ID. A null team gives the path "teams/null".
        operation.setEndpoint("teams/" + getTeamID() + "/beaconRegions");
        operation.execute(listenerFor());
    }

    //endregion

    //region Empty callbacks

    public class EmptyTeamCallback implements BCTeamCallback
    {
        public EmptyTeamCallback()
        {
        }

        @Override
        public void onDidUpdateTeam()
        {
        }

        @Override
        public void onDidLoadApps(List<BCApp> list)
        {
        }

        @Override
        public void onDidCreateApp(BCApp app)
        {
        }

        @Override
        public void onDidDeleteApp()
        {
        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> list)
        {
        }

        @Override
        public void onDidLoadSites(List<BCSite> list)
        {
        }

        @Override
        public void onDidCreateSite(BCSite site)
        {
        }

        @Override
        public void onDidDeleteSite()
        {
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> list)
        {
        }

        @Override
        public void onDidLoadCategories(List<BCCategory> list)
        {
        }

        @Override
        public void onDidCreateCategory(BCCategory category)
        {
        }

        @Override
        public void onDidCreateCategories(List<BCCategory> list)
        {
        }

        @Override
        public void onDidDeleteCategory()
        {
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> list)
        {
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> list)
        {
        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite invite)
        {
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> list)
        {
        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights insights)
        {
        }

        @Override
        public void onDidFailWithError(BCError error)
        {
        }
    }

    /**
     * A no-op adapter for beacon callbacks. onDidUpdateBeacon and onDidFailWithError are not
     * overridden here, so each user implements them.
     */
    public abstract class EmptyBeaconCallback implements BCBeaconCallback
    {
        public EmptyBeaconCallback()
        {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights)
        {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion version)
        {
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion version)
        {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] modes)
        {
        }

        @Override
        public void onDidConfirmBeaconVersion()
        {
        }

        @Override
        public void onDidRefreshBeacon()
        {
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon)
        {
        }

        @Override
        public void onDidUpdateMeasurementData(BCBeacon beacon)
        {
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesss)
        {
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] speeds)
        {
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions)
        {
        }
    }

    //endregion

    //region OPERATION CALLBACK
    /*
        Handles the results of the beacon operations
    */
    public OperationCallback mOperationCallback = new OperationCallback()
    {
        @Override
        public void onOperationResult(BCOperation operation, Bundle User)
        {
            // Do nothing
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle result)
        {

            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON)
            {
                BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");
                if (null != beacon)
                {
                    // Put the updated beacon in the local cache
                    BeaconManagerInternal manager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo info = new BeaconUpdateInfo();
                    // The count is set to 200 when a single beacon is pushed into the cache. The
                    // meaning of this value is defined by the cache code.
                    info.setCount(200);
                    info.setBeacons(Arrays.asList(beacon));
                    manager.handleSyncResponse(info);
                }

                // The beacon update was successful
                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidUpdateBeacon();
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS)
            {
                // Assumes the result always carries insights. A missing parcelable would throw
                // here. The request parameters are stored back on the result, because the server
                // response may not include them.
                BCBeaconInsights insights = result.getParcelable("ValteNorSDK_BEACON_INSIGHTS");

                if (null != mEndDate)
                {
                    insights.setEndDate(mEndDate);
                }
                if (null != mPeriod)
                {
                    insights.setPeriod(mPeriod);
                }
                if (null != mDuration)
                {
                    insights.setDuration(mDuration);
                }

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidLoadBeaconInsights(insights);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION)
            {
                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetBeaconVersion(beaconVersion);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION)
            {
                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION)
            {
                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidConfirmBeaconVersion();
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID)
            {
                BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");
                if (null != beacon)
                {
                    // Copy the other refresh API properties from the result beacon
                    ((BCBeaconInternal) BCBeaconApi.this).copyApiPropertiesFromBeacon(beacon);

                    // Put the refreshed beacon in the local cache
                    BeaconManagerInternal manager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo info = new BeaconUpdateInfo();
                    info.setCount(200);
                    info.setBeacons(Arrays.asList(beacon));
                    // Unlike the update path, a refresh marks the cache entry as not enabled.
                    info.setEnabled(false);
                    manager.handleSyncResponse(info);

                    // If the refresh response has no beacon, neither the callback's success nor
                    // its failure method is called.
                    if (null != mBeaconCallback)
                    {
                        mBeaconCallback.onDidRefreshBeacon();
                    }
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON)
            {
                // The beacon move request was successful
                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON)
            {
                BCBeaconInternal latest = result.getParcelable("ValteNorSDK_BEACON");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetLatestBeacon(latest);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON)
            {
                BCBeaconMode[] modes = (BCBeaconMode[]) result.getParcelableArray("ValteNorSDK_BEACON_MODES");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetBeaconModes(modes);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON)
            {
                BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[]) result.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON)
            {
                BCTargetSpeed[] targetSpeeds = (BCTargetSpeed[]) result.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetTargetSpeeds(targetSpeeds);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM)
            {
                BCBeaconRegion[] beaconRegions = (BCBeaconRegion[]) result.getParcelableArray("ValteNorSDK_BEACON_REGIONS");

                if (null != mBeaconCallback)
                {
                    mBeaconCallback.onDidGetBeaconRegions(beaconRegions);
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE)
            {
                // The firmware file is read here but is never passed on.
                final FirmwareFile file = result.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
            }
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error)
        {
            // Every failed operation is reported through the same callback, whatever type of
            // request started it. If no callback is set, the error is dropped without any notice.
            if (null != mBeaconCallback)
            {
                mBeaconCallback.onDidFailWithError(error);
            }
        }
    };
//endregion

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationCallback listenerFor()
    {
        final BCBeaconCallback callback = mBeaconCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new RequestCallback(new Runnable()
        {
            @Override
            public void run()
            {
                mBeaconCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }
        }, mOperationCallback);
    }
}
