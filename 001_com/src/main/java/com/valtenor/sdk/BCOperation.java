/*
 * Base class for backend operations: each instance carries a type, an endpoint, a retry flag and a
 * lifecycle state, all declared volatile for access from several threads. Predicate methods sort
 * the type into groups such as beacon, nearby-beacon and site lookups. Before running, shouldStart
 * checks connectivity and, for certain cache types, whether the beacon cache or the settings
 * already hold fresh enough data, so redundant requests are skipped. Subclasses implement run.
 * dispatchResult forwards the listener, plus the handler for two of the subclasses, to the
 * matching subclass execute method.
 */
package com.valtenor.sdk;

import app.beacon.ServiceLocator;
import app.beacon.OperationHandler;
import app.beacon.BeaconRequestOperation;
import app.beacon.GetObjectsOperation;
import app.beacon.LocationConfig;
import app.beacon.NetworkUtils;
import app.beacon.OperationCallback;
import app.beacon.PostObjectsOperation;

/**
 * {@link com.valtenor.sdk.BCOperation} is the abstract super class of
 * {@code GetObjectsOperation}, {@code BeaconRequestOperation} and
 * {@code PostObjectsOperation}
 */
public abstract class BCOperation
{
    // VARIABLES
    public volatile BCOperationType type;

    /**
     * Endpoint the operation targets. It starts as an empty string and is logged by shouldStart
     * when the operation is cleared to start.
     */
    public volatile String endpoint;

    /**
     * Retry flag, false by default; this class only stores and returns it.
     */
    public volatile Boolean autoRetry;

    /**
     * Lifecycle state, READY after construction; isFinished and isCancelled read it through
     * getState.
     */
    public volatile BCOperationState state;

    /**
     * thread
     * synchronization
     **/
    public final Object typeLock = new Object();
    /**
     * getType and setType hold typeLock, while getState and setState hold stateLock, so type and
     * state are guarded independently of each other.
     */
    public final Object stateLock = new Object();

    // CONSTRUCTOR
    public BCOperation()
    {
        // The type is left unset here, so getType returns null until setType is called, and every
        // type predicate returns false until then.
        this.endpoint = "";
        this.autoRetry = false;
        this.state = BCOperationState.BC_OPERATION_READY_STATE;
    }

    // GETTERS AND SETTERS
    public String getEndpoint()
    {
        synchronized (endpoint)
        {
            return endpoint;
        }
    }

    public void setEndpoint(String Endpoint)
    {
        synchronized (endpoint)
        {
            this.endpoint = Endpoint;
        }

    }

    public Boolean getAutoRetry()
    {
        synchronized (autoRetry)
        {
            return autoRetry;
        }
    }

    public void setAutoRetry(Boolean AutoRetry)
    {
        synchronized (autoRetry)
        {
            this.autoRetry = AutoRetry;
        }

    }

    public BCOperationState getState()
    {
        synchronized (stateLock)
        {
            return state;
        }
    }

    /**
     * Stores whatever state is passed; no transition is checked, so any state may follow any
     * other.
     */
    public void setState(BCOperationState State)
    {
        synchronized (stateLock)
        {
            this.state = State;
        }

    }

    public BCOperationType getType()
    {
        synchronized (typeLock)
        {
            return this.type;
        }
    }

    public void setType(BCOperationType Type)
    {
        synchronized (typeLock)
        {
            this.type = Type;

        }
    }


