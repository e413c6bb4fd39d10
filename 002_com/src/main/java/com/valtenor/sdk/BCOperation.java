/*
 * Runs one background network task and feeds its result into the shared caches. A subclass
 * instance picks its own work in doInBackground by an instanceof check. That work reports back
 * through messageHandler: on a success message, the payload is stored in the beacon, site or
 * beacon-region manager, or the next upload is queued. On a success or failure message, the
 * operation is marked finished and the download manager's processing flag is cleared. Callers can
 * first ask operationShouldStart, which skips a request when the caches already hold what it would
 * fetch.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

class BCOperation extends AsyncTask<Void, Void, Void>
{
	private static final String LOG_TAG = "BCOperation";

	/**
	 * The type decides two things: which cache check operationShouldStart runs, and which bundle
	 * key and cache the success branch of messageHandler uses.
	 */
	public enum BCOperationType
	{
		BC_OPERATION_TYPE_UNKNOWN,
		BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
		BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
		BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
		BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID,
		BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY,
		BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
		BC_OPERATION_TYPE_POST_BEACON_VISITS,
		BC_OPERATION_TYPE_POST_MARKERS,
		BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
	}

	/**
	 * Each field here is volatile and also read and written through synchronized accessors, so a
	 * value set before the task runs is seen by the worker thread and by the handler.
	 */
	private volatile BCOperationType operationType;
	public synchronized BCOperationType getOperationType() { return operationType; }
	public synchronized void setOperationType(BCOperationType value) { operationType = value; }
	
	private volatile String resourcePath;
	public synchronized String getResourcePath() { return resourcePath; }
	public synchronized void setResourcePath(String value) { resourcePath = value; }
	
	private volatile BCOperationState operationState;
	public synchronized BCOperationState getOperationState() { return operationState; }
	public synchronized void setOperationState(BCOperationState value) { operationState = value; }	
	
	/**
	 * The constructor sets the ready state and messageHandler sets the finished state; isFinished
	 * and isExecuting compare against these values.
	 */
	public enum BCOperationState
	{
		BC_OPERATION_PAUSED_STATE,
		BC_OPERATION_READY_STATE,
		BC_OPERATION_EXECUTING_STATE,
		BC_OPERATION_FINISHED_STATE
	};

	public BCOperation()
	{
		operationState = BCOperationState.BC_OPERATION_READY_STATE;
	}
	
	/**
	 * Reads through the synchronized getter, so it sees the finished state once messageHandler has
	 * stored it.
	 */
	public boolean isFinished()
	{
		if (getOperationState() == BCOperationState.BC_OPERATION_FINISHED_STATE) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isExecuting()
	{
		if (getOperationState() == BCOperationState.BC_OPERATION_EXECUTING_STATE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false only when the data this request would load is already cached. A paginated
	 * nearby-beacons request is skipped if its composite key maps to a synced beacon. A paginated
	 * beacons-in-site request is skipped if any cached beacon has that site ID. A paginated
	 * nearby-sites request is skipped if it lies within 250 m of the last successful one. A
	 * get-objects request is skipped if its beacon or site is cached and synced. Every other case
	 * returns true.
	 */
	public synchronized boolean operationShouldStart()
	{
		if (this instanceof BCPaginatedRequestOperation) {
			
			BCPaginatedRequestOperation thisPaginatedRequestOperation = (BCPaginatedRequestOperation)this;
			
			if (thisPaginatedRequestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY) {
				
				// An unsynced cached beacon does not block the request, so the beacon gets fetched
				// again.
				BCBeacon beacon = BCInstanceProvider.getInstance().getSharedBeaconManager().getCachedBeaconWithCompositeKey(thisPaginatedRequestOperation.getCompositeKey());
				
				if ((beacon != null) && (beacon.isSynced())) {
					Log.d(LOG_TAG, "PRO SHOULD NOT START for "+ thisPaginatedRequestOperation.getOperationType());
					return false;
				}		
			}
			else if (thisPaginatedRequestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
				
				// Works on a snapshot of the cached beacons, so the filter below sees a fixed
				// list.
				ImmutableList<BCBeacon> allCachedBeacons = new ImmutableList.Builder<BCBeacon>().addAll(BCInstanceProvider.getInstance().getSharedBeaconManager().getAllCachedBeacons()).build();
				
				if ((allCachedBeacons != null) && (allCachedBeacons.size() > 0))
				{
					// Any cached beacon for the site is enough to skip the request; unlike the
					// other branches, this one does not check the synced flag.
					ImmutableList<BCBeacon> filteredBeacons = FilterAndSortUtils.filteredArrayUsingSiteID(allCachedBeacons, thisPaginatedRequestOperation.getSiteID());
					
					if ((filteredBeacons != null) && (filteredBeacons.size() > 0)) {
						Log.d(LOG_TAG, "PRO SHOULD NOT START for "+ thisPaginatedRequestOperation.getOperationType());
						return false;
					}
				}
				
			} else if (thisPaginatedRequestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
				
				// before we startup a new nearby sites request, first make sure we havent already done the request for a very nearby location
				if (BCDownloadOperationManager.getLocationOfLastNearbySitesRequestOperation() != null) {
					
					// Location.distanceTo returns metres. The stored location is set only in the
					// success branch of messageHandler, so a failed nearby-sites request does not
					// block a retry.
					float distance = thisPaginatedRequestOperation.getLocation().distanceTo(BCDownloadOperationManager.getLocationOfLastNearbySitesRequestOperation());
					
					float distanceThreshold = 250.0f;
					
					// For example, 180 m from the last request gives false and the request is
					// skipped, while 300 m falls through to true.
					if (distance < distanceThreshold) {
						Log.d(LOG_TAG, "PRO SHOULD NOT START for "+ thisPaginatedRequestOperation.getOperationType());
						return false;
					}
				}
			}
		}
		else if (this instanceof BCGetObjectsRequestOperation) {
			
			BCGetObjectsRequestOperation thisGetObjectsRequestOperation = (BCGetObjectsRequestOperation)this;		
			
			if (thisGetObjectsRequestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
				
				// The operation's Bluetooth address is the cache key, and the request is skipped
				// only when the cached beacon is synced.
				BCBeacon beacon = BCInstanceProvider.getInstance().getSharedBeaconManager().getCachedBeaconForBluetoothAddress(thisGetObjectsRequestOperation.getBluetoothAddress());
				
				if ((beacon != null) && (beacon.isSynced())) {
					Log.d(LOG_TAG, "PRO SHOULD NOT START for "+ thisGetObjectsRequestOperation.getOperationType());
					return false;
				}				
			}
			else if (thisGetObjectsRequestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
				
				BCSite site = BCInstanceProvider.getInstance().getSharedSiteManager().getCachedSiteWithSiteID(thisGetObjectsRequestOperation.getSiteID());
				
				if ((site != null) && site.isSynced()) {
					Log.d(LOG_TAG, "PRO SHOULD NOT START for "+ thisGetObjectsRequestOperation.getOperationType());
					return false;
				}
			}
		}
		
		// Post operations and types with no check above always reach this line.
		Log.d(LOG_TAG, "PRO SHOULD START for "+ this.getOperationType());
		return true;
	}
	
	/**
	 * Receives the result message from the subclass's doOperation. It caches the payload by type,
	 * then marks the operation finished.
	 */
	private final BCHandler<BCOperation> messageHandler = new BCHandler<BCOperation>(this)
	{

		@Override
		public void handleMessage(Message msg)
		{
			// The held reference can come back null; the message is then dropped and nothing is
			// updated.
			BCOperation mReference = this.mReference.get();
			
			if (mReference != null)
			{
				if ((mReference != null) && (mReference.isCancelled() == false))
				{
					Bundle payloadBundle = msg.getData();

					// Code 29 takes the branch that logs success and caches; code 28 logs the
					// failure; any other code falls through with no action, but still reaches the
					// finish step below.
					switch (msg.what)
					{
						case 29:

							Log.d(LOG_TAG, "PRO SUCCEEDED for "+ mReference.getOperationType());
							
							if (mReference instanceof BCPaginatedRequestOperation) {
								
								BCPaginatedRequestOperation thisPaginatedRequestOperation = (BCPaginatedRequestOperation)mReference;
								
								if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_COMPOSITE_KEY) {
									
									// The Guava builder copies the list into an immutable one. A
									// null list or null element from the bundle throws a
									// NullPointerException before anything is cached.
									ArrayList<BCBeacon> beacons = payloadBundle.getParcelableArrayList("ValteNorSDK_BEACONS");									
									
									ImmutableList<BCBeacon> immutableBeacons = new ImmutableList.Builder<BCBeacon>().addAll(beacons).build();
									
									BCInstanceProvider.getInstance().getSharedBeaconManager().cacheBeaconsFromArray(immutableBeacons);
									
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
									
									ArrayList<BCBeacon> beacons = payloadBundle.getParcelableArrayList("ValteNorSDK_BEACONS");									
									
									ImmutableList<BCBeacon> immutableBeacons = new ImmutableList.Builder<BCBeacon>().addAll(beacons).build();									
									
									// Beacons are stored under the operation's own site ID, not
									// one read from the payload.
									BCInstanceProvider.getInstance().getSharedSiteManager().cacheBeaconsInSiteWithSiteID(thisPaginatedRequestOperation.getSiteID(), immutableBeacons);
									
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID) {
									
									ArrayList<BCCategory> categories = payloadBundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
									
									ImmutableList<BCCategory> immutableCategories = new ImmutableList.Builder<BCCategory>().addAll(categories).build();									
									
									BCInstanceProvider.getInstance().getSharedSiteManager().cacheCategoriesInSiteWithSiteID(thisPaginatedRequestOperation.getSiteID(), immutableCategories);
									
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
									
									ArrayList<BCSite> sites = payloadBundle.getParcelableArrayList("ValteNorSDK_SITES");

									ImmutableList<BCSite> immutableSites = new ImmutableList.Builder<BCSite>().addAll(sites).build();									
									
									BCInstanceProvider.getInstance().getSharedSiteManager().cacheSitesFromArray(immutableSites);
									
									// Recording the location only after caching sites lets the 250
									// m check in operationShouldStart measure from the last
									// request that succeeded.
									BCDownloadOperationManager.setLocationOfLastNearbySitesRequestOperation(thisPaginatedRequestOperation.getLocation());
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
									
									ArrayList<BCBeaconRegion> beaconRegions = payloadBundle.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");

									ImmutableList<BCBeaconRegion> immutableBeaconRegions = new ImmutableList.Builder<BCBeaconRegion>().addAll(beaconRegions).build();									
									
									BCInstanceProvider.getInstance().getSharedBeaconRegionManager().cacheBeaconRegionsFromArray(immutableBeaconRegions);
								}
							}
							else if (mReference instanceof BCGetObjectsRequestOperation) {
								
								if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
									
									BCBeacon beacon = payloadBundle.getParcelable("ValteNorSDK_BEACON");
									
									// The single parcelable is wrapped in a one-element list so
									// the same array-caching method serves both beacon paths.
									ImmutableList<BCBeacon> immutableBeacons = new ImmutableList.Builder<BCBeacon>().add(beacon).build();									
									
									BCInstanceProvider.getInstance().getSharedBeaconManager().cacheBeaconsFromArray(immutableBeacons);
									
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
								
									BCSite site = payloadBundle.getParcelable("ValteNorSDK_SITE");
									
									ImmutableList<BCSite> immutableSites = new ImmutableList.Builder<BCSite>().add(site).build();									
									
									BCInstanceProvider.getInstance().getSharedSiteManager().cacheSitesFromArray(immutableSites);
								}
							}
							else if (mReference instanceof BCPostObjectsRequestOperation) {

								// A successful post triggers the next queued upload of the same
								// kind, so uploads run one after another.
								if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
									
									BCInstanceProvider.getInstance().getSharedUploadOperationManager().queueNextBeaconVisitRequestOperation();
									
								} else if (mReference.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {

									BCInstanceProvider.getInstance().getSharedUploadOperationManager().queueNextMarkerRequestOperation();
								}
							}
							break;

						// A failure only logs the error string; no cache is touched and no next
						// upload is queued.
						case 28:

							Log.d(LOG_TAG, "PRO FAILED for "+ mReference.getOperationType());
							
							final String errorString = payloadBundle.getString("ValteNorSDK_ERROR");
							Log.d(LOG_TAG, "Response operation failed with error " + errorString + ".");
							break;

						default:
							;
					}
										
					// On both success and failure the operation ends up finished and the
					// processing flag is cleared. A cancelled operation skips this block and
					// leaves both unchanged.
					mReference.setOperationState(BCOperationState.BC_OPERATION_FINISHED_STATE);
					BCInstanceProvider.getInstance().getSharedDownloadOperationManager().setIsProcessingOperation(false);
				}
			}
		}
	};		
	
	/**
	 * Runs on the AsyncTask worker thread and only starts the subclass's request; results arrive
	 * later through messageHandler, not through a return value.
	 */
	@Override
	protected Void doInBackground(Void... arg0)
	{
		if (this instanceof BCPaginatedRequestOperation) {
			
			BCPaginatedRequestOperation thisPaginatedRequestOperation = (BCPaginatedRequestOperation)this;
			
			thisPaginatedRequestOperation.doOperation(messageHandler);
		}
		else if (this instanceof BCGetObjectsRequestOperation) {
			
			BCGetObjectsRequestOperation thisGetObjectsRequestOperation = (BCGetObjectsRequestOperation)this;
			
			thisGetObjectsRequestOperation.doOperation(messageHandler);
		}
		else if (this instanceof BCPostObjectsRequestOperation) {
		
			BCPostObjectsRequestOperation thisPostObjectsRequestOperation = (BCPostObjectsRequestOperation)this;
			
			// A post operation sends its own JSON object as the body; the other two kinds take
			// only the handler.
			thisPostObjectsRequestOperation.doOperation(thisPostObjectsRequestOperation.getJsonObject(), messageHandler);
		}		
		return null;
	}	
}
