package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.valtenor.sdk.BCOperation.BCOperationType;

/**
 * BCTeamApi provides methods for interacting with resources that belong to a
 * team. Results and errors are delivered to the {@link BCTeamCallback} passed
 * to each request.
 */
public class BCTeamApi
{
	protected static final String TAG = "BCTeamApi";

	/**
	 * The unique identifier for the team.
	 */
	protected String id;

	/**
	 * The number of sites this team has.
	 */
	protected Integer siteCount;

	public String getTeamID()
	{
		return id;
	}

	public void setTeamID(String value)
	{
		id = value;
	}

	public Integer getSiteCount()
	{
		return siteCount;
	}

	public void setSiteCount(Integer value)
	{
		siteCount = value;
	}

	protected BCApp[] mCachedApps;

	public List<BCApp> getCachedApps()
	{
		if (mCachedApps == null)
		{
			return null;
		}

		return Arrays.asList(mCachedApps);
	}

	protected Date mCachedAppsAt;

	public Date getCachedAppsAt()
	{
		return mCachedAppsAt;
	}

	protected BCPerson[] mCachedTeammates;

	public List<BCPerson> getCachedTeammates()
	{
		if (mCachedTeammates == null)
		{
			return null;
		}

		return Arrays.asList(mCachedTeammates);
	}

	protected Date mCachedTeammatesAt;

	public Date getCachedTeammatesAt()
	{
		return mCachedTeammatesAt;
	}

	/**
	 * The number of sites when these are last retrieved
	 */
	protected Integer mNumberOfSitesCached = 0;

	public Integer getNumberOfSitesCached()
	{
		return mNumberOfSitesCached;
	}

	protected Date mCachedSitesAt;

	public Date getCachedSitesAt()
	{
		return mCachedSitesAt;
	}

	protected BCBeaconRegion[] mCachedBeaconRegions;

	public List<BCBeaconRegion> getCachedBeaconRegions()
	{
		if (mCachedBeaconRegions == null)
		{
			return null;
		}

		return Arrays.asList(mCachedBeaconRegions);
	}

	protected Date mCachedBeaconRegionsAt;

	public Date getCachedBeaconRegionsAt()
	{
		return mCachedBeaconRegionsAt;
	}

	/**
	 * The list of categories that are currently cached.
	 */
	protected BCCategory[] mCachedCategories;

	public List<BCCategory> getCachedCategories()
	{
		if (mCachedCategories == null)
		{
			return null;
		}

		return Arrays.asList(mCachedCategories);
	}

	protected Date mCachedCategoriesAt;

	public Date getCachedCategoriesAt()
	{
		return mCachedCategoriesAt;
	}

	protected Integer mNumberOfBeaconsCached;

	public Integer getNumberOfBeaconsCached()
	{
		return mNumberOfBeaconsCached;
	}

	protected Date mCachedBeaconsAt;

	public Date getCachedBeaconsAt()
	{
		return mCachedBeaconsAt;
	}

	protected BCTeamInvite[] mCachedTeamInvites;

	public List<BCTeamInvite> getCachedTeamInvites()
	{
		if (mCachedTeamInvites == null)
		{
			return null;
		}

		return Arrays.asList(mCachedTeamInvites);
	}

	protected Date mCachedTeamInvitesAt;

	public Date getCachedTeamInvitesAt()
	{
		return mCachedTeamInvitesAt;
	}

	/**
	 * Constructor for BCTeamApi
	 */
	public BCTeamApi()
	{

	}

	// APPS

