/*
 * Issues the network requests for one app and turns each reply into a BCAppCallback call. Each
 * request method stores its callback in mAppCallback, builds an operation with a type and
 * endpoint, and runs it with the listener from listenerFor. That listener puts back the callback
 * and insights fields of its own request, then hands the reply to mOperationCallback, which picks
 * the branch by operation type. Beacon and site replies are written into the shared caches from
 * ServiceLocator before the callback runs, and the cache methods read those same caches.
 */
package com.valtenor.sdk;

import app.beacon.BeaconManagerInternal;
import app.beacon.BeaconListUtils;
import app.beacon.BeaconRequestOperation;
import app.beacon.BeaconUpdateInfo;
import app.beacon.DateFormatHelper;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;
import app.beacon.RequestCallback;
import app.beacon.BeaconOperation;
import app.beacon.ServiceLocator;
import app.beacon.SiteManager;
import app.beacon.TimeZoneUtils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls for one app. Every request sets mAppCallback, and listenerFor sets it back to the
 * request's own callback before its reply is handled.
 */
public class BCAppApi {

    /**
     * Log tag for the errors logged in this class.
     */
    public static final String TAG = "BCAppApi";

    public String id;
    public String teamID;
    public Date mEndDate;
    public BCInsights.BCInsightsPeriod mPeriod;
    public Long mDuration;
    /**
     * Callback of the request whose reply is being handled; transient keeps it out of Java
     * serialization of the app.
     */
    public transient BCAppCallback mAppCallback;

    /**
     * Shared by every request; it relies on listenerFor having restored the request's fields
     * before each call.
     */
    public OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onOperationSuccess(final BCOperation operation, final Bundle bundle) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // If the bundle has no entry under this key the callback receives a null token.
                String appToken = bundle.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(appToken);
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                ArrayList beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                // Without a beacon list in the bundle neither the cache nor the callback is
                // touched, so the caller hears nothing back.
                if (beacons != null) {
                    BeaconManagerInternal beaconCache = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo beaconUpdateInfo = new BeaconUpdateInfo();
                    beaconUpdateInfo.setCount(200);
                    beaconUpdateInfo.setBeacons(beacons);
                    beaconUpdateInfo.setEnabled(true);
                    // The cache is updated before the callback, so getCachedBeacons called from
                    // onDidLoadBeacons already sees the new list.
                    beaconCache.handleSyncResponse(beaconUpdateInfo);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadBeacons(beacons);
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                ArrayList sites = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                // Like the beacon branch, a missing list means no caching and no callback.
                if (sites != null) {
                    SiteManager settings = ServiceLocator.getInstance().getSettings();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    // The result is marked as an HTTP 200 reply that includes the latest sites
                    // before it goes into the site cache.
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(sites);
                    siteSyncResult.setIsIncludeLatestForApp(true);
                    settings.cacheSitesFromSyncResult(siteSyncResult);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadSites(sites);
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights appInsights = bundle.getParcelable("ValteNorSDK_APP_INSIGHTS");
                // The end date, period and duration sent with the request replace those in the
                // parsed insights, but only when they are non-null.
                if (mEndDate != null) {
                    appInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    appInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    appInsights.setDuration(mDuration);
                }

                if (mAppCallback != null) {
                    mAppCallback.onDidLoadAppInsights(appInsights);
                }
            }
        }

        @Override
        public void onOperationResult(BCOperation operation, Bundle result) {
        }

