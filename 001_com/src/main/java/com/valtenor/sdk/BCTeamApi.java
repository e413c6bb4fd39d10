/*
 * Wraps one team's server calls. Each public request method stores the caller's callback in
 * mTeamCallback, builds an operation whose endpoint or parameters carry the team id, and runs it
 * with a listener from listenerFor. That listener snapshots the callback and the insights
 * arguments, and puts them back when the reply comes in. mOperationCallback then dispatches on the
 * operation type. Load handlers refill a cache array and stamp it, create and delete handlers null
 * a stamp, and then the matching BCTeamCallback method runs. Sites and beacons are not held here;
 * they are read from the ServiceLocator stores and filtered by this team's id.
 */
package com.valtenor.sdk;

import app.beacon.BeaconManagerInternal;
import app.beacon.BeaconRequestOperation;
import app.beacon.BeaconUpdateInfo;
import app.beacon.BleUtils;
import app.beacon.DateFormatHelper;
import app.beacon.DateUtils;
import app.beacon.DeleteObjectsOperation;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.BeaconListUtils;
import app.beacon.OperationCallback;
import app.beacon.RequestCallback;
import app.beacon.PostObjectsOperation;
import app.beacon.BeaconOperation;
import app.beacon.ServiceLocator;
import app.beacon.SiteManager;
import app.beacon.TimeZoneUtils;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.valtenor.sdk.BCOperation.BCOperationType;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-team API wrapper. It keeps timestamped caches of apps, teammates, categories, beacon regions
 * and invites, and reads sites and beacons from shared stores. Every request reports back through
 * mOperationCallback below, to the callback given with that request.
 */
public class BCTeamApi 
{
    /**
     * Log tag used when serializing a request body throws JSONException and when caching a newly
     * created site fails.
     */
    public static final String TAG = "BCTeamApi";

    /**
     * Every request method sets this field, and listenerFor sets it back to the callback passed with
     * a request before its response is handled.
     */
    public transient BCTeamCallback mTeamCallback;

    /**
     * Collects the categories returned by the create replies of the current createCategories
     * batch. It is replaced with an empty list at the start of each batch, so an older batch's
     * replies cannot add to the new count.
     */
    public List<BCCategory> mCreatedCategories;

    /**
     * The insights arguments of the latest getTeamInsightsForEndDate call. listenerFor copies them
     * into each request's listener, and the GET_TEAM_INSIGHTS handler stamps any that are non-null
     * onto the returned insights.
     */
    public Date mEndDate;
    public BCInsightsPeriod mPeriod;
    public Long mDuration;

    //<editor-fold desc="Properties">
    public String id;
    /**
     * The id read here is the team id. It goes into the endpoint or query of every request, onto
     * created apps, sites, categories and invites, and into the team filter for the shared site
     * and beacon stores.
     */
    public String getTeamID() { return id; }
    public void setTeamID(String value) { id = value; }

    /**
     * The success handlers move this up by one after each created site and down by one after each
     * deleted site. Loading sites never resets it.
     */
    public Integer siteCount;
    public Integer getSiteCount() { return siteCount; }
    public void setSiteCount(Integer value) { siteCount = value; }

    /**
     * Set to the current time when an apps list arrives, and set to null after an app is created
     * or deleted. hasAppsCacheExpired checks this stamp.
     */
    public Date mCachedAppsAt;
    public Date getCachedAppsAt() { return mCachedAppsAt; }

    public BCApp[] mCachedApps;
    public List<BCApp> getCachedApps()
    {
        // When no list has been loaded yet, the result is null rather than an empty list. Callers
        // of the cached getters must handle null.
        if(mCachedApps == null)
        {
            return null;
        }

        // Arrays.asList gives a fixed-size view backed by the cache array. set writes through to
        // the cache, and add or remove throw UnsupportedOperationException.
        return Arrays.asList(mCachedApps);
    }

    public Date mCachedTeammatesAt;
    public Date getCachedTeammatesAt() { return mCachedTeammatesAt; }

    public BCPerson[] mCachedTeammates;
    public List<BCPerson> getCachedTeammates()
    {
        if(mCachedTeammates == null)
        {
            return null;
        }

        return Arrays.asList(mCachedTeammates);
    }