	/**
	 * Verify whether the cached apps is outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasAppsCacheExpired()
	{
		return DateUtils.isExpired(mCachedAppsAt);
	}

	/**
	 * Create a new app.
	 * 
	 * @param app
	 *            An app object
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void createApp(final BCApp app, final BCTeamCallback callback)
	{
		// Every request records its caller's callback here, and its own listener restores it when
		// the reply arrives, so each reply goes to the callback passed with that request.
		mTeamCallback = callback;

		try
		{
			// The app is stamped with this team before serializing, so the caller's object is
			// changed even if the request is never sent.
			app.setTeamID(this.id);

			JSONObject dict = new JSONObject(GsonProvider.getGson().toJson(app, BCApp.class));

			PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
			operation.setPath("apps");
			operation.setBody(dict);
			operation.execute(listenerFor(callback), null);
		}
		catch (JSONException jsonException)
		{
			// A serialization failure is only logged; the callback is never told, so the caller
			// gets no outcome at all.
			BCLog.Log.e(TAG, jsonException.toString());
		}
	}

	/**
	 * Delete an app.
	 * 
	 * @param app
	 *            An app object
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void deleteApp(final BCApp app, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		DeleteObjectsRequestOperation operation = new DeleteObjectsRequestOperation();
		operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
		operation.setPath("apps/" + app.getAppID());
		operation.executeWithListener(listenerFor(callback));
	}

	/**
	 * Get a list of apps. If you pass true for preferCached, and cached apps
	 * have not expired, the ValteNor SDK returns cached apps. Otherwise, the SDK
	 * obtains apps from the ValteNor cloud service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list. Otherwise, the SDK obtains
	 *            apps from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getApps(boolean preferCached, final BCTeamCallback callback)
	{
		mTeamCallback = callback;

		// preferCached only helps when the cache is still fresh; otherwise the request goes out
		// and the reply refreshes both the list and its timestamp.
		if (!preferCached || hasAppsCacheExpired())
		{
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_APPS);
			operation.setPath("teams/" + id + "/apps");
			operation.execute(listenerFor(callback), null);
		}
		else
		{
			// The cached branch answers synchronously on the calling thread, while the network
			// branch answers later through mOperationCallback. The list may be null if nothing was
			// ever loaded.
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadApps(getCachedApps());
			}
		}
	}

	// TEAMMATE
	/**
	 * Verify whether the cached teammates is outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasTeammatesCacheExpired()
	{
		return DateUtils.isExpired(mCachedTeammatesAt);
	}

	/**
	 * Update this team.
	 * 
	 * @param team
	 *            The team to update
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void updateTeam(final BCTeam team, final BCTeamCallback callback)
	{
		mTeamCallback = callback;

		try
		{
			JSONObject dict = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));

			PutObjectsOperation operation = new PutObjectsOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
			operation.setPath("teams/" + id);
			operation.setPayload(dict);
			operation.executeWithListener(listenerFor(callback));
		}
		catch (JSONException jsonException)
		{
			BCLog.Log.e(TAG, jsonException.toString());
		}
	}

	/**
	 * Get a list of teammates. If you pass true for preferCached, and cached
	 * teammates have not expired, the ValteNor SDK returns cached teammates.
	 * Otherwise, the SDK obtains teammates from the ValteNor cloud service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list. Otherwise, the SDK obtains
	 *            teammates from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getTeammates(boolean preferCached, final BCTeamCallback callback)
	{
		mTeamCallback = callback;

		if (!preferCached || hasTeammatesCacheExpired())
		{
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
			operation.setPath("teams/" + id + "/teammates");
			operation.execute(listenerFor(callback), null);
		}
		else
		{
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadTeammates(getCachedTeammates());
			}
		}
	}

	// SITES

	/**
	 * Verifies whether the cached sites are outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasSitesCacheExpired()
	{
		// Sites live in the shared site manager, not in this object, so besides age the cache is
		// also stale when the count recorded at the last load no longer matches the sites filtered
		// to this team. Both sides are Integer and int here, so the comparison unboxes
		// mNumberOfSitesCached.
		return DateUtils.isExpired(mCachedSitesAt) || mNumberOfSitesCached != getCachedSites().size();
	}

	/**
	 * Get the current list of sites for this team.
	 * 
	 * @return A list of sites for this team
	 */
	public List<BCSite> getCachedSites()
	{
		// Reads copies from the site manager every call, then keeps only sites whose team matches
		// this id.
		BCSiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
		List<BCSite> cachedSites = siteManager.getSiteCopies();

		return ListFilters.filterByTeamId(cachedSites, this.id);
	}