        @Override
        public void onOperationFailed(final BCOperation operation, final BCError bcError) {
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(bcError);
            }

        }
    };

    /**
     * Gets the app id for this app.
     *
     * @return The app id
     */


    public String getAppID() {
        return id;
    }

    /**
     * Sets the app id for this app.
     *
     * @param appID App id
     */

    public void setAppID(String appID) {
        this.id = appID;
    }


    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /**
     * This and the other cache methods below read caches from ServiceLocator, not from fields of
     * this object.
     */
    public Date getCachedBeaconsAt() {
        return ServiceLocator.getInstance().getBeaconCache().getLastSyncPostTime();
    }

    public List<? extends BCBeacon> getCachedBeacons() {
        return ServiceLocator.getInstance().getBeaconCache().filterBeacons((BCPredicate) null);
    }

    public boolean hasBeaconsCacheExpired() {
        return ServiceLocator.getInstance().getBeaconCache().needsFullSync();
    }

    public Date getCachedSitesAt() {
        return ServiceLocator.getInstance().getSettings().getLastFullSync();
    }

    public List<BCSiteInternal> getCachedSites() {
        List<BCSiteInternal> synced = ServiceLocator.getInstance().getSettings().getCachedSites();
        return BeaconListUtils.filterBySynced(synced, true);
    }

    public boolean hasSitesCacheExpired() {
        return ServiceLocator.getInstance().getSettings().isSyncExpired();
    }


    /**
     * Sends the given app serialized to JSON through Gson, but the endpoint uses this object's id,
     * not the argument's. The cast fails for any BCApp that is not a BCAppInternal. On a
     * JSONException the error is only logged and the callback is never called.
     */
    public void updateApp(BCApp app, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        try {
            JSONObject jsonBCAppDurable = new JSONObject(GsonProvider.getGson().toJson((BCAppInternal) app, BCAppInternal.class));

            BeaconOperation putOperation = new BeaconOperation();
            putOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            putOperation.setEndpoint("apps/" + id);
            putOperation.setBody(jsonBCAppDurable);
            putOperation.execute(listenerFor());

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void getBeacons(boolean loadCache, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        // Goes to the network unless the caller asks for the cache and it has not expired:
        // loadCache true with a fresh cache returns cached data, while loadCache false or an
        // expired cache always sends a request.
        if (!(loadCache && !hasBeaconsCacheExpired())) {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setEndpoint("beacons");
            operation.execute(listenerFor(), null);

        } else if (mAppCallback != null) {
            // On the cache path the callback runs at once, before this method returns.
            mAppCallback.onDidLoadBeacons((List) getCachedBeacons());
        }
    }

    public void getSites(boolean loadCache, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        if (!(loadCache && !hasSitesCacheExpired())) {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            operation.setEndpoint("sites");

            SiteManager settings = ServiceLocator.getInstance().getSettings();
            Date lastModifiedSite = settings.getLastModifiedSync();
            // When a previous modified-sync time exists, only sites changed after it are
            // requested; without one the request has no date filter.
            if (lastModifiedSite != null) {
                Map<String, String> params = new HashMap<>();
                String paramName = "modifiedAfter";
                params.put(paramName, DateFormatHelper.format(lastModifiedSite));
                operation.setQueryParams(params);
            }

            operation.execute(listenerFor(), null);

        } else if (mAppCallback != null) {
            mAppCallback.onDidLoadSites((List) getCachedSites());
        }
    }

    /**
     * Only this object's id goes into the endpoint.
     */
    public void getAppToken(BCApp app, String secretCode, BCAppCallback appCallback) {
        mAppCallback = appCallback;

        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        getObjectsOperation.setEndpoint("apps/" + id + "/requestapptoken");
        getObjectsOperation.execute(listenerFor());
    }

    /**
     * The end date, period and duration are kept in fields so the success handler can stamp them
     * onto the returned insights; duration is boxed into the Long field.
     */
    public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCAppCallback appCallback) {
        mAppCallback = appCallback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);

        getObjectsOperation.setEndpoint("teams/" + teamID + "/apps/" + id + "/insights");

        String dateRequired = DateFormatHelper.format(endDate);
        // The period is sent as the integer BCInsights.getPeriodAsInt gives for it.
        String periodInt = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationInt = String.valueOf(duration);

        // The device's UTC offset goes with the request next to the end date.
        String offset = TimeZoneUtils.getUtcOffset();
        Map<String, String> params = new HashMap<>();
        params.put("endDate", dateRequired);
        params.put("period", periodInt);
        params.put("duration", durationInt);
        params.put("offset", offset);
        getObjectsOperation.setParams(params);

        getObjectsOperation.execute(listenerFor());
    }

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationCallback listenerFor() {
        // The fields are copied now because a later request overwrites them before this reply
        // arrives. Example: insights are requested with callback A, then sites with callback B;
        // when the insights reply comes, the runnable sets mAppCallback back to A with A's end
        // date, period and duration, so A gets the insights, not B.
        final BCAppCallback callback = mAppCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new RequestCallback(new Runnable() {
            @Override
            public void run() {
                mAppCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }
        }, mOperationCallback);
    }
}
