package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side handle for one beacon's server calls. Every request method stores its callback in
 * the shared mBeaconCallback and routes the reply through mOperationCallback, so only the most
 * recent caller is notified; two overlapping requests on one instance both report to the later
 * callback.
 */
public class BCBeaconApi {

    private static final String TAG = "BCBeaconApi";

    /**
     * Each property has its own lock, so a getter and setter pair is atomic only for that one
     * field; reading several fields together is not a consistent snapshot.
     */
    protected volatile String id; // ID of the beacon
    private final Object mBeaconIDLock = new Object();

    public String getBeaconID() {
        synchronized (mBeaconIDLock) {
            return id;
        }
    }

    public void setBeaconID(String beaconID) {
        synchronized (mBeaconIDLock) {
            this.id = beaconID;
        }
    }

    protected volatile String teamID; // Team ID related to the beacon
    private final Object TeamIDLock = new Object();

    public String getTeamID() {
        synchronized (TeamIDLock) {
            return teamID;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (TeamIDLock) {
            this.teamID = teamID;
        }
    }

    protected volatile String siteID; // Site ID related to the beacon
    private final Object mSiteIDLock = new Object();

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return siteID;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.siteID = siteID;
        }
    }

    protected volatile String siteName; // name of the site the beacon was assigned to.
    private final Object mSiteNameLock = new Object();

    public String getSiteName() {
        synchronized (mSiteNameLock) {
            return siteName;
        }
    }

    public void setSiteName(String siteName) {
        synchronized (mSiteNameLock) {
            this.siteName = siteName;
        }
    }

    /**
     * The getter returns this array itself and the setter stores the caller's array, so changes to
     * its elements by either side are shared.
     */
    protected volatile BCCategory[] categories; // Categories specified on the beacon.
    private final Object mCategoriesLock = new Object();

    public BCCategory[] getCategories() {
        synchronized (mCategoriesLock) {
            return categories;
        }
    }

    public void setCategories(BCCategory[] categories) {
        synchronized (mCategoriesLock) {
            this.categories = categories;
        }
    }

    protected volatile BCCustomValue[] customValues; //  Custom values specified on the beacon.
    private final Object mCustomValuesLock = new Object();

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized (mCustomValuesLock) {
            this.customValues = customValues;
        }
    }

    /**
     * Callback passed to a request method; listenerFor sets it back to that request's callback
     * before mOperationCallback reads it at completion time.
     */
    protected BCBeaconCallback mBeaconCallback;
    /**
     * Kept for the insights reply so the result carries the same end date, period and duration
     * that were requested, even if the server omits them.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Get the insights of this beacon for the given end date and time period.
     *
     * @param endDate  the date for which to get insight data up to
     * @param period   the time period for which to retrieve insight data in relation to the endDate, returned in {@link BCBeaconCallback#onDidLoadBeaconInsights(BCBeaconInsights)}
     * @param duration the duration sent with the request
     * @param callback interface to implement to be notified on success or failure
     */

    public void getBeaconInsightsForEndDate(final Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback callback) {

        // These are set by every insights call; listenerFor gives each reply its own call's
        // parameters.
        mBeaconCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        // The path uses the raw id field; a null id yields a path containing "null".
        operation.setPath("beacons/" + id + "/insights");

        String endDateString = DateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device's UTC offset is sent so the server can place period boundaries in local time.
        String offset = DateUtils.getUtcOffset();

        Map<String, String> query = new HashMap<>();
        query.put("endDate", endDateString);
        query.put("period", periodString);
        query.put("duration", durationString);
        query.put("offset", offset);

        operation.setQueryParams(query);

        operation.start(listenerFor());
    }


    /**
     * Move a beacon out of scope of the current team.
     *
     * @param toTeam         the team to move the beacon to.
     * @param site           the site of the destination team to assign this beacon to.
     * @param keepCategories whether or not to keep the categories of the beacon.
     * @param callback       interface to implement to be notified on success or failure
     */
    public void moveBeaconToTeam(BCTeam toTeam, BCSite site, boolean keepCategories, BCBeaconCallback callback) {

        mBeaconCallback = callback;

        // Serialized through Gson into a string and then re-parsed into a JSONObject, because the
        // operation body takes a JSONObject.
        Map<String, Object> body = new HashMap<>();
        body.put("teamID", toTeam.getTeamID());
        body.put("siteID", site.getSiteID());
        // A single-element list of this beacon's ID, with the ID read under its lock.
        List<String> beaconIDs = Arrays.asList(getBeaconID());
        body.put("beaconIDs", beaconIDs);
        // The flag is sent as 1 or 0 rather than a JSON boolean.
        body.put("keepCategories", keepCategories ? 1 : 0);

        JSONObject payload;

        try {
            String jsonString = GsonProvider.getGson().toJson(body);
            BCLog.Log.d(TAG, "moveBeaconToTeam map: " + jsonString);

            payload = new JSONObject(jsonString);

            PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            operation.setPath("beacontransfer");
            operation.setBody(payload);

            // A successful reply arrives as BC_OPERATION_TYPE_MOVE_BEACON and is reported through
            // onDidRefreshBeacon, not onDidUpdateBeacon.
            operation.execute(listenerFor(), null);

        } catch (JSONException ex) {
            // On a JSON failure only a log line is written; the callback is never invoked.
            BCLog.Log.e(TAG, ex.toString());
        }
    }

	/**
     * Update this beacon with the current beacon object info.
     *
     * @param beacon   the beacon to update.
     * @param callback interface to implement to be notified on success or failure
     */
    public void updateBeacon(BCBeaconApi beacon, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        JSONObject payload;
        try {
            // Serialized as BCBeacon, so the payload takes its field set from that type.
            String jsonString = GsonProvider.getGson().toJson(beacon, BCBeacon.class);
            payload = new JSONObject(jsonString);

            PutObjectsOperation updateOperation = new PutObjectsOperation();
            updateOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            // The path comes from this instance's id while the payload comes from the beacon
            // argument; they describe the same beacon only when beacon is this.
            updateOperation.setPath("beacons/" + id);
            updateOperation.setPayload(payload);
            updateOperation.execute(listenerFor());
        } catch (JSONException ex) {
            BCLog.Log.e(TAG, ex.toString());
        }
    }


    /**
     * Move a beacon to another team and site.
     *
     * @param toTeam         the team to move the beacon to.
     * @param site           the site of the destination team to assign this beacon to.
     * @param keepCategories whether or not to keep categories.
     *                       If true, the categories of the beacon are matched by type and name in the destination team
     *                       and missing ones are created there; ValteNor SDK system categories are retained.
     *                       If false, the beacon is moved without categories.
     * @param callback       interface to implement to be notified on success or failure. On success the current team and site of the beacon will be the provided team and site.
     */
    public void switchToTeam(BCTeam toTeam, BCSite site, boolean keepCategories, BCBeaconCallback callback) {

        mBeaconCallback = callback;
        // Looks up the source team in the logged-in person's cache; a team missing from that cache
        // leaves both the source team and source site null.
        final BCTeam fromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);
        BCSite fromSite = null;

        // An empty or null siteID means the beacon has no source site, so no site count is
        // decremented later.
        if ((fromTeam != null) && (siteID != null) && (siteID.length() > 0)) {
            fromSite = fromTeam.getCachedSiteWithSiteID(siteID);
        }

        final BCSite fromSite2 = fromSite;
        final BCTeam toTeam2 = toTeam;
        // Captured before any change so the failure path can restore the categories the beacon
        // had.
        final BCCategory[] oldCategories = categories;
        final BCSite toSite = site;

        // With nothing to carry over, the beacon moves with a null category array.
        if (!keepCategories || categories == null || categories.length <= 0) {
            // just move the beacon and unset the categories
            switchToTeam(toTeam, toSite, null, fromTeam, fromSite2, oldCategories, callback);
        } else {

            // create any missing categories in the destination team
            toTeam.getCategories(true, new NoOpTeamCallback() {
                @Override
                public void onDidLoadCategories(List<BCCategory> loadedCategories) {

                    List<BCCategory> toCopy = new ArrayList<>();
                    List<BCCategory> toCreate = new ArrayList<>();

                    // all current categories exist or need to be created
                    for (BCCategory fromCat : BCBeaconApi.this.categories) {

                        // ValteNor system categories are carried over unchanged without a lookup
                        // in the destination team.
                        if (fromCat.getCategoryType() == BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
                            toCopy.add(fromCat);
                            continue;
                        }

                        BCCategory toCat = null;
                        for (BCCategory cat : loadedCategories) {
                            // A match needs the same category type and a case-insensitive name;
                            // the first match wins.
                            if ((cat.getCategoryType() == fromCat.getCategoryType()) && cat.getName().equalsIgnoreCase(fromCat.getName())) {
                                toCat = cat;
                                break;
                            }
                        }

                        if (toCat != null) {
                            toCopy.add(toCat);
                        } else {
                            // must create
                            BCCategory createCategory = new BCCategory();
                            createCategory.setCategoryTypeID(fromCat.getCategoryTypeID());
                            createCategory.setName(fromCat.getName());
                            createCategory.setTeamID(toTeam.getTeamID());
                            toCreate.add(createCategory);
                        }
                    }

                    if (toCreate.size() > 0) {
                        toTeam.createCategories(toCreate, new NoOpTeamCallback() {
                            @Override
                            public void onDidCreateCategories(List<BCCategory> newCategories) {
                                // Newly created categories are appended after the reused ones, so
                                // the final array lists matches first.
                                toCopy.addAll(newCategories);
                                // BCBeaconApi.this.categories is still the original array here,
                                // since fields change only inside the seven-argument switchToTeam,
                                // so it serves as the restore value.
                                BCBeaconApi.this.switchToTeam(toTeam2, toSite, toCopy.toArray(new BCCategory[toCopy.size()]), fromTeam, fromSite2, BCBeaconApi.this.categories, callback);
                            }

                            @Override
                            public void onDidFailWithError(BCError error) {
                                callback.onDidFailWithError(error);
                            }
                        });
                    } else {
                        BCBeaconApi.this.switchToTeam(toTeam2, toSite, toCopy.toArray(new BCCategory[toCopy.size()]), fromTeam, fromSite2, BCBeaconApi.this.categories, callback);
                    }
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    // Reports through mBeaconCallback, which is the same callback set at the start
                    // unless another request replaced it meanwhile.
                    mBeaconCallback.onDidFailWithError(error);
                }
            });
        }
    }

    /**
     * @param toTeam         the team to move the beacon to.
     * @param toSite         the site of the destination team to assign this beacon to.
     * @param toCategories   the categories to assign to the beacon.
     * @param fromTeam       the team to move the beacon from.
     * @param fromSite       the site to move the beacon from.
     * @param fromCategories the categories to restore if the update fails.
     * @param callback       interface to implement to be notified on success or failure.
     *                       On success the current team and site of the beacon will be the provided team and site.
     */

    public void switchToTeam(final BCTeam toTeam, final BCSite toSite, BCCategory[] toCategories, final BCTeam fromTeam,
                             final BCSite fromSite, final BCCategory[] fromCategories, final BCBeaconCallback callback) {
        // Overload that does the move; the local fields change before the request so
        // updateBeacon(this) serializes the new team, site and categories.
        mBeaconCallback = callback;

        /** Move the beacon at the server **/
        teamID = toTeam != null ? toTeam.getTeamID() : null;
        this.siteID = toSite != null ? toSite.getSiteID() : null;
        siteName = toSite != null ? toSite.getName() : null;
        categories = toCategories;

        // The wrapper callback becomes mBeaconCallback inside updateBeacon, so the caller's
        // callback is reached only through this wrapper.
        updateBeacon(this, new NoOpBeaconCallback() {
            @Override
            public void onDidUpdateBeacon() {
                /** Update the local state of both teams **/
                if (fromTeam != null) {
                    // Local counts are adjusted only after the server accepts the change, so a
                    // failed move leaves them as they were.
                    fromTeam.setBeaconCount(fromTeam.getBeaconCount() - 1);
                    if (fromSite != null) {
                        fromSite.setBeaconCount(fromSite.getBeaconCount() - 1);
                    }
                }

                if (toTeam != null) {
                    toTeam.setBeaconCount(toTeam.getBeaconCount() + 1);
                    if (toSite != null) {
                        toSite.setBeaconCount(toSite.getBeaconCount() + 1);
                    }
                }

                callback.onDidUpdateBeacon();
            }

            @Override
            public void onDidFailWithError(BCError error) {
                /** Revert the properties **/
                teamID = fromTeam != null ? fromTeam.getTeamID() : null;
                BCBeaconApi.this.siteID = fromSite != null ? fromSite.getSiteID() : null;
                siteName = fromSite != null ? fromSite.getName() : null;
                categories = fromCategories;
                callback.onDidFailWithError(error);
            }
        });
    }

    /**
     * Get a paginator to load the versions of this beacon
     *
     * @return a paginator that can be called to load the beacon versions.
     */
    public Paginator getBeaconVersionPaginator() {
        // The paginator is built from the id at call time, not updated later.
        String path = "beacons/" + id + "/versions";
        return new Paginator(path);
    }

    /**
     * This will get a specific version of some beacon configuration that was sent
     * to a physical beacon.
     *
     * @param index    The version index.
     * @param callback interface to implement to be notified on success or failure
     */
    public void getBeaconVersion(Integer index, BCBeaconCallback callback) {
        mBeaconCallback = callback;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/" + index);
        operation.start(listenerFor());
    }

    /**
     * This will get the most recent version of the beacon configuration that has been sent
     * to a physical beacon.
     *
     * @param callback interface to implement to be notified on success or failure
     */
    public void getLatestBeaconVersion(BCBeaconCallback callback) {
        mBeaconCallback = callback;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/latest");
        operation.start(listenerFor());
    }

    /**
     * Confirm that a beacon version was properly applied to a physical beacon.
     *
     * @param index    The version index.
     * @param callback interface to implement to be notified on success or failure
     */
    public void confirmBeaconVersion(Integer index, BCBeaconCallback callback) {
        mBeaconCallback = callback;

        PutObjectsOperation operation = new PutObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/" + index + "/confirm");
        // An empty JSON object is sent because the confirmation needs no data beyond the path.
        operation.setPayload(new JSONObject());
        operation.execute(listenerFor());
    }

    /**
     * This will refresh the current beacon.
     *
     * @param callback interface to implement to be notified on success or failure
     */
    public void refreshBeacon(BCBeaconCallback callback) {
        mBeaconCallback = callback;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setPath("beacons/" + id);
        operation.start(listenerFor());
    }

    /**
     * This will get a beacon representation of what this current beacon should be
     * configured as on the physical beacon.
     *
     * @param callback interface to implement to be notified on success or failure
     */
    public void getLatestBeacon(BCBeaconCallback callback) {
        mBeaconCallback = callback;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        operation.setPath("beacons/" + id);

        Map<String, String> query = new HashMap<>();
        // Same path as refreshBeacon; the version=latest query selects the intended configuration
        // rather than the stored beacon.
        query.put("version", "latest");
        operation.setQueryParams(query);
        operation.start(listenerFor());
    }


    /**
     * Single listener for all requests; it dispatches on the operation type and hands results to
     * whatever mBeaconCallback holds at that moment.
     */
    protected OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void onOperationProgress(BCOperation operation, Bundle result) {
            // not applicable
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle result) {

            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidUpdateBeacon();
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {

                // The bundle key must match the one the insights operation writes; a missing entry
                // gives null and the setters below would throw.
                BCBeaconInsights beaconInsights = result.getParcelable("ValteNorSDK_BEACON_INSIGHTS");

                // The requested values overwrite whatever the server returned.
                if (mEndDate != null) {
                    beaconInsights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    beaconInsights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    beaconInsights.setDuration(mDuration);
                }

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidLoadBeaconInsights(beaconInsights);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {

                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconVersion(beaconVersion);
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidConfirmBeaconVersion();
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                BCBeacon beacon = result.getParcelable("ValteNorSDK_BEACON");

                // cache the refreshed beacon
                List<BCBeacon> beaconList = new ArrayList<>();
                beaconList.add(beacon);
                // The refreshed beacon is pushed into the shared beacon cache before the caller is
                // told.
                ServiceLocator.getInstance().getBeaconManager().updateBeacons(beaconList, null, false);

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                BCBeacon beacon = result.getParcelable("ValteNorSDK_BEACON");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeacon(beacon);
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE) {

                BCBeaconFirmware downloadedFirmware = result.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
                if (downloadedFirmware != null) {
                    // a downloaded firmware is not handled here
                }
            }
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
                // Every error, whatever the operation type, goes to the current callback.
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidFailWithError(error);
                }
            }
        };

    /**
     * Base callback with empty methods, so anonymous subclasses override only what they need.
     */
    private class NoOpBeaconCallback implements BCBeaconCallback {

        @Override
        public void onDidUpdateBeacon() {
            // noop
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights BCBeaconInsights) {
            // noop
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
           // noop
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {
            // noop
        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // noop
        }

        @Override
        public void onDidRefreshBeacon() {
            // noop
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon latestBeacon) {
            // noop
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // noop
        }
    }

    /**
     * Empty team callback, extended anonymously to handle only category loading and creation.
     */
    private class NoOpTeamCallback implements BCTeamCallback {

        @Override
        public void onDidUpdateTeam() {
            //  noop
        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {
            // no op
        }

        @Override
        public void onDidCreateApp(BCApp BCApp) {
            // noop
        }

        @Override
        public void onDidDeleteApp() {
            // no op
        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {
            // no op
        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
            // no op
        }

        @Override
        public void onDidCreateSite(BCSite BCSite) {
            // no op
        }

        @Override
        public void onDidDeleteSite() {
            // no op
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {
            // no op
        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {
            // no op
        }

        @Override
        public void onDidCreateCategory(BCCategory BCCategory) {
            // no op
        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {
            // no op
        }

        @Override
        public void onDidDeleteCategory() {
            // no op
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
            // no op
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> invites) {
            // no op
        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite invite) {
            // no op
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {
            // no op
        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {
            // no op
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // no op
        }
    }

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationListener listenerFor() {
        final BCBeaconCallback callback = mBeaconCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new OperationListener() {
            private void restore() {
                mBeaconCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                restore();
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                restore();
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                restore();
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }
}
