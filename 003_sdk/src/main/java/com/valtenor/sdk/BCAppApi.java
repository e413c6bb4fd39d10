/*
 * Issues server requests for the app named by id and teamID — update, beacon and site lists, an
 * app token and insights — and reads local caches through the beacon and site managers from
 * ServiceLocator. Each request method first stores its callback (and, for insights, its arguments)
 * in fields, then builds an operation and hands it a listener from listenerFor. When a reply
 * arrives, that listener writes the saved values back and forwards to mOperationCallback, which
 * switches on the operation type, caches fetched beacons or sites, and calls the matching
 * BCAppCallback method. When the cache may be used and is still fresh, the beacon and site calls
 * answer synchronously from the cache without any request.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP;

/**
 * Server calls for an app. Every request stores its callback in the single mAppCallback field,
 * and listenerFor sets it back to the request's own callback before its result is handled.
 */
public class BCAppApi {

    /**
     * Log tag used when a JSON or caching error is logged.
     */
    private static final String TAG = "BCApp";

    //Properties
    protected String id;
    /**
     * Read only by the insights request, which puts it in the path.
     */
    protected String teamID;

    //methods
    public String       getAppID()          { return id; }
    public void         setAppID(String value) { this.id = value; }

    public String       getTeamID()         { return teamID; }
    public void         setTeamID(String value) { this.teamID = value;}

    public Date getCachedBeaconsAt() {
        BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
        return beaconManager.getCachedAt();
    }

    public List<BCBeacon> getCachedBeacons() {
        BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
        return beaconManager.getCachedBeacons();
    }

    public boolean hasBeaconsCacheExpired() {
        BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
        return beaconManager.isCacheExpired();
    }

    public Date getCachedSitesAt() {
        BCSiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
        return siteManager.getCachedAt();

    }

    /**
     * Unlike getCachedBeacons, which returns the manager's list as is, the site list passes
     * through ListFilters.filterBySynced with true, so the result can be shorter than the raw
     * cache.
     */
    public List<BCSite> getCachedSites() {
        BCSiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
        List<BCSite> list = siteManager.getCachedSites();
        list = ListFilters.filterBySynced(list, true);
        return list;
    }

    public boolean hasSitesCacheExpired() {
        BCSiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
        return siteManager.isCacheExpired();
    }

