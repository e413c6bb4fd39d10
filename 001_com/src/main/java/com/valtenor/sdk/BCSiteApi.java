/*
 * Keeps one site's ID, team, category cache and beacon-cache bookkeeping. Beacons are stored in
 * the shared beacon cache from ServiceLocator and filtered by this site's ID. Each request method
 * stores its callback and arguments in fields, builds an operation with an endpoint, and executes
 * it with listenerFor, which snapshots those fields. Replies are dispatched by operation type in
 * mOperationCallback. A team switch changes teamID before the request goes out and restores it if
 * the request fails.
 */
package com.valtenor.sdk;

import app.beacon.BeaconListUtils;
import app.beacon.BeaconManagerInternal;
import app.beacon.BeaconRequestOperation;
import app.beacon.BeaconUpdateInfo;
import app.beacon.DateFormatHelper;
import app.beacon.DateUtils;
import app.beacon.GetObjectsOperation;
import app.beacon.GsonProvider;
import app.beacon.OperationCallback;
import app.beacon.RequestCallback;
import app.beacon.BeaconOperation;
import app.beacon.ServiceLocator;
import app.beacon.TimeZoneUtils;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side view of one site. It caches categories and beacon counts, and sends site requests
 * whose results come back through mOperationCallback to the BCSiteCallback of each request.
 */
public class BCSiteApi {

    public static final String TAG = "BCSiteApi";

    /**
     * Each field is paired with its own lock, so guarded reads and writes of different fields
     * don't block each other. getCachedBeacons, the request builders and the callbacks read id and
     * teamID directly instead of through these getters.
     */
    public final Object mSiteIDLock = new Object();
    public volatile String id;

    public final Object mTeamIDLock = new Object();
    public volatile String teamID;

    public final Object mCachedBeaconsAtLock = new Object();
    public volatile Date cachedBeaconsAt;

    public final Object mNumberOfBeaconsCachedLock = new Object();
    public volatile int mNumberOfBeaconsCached;

    public final Object mCachedCategoriesAtLock = new Object();
    public volatile Date cachedCategoriesAt;

    public final Object mCachedCategoriesLock = new Object();
    public volatile BCCategory[] cachedCategories;

    public final Object mCustomValuesLock = new Object();
    public volatile BCCustomValue[] customValues;