	/**
	 * Retrieve a cached site which matches sitedID. This only searches the
	 * local site cache and does not make a request to the ValteNor cloud
	 * service.
	 * 
	 * @param siteID
	 *            The unique identifier of the site
	 * @return A site that matches siteID or null
	 */
	public BCSite getCachedSiteWithSiteID(String siteID)
	{
		// Blank ids short-circuit to null rather than scanning.
		if (Strings.isBlank(siteID))
		{
			return null;
		}

		List<BCSite> cachedSites = getCachedSites();

		for (BCSite site : cachedSites)
		{
			// Assumes every cached site has a non-null id; a null one would throw here.
			if (site.getSiteID().equals(siteID))
			{
				return site;
			}
		}

		return null;
	}

	/**
	 * Create a new site for this team.
	 * 
	 * @param site
	 *            The site to create
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void createSite(BCSite site, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		try
		{
			site.setTeamID(this.id);

			JSONObject dict = new JSONObject(GsonProvider.getGson().toJson(site, BCSite.class));

			PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
			operation.setPath("sites");
			operation.setBody(dict);
			operation.execute(listenerFor(callback), null);
		}
		catch (JSONException jsonException)
		{
			BCLog.Log.e(TAG, jsonException.toString());
		}
	}

	/**
	 * Delete a site from this team.
	 * 
	 * @param site
	 *            A site to delete
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void deleteSite(BCSite site, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		Bundle args = new Bundle();
		// The site rides along with the request so the delete reply, delivered through
		// onOperationProgress, knows which site to drop from the shared cache.
		args.putParcelable("ValteNorSDK_SITE", site);

		DeleteObjectsRequestOperation operation = new DeleteObjectsRequestOperation();
		operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
		operation.setPath("sites/" + site.getSiteID());
		operation.setBundle(args);
		operation.executeWithListener(listenerFor(callback));
	}

	/**
	 * Get a list of sites. If you pass true for preferCached, and cached sites
	 * have not expired, the ValteNor SDK returns cached sites. Otherwise, the SDK
	 * obtains sites from the ValteNor cloud service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list of sites. Otherwise, the SDK
	 *            obtains sites from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getSites(boolean preferCached, BCTeamCallback callback)
	{
		mTeamCallback = callback;

		if (!preferCached || hasSitesCacheExpired())
		{
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITES);
			operation.setPath("teams/" + id + "/sites");
			operation.execute(listenerFor(callback), null);
		}
		else
		{
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadSites(getCachedSites());
			}
		}
	}

	/**
	 * Verifies whether the cached beacon region are outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasCachedBeaconRegionsCacheExpired()
	{
		return DateUtils.isExpired(mCachedBeaconRegionsAt);
	}

	// CATEGORIES

	/**
	 * Verifies whether the cached categories are outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasCategoriesCacheExpired()
	{
		return DateUtils.isExpired(mCachedCategoriesAt);
	}

	/**
	 * Create a new category for this team.
	 * 
	 * @param category
	 *            A category to create
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void createCategory(BCCategory category, final BCTeamCallback callback)
	{
		createCategory(category, callback, null);
	}

	private List<BCCategory> mCreatedCategories;

	/**
	 * Create new categories for this team.
	 * 
	 * @param categories
	 *            A list of categories to create
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void createCategories(List<BCCategory> categories, final BCTeamCallback callback)
	{
		// One shared accumulator for the batch; the success handler counts replies into it and
		// reports once its size equals the batch size. Starting a second batch before the first
		// finishes resets the count for both.
		mCreatedCategories = new ArrayList<BCCategory>();

		Bundle args = new Bundle();
		// The full list travels with every request in the batch so each reply can compare against
		// the batch size. The list is copied into an ArrayList so any List implementation works.
		args.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(categories));

		// Each category becomes its own POST; an empty list sends nothing and never invokes the
		// callback.
		for (BCCategory category : categories)
		{
			createCategory(category, callback, args);
		}
	}

	// args is only set when the category is part of a batch started by createCategories
	private void createCategory(BCCategory category, final BCTeamCallback callback, Bundle args)
	{
		mTeamCallback = callback;

		BCOperationType operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;

		// Marking the request as part of a batch routes its reply to the counting branch instead
		// of the single-create branch.
		if (args != null)
		{
			operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES;
		}

		try
		{
			category.setTeamID(this.id);

			JSONObject dict = new JSONObject(GsonProvider.getGson().toJson(category, BCCategory.class));

			PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
			operation.setType(operationType);
			operation.setPath("categories");

			if (args != null)
			{
				operation.setResult(args);
			}

			operation.setBody(dict);
			operation.execute(listenerFor(callback), null);
		}
		catch (JSONException jsonException)
		{
			BCLog.Log.e(TAG, jsonException.toString());
		}
	}

	/**
	 * Delete a category from this team.
	 * 
	 * @param category
	 *            A category to delete
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void deleteCategory(BCCategory category, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		DeleteObjectsRequestOperation operation = new DeleteObjectsRequestOperation();
		operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
		operation.setPath("categories/" + category.getCategoryID());
		operation.executeWithListener(listenerFor(callback));
	}

	/**
	 * Get a list of categories. If you pass true for preferCached, and cached
	 * categories have not expired, the ValteNor SDK returns cached categories.
	 * Otherwise, the SDK obtains categories from the ValteNor cloud service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list. Otherwise, the SDK obtains
	 *            categories from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getCategories(boolean preferCached, BCTeamCallback callback)
	{
		mTeamCallback = callback;

		if (!preferCached || hasCategoriesCacheExpired())
		{
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
			operation.setPath("categories");
			Map<String, String> params = new HashMap<String, String>();
			params.put("teamID", this.id);
			operation.setParams(params);
			operation.execute(listenerFor(callback), null);
		}
		else
		{
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadCategories(getCachedCategories());
			}
		}
	}

	// BEACONS

	/**
	 * Verifies whether the cached beacons are outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasBeaconsCacheExpired()
	{
		// Same rule as for sites: expired by age, or by a mismatch between the recorded beacon
		// count and the beacons the shared beacon manager now holds for this team.
		// mNumberOfBeaconsCached starts as null, so this comparison unboxes a null until a beacon
		// load has completed; the isExpired check runs first and short-circuits only when it
		// returns true.
		return DateUtils.isExpired(mCachedBeaconsAt) || mNumberOfBeaconsCached != getCachedBeacons().size();
	}

	/**
	 * Get the current list of beacons for this team.
	 * 
	 * @return A list of beacons for this team.
	 */
	public List<BCBeacon> getCachedBeacons()
	{
		BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
		List<BCBeacon> cachedBeacons = beaconManager.getBeaconCopies();

		return ListFilters.filterByTeamId(cachedBeacons, this.id);
	}