    // FLAGS
    /** IS THIS OPERATION A BEACON LOOKUP **/
    public boolean isBeaconLookup()
    {
        // True for ten types: the two app-wide caches, the four nearby-beacon lookups, the
        // single-beacon Bluetooth cache, the two site-scoped caches and GET_BEACONS. Each
        // comparison calls getType again and takes typeLock each time.
        return (this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
                this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID ||
                this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER ||
                this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
    }

    /** IS THIS OPERATION A CACHE EVERYTHING FOR APP OPERATION **/
    public boolean isCacheAllForApp()
    {
        // Matches the two app-wide cache types, both of which also count as beacon lookups.
        return (this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
    }

    /** IS THIS OPERATION AN NEARBY BEACON LOOKUP **/
    public boolean isNearbyBeaconLookup()
    {
        // Reads the type once, so all four comparisons test the same value and the lock is taken
        // only once.
        BCOperationType bcOpType = this.getType();
        return (bcOpType == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || bcOpType == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || bcOpType == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || bcOpType == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER);
    }

    /** IS THIS OPERATION AN SITE OR NEARBY BEACON LOOKUP **/
    public boolean isSiteOrNearbyBeaconLookup()
    {
        // The four nearby-beacon types plus the two site-scoped cache types, for beacons and for
        // access summaries.
        return (this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
    }

    /** IS THIS OPERATION A SITE LOOKUP **/
    public boolean isSiteOperation()
    {
        // Site types: app-wide, near a location, by site id, and GET_SITES. None of these overlap
        // isBeaconLookup.
        return (this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES);
    }

    /** IS THIS A REGION CACHE OPERATION **/
    public boolean isBeaconRegionCache()
    {
        // Only CACHE_BEACON_REGIONS qualifies.
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS;
    }

    // VIRTUAL METHODS

    /** RUN THE OPERATION **/
    public abstract void run();




    // EXECUTION
    /** DISPATCHES THE OPERATIONS RESULT TO THE LISTENER **/
    public void dispatchResult(OperationHandler batchProvider, OperationCallback operationListener)
    {
        // The instanceof tests run in order and the first match wins. GetObjectsOperation receives
        // only the listener, and an operation of any other subclass is not dispatched at all.
        if(this instanceof BeaconRequestOperation)
            ((BeaconRequestOperation)this).execute(operationListener,batchProvider);

        else if(this instanceof GetObjectsOperation)
            ((GetObjectsOperation)this).execute(operationListener);

        else if(this instanceof PostObjectsOperation)
            ((PostObjectsOperation)this).execute(operationListener,batchProvider);
    }

    // OPERATION STATE
    /** IS THIS OPERATION IN A FINISHED STATE **/
    public boolean isFinished()
    {
        return (this.getState() == BCOperationState.BC_OPERATION_FINISHED_STATE);
    }

    /** IS THIS OPERATION IN A CANCELED STATE **/
    public boolean isCancelled()
    {
        return (this.getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }



    /**
     * BASED ON THE TYPE OF OPERATION, SHOULD THIS OPERATION BE
     * STARTED AT THIS TIME
     **/
    public boolean shouldStart()
    {
        // first check if there is any internet connection
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext()))
        {
            // Without connectivity nothing starts, whatever the type or cache state.
            return false;

            // if request operation
        } else if (this instanceof BeaconRequestOperation)
        {
            BeaconRequestOperation brOp = (BeaconRequestOperation) this;

            // A non-null modifiedAfter marks an incremental sync, which is gated by
            // shouldRefreshCache. Without it the request is a full sync, gated by needsFullSync.
            if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP)
            {
                if (brOp.getModifiedAfter() != null)
                {
                    if (!ServiceLocator.getInstance().getBeaconCache().shouldRefreshCache())
                    {
                        return false;
                    }
                } else
                {
                    if (!ServiceLocator.getInstance().getBeaconCache().needsFullSync())
                    {
                        return false;
                    }
                }
            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY)
            {
                BCBeaconInternal bcBeaconInternal = ServiceLocator.getInstance().getBeaconCache()
                        .getBeaconByIBeaconKey(brOp.getIBeaconKey());
                // Skips the request when the cached beacon is synced or restored and its sync time
                // is less than 3,600,000 ms (one hour) old. For example, a beacon synced 30
                // minutes ago gives 1,800,000 < 3,600,000, so shouldStart returns false. A beacon
                // absent from the cache or without a sync time lets the request start.
                if (bcBeaconInternal != null && bcBeaconInternal.isSyncedOrRestored() && ((BCBeaconApi) bcBeaconInternal).getSyncedAt() != null)
                {
                    // synced less than an hour ago
                    if(System.currentTimeMillis()-((BCBeaconApi) bcBeaconInternal).getSyncedAt().getTime()<3600000L) {
                        return false;
                    }
                }
            }else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS)
            {
                // Same one-hour rule as the iBeacon case, with the beacon found by Bluetooth
                // address.
                BCBeaconInternal bcBeaconInternal = ServiceLocator.getInstance().getBeaconCache()
                        .getBeaconByBluetoothAddress(brOp.getBluetoothAddress());
                if (bcBeaconInternal != null && bcBeaconInternal.isSyncedOrRestored() && ((BCBeaconApi) bcBeaconInternal).getSyncedAt() != null)
                {
                    if(System.currentTimeMillis()-((BCBeaconApi) bcBeaconInternal).getSyncedAt().getTime()<3600000L) {
                        return false;
                    }
                }
            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID)
            {
                // Same one-hour rule, with the beacon found by Eddystone UID.
                BCBeaconInternal bcBeaconInternal = ServiceLocator.getInstance().getBeaconCache()
                        .getBeaconByEddystoneUid(brOp.getEddystoneUid());
                if (bcBeaconInternal != null && bcBeaconInternal.isSyncedOrRestored() && ((BCBeaconApi) bcBeaconInternal).getSyncedAt() != null)
                {
                    if(System.currentTimeMillis()-((BCBeaconApi) bcBeaconInternal).getSyncedAt().getTime()<3600000L) {
                        return false;
                    }
                }
            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER)
            {
                // Same one-hour rule, with the beacon found by serial number.
                BCBeaconInternal bcBeaconInternal = ServiceLocator.getInstance().getBeaconCache()
                        .getBeaconBySerialNumber(brOp.getSerialNumber());
                if (bcBeaconInternal != null && bcBeaconInternal.isSyncedOrRestored() && ((BCBeaconApi) bcBeaconInternal).getSyncedAt() != null)
                {
                    if(System.currentTimeMillis()-((BCBeaconApi) bcBeaconInternal).getSyncedAt().getTime()<3600000L) {
                        return false;
                    }
                }
            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID)
            {
                // Same incremental-versus-full choice as the app-wide case, applied to this one
                // site id.
                if (brOp.getModifiedAfter() != null)
                {
                    if (!ServiceLocator.getInstance().getBeaconCache()
                            .needsSiteRefresh(brOp.getSiteId()))
                    {
                        return false;
                    }
                } else
                {
                    if (!ServiceLocator.getInstance().getBeaconCache()
                            .needsFullSiteSync(brOp.getSiteId()))
                    {
                        return false;
                    }
                }

            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP)
            {
                // Starts only once the settings report the sync as expired.
                if (!ServiceLocator.getInstance().getSettings().isSyncExpired())
                {
                    return false;
                }
            } else if (brOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION)
            {
                // skip when still within 250 meters of the last location
                if (LocationConfig.getLastLocation() != null && brOp.getLocation().distanceTo(LocationConfig.getLastLocation()) < 250.0)
                {
                    // Reached when the new location is under 250 units of Location.distanceTo,
                    // which measures in meters, from the last one. If no last location is stored,
                    // the test fails and the request goes ahead.
                    return false;
                }

            }

        } else if (this instanceof GetObjectsOperation)
        {
            GetObjectsOperation goOp = (GetObjectsOperation) this;

            if (goOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS)
            {
                BCBeaconInternal bcBeaconInternal = ServiceLocator.getInstance().getBeaconCache()
                        .getBeaconByBluetoothAddress(goOp.getBluetoothAddress());
                // Unlike the nearby cases, any cached beacon already marked synced blocks this
                // request, with no age limit.
                if (bcBeaconInternal != null && bcBeaconInternal.isSynced())
                {
                    return false;
                }

            } else if (goOp.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID)
            {
                // Starts only when the settings report that this site id needs syncing.
                if (!ServiceLocator.getInstance().getSettings().needsSiteSync(goOp.getSiteId()))
                {
                    return false;
                }
            }
        }
        // Every type without a rule above, and every operation of another subclass, falls through
        // to here and starts, provided a network connection exists.
        BCLog.Log.d("BCOperation", "OPERATION SHOULD START for %s", getType());
        BCLog.Log.d("BCOperation", "executing operation at %s", getEndpoint());
        return true;
    }