    public Date mCachedSitesAt;
    public Date getCachedSitesAt() { return mCachedSitesAt; }

    /**
     * The number of sites in the last GET_SITES reply. It starts at 0, so hasSitesCacheExpired has
     * a number to compare before the first load.
     */
    public Integer mNumberOfSitesCached = 0;
    public Integer getNumberOfSitesCached() { return mNumberOfSitesCached; }

    public Date mCachedBeaconRegionsAt;
    public Date getCachedBeaconRegionsAt() { return mCachedBeaconRegionsAt; }

    public BCBeaconRegion[] mCachedBeaconRegions;
    public List<BCBeaconRegion> getCachedBeaconRegions()
    {
        if(mCachedBeaconRegions == null)
        {
            return null;
        }

        return Arrays.asList(mCachedBeaconRegions);
    }

    public Date mCachedCategoriesAt;
    public Date getCachedCategoriesAt() { return mCachedCategoriesAt; }

    public BCCategory[] mCachedCategories;
    public List<BCCategory> getCachedCategories()
    {
        if(mCachedCategories == null)
        {
            return null;
        }

        return Arrays.asList(mCachedCategories);
    }

    public Date mCachedBeaconsAt;
    public Date getCachedBeaconsAt() { return mCachedBeaconsAt; }

    /**
     * The size of the last beacons reply, compared by hasBeaconsCacheExpired with how many beacons
     * for this team are in the shared beacon cache.
     */
    public Integer mNumberOfBeaconsCached;
    public Integer getNumberOfBeaconsCached() { return mNumberOfBeaconsCached; }

    public Date mCachedTeamInvitesAt;
    public Date getCachedTeamInvitesAt() { return mCachedTeamInvitesAt; }

    public BCTeamInvite[] mCachedTeamInvites;
    public List<BCTeamInvite> getCachedTeamInvites()
    {
        if(mCachedTeamInvites == null)
        {
            return null;
        }

        return Arrays.asList(mCachedTeamInvites);
    }
    //</editor-fold>

    public boolean hasAppsCacheExpired()
    {
        // The decision rests only on what DateUtils.isExpired reports for the stamp, including a
        // stamp that a create or delete handler set to null.
        return DateUtils.isExpired(mCachedAppsAt);
    }