    /**
     * Set by every request method. For each reply it is restored from the snapshot that
     * listenerFor took.
     */
    public transient BCSiteCallback mSiteCallback;
    /**
     * Both team fields are set by switchToTeam and read in the switch-success branch to move the
     * site count between the teams.
     */
    public BCTeam mFromTeam;
    public BCTeam mToTeam;
    /**
     * These insights arguments are copied onto the returned insights on success. mDuration is a
     * Long, so it stays null until an insights request sets it.
     */
    public Date mEndDate;
    public BCInsights.BCInsightsPeriod mPeriod;
    public Long mDuration;
    /**
     * The team ID from before a switch. It is written back to teamID if the switch fails.
     */
    private transient String mPreviousTeamID;

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return id;
        }
    }

    public void setSiteID(String value) {
        synchronized (mSiteIDLock) {
            id = value;
        }
    }

    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return teamID;
        }
    }

    public void setTeamID(String value) {
        synchronized (mTeamIDLock) {
            teamID = value;
        }
    }

    public Date getCachedBeaconsAt() {
        synchronized (mCachedBeaconsAtLock) {
            return cachedBeaconsAt;
        }
    }

    public void setCachedBeaconsAt(Date value) {
        synchronized (mCachedBeaconsAtLock) {
            cachedBeaconsAt = value;
        }
    }

    public int getNumberOfBeaconsCached() {
        synchronized (mNumberOfBeaconsCachedLock) {
            return mNumberOfBeaconsCached;
        }
    }

    public void setNumberOfBeaconsCached(int value) {
        synchronized (mNumberOfBeaconsCachedLock) {
            mNumberOfBeaconsCached = value;
        }
    }

    public Date getCachedCategoriesAt() {
        synchronized (mCachedCategoriesAtLock) {
            return cachedCategoriesAt;
        }
    }

    public void setCachedCategoriesAt(Date value) {
        synchronized (mCachedCategoriesAtLock) {
            cachedCategoriesAt = value;
        }
    }

    /**
     * Arrays.asList returns a fixed-size view backed by the cached array, so add and remove throw
     * UnsupportedOperationException. The result is null until categories are first cached.
     */
    public List<BCCategory> getCachedCategories() {
        synchronized (mCachedCategoriesLock) {
            if (cachedCategories == null) {
                return null;
            }
            return Arrays.asList(cachedCategories);
        }
    }

    public void setCachedCategories(BCCategory[] value) {
        synchronized (mCachedCategoriesLock) {
            cachedCategories = value;
        }
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] value) {
        synchronized (mCustomValuesLock) {
            customValues = value;
        }
    }

    /**
     * Reads every beacon in the shared cache, then keeps only those belonging to this site's ID.
     * The raw List cast lets the wildcard list be passed to the filter.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        BeaconManagerInternal p = ServiceLocator.getInstance().getBeaconCache();
        List<? extends BCBeacon> beacons = p.getAllBeacons();
        return BeaconListUtils.filterBySiteId((List) beacons, id);
    }

    /**
     * Category IDs are used as map keys, so a category shared by several beacons is kept once and
     * the last one seen wins. With no beacons the cache becomes an empty array, not null.
     */
    private void cacheSiteCategoriesFromCachedBeacons() {
        Map<String, BCCategory> categoriesMap = new HashMap<>();
        List<? extends BCBeacon> beacons = this.getCachedBeacons();
        for (BCBeacon beacon : beacons) {
            BCBeaconApi b = (BCBeaconApi) beacon;
            if (b.getCategories() != null) {
                for (BCCategory c : b.getCategories()) {
                    BCCategoryApi a = (BCCategoryApi) c;
                    categoriesMap.put(a.getCategoryID(), c);
                }
            }
        }
        // The order of the array follows the HashMap, so it is unspecified.
        setCachedCategories(categoriesMap.values().toArray(new BCCategory[categoriesMap.size()]));
        setCachedCategoriesAt(new Date());
    }

    /**
     * The decision is delegated to DateUtils, using the time categories were last stored.
     */
    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isExpired(cachedCategoriesAt);
    }

    /**
     * Each call sets mSiteCallback; listenerFor sets it back to this call's callback for its reply.
     */
    public void getCategories(boolean preferCache, BCSiteCallback callback) {
        mSiteCallback = callback;
        // If the cache can be used and it exists, return it
        if (preferCache && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadCategories(getCachedCategories());
            }
        } else { // Else request them from the endpoint
            BeaconRequestOperation l = new BeaconRequestOperation();

            l.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            // Categories are addressed by site alone. For id "s1" the endpoint is
            // "sites/s1/categories".
            String endpoint = "sites/" + id + "/categories";
            l.setEndpoint(endpoint);
            // listenerFor runs after mSiteCallback is set, so it captures this call's callback.
            l.execute(listenerFor(), null);
        }
    }

    public boolean hasBeaconsCacheExpired() {
        return DateUtils.isExpired(cachedBeaconsAt);
    }

    public void getBeacons(boolean preferCache, BCSiteCallback callback) {
        mSiteCallback = callback;
        // If the cache can be used and it exists, return it
        if (preferCache && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null) {
                // The cached answer is whatever the shared cache holds for this site, regardless
                // of mNumberOfBeaconsCached.
                mSiteCallback.onDidLoadBeacons((List) getCachedBeacons());
            }
        } else { // Else request them from the endpoint
            BeaconRequestOperation l = new BeaconRequestOperation();

            l.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            // For teamID "t1" and id "s1" the endpoint is "teams/t1/sites/s1/beacons". It depends
            // on teamID, which switchToTeam changes.
            String endpoint = "teams/" + teamID + "/sites/" + id + "/beacons";
            l.setEndpoint(endpoint);
            l.execute(listenerFor(), null);
        }
    }

    /**
     * The whole site is serialized with Gson and re-parsed into a JSONObject for the body. A
     * JSONException is only logged, and no callback is called.
     */
    private void updateSite(BCSiteInternal site, BCSiteCallback callback, Bundle data) {
        mSiteCallback = callback;
        try {
            JSONObject body;
            String json = GsonProvider.getGson().toJson(site, BCSiteInternal.class);
            body = new JSONObject(json);

            // The type starts as UPDATE_SITE and is replaced when extras are given, which decides
            // which success branch handles the reply.
            BeaconOperation q = new BeaconOperation();
            q.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            String endpoint = "sites/" + id;
            q.setEndpoint(endpoint);
            if (data != null) {
                q.setExtras(data);
                // Only switchToTeam passes extras; its reply goes to the switch branch.
                q.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM);
            }
            q.setBody(body);
            q.execute(listenerFor());
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    // Interactors
    public void updateSite(BCSite site, BCSiteCallback callback) {
        updateSite((BCSiteInternal) site, callback, null);
    }

    /**
     * Order matters here. The from-team is looked up using the old teamID before it is
     * overwritten, and that old value is saved for rollback on failure.
     */
    public void switchToTeam(BCSiteInternal site, final BCTeam team, final BCSiteCallback callback) {
        BCPersonApi a = (BCPersonApi) ServiceLocator.getInstance().getAccountManager().getLoggedInPerson();
        mFromTeam = a.getCachedTeamWithTeamID(teamID);
        mToTeam = team;
        mPreviousTeamID = teamID;
        teamID = ((BCTeamApi) team).getTeamID();

        Bundle extras = new Bundle();
        // The site travels in the operation extras under "ValteNorSDK_SITE", the key the success
        // handler reads back.
        extras.putParcelable("ValteNorSDK_SITE", site);
        updateSite(site, callback, extras);
    }

    /**
     * The arguments are stored in fields before listenerFor is called, so that its snapshot
     * carries them into the reply.
     */
    public void getSiteInsightsForEndDate(
            Date endDate,
            BCInsights.BCInsightsPeriod period,
            long duration,
            BCSiteCallback callback) {

        mSiteCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        GetObjectsOperation d = new GetObjectsOperation();

        d.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        d.setEndpoint("teams/" + teamID + "/sites/" + id + "/insights");

        // The params are all strings. For example, a duration of 7 is sent as "7", and the period
        // is sent as the integer BCInsights maps it to.
        String in_endDate = DateFormatHelper.format(endDate);
        String period_int = String.valueOf(BCInsights.getPeriodAsInt(period));
        String in_duration = String.valueOf(duration);
        String offset = TimeZoneUtils.getUtcOffset();

        Map<String, String> m = new HashMap<>();
        m.put("endDate", in_endDate);
        m.put("period", period_int);
        m.put("duration", in_duration);
        m.put("offset", offset);

        d.setParams(m);

        d.execute(listenerFor());
    }

    /**
     * One shared handler serves every request type. Each branch reads the reply from the Bundle
     * under its own key.
     */
    public OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle info) {

            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {

                if (mSiteCallback != null) {
                    mSiteCallback.onDidUpdateSite();
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                // The reply replaces the category cache and restamps its time, so cache hits serve
                // it until DateUtils reports it expired.
                List<BCCategory> categories = info.getParcelableArrayList("ValteNorSDK_CATEGORIES");

                setCachedCategories(categories.toArray(new BCCategory[categories.size()]));
                setCachedCategoriesAt(new Date());

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadCategories(getCachedCategories());
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                // If the reply has no beacon list, nothing is cached and the callback is not
                // called.
                List<BCBeacon> beacons = info.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconUpdateInfo syncResult = new BeaconUpdateInfo();
                    syncResult.setCount(200);
                    syncResult.setBeacons((List) beacons);
                    // The site ID goes in as the description, and the beacons are handed to the
                    // shared cache. This is what lets getCachedBeacons find them afterwards.
                    syncResult.setDescription(id);
                    beaconManager.handleSyncResponse(syncResult);

                    // The count is the reply's size, so a reply of 12 beacons stores 12.
                    setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
                    setCachedBeaconsAt(new Date());
                    // Update the cached categories on the site based on the newly cached beacons
                    cacheSiteCategoriesFromCachedBeacons();

                    if (mSiteCallback != null) {
                        mSiteCallback.onDidLoadBeacons((List) getCachedBeacons());
                    }
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {

                // The site is read back from the extras key that switchToTeam set.
                BCSiteInternal site = info.getParcelable("ValteNorSDK_SITE");

                // With a from-team of 3 sites and a to-team of 5, the counts become 2 and 6. When
                // mFromTeam is null, only the target count is raised.
                if (mFromTeam != null) {
                    ((BCTeamApi) mFromTeam).setSiteCount(((BCTeamApi) mFromTeam).getSiteCount() - 1);
                }
                ((BCTeamApi) mToTeam).setSiteCount(((BCTeamApi) mToTeam).getSiteCount() + 1);

                if (mSiteCallback != null) {
                    mSiteCallback.onDidSwitchToTeam(site);
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {

                BCSiteInsights siteInsights = info.getParcelable("ValteNorSDK_SITE_INSIGHTS");
                // Fields left null by the request are not applied, so the server's values stay for
                // those.
                if (mEndDate != null) { siteInsights.setEndDate(mEndDate); }
                if (mPeriod != null) { siteInsights.setPeriod(mPeriod); }
                if (mDuration != null) { siteInsights.setDuration(mDuration); }

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadSiteInsights(siteInsights);
                }
            }
        }

        // Intermediate results are ignored.
        @Override
        public void onOperationResult(BCOperation operation, Bundle info) {
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            // Only a team switch rolls back teamID. Site counts are untouched on failure, because
            // they change only on success.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                teamID = mPreviousTeamID;
            }
            if (mSiteCallback != null) {
                mSiteCallback.onDidFailWithError(error);
            }
        }

    };

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationCallback listenerFor() {
        // These values are copied when the listener is created, so every request must set its
        // fields before calling this.
        final BCSiteCallback callback = mSiteCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new RequestCallback(new Runnable() {
            @Override
            public void run() {
                mSiteCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }
        }, mOperationCallback);
    }
}