    /**
     * PAUSED and EXECUTING count as neither finished nor cancelled for isFinished and isCancelled.
     */
    public enum BCOperationState
    {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE
    }

    /**
     * The constants named in the predicates and in shouldStart decide grouping and start gating.
     * Any other constant belongs to no group and starts whenever the network is available.
     */
    public enum BCOperationType
    {
        /**
         * UNKNOWN is matched by no predicate and no start rule.
         */
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CHECK_BEACON_PERMISSOIN_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_BEACONS_IN_STARTER_PACK_WITH_CLAIM_CODE,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_GET_ALERTS,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS,
        BC_OPERATION_TYPE_CREATE_BEACON,
        BC_OPERATION_TYPE_UPDATE_BEACON,
        BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_DELETE_BEACON,
        BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_UPDATE_TEAM,
        BC_OPERATION_TYPE_DELETE_TEAM,
        BC_OPERATION_TYPE_SWITCH_TO_TEAM,
        BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_DELETE_APP,
        BC_OPERATION_TYPE_CREATE_SITE,
        BC_OPERATION_TYPE_UPDATE_SITE,
        BC_OPERATION_TYPE_DELETE_SITE,
        BC_OPERATION_TYPE_CREATE_CATEGORY,
        BC_OPERATION_TYPE_CREATE_CATEGORIES,
        BC_OPERATION_TYPE_UPDATE_CATEGORY,
        BC_OPERATION_TYPE_DELETE_CATEGORY,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER,
        BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP,
        BC_OPERATION_TYPE_CACHE_APP_WITH_APP_TOKEN,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER,
        BC_OPERATION_TYPE_START_PURRING,
        BC_OPERATION_TYPE_GET_MILK,
        BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS,
        BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM,
        BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS,
        BC_OPERATION_TYPE_GET_FUTURE_SETTINGS,
        BC_OPERATION_TYPE_FIRMWARE_CONFIRM
    }
}