    /**
     * The app must be a BCAppInternal that is also a BCAppApi, or the casts throw
     * ClassCastException. The team id is written onto the caller's own object before it is
     * serialized.
     */
    public void createApp(BCApp app, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        BCAppInternal appInternal = (BCAppInternal)app;
        ((BCAppApi)appInternal).setTeamID(id);

        // The Gson output is parsed again into a JSONObject because the operation takes its body
        // as a JSONObject.
        String json = "";

        try
        {
            json = GsonProvider.getGson().toJson(appInternal, BCAppInternal.class);
            JSONObject body = new JSONObject(json);

            PostObjectsOperation postOperation = new PostObjectsOperation();
            postOperation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
            postOperation.setEndpoint("apps");
            postOperation.setBody(body);
            // On success the reply reaches the CREATE_APP branch. That branch does not add the app
            // to mCachedApps; it only clears the apps stamp.
            postOperation.execute(listenerFor(), null);
        }
        catch(JSONException e)
        {
            // If serializing fails, only a log entry is written. No request is sent and the
            // callback is never called.
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void deleteApp(BCApp app, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        // The id comes from the app object itself, not from this team. Replies to deletes are
        // handled in onOperationResult, not in onOperationSuccess.
        String appID = ((BCAppInternal)app).getAppID();
        DeleteObjectsOperation deleteOperation = new DeleteObjectsOperation();
        deleteOperation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
        deleteOperation.setEndpoint("apps/" + appID);
        deleteOperation.execute(listenerFor());
    }

    /**
     * With preferCached set and a fresh stamp, the callback runs at once on the calling thread
     * with the cached list. Otherwise the request runs and the result comes later through the
     * GET_APPS branch. The getTeammates, getSites, getCategories, getBeacons and getTeamInvites
     * methods follow the same pattern.
     */
    public void getApps(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasAppsCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                mTeamCallback.onDidLoadApps(getCachedApps());
            }
        }
        else
        {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_APPS);
            operation.setEndpoint("teams/" + id + "/apps");
            operation.execute(listenerFor(), null);
        }
    }

    public boolean hasTeammatesCacheExpired()
    {
        return DateUtils.isExpired(mCachedTeammatesAt);
    }

    /**
     * The whole team object is serialized as the body, but the endpoint uses this object's id, not
     * any id inside team. Success only calls onDidUpdateTeam, and no cache is touched.
     */
    public void updateTeam(BCTeam team, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        String json = "";

        try
        {
            json = GsonProvider.getGson().toJson(team, BCTeam.class);
            JSONObject body = new JSONObject(json);

            BeaconOperation put = new BeaconOperation();
            put.setType(BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
            put.setEndpoint("teams/" + id);
            put.setBody(body);
            put.execute(listenerFor());
        }
        catch(JSONException e)
        {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void getTeammates(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasTeammatesCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                mTeamCallback.onDidLoadTeammates(getCachedTeammates());
            }
        }
        else
        {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
            operation.setEndpoint("teams/" + id + "/teammates");
            operation.execute(listenerFor(), null);
        }
    }

    public boolean hasSitesCacheExpired()
    {
        // The cache is stale if the stamp has expired or if the shared store now holds a different
        // number of this team's sites than the last load recorded. The Integer field is unboxed
        // and compared as a number. For example, if 3 sites were recorded and 4 are now stored,
        // the check returns true and a fresh request is made.
        return (DateUtils.isExpired(mCachedSitesAt))
                ||
                (mNumberOfSitesCached != getCachedSites().size());

    }

    public List<BCSiteInternal> getCachedSites()
    {
        // The sites come from the SiteManager shared through ServiceLocator, which can hold other
        // teams' sites. Filtering by id keeps only this team's sites, and each call filters again.
        List<BCSiteInternal> cachedSites = ServiceLocator.getInstance().getSettings().getCachedSites();
        return BeaconListUtils.filterByTeamId(cachedSites, id);
    }

    public BCSiteInternal getCachedSiteWithSiteID(String siteID)
    {
        // Ids that BleUtils.isNullOrBlank rejects return null without scanning.
        if(BleUtils.isNullOrBlank(siteID) == true) { return null; }

        List<BCSiteInternal> cachedSites = getCachedSites();
        // This is a linear scan that returns the first site whose id equals siteID, or null if
        // none matches.
        for(BCSiteInternal site : cachedSites)
        {
            if(site.getSiteID().equals(siteID) == true)
            {
                return site;
            }
        }

        return null;
    }

    public void createSite(BCSite site, BCTeamCallback callback)
    {
        // The site must be both a BCSiteInternal and a BCSiteApi, or the casts throw. The team id
        // is set on the caller's object before it is serialized.
        BCSiteInternal internalSite = (BCSiteInternal)site;
        mTeamCallback = callback;
        ((BCSiteApi)internalSite).setTeamID(id);

        String json = "";

        try
        {
            json = GsonProvider.getGson().toJson(internalSite, BCSiteInternal.class);
            JSONObject body = new JSONObject(json);

            PostObjectsOperation postOperation = new PostObjectsOperation();
            postOperation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
            postOperation.setEndpoint("sites");
            postOperation.setBody(body);
            postOperation.execute(listenerFor(), null);
        }
        catch(JSONException e)
        {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void deleteSite(BCSite site, BCTeamCallback callback)
    {
        BCSiteInternal internalSite = (BCSiteInternal)site;
        mTeamCallback = callback;

        Bundle bundle = new Bundle();
        // The DELETE_SITE branch of onOperationResult reads a site under this same key and removes
        // it from the shared site store.
        bundle.putParcelable("ValteNorSDK_SITE", internalSite);

        DeleteObjectsOperation deleteOperation = new DeleteObjectsOperation();
        deleteOperation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
        deleteOperation.setEndpoint("sites/" + ((BCSiteApi)internalSite).getSiteID());
        deleteOperation.setBundle(bundle);
        deleteOperation.execute(listenerFor());
    }

    public void getSites(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasSitesCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                List<BCSiteInternal> sites = getCachedSites();
                // The raw List cast passes this team's filtered store list as it is, without
                // copying it, whatever element type the callback declares.
                mTeamCallback.onDidLoadSites((List)sites);
            }
        }
        else
        {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            operation.setEndpoint("teams/" + id + "/sites");
            operation.execute(listenerFor(), null);
        }
    }

    public boolean hasCachedBeaconRegionsCacheExpired()
    {
        return DateUtils.isExpired(mCachedBeaconRegionsAt);
    }

    public boolean hasCategoriesCacheExpired()
    {
        return DateUtils.isExpired(mCachedCategoriesAt);
    }

    public void createCategory(BCCategory category, BCTeamCallback callback)
    {
        // Passing a null bundle selects the single-create operation type, so the reply calls
        // onDidCreateCategory directly.
        createCategory(category, callback, null);
    }

    /**
     * All creates share one bundle holding the full list. The success handler fires a single
     * callback once the created count equals the list size. The list is copied into an ArrayList,
     * so any List implementation works. An empty list sends nothing and never calls back.
     */
    public void createCategories(List<BCCategory> categories, BCTeamCallback callback)
    {
        // The bundle holds a copy of the input list, so changing the caller's list later does not
        // change the batch size used in the success check.
        mCreatedCategories = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(categories));

        for(BCCategory category : categories)
        {
            // Each call sets mTeamCallback to the same callback, so every request's listener
            // captures that callback.
            createCategory(category, callback, bundle);
        }
    }

    public void deleteCategory(BCCategory category, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        DeleteObjectsOperation deleteOperation = new DeleteObjectsOperation();
        deleteOperation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
        deleteOperation.setEndpoint("categories/" + ((BCCategoryApi)category).getCategoryID());
        deleteOperation.execute(listenerFor());
    }

    private void createCategory(BCCategory category, BCTeamCallback callback, Bundle bundle)
    {
        // A non-null bundle marks a request as part of a batch. This switches the reply to the
        // CREATE_CATEGORIES branch, which reads the batch list from the reply bundle.
        mTeamCallback = callback;
        String json = "";

        BCOperationType operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;
        if(bundle != null) { operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES; }

        try
        {
            ((BCCategoryApi)category).setTeamID(id);

            json = GsonProvider.getGson().toJson(category, BCCategory.class);
            JSONObject body = new JSONObject(json);

            PostObjectsOperation postOperation = new PostObjectsOperation();
            postOperation.setType(operationType);
            postOperation.setEndpoint("categories");
            // For single creates no bundle is attached, so the reply handler never looks for a
            // list.
            if(bundle != null) { postOperation.setBundle(bundle); }
            postOperation.setBody(body);
            postOperation.execute(listenerFor(), null);
        }
        catch(JSONException e)
        {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void getCategories(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasCategoriesCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                mTeamCallback.onDidLoadCategories(getCachedCategories());
            }
        }
        else
        {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setEndpoint("categories");

            // The team is chosen by a teamID query parameter here, not by a teams/ path as in the
            // app, site and beacon loads.
            Map<String, String> params = new HashMap<>();
            params.put("teamID", id);
            operation.setQueryParams(params);

            operation.execute(listenerFor(), null);
        }
    }

    public boolean hasBeaconsCacheExpired()
    {
        // This works like hasSitesCacheExpired but counts beacons in the shared beacon cache. A
        // GET_BEACONS reply of 5 beacons records 5, and if the cache later holds 6 beacons for
        // this team, the check returns true.
        return (DateUtils.isExpired(mCachedBeaconsAt))
                ||
                (mNumberOfBeaconsCached != getCachedBeacons().size());

    }

    public List<? extends BCBeacon> getCachedBeacons()
    {
        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconCache();
        // The beacon cache shared through ServiceLocator is filtered with a predicate each time it
        // is read, so the result reflects the cache's current contents.
        return beaconManager.filterBeacons(new BCPredicate<BCBeaconInternal>()
        {
            @Override
            public boolean apply(BCBeaconInternal beacon)
            {
                // Null beacons and beacons without a team id are dropped before equals is called.
                // As a result, a null id on this object matches nothing.
                if (beacon == null || ((BCBeaconApi)beacon).getTeamID() == null)
                {
                    return false;
                }
                return (((BCBeaconApi)beacon).getTeamID().equals(id));
            }
        });
    }

    public void getBeacons(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasBeaconsCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                List<? extends BCBeacon> beacons = getCachedBeacons();
                // The raw List cast hands the wildcard-typed filtered list to the callback without
                // copying it.
                mTeamCallback.onDidLoadBeacons((List)beacons);
            }
        }
        else
        {
            BeaconRequestOperation operation = new BeaconRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setEndpoint("teams/" + id + "/beacons");
            operation.execute(listenerFor(), null);
        }
    }

    public boolean hasTeamInvitesCacheExpired()
    {
        return DateUtils.isExpired(mCachedTeamInvitesAt);
    }

    public void getTeamInvites(boolean preferCached, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        if(preferCached && (!hasTeamInvitesCacheExpired()))
        {
            if(mTeamCallback != null)
            {
                mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
            }
        }
        else
        {
            // Invites use a GetObjectsOperation with setParams instead of setQueryParams, and the
            // team is passed as the teamID parameter.
            GetObjectsOperation getOperation = new GetObjectsOperation();
            getOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
            getOperation.setEndpoint("teaminvites");

            Map<String, String> params = new HashMap<>();
            params.put("teamID", id);
            getOperation.setParams(params);

            getOperation.execute(listenerFor());
        }
    }

    public void sendTeamInvite(BCTeamInvite invite, BCTeamCallback callback)
    {
        mTeamCallback = callback;
        String json = "";

        try
        {
            // The team id is set inside the try, before serialization, so the body carries it. If
            // serializing fails, the invite object has still been changed.
            invite.setTeamID(id);

            json = GsonProvider.getGson().toJson(invite, BCTeamInvite.class);
            JSONObject body = new JSONObject(json);

            PostObjectsOperation postOperation = new PostObjectsOperation();
            postOperation.setType(BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            postOperation.setEndpoint("teaminvites");
            postOperation.setBody(body);
            postOperation.execute(listenerFor(), null);
        }
        catch(JSONException e)
        {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Alerts are not cached. Each call sends a request, and the reply goes straight to
     * onDidLoadAlerts.
     */
    public void getAlertsFromDate(Date fromDate, Date toDate, BCTeamCallback callback)
    {
        mTeamCallback = callback;

        BeaconRequestOperation operation = new BeaconRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);
        operation.setEndpoint("teams/" + id + "/alerts");

        // Both dates are turned into strings by DateFormatHelper and sent as the fromUtcDate and
        // toUtcDate query values.
        String fromDate_string = DateFormatHelper.format(fromDate);
        String toDate_string = DateFormatHelper.format(toDate);

        Map<String, String> params = new HashMap<>();
        params.put("fromUtcDate", fromDate_string);
        params.put("toUtcDate", toDate_string);
        operation.setQueryParams(params);

        operation.execute(listenerFor(), null);
    }

    public void getTeamInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCTeamCallback callback)
    {
        // The arguments are stored in fields before listenerFor runs, because listenerFor captures
        // whatever these fields hold at that moment.
        mTeamCallback = callback;

        mEndDate = endDate;
        mPeriod = period;
        // The long is autoboxed here, so after this call mDuration is never null.
        mDuration = duration;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        operation.setEndpoint("teams/" + id + "/insights");

        String endDate_string = DateFormatHelper.format(endDate);
        // The period is sent as the integer from BCInsights.getPeriodAsInt, not as the enum name.
        String period_string = String.valueOf(BCInsights.getPeriodAsInt(period));
        String duration_string = String.valueOf(duration);
        // The offset comes from TimeZoneUtils.getUtcOffset when the request is built, not when the
        // reply arrives.
        String offset_string = TimeZoneUtils.getUtcOffset();

        Map<String, String> params = new HashMap<>();
        params.put ("endDate", endDate_string);
        params.put ("period", period_string);
        params.put ("duration", duration_string);
        params.put ("offset", offset_string);
        operation.setParams(params);

        operation.execute(listenerFor());
    }

    /**
     * Success handler for every non-delete request. It compares operation.getType() with each type
     * in turn, and a type with no branch is ignored. Each branch uses whatever callback
     * listenerFor restored into mTeamCallback for that request.
     */
    public OperationCallback mOperationCallback = new OperationCallback()
    {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle responseData)
        {
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM)
            {
                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidUpdateTeam();
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP)
            {
                BCAppInternal app = (BCAppInternal)responseData.getParcelable("ValteNorSDK_APP");
                // Nulling the stamp leaves mCachedApps in place. Whether the next preferCached
                // read sends a request depends on how DateUtils.isExpired treats a null stamp.
                mCachedAppsAt = null;

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidCreateApp((BCApp)app);
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS)
            {
                List<BCAppInternal> appList = responseData.getParcelableArrayList("ValteNorSDK_APPS");
                // The reply list replaces the whole cache array, and the stamp is set only after
                // the array, so the stamp always dates the current contents.
                mCachedApps = appList.toArray(new BCAppInternal[appList.size()]);
                mCachedAppsAt = new Date();

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadApps(getCachedApps());
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES)
            {
                List<BCPerson> personList = responseData.getParcelableArrayList("ValteNorSDK_TEAMMATES");
                mCachedTeammates = personList.toArray(new BCPerson[personList.size()]);
                mCachedTeammatesAt = new Date();

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadTeammates(getCachedTeammates());
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE)
            {
                BCSiteInternal site = (BCSiteInternal)responseData.getParcelable("ValteNorSDK_SITE");

                try
                {
                    // Any exception while storing the site is caught and logged. The count still
                    // goes up and onDidCreateSite still runs.
                    SiteManager settings = ServiceLocator.getInstance().getSettings();
                    settings.cacheSite(site);
                }
                catch(Exception e)
                {
                    BCLog.Log.e(TAG, e.toString());
                }

                // mNumberOfSitesCached is not updated here. If the store now holds one more site
                // for this team, the next hasSitesCacheExpired call sees a mismatch and forces a
                // reload.
                siteCount++;

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidCreateSite(site);
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES)
            {
                // If the reply has no site list, nothing is cached, no stamp is set and the
                // callback is never called.
                List<BCSiteInternal> sites = responseData.getParcelableArrayList("ValteNorSDK_SITES");
                if(sites != null)
                {
                    SiteManager settings = ServiceLocator.getInstance().getSettings();
                    BCSiteSyncResult syncResult = new BCSiteSyncResult();
                    syncResult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    syncResult.setSites(sites);

                    // The response is wrapped as a sync result with HTTP 200 so the SiteManager
                    // can store it through its sync path.
                    settings.cacheSitesFromSyncResult(syncResult);

                    // The recorded count is the size of the reply. hasSitesCacheExpired compares
                    // it with the store's count for this team.
                    mNumberOfSitesCached = sites != null ? sites.size() : 0;
                    mCachedSitesAt = new Date();

                    if(mTeamCallback != null)
                    {
                        mTeamCallback.onDidLoadSites((List)sites);
                    }
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY)
            {
                BCCategory category = (BCCategory)responseData.getParcelable("ValteNorSDK_CATEGORY");
                mCachedCategoriesAt = null;

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidCreateCategory(category);
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES)
            {
                // The batch list is read from the reply bundle, which carries the list that
                // createCategories attached to each request.
                List<BCCategory> categories = responseData.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                // The category from this reply is also the one passed to onDidCreateCategory if
                // this reply completes the batch. The callback does not receive the whole list.
                BCCategory category = (BCCategory)responseData.getParcelable("ValteNorSDK_CATEGORY");
                mCachedCategoriesAt = null;

                // For example, with 3 categories the first two replies bring the count to 1 and 2,
                // which is below 3. The third reply makes it 3 and fires the callback once. A
                // failed create adds nothing, so the count stays below the list size.
                mCreatedCategories.add(category);

                // Notify only once every category of the batch has been created
                if(mCreatedCategories.size() == categories.size())
                {
                    if(mTeamCallback != null)
                    {
                        mTeamCallback.onDidCreateCategory(category);
                    }
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES)
            {
                // A full list replaces the cached categories and sets their stamp. Creates and
                // deletes only null the stamp.
                List<BCCategory> categoryList = responseData.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                mCachedCategories = categoryList.toArray(new BCCategory[categoryList.size()]);
                mCachedCategoriesAt = new Date();

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadCategories(getCachedCategories());
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS)
            {
                // If the reply has no beacon list, the beacon cache, the stamp and the callback
                // are all left alone.
                List<BCBeaconInternal> beacons = responseData.getParcelableArrayList("ValteNorSDK_BEACONS");
                if(beacons != null)
                {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo updateInfo = new BeaconUpdateInfo();
                    updateInfo.setCount(200);
                    updateInfo.setBeacons(beacons);
                    beaconManager.handleSyncResponse(updateInfo);

                    // This records the reply's size, which can differ from how many beacons for
                    // this team the shared cache holds after handleSyncResponse.
                    mNumberOfBeaconsCached = beacons != null ? beacons.size() : 0;
                    mCachedBeaconsAt = new Date();

                    if(mTeamCallback != null)
                    {
                        // Unlike GET_SITES, the callback gets the beacon cache filtered again by
                        // team, not the reply list.
                        mTeamCallback.onDidLoadBeacons((List)getCachedBeacons());
                    }
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES)
            {
                List<BCTeamInvite> teamInviteList = responseData.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
                // The invites array and its stamp are replaced together, like the other cached
                // lists.
                mCachedTeamInvites = teamInviteList.toArray(new BCTeamInvite[teamInviteList.size()]);
                mCachedTeamInvitesAt = new Date();

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE)
            {
                BCTeamInvite invite = (BCTeamInvite)responseData.getParcelable("ValteNorSDK_TEAM_INVITE");
                // A sent invite can change both the invite list and the teammates, so both stamps
                // are nulled while both arrays are kept.
                mCachedTeamInvitesAt = null;
                mCachedTeammatesAt = null;

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidSendTeamInvite(invite);
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS)
            {
                // The list is raw and handed on unchecked. It may be null if the reply has no
                // alerts.
                ArrayList alerts = responseData.getParcelableArrayList("ValteNorSDK_ALERTS");

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadAlerts(alerts);
                }
            }
            else
            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS)
            {
                // The insights come back without the request's arguments, so the values restored
                // from the listener's snapshot are stamped onto them here.
                BCTeamInsights teamInsights = (BCTeamInsights)responseData.getParcelable("ValteNorSDK_TEAM_INSIGHTS");

                // A null endDate or period in the snapshot is skipped, so the field keeps whatever
                // the reply set.
                if(mEndDate != null)
                {
                    ((BCInsights)teamInsights).setEndDate(mEndDate);
                }
                if(mPeriod != null)
                {
                    ((BCInsights)teamInsights).setPeriod(mPeriod);
                }
                if(mDuration != null)
                {
                    ((BCInsights)teamInsights).setDuration(mDuration);
                }

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidLoadTeamInsights(teamInsights);
                }
            }
        }

        @Override
        public void onOperationResult(BCOperation operation, Bundle responseData)
        {
            // Delete replies are dispatched on the type stored in the response bundle, not on
            // operation.getType(). Only the three delete types are handled, and any other type is
            // ignored.
            BCOperationType operationType = (BCOperationType)responseData.getSerializable("ValteNorSDK_OPERATION_TYPE");

            if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_APP)
            {
                mCachedAppsAt = null;
                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidDeleteApp();
                }
            }
            else if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_SITE)
            {
                // The site is read from the bundle key that deleteSite filled, and removed from
                // the shared store. That changes this team's store count for hasSitesCacheExpired.
                BCSiteInternal site = (BCSiteInternal)responseData.getParcelable("ValteNorSDK_SITE");

                SiteManager settings = ServiceLocator.getInstance().getSettings();
                settings.removeSite(site);

                // Unlike create, no try block guards removeSite here, so an exception from it
                // stops this method before the count and the callback.
                siteCount--;

                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidDeleteSite();
                }
            }
            else if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY)
            {
                mCachedCategoriesAt = null;
                if(mTeamCallback != null)
                {
                    mTeamCallback.onDidDeleteCategory();
                }
            }
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error)
        {
            // Every failed request, whatever its type, reports the error to the callback restored
            // for that request. No cache or stamp is changed.
            if(mTeamCallback != null)
            {
                mTeamCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationCallback listenerFor()
    {
        // The snapshot is taken when the request is issued. A later request that overwrites the
        // fields therefore does not change which callback or insights arguments this request's
        // reply uses.
        final BCTeamCallback callback = mTeamCallback;
        final Date endDate = mEndDate;
        final BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new RequestCallback(new Runnable()
        {
            @Override
            public void run()
            {
                // Putting the fields back before dispatching is what lets mOperationCallback,
                // which only reads fields, reach the right callback and insights values.
                mTeamCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }
        }, mOperationCallback);
    }
}