	/**
	 * Get a list of beacons. If you pass true for preferCached, and cached
	 * beacons have not expired, the ValteNor SDK returns cached beacons.
	 * Otherwise, the SDK obtains beacons from the ValteNor cloud service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list. Otherwise, the SDK obtains
	 *            beacons from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getBeacons(boolean preferCached, final BCTeamCallback callback)
	{
		mTeamCallback = callback;

		if (!preferCached || hasBeaconsCacheExpired())
		{
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
			operation.setPath("teams/" + id + "/beacons");
			operation.execute(listenerFor(callback), null);
		}
		else
		{
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadBeacons(getCachedBeacons());
			}
		}
	}

	// TEAM INVITES
	/**
	 * Verifies whether the cached team invites are outdated
	 * 
	 * @return Return true if outdated
	 */
	public boolean hasTeamInvitesCacheExpired()
	{
		return DateUtils.isExpired(mCachedTeamInvitesAt);
	}

	/**
	 * Get a list of team invites. If you pass true for preferCached, and cached
	 * team invites have not expired, the ValteNor SDK returns cached team
	 * invites. Otherwise, the SDK obtains team invites from the ValteNor cloud
	 * service.
	 * 
	 * @param preferCached
	 *            Set to true for a cached list. Otherwise, the SDK obtains team
	 *            invites from the ValteNor cloud service.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getTeamInvites(boolean preferCached, BCTeamCallback callback)
	{
		mTeamCallback = callback;

		if (!preferCached || hasTeamInvitesCacheExpired())
		{
			// Team invites and insights use a different operation type driven by start and query
			// params rather than execute with params.
			CreateSiteOperation operation = new CreateSiteOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
			operation.setPath("teaminvites");
			Map<String, String> params = new HashMap<String, String>();
			params.put("teamID", this.id);
			operation.setQueryParams(params);
			operation.start(listenerFor(callback));
		}
		else
		{
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
			}
		}
	}

	/**
	 * Send a team invite for a user to the team.
	 * 
	 * @param teamInvite
	 *            The {@link BCTeamInvite} to send
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void sendTeamInvite(BCTeamInvite teamInvite, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		try
		{
			teamInvite.setTeamID(this.id);

			JSONObject dict = new JSONObject(GsonProvider.getGson().toJson(teamInvite, BCTeamInvite.class));

			PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
			operation.setType(BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
			operation.setPath("teaminvites");
			operation.setBody(dict);
			operation.execute(listenerFor(callback), null);
		}
		catch (JSONException jsonException)
		{
			BCLog.Log.e(TAG, jsonException.toString());
		}
	}

	/**
	 * Get a list of alerts within a given date range for this team.
	 * 
	 * @param fromDate
	 *            A starting date for which alerts are required
	 * @param toDate
	 *            An ending date for which alerts are required
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getAlertsFromDate(Date fromDate, Date toDate, final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		PaginatedRequestOperation operation = new PaginatedRequestOperation();
		operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);
		operation.setPath("teams/" + id + "/alerts");
		String sFromDate = DateFormatter.format(fromDate);
		String sToDate = DateFormatter.format(toDate);
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromUtcDate", sFromDate);
		params.put("toUtcDate", sToDate);
		operation.setParams(params);
		operation.execute(listenerFor(callback), null);
	}

	/**
	 * Loads {@link BCTeamInsights} for the team between endDate and a specified
	 * number of previous periods
	 * 
	 * @param endDate
	 *            The end date
	 * @param period
	 *            The length of each period
	 * @param duration
	 *            The number of periods before the end date to fetch data for.
	 * @param callback
	 *            The ValteNor SDK invokes methods on this callback when an
	 *            outcome occurs
	 */
	public void getTeamInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration,
			final BCTeamCallback callback)
	{
		mTeamCallback = callback;
		// The request arguments are kept so the reply can be stamped with them; a later insights
		// call replaces them before an earlier reply arrives.
		mEndDate = endDate;
		mPeriod = period;
		mDuration = duration;

		CreateSiteOperation operation = new CreateSiteOperation();
		operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
		operation.setPath("teams/" + id + "/insights");
		String eD = DateFormatter.format(endDate);
		// The period is sent as its integer form, and the device's UTC offset is added so the
		// server can align periods to local time.
		String p = String.valueOf(BCInsights.getPeriodAsInt(period));
		String d = String.valueOf(duration);
		String o = TimeZoneUtils.getUtcOffset();
		Map<String, String> params = new HashMap<String, String>();
		params.put("endDate", eD);
		params.put("period", p);
		params.put("duration", d);
		params.put("offset", o);
		operation.setQueryParams(params);
		operation.start(listenerFor(callback));
	}

	// PRIVATE PROPERTIES
	private Date mEndDate;
	private BCInsightsPeriod mPeriod;
	private Long mDuration;

	/**
	 * Receives the results of the operations started by this class.
	 */
	private OperationListener mOperationCallback = new OperationListener()
	{
		@Override
		public void onOperationSuccess(BCOperation operation, Bundle result)
		{
			BCOperationType type = operation.getType();
			if (type == BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM)
			{
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidUpdateTeam();
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_CREATE_APP)
			{
				BCApp app = result.getParcelable("ValteNorSDK_APP");
				// Clearing the timestamp forces the next getApps to hit the server so the new app
				// appears.
				mCachedAppsAt = null;
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidCreateApp(app);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_APPS)
			{
				List<Parcelable> apps = result.getParcelableArrayList("ValteNorSDK_APPS");
				// Assumes the result list is non-null; a missing key would throw here.
				mCachedApps = apps.toArray(new BCApp[apps.size()]);
				mCachedAppsAt = new Date();
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadApps(getCachedApps());
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES)
			{
				List<Parcelable> teammates = result.getParcelableArrayList("ValteNorSDK_TEAMMATES");
				mCachedTeammates = teammates.toArray(new BCPerson[teammates.size()]);
				mCachedTeammatesAt = new Date();
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadTeammates(getCachedTeammates());
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE)
			{
				BCSite site = result.getParcelable("ValteNorSDK_SITE");

				// add the new site to the cache
				try
				{
					ServiceLocator locator = ServiceLocator.getInstance();
					BCSiteManager siteManager = locator.getSiteManager();
					// Failure to cache the new site is logged but the create is still reported as
					// successful.
					siteManager.cacheSite(site);
				}
				catch (Exception e)
				{
					BCLog.Log.e(TAG, e.toString());
				}

				// siteCount is an Integer; if it was never set this unboxing throws.
				++siteCount;

				if (mTeamCallback != null)
				{
					mTeamCallback.onDidCreateSite(site);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_SITES)
			{
				List<BCSite> sites = result.getParcelableArrayList("ValteNorSDK_SITES");

				// add this list of site to the cache
				ServiceLocator locator = ServiceLocator.getInstance();
				BCSiteManager siteManager = locator.getSiteManager();

				try
				{
					// The false flag is passed through to the site manager as is; caching errors
					// are logged and the load still completes.
					siteManager.cacheSites(sites, false);
				}
				catch (Exception e)
				{
					BCLog.Log.e(TAG, e.toString());
				}

				// The recorded count is what hasSitesCacheExpired later compares against, so a
				// null list records zero.
				mNumberOfSitesCached = sites != null ? sites.size() : 0;
				mCachedSitesAt = new Date();
				if (mTeamCallback != null)
				{
					// Unlike other loads, this hands back the server list itself rather than the
					// filtered cached copy.
					mTeamCallback.onDidLoadSites(sites);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY)
			{
				BCCategory category = result.getParcelable("ValteNorSDK_CATEGORY");
				mCachedCategoriesAt = null;
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidCreateCategory(category);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES)
			{
				List<Parcelable> categories = result.getParcelableArrayList("ValteNorSDK_CATEGORIES");
				BCCategory category = result.getParcelable("ValteNorSDK_CATEGORY");
				mCachedCategoriesAt = null;
				// Only the final reply of a batch notifies, and it passes just that last category;
				// earlier ones are collected silently.
				mCreatedCategories.add(category);
				if (mCreatedCategories.size() == categories.size())
				{
					if (mTeamCallback != null)
					{
						mTeamCallback.onDidCreateCategory(category);
					}
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES)
			{
				List<Parcelable> categories = result.getParcelableArrayList("ValteNorSDK_CATEGORIES");
				mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
				mCachedCategoriesAt = new Date();
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadCategories(getCachedCategories());
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS)
			{
				List<BCBeacon> beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");
				ServiceLocator locator = ServiceLocator.getInstance();
				BCBeaconManager beaconManager = locator.getBeaconManager();
				// Unlike sites, errors from caching beacons are not caught and propagate out of
				// this handler.
				beaconManager.cacheBeacons(beacons, null, false);

				mNumberOfBeaconsCached = beacons != null ? beacons.size() : 0;
				mCachedBeaconsAt = new Date();
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadBeacons(getCachedBeacons());
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES)
			{
				List<Parcelable> teamInvites = result.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
				mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
				mCachedTeamInvitesAt = new Date();
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE)
			{
				BCTeamInvite teamInvite = result.getParcelable("ValteNorSDK_TEAM_INVITE");
				// A sent invite can change both invites and teammates, so both caches are
				// invalidated.
				mCachedTeamInvitesAt = null;
				mCachedTeammatesAt = null;
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidSendTeamInvite(teamInvite);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS)
			{
				ArrayList alerts = result.getParcelableArrayList("ValteNorSDK_ALERTS");
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadAlerts(alerts);
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS)
			{
				BCTeamInsights teamInsights = result.getParcelable("ValteNorSDK_TEAM_INSIGHTS");
				// The server result is overwritten with the values the caller asked for, where
				// they were recorded.
				if (mEndDate != null)
				{
					teamInsights.setEndDate(mEndDate);
				}
				if (mPeriod != null)
				{
					teamInsights.setPeriod(mPeriod);
				}
				if (mDuration != null)
				{
					teamInsights.setDuration(mDuration);
				}
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidLoadTeamInsights(teamInsights);
				}
			}
		}

		@Override
		public void onOperationProgress(BCOperation operation, Bundle status)
		{
			BCOperationType type = null;
			// Deletes report completion here through a progress bundle, so the type is read from
			// the status rather than from the operation.
			Serializable t = status.getSerializable("ValteNorSDK_OPERATION_TYPE");
			if (t != null)
			{
				type = (BCOperationType) t;
			}
			if (type == BCOperationType.BC_OPERATION_TYPE_DELETE_APP)
			{
				mCachedAppsAt = null;
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidDeleteApp();
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_DELETE_SITE)
			{
				BCSite site = status.getParcelable("ValteNorSDK_SITE");

				// remove this site from the cache
				ServiceLocator locator = ServiceLocator.getInstance();
				BCSiteManager siteManager = locator.getSiteManager();
				siteManager.removeSite(site);
				// Decrements the Integer siteCount; throws if it was never set.
				--siteCount;

				if (mTeamCallback != null)
				{
					mTeamCallback.onDidDeleteSite();
				}
			}
			else if (type == BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY)
			{
				mCachedCategoriesAt = null;
				if (mTeamCallback != null)
				{
					mTeamCallback.onDidDeleteCategory();
				}
			}
		}

		@Override
		public void onOperationError(BCOperation operation, final BCError bcError)
		{
			// All failures, of any request type, share one error callback with no indication of
			// which request failed.
			if (mTeamCallback != null)
			{
				mTeamCallback.onDidFailWithError(bcError);
			}
		}
	};

	private BCTeamCallback mTeamCallback;

	// Delivers one request's outcome to the callback passed with that request.
	private OperationListener listenerFor(final BCTeamCallback callback)
	{
		return new OperationListener()
		{
			@Override
			public void onOperationSuccess(BCOperation operation, Bundle result)
			{
				mTeamCallback = callback;
				mOperationCallback.onOperationSuccess(operation, result);
			}

			@Override
			public void onOperationProgress(BCOperation operation, Bundle status)
			{
				mTeamCallback = callback;
				mOperationCallback.onOperationProgress(operation, status);
			}

			@Override
			public void onOperationError(BCOperation operation, final BCError bcError)
			{
				mTeamCallback = callback;
				mOperationCallback.onOperationError(operation, bcError);
			}
		};
	}

}
