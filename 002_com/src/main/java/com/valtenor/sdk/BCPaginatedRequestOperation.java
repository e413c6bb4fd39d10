/*
 * Builds list requests that may span several pages, then runs them. Each static factory checks its
 * argument is not null and sets the type, the resource path, and any key, site, location or query
 * parameters the request needs. doOperation passes these to a new BCPaginator with the caller's
 * handler and has it load every page. The fields set here are also read back by BCOperation when
 * it decides whether to start and when it caches results. cancelOperation forwards to the
 * paginator made by the last doOperation call.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

class BCPaginatedRequestOperation extends BCOperation
{
	/**
	 * Starts as an empty map, so the category, beacons-in-site and beacon-region operations send
	 * no query parameters.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	public Map<String, String> getParameters() { return parameters; }
	public void setParameters(Map<String, String> value) { parameters = value; }
	
	/**
	 * Set only for the site-scoped factories; operationShouldStart and the success handler read it
	 * to filter and to store results.
	 */
	private String siteID;
	
	public String getSiteID() { return siteID; }
	public void setSiteID(String value) { siteID = value; }
	
	private String compositeKey;
	
	public String getCompositeKey() { return compositeKey; }
	public void setCompositeKey(String value) { compositeKey = value; }

	private Location location;
	
	public Location getLocation() { return location; }
	public void setLocation(Location value) { location = value; }
	
	/**
	 * Stays null until doOperation runs, and each call replaces it with a new paginator.
	 */
	private BCPaginator paginator;
	
	public BCPaginatedRequestOperation()
	{
		// base implementation: does nothing
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Construction: CacheCategoriesInSiteWithSiteID
	////////////////////////////////////////////////////////////////////////////////
	
	public static BCPaginatedRequestOperation operationForCachingCategoriesInSiteWithSiteID(String siteID)
	{ 
		// Checks for null through Guava, so a null site ID throws a NullPointerException before
		// any operation is built; the same rule holds in each factory.
		Preconditions.checkNotNull(siteID);
		
		BCPaginatedRequestOperation pageRequestOperation = new BCPaginatedRequestOperation();
		
		////////////////////////
		// configure the op
		{
			// type=BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID
			pageRequestOperation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID);
			
			// resourcePath=sites/{site_id}/categories
			String resourcePath = new StringBuilder().append("sites/").append(siteID).append("/categories").toString();
			pageRequestOperation.setResourcePath(resourcePath);

			// add siteID
			pageRequestOperation.setSiteID(siteID);
		}
		
		Log.d("BCPaginatedRequestOperation", "PRO for CategoriesInSiteWithSiteID " + siteID);

		return pageRequestOperation; 
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Construction: CacheBeaconsInSiteWithSiteID
	////////////////////////////////////////////////////////////////////////////////
	
	public static BCPaginatedRequestOperation operationForCachingBeaconsInSiteWithSiteID(String siteID)
	{ 
		Preconditions.checkNotNull(siteID);
		
		BCPaginatedRequestOperation pageRequestOperation = new BCPaginatedRequestOperation();
		
		////////////////////////
		// configure the op
		{
			// type=BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
			pageRequestOperation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
			
			// resourcePath=sites/{site_id}/beacons
			String resourcePath = new StringBuilder().append("sites/").append(siteID).append("/beacons").toString();
			pageRequestOperation.setResourcePath(resourcePath);
			
			// add siteID
			pageRequestOperation.setSiteID(siteID);
		}
		
		Log.d("BCPaginatedRequestOperation", "PRO for BeaconsInSiteWithSiteID " + siteID);

		return pageRequestOperation; 
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Construction: CacheBeaconsNearbyBeaconWithCompositeKey
	////////////////////////////////////////////////////////////////////////////////
	
	public static BCPaginatedRequestOperation operationForCachingBeaconsNearbyBeaconWithCompositeKey(String compositeKey)
	{ 
		Preconditions.checkNotNull(compositeKey);
		
		BCPaginatedRequestOperation pageRequestOperation = new BCPaginatedRequestOperation();
		
		////////////////////////
		// configure the op
		{
			// type=BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY
			pageRequestOperation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY);
			
			// resourcePath=beacons/nearby
			pageRequestOperation.setResourcePath("beacons/nearby");
			
			// add compositeKey
			pageRequestOperation.setCompositeKey(compositeKey);

			////////////////////////
			// build parameters
			
			String[] components = compositeKey.split(":");

			// For example, the key "A:10:7" gives proximityUUID "A", major "10" and minor "7".
			// Parts after the third are ignored, and a key with fewer than three parts throws
			// ArrayIndexOutOfBoundsException.
			String proximityUUID = components[0];
			String major = components[1];
			String minor = components[2];

			Map<String, String> urlParameters = new HashMap<String, String>();

			urlParameters.put("proximityUUID", proximityUUID);
			urlParameters.put("major", String.valueOf(major));
			urlParameters.put("minor", String.valueOf(minor));

			pageRequestOperation.setParameters(urlParameters);
		}
		
		Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithCompositeKey " + pageRequestOperation.getCompositeKey());

		return pageRequestOperation; 
	}	

	////////////////////////////////////////////////////////////////////////////////
	// Construction: CacheSitesNearbyLocation
	////////////////////////////////////////////////////////////////////////////////
	
	public static BCPaginatedRequestOperation operationForCachingSitesNearbyLocation(Location location)
	{ 
		Preconditions.checkNotNull(location);
		
		BCPaginatedRequestOperation pageRequestOperation = new BCPaginatedRequestOperation();

		////////////////////////
		// configure the op
		{
			// type=BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
			pageRequestOperation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
			
			// resourcePath=sites/nearby
			pageRequestOperation.setResourcePath("sites/nearby");
			
			// set location
			pageRequestOperation.setLocation(location);

			////////////////////////
			// build parameters
			
			String latitude = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());
			// The distance parameter is a fixed value, so every nearby-sites request sends "3219"
			// whatever the location.
			String distance = String.valueOf(3219);

			Map<String, String> urlParameters = new HashMap<String, String>();
	
			urlParameters.put("latitude", latitude);
			urlParameters.put("longitude", longitude);
			urlParameters.put("distance", distance);

			pageRequestOperation.setParameters(urlParameters);
		}
		
		Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
		
		return pageRequestOperation; 
	}	
	
	////////////////////////////////////////////////////////////////////////////////
	// Construction: CacheBeaconRegionsWithAppToken
	////////////////////////////////////////////////////////////////////////////////
	
	public static BCPaginatedRequestOperation operationForCachingBeaconRegionsWithAppToken(String appToken)
	{
		// The token appears only in the resource path; no parameters, site ID or location are set
		// for this type.
		Preconditions.checkNotNull(appToken);
		
		BCPaginatedRequestOperation pageRequestOperation = new BCPaginatedRequestOperation();
		
		////////////////////////
		// configure the op
		{
			// type=BC_OPERATION_TYPE_CACHE_BEACON_REGIONS
			pageRequestOperation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
			
			// resourcePath=apps/{app_token}/beaconRegions
			String resourcePath = new StringBuilder().append("apps/").append(appToken).append("/beaconRegions").toString();
			pageRequestOperation.setResourcePath(resourcePath);
		}
		
		Log.d("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken " + appToken);

		return pageRequestOperation; 
	}	
	
	
	/**
	 * Blocks the calling thread while loadAllPages runs. When called from
	 * BCOperation.doInBackground, that is the worker thread. Page results and the final status
	 * reach operationHandler through the paginator.
	 */
	public void doOperation(Handler operationHandler)
	{
		paginator = new BCPaginator(
			getResourcePath(),
			this.parameters,
			this.getOperationType(),
			operationHandler
		);
		
		paginator.loadAllPages();
	}
	
	/**
	 * Does nothing when called before doOperation, since the paginator is still null.
	 */
	public synchronized void cancelOperation()
	{
		if (paginator != null) {
			paginator.cancel();
		}
	}
}