    /**
     * Serializes the app passed in, but the request path uses this object's id, so the target is
     * always this app whichever instance is given.
     */
    public void updateApp(BCApp app, BCAppCallback callback) {
        mAppCallback = callback;

        Gson gson = GsonProvider.getGson();
        try {
            String json = gson.toJson(app, BCApp.class);
            JSONObject jsonBody = new JSONObject(json);
            PutObjectsOperation putObjectsOperation = new PutObjectsOperation();
            putObjectsOperation.setType(BC_OPERATION_TYPE_UPDATE_APP);
            putObjectsOperation.setPath("apps/" + id);
            putObjectsOperation.setPayload(jsonBody);
            putObjectsOperation.execute(listenerFor());
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void getBeacons(boolean preferCached, BCAppCallback callback) {
        mAppCallback = callback;

        // A request goes out when preferCached is false or the cache has expired. Example: with
        // preferCached true and a fresh cache, onDidLoadBeacons runs with the cached list before
        // this method returns.
        if(!preferCached || hasBeaconsCacheExpired()) {
            PaginatedRequestOperation beaconRequestOperation = new PaginatedRequestOperation();
            beaconRequestOperation.setType(BC_OPERATION_TYPE_GET_BEACONS);
            beaconRequestOperation.setPath("beacons");
            // When the manager has a last-modified time, only beacons changed after it are asked
            // for; when it is null, the full list is fetched.
            Date modifiedAfter = ServiceLocator.getInstance().getBeaconManager().getLastModified();
            if (modifiedAfter != null) {
                //pull diff - only return objects that have changed since last cache
                Map<String, String> params = new HashMap<String, String>();
                String dateString = DateFormatter.format(modifiedAfter);
                params.put("modifiedAfter", dateString);
                beaconRequestOperation.setParams(params);
            }
            // listenerFor is called only after mAppCallback was set above, so the wrapper captures
            // this call's callback.
            beaconRequestOperation.execute(listenerFor(), null);
        } else {
            if(mAppCallback != null) {
                mAppCallback.onDidLoadBeacons(getCachedBeacons());
            }
        }
    }

    public void getSites(boolean preferCached, BCAppCallback callback) {

        mAppCallback = callback;

        if(!preferCached || hasSitesCacheExpired()) {
            // The variable name says beacon, but this operation fetches sites.
            PaginatedRequestOperation beaconRequestOperation = new PaginatedRequestOperation();
            beaconRequestOperation.setType(BC_OPERATION_TYPE_GET_SITES);
            beaconRequestOperation.setPath("sites");
            Date modifiedAfter = ServiceLocator.getInstance().getSiteManager().getLastModified();
            if (modifiedAfter != null) {
                //pull diff - only return objects that have changed since last cache
                Map<String, String> params = new HashMap<String, String>();
                String dateString = DateFormatter.format(modifiedAfter);
                params.put("modifiedAfter", dateString);
                beaconRequestOperation.setParams(params);
            }
            beaconRequestOperation.execute(listenerFor(), null);
        } else {
            if(mAppCallback != null) {
                // The cached reply goes through getCachedSites, so it is filtered by sync state,
                // while a fetched reply passes the server's list unfiltered.
                mAppCallback.onDidLoadSites(getCachedSites());
            }
        }
    }

    public void getAppToken(BCApp app, String appToken, BCAppCallback callback) {

        this.mAppCallback = callback;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BC_OPERATION_TYPE_GET_APP_TOKEN);
        // The token is requested for this object's id; the token is read from the reply bundle in
        // mOperationCallback.
        operation.setPath("apps/" + id + "/requestapptoken");
        operation.start(listenerFor());
    }

    public void getAppInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCAppCallback callback) {

        mAppCallback = callback;
        // The request arguments are kept so they can be stamped onto the returned insights;
        // listenerFor gives each reply its own call's arguments.
        this.mEndDate = endDate;
        this.mPeriod = period;
        this.mDuration = duration;

        CreateSiteOperation operation = new CreateSiteOperation();
        operation.setType(BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        operation.setPath("teams/" + teamID + "/apps/" + id + "/insights");
        String endDateString = DateFormatter.format(endDate);
        // The period is sent as the integer that BCInsights.getPeriodAsInt maps it to; a duration
        // of 7 is sent as "7".
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // Adds the device's UTC offset, as given by DateUtils.getUtcOffset, to the query alongside
        // the end date.
        String offsetString = DateUtils.getUtcOffset();
        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        operation.setQueryParams(params);
        operation.start(listenerFor());
    }

    /**
     * Shared by every request and overwritten by each one, so it is meaningful only while a reply
     * is being dispatched, after listenerFor's wrapper has restored it.
     */
    protected BCAppCallback mAppCallback;
    private Date mEndDate;
    private BCInsightsPeriod mPeriod;
    /**
     * Boxed so that null means no duration was ever set; the long argument is autoboxed when it is
     * stored.
     */
    private Long mDuration;

    /**
     * Reads the callback and insights arguments from fields rather than from the operation, which
     * is why every reply must pass through the wrapper from listenerFor.
     */
    private OperationListener mOperationCallback = new OperationListener() {

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle results) {
            if (operation.getType() == BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // Bundle.getString returns null when the key is absent, so the callback can
                // receive a null token.
                String appToken = results.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(appToken);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_BEACONS) {

                List<BCBeacon> beacons = results.getParcelableArrayList("ValteNorSDK_BEACONS");

                //cache beacons immediately
                ServiceLocator.getInstance().getBeaconManager().cacheBeacons(beacons,  null, true);

                if (mAppCallback != null) {
                    mAppCallback.onDidLoadBeacons(beacons);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_SITES) {

                List<BCSite> sites = results.getParcelableArrayList("ValteNorSDK_SITES");

                // A failure while caching sites is logged and swallowed; the callback still
                // receives the fetched list.
                try {
                    ServiceLocator.getInstance().getSiteManager().cacheSites(sites, true);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }

                if (mAppCallback != null) {
                    mAppCallback.onDidLoadSites(sites);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_APP_INSIGHTS) {

                BCAppInsights appInsights = results.getParcelable("ValteNorSDK_APP_INSIGHTS");
                // The stored request arguments overwrite any end date, period or duration carried
                // in the parcelled insights; each one is left alone when it is null.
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
        public void onOperationProgress(BCOperation operation, Bundle results) {
            // Not implemented
        }

        // Every failed operation, whatever its type, reaches the single onDidFailWithError method.
        @Override
        public void onOperationError(BCOperation operation, BCError results) {
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(results);
            }
        }
    };

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationListener listenerFor() {
        // Example: getBeacons(cbA) and then getSites(cbB) leave mAppCallback as cbB, but the
        // beacons wrapper captured cbA, so cbA.onDidLoadBeacons still fires when beacons return
        // first.
        final BCAppCallback callback = mAppCallback;
        final Date endDate = mEndDate;
        final BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new OperationListener() {
            // The restored values are not cleared after dispatch, so the fields end up holding
            // those of the request answered most recently, not the one issued most recently.
            private void restore() {
                mAppCallback = callback;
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
