/*
 * Holds one site's identifiers, cache timestamps and cached categories, and issues the site's
 * server requests: loading categories and beacons, updating the site, moving it to another team
 * and fetching insights. Each request method stores its callback (and, for insights, the request
 * arguments) in shared fields, then builds an operation whose listener comes from listenerFor,
 * which captures those fields at that moment. When the operation answers, the captured values are
 * written back and mOperationCallback dispatches on the operation type, refreshing caches or team
 * site counts before calling the matching BCSiteCallback method. The two load methods can instead
 * answer at once from cache when it has not expired.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCSiteApi {

    private static final String TAG = "BCSiteApi";

    /**
     * Site identifier placed in each request path and used to pick this site's beacons out of the
     * beacon manager's store.
     */
    protected volatile String id;
    /**
     * Each property below has its own lock object, so reads and writes of different properties
     * never block one another.
     */
    private final Object mSiteIDLock = new Object();
    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return this.id;
        }
    }
    public void setSiteID(String value) {
        synchronized (mSiteIDLock) {
            this.id = value;
        }
    }

    /**
     * Team identifier used in the beacons and insights paths; switchToTeam overwrites it before
     * the reply and the error branch may put it back.
     */
    protected volatile String teamID;
    private final Object mTeamIDLock = new Object();
    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return this.teamID;
        }
    }
    public void setTeamID(String value) {
        synchronized (mTeamIDLock) {
            this.teamID = value;
        }
    }

    /**
     * Time of the last successful beacon load, set in the success branch and tested by
     * hasBeaconsCacheExpired.
     */
    protected volatile Date cachedBeaconsAt;
    private final Object mCachedBeaconsAtLock = new Object();
    public Date getCachedBeaconsAt() {
        synchronized (mCachedBeaconsAtLock) {
            return this.cachedBeaconsAt;
        }
    }
    public void setCachedBeaconsAt(Date value) {
        synchronized (mCachedBeaconsAtLock) {
            this.cachedBeaconsAt = value;
        }
    }

    /**
     * Size of the last beacon list returned by the server, or 0 when that list was null; it is not
     * derived from getCachedBeacons.
     */
    protected volatile int mNumberOfBeaconsCached;
    private final Object mNumberOfBeaconsCachedLock = new Object();
    public int getNumberOfBeaconsCached() {
        synchronized (mNumberOfBeaconsCachedLock) {
            return this.mNumberOfBeaconsCached;
        }
    }
    public void setNumberOfBeaconsCached(int value) {
        synchronized (mNumberOfBeaconsCachedLock) {
            this.mNumberOfBeaconsCached = value;
        }
    }

    protected volatile Date cachedCategoriesAt;
    private final Object mCachedCategoriesAtLock = new Object();
    public Date getCachedCategoriesAt() {
        synchronized (mCachedCategoriesAtLock) {
            return this.cachedCategoriesAt;
        }
    }
    public void setCachedCategoriesAt(Date value) {
        synchronized (mCachedCategoriesAtLock) {
            this.cachedCategoriesAt = value;
        }
    }

    protected volatile BCCategory[] cachedCategories;
    private final Object mCachedCategoriesLock = new Object();
    /**
     * Returns a fixed-size list view backed by the stored array, so setting an element writes
     * through to the cache; null when no array is stored.
     */
    public List<BCCategory> getCachedCategories() {
        synchronized (mCachedCategoriesLock) {
            if (cachedCategories == null) return null;
            else return Arrays.asList(cachedCategories);
        }
    }
    public void setCachedCategories(BCCategory[] value) {
        synchronized (mCachedCategoriesLock) {
            this.cachedCategories = value;
        }
    }

    protected volatile BCCustomValue[] customValues;
    private final Object mCustomValuesLock = new Object();
    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return this.customValues;
        }
    }
    public void setCustomValues(BCCustomValue[] value) {
        synchronized (mCustomValuesLock) {
            this.customValues = value;
        }
    }

    // Server API Methods

    public List<BCBeacon> getCachedBeacons() {
        // Beacons come from the beacon manager's store, where the beacons success branch put them,
        // and only those matching this site's id are kept.
        List<BCBeacon> beacons = ServiceLocator.getInstance().getBeaconManager().getBeacons();
        return ListFilters.filterBySiteId(beacons, id);
    }

    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isExpired(cachedCategoriesAt);
    }

    /**
     * Each request sets it, and listenerFor sets it back to that request's callback before its
     * result is handled.
     */
    protected BCSiteCallback mSiteCallback;

    public void getCategories(boolean preferCached, BCSiteCallback callback) {
        // Stored before listenerFor runs so the listener captures this request's callback.
        this.mSiteCallback = callback;

        // With preferCached and an unexpired cache the callback is answered synchronously and no
        // request is made; otherwise the server is queried and its result replaces the cache.
        if (preferCached && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null)
                mSiteCallback.onDidLoadCategories(getCachedCategories());

        } else {
            PaginatedRequestOperation request = new PaginatedRequestOperation();
            request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            // Categories are addressed by site alone, unlike beacons and insights, which also need
            // teamID.
            request.setPath("sites/" + id + "/categories");
            request.execute(listenerFor(), null);
        }
    }

    public boolean hasBeaconsCacheExpired() {
        return DateUtils.isExpired(cachedBeaconsAt);
    }

    public void getBeacons(boolean preferCached, BCSiteCallback callback) {
        this.mSiteCallback = callback;
        // Same cache rule as getCategories, but the cached answer is rebuilt from the beacon
        // manager rather than from a field of this class.
        if (preferCached && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null)
                mSiteCallback.onDidLoadBeacons(getCachedBeacons());

        } else {
            PaginatedRequestOperation request = new PaginatedRequestOperation();
            request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            // For teamID "t1" and id "s1" this gives teams/t1/sites/s1/beacons.
            request.setPath("teams/" + teamID + "/sites/" + id + "/beacons");
            request.execute(listenerFor(), null);
        }
    }

    /**
     * Passing no bundle selects the plain update-site operation type.
     */
    public void updateSite(BCSite site, BCSiteCallback callback) {
        updateSite(site, callback, null);
    }

    /**
     * Team site counts adjusted when a switch succeeds; mFromTeam is looked up from the logged-in
     * person's cached teams and may be null.
     */
    private BCTeam mFromTeam, mToTeam;
    private transient String mPreviousTeamID;

    public void switchToTeam(BCSite site, BCTeam toTeam, BCSiteCallback callback) {
        // Looked up with the old teamID, so this must run before teamID is overwritten below.
        this.mFromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);
        this.mToTeam = toTeam;

        // teamID changes here, before the server replies, and is restored if the update fails.
        mPreviousTeamID = teamID;
        teamID = mToTeam.getTeamID();

        Bundle bundle = new Bundle();
        // The site travels in the result bundle so the success branch can read it back under the
        // same key and hand it to onDidSwitchToTeam.
        bundle.putParcelable("ValteNorSDK_SITE", site);
        updateSite(site, callback, bundle);
    }

    public void getSiteInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCSiteCallback callback) {
        this.mSiteCallback = callback;
        // These request values are kept so that the success branch can stamp them onto the
        // returned insights; listenerFor gives each reply its own request's values.
        this.mEndDate = endDate;
        this.mPeriod = period;
        this.mDuration = duration;

        CreateSiteOperation request = new CreateSiteOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        request.setPath("teams/" + teamID + "/sites/" + id + "/insights");

        // Every query value is sent as a string: period as its integer code, duration in decimal
        // (7 becomes "7"), plus a UTC offset from DateUtils.
        String endDateString = DateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offsetString = DateUtils.getUtcOffset();

        Map<String,String> queryParams = new HashMap<>();
        queryParams.put("endDate", endDateString);
        queryParams.put("period", periodString);
        queryParams.put("duration", durationString);
        queryParams.put("offset", offsetString);

        request.setQueryParams(queryParams);
        // listenerFor is called only after the three insights fields are set, so the listener
        // captures them.
        request.execute(listenerFor());
    }

    /**
     * Only the insights success branch reads these; other requests capture whatever values they
     * hold at the time, and those go unused.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * The site is serialised with Gson and reparsed into a JSONObject payload; if that throws, the
     * error is only logged and the callback receives neither success nor failure.
     */
    private void updateSite(BCSite site, BCSiteCallback callback, Bundle bundle) {
        this.mSiteCallback = callback;
        try {
            JSONObject payload = new JSONObject(
                    GsonProvider.getGson().toJson(site, BCSite.class));

            PutObjectsOperation request = new PutObjectsOperation();
            // A non-null bundle marks the call as a team switch, which routes the reply to the
            // switch branch and its site-count update.
            request.setType(bundle != null
                    ? BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM
                    : BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            // Update and switch share this path; only the type and result bundle tell them apart.
            request.setPath("sites/" + id);
            if (bundle != null)
                request.setResultBundle(bundle);
            request.setPayload(payload);
            request.execute(listenerFor());

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    // Operation Callbacks

    private OperationListener mOperationCallback = new OperationListener() {
        // Dispatches on the operation type, and a type not listed here is ignored; it runs after
        // the listenerFor wrapper has restored the request's own callback.
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle results) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {
                if (mSiteCallback != null) {
                    mSiteCallback.onDidUpdateSite();
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                List<BCCategory> cachedCategories = results.getParcelableArrayList("ValteNorSDK_CATEGORIES");

                // Stored as a new array built from the list, then the timestamp restarts the
                // expiry clock.
                setCachedCategories(cachedCategories.toArray(new BCCategory[cachedCategories.size()]));
                setCachedCategoriesAt(new Date());

                if (mSiteCallback != null)
                    mSiteCallback.onDidLoadCategories(getCachedCategories());

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeacon> cachedBeacons = results.getParcelableArrayList("ValteNorSDK_BEACONS");
                // Beacons are handed to the beacon manager under this site's id, which is where
                // getCachedBeacons reads them from.
                ServiceLocator.getInstance().getBeaconManager().cacheBeacons(cachedBeacons, id, false);
                setNumberOfBeaconsCached(cachedBeacons != null ? cachedBeacons.size() : 0);
                setCachedBeaconsAt(new Date());

                if (mSiteCallback != null)
                    mSiteCallback.onDidLoadBeacons(getCachedBeacons());

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                BCSite site = results.getParcelable("ValteNorSDK_SITE");
                // Example: moving from a team with 3 sites to one with 5 leaves counts of 2 and 6;
                // without a cached source team only the target count rises.
                if (mFromTeam != null)
                    mFromTeam.setSiteCount(mFromTeam.getSiteCount() - 1);
                mToTeam.setSiteCount(mToTeam.getSiteCount() + 1);

                if (mSiteCallback != null)
                    mSiteCallback.onDidSwitchToTeam(site);

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights insights = results.getParcelable("ValteNorSDK_SITE_INSIGHTS");
                // Stamps the request's arguments onto the returned insights, each only when
                // non-null.
                if (mEndDate != null) insights.setEndDate(mEndDate);
                if (mPeriod != null) insights.setPeriod(mPeriod);
                if (mDuration != null) insights.setDuration(mDuration);

                if (mSiteCallback != null)
                    mSiteCallback.onDidLoadSiteInsights(insights);
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle results) {
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            // Only a failed switch undoes the early teamID change made in switchToTeam; other
            // failures change no state here.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM)
                teamID = mPreviousTeamID;
            if (mSiteCallback != null) {
                mSiteCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Hands a reply on to mOperationCallback with the callback and insights arguments of the
     * request it answers, so overlapping requests each get their own.
     */
    private OperationListener listenerFor() {
        // Captured now, when the request is issued, because a later request may overwrite the
        // shared fields before this one answers.
        final BCSiteCallback callback = mSiteCallback;
        final Date endDate = mEndDate;
        final BCInsights.BCInsightsPeriod period = mPeriod;
        final Long duration = mDuration;
        return new OperationListener() {
            // Writes the captured values back so mOperationCallback, which reads only the shared
            // fields, sees this request's callback and arguments.
            private void restore() {
                mSiteCallback = callback;
                mEndDate = endDate;
                mPeriod = period;
                mDuration = duration;
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                // restore must come before delegating, or the dispatcher would use whichever
                // request last set the fields.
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
