/*
 * Abstract base for SDK operations that holds a request path, a cacheable flag, a lifecycle state
 * and an operation type, with subclasses supplying run. Callers hand an operation, a bridge and a
 * listener to deliverResult, which picks the concrete subclass at runtime and starts it through
 * that subclass's own entry point. Before starting, shouldStart asks the data manager's beacon and
 * site caches, or the last recorded location, whether the data for this operation type is already
 * available, and returns false to skip redundant fetches. State begins at READY, and isFinished
 * and isCancelled read it under its own lock.
 */
package com.valtenor.sdk;

abstract class BCOperation {

    private volatile String path;
    private volatile Boolean cacheable;
    /**
     * Dedicated monitor that is never reassigned, so getState and setState always synchronize on
     * the same object.
     */
    private final Object stateLock = new Object();
    private volatile BCOperationState state;
    /**
     * Dedicated monitor for type, used the same way stateLock is used for state.
     */
    private final Object typeLock = new Object();
    private volatile BCOperationType type;

    public String getPath() {
        String variable;
        synchronized (path) {
            variable = path;
        }
        return variable;
    }

    public void setPath(String path) {
        synchronized (this.path) {
            this.path = path;
        }
    }

    public Boolean isCacheable() {
        Boolean variable;
        synchronized (cacheable) {
            variable = cacheable;
        }
        return variable;
    }

    public void setCacheable(Boolean cacheable) {
        synchronized (this.cacheable) {
            this.cacheable = cacheable;
        }
    }

    public BCOperationState getState() {
        BCOperationState variable;
        synchronized (stateLock) {
            variable = state;
        }
        return variable;
    }

    public void setState(BCOperationState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    public BCOperationType getType() {
        BCOperationType variable;
        synchronized (typeLock) {
            variable = type;
        }
        return variable;
    }

    public void setType(BCOperationType type) {
        synchronized (typeLock) {
            this.type = type;
        }
    }

    /**
     * The constructor sets an empty path, a false cacheable flag and the READY state, but leaves
     * type null. Until setType runs, getType returns null, none of the type checks in shouldStart
     * match, and shouldStart returns true.
     */
    public BCOperation() {
        path = "";
        cacheable = false;
        state = BCOperationState.BC_OPERATION_READY_STATE;
    }

    abstract void run();

    /**
     * Dispatches on the runtime subclass. PaginatedRequestOperation and
     * PostObjectsRequestOperation receive both the listener and the bridge, while
     * CreateSiteOperation receives only the listener. Any other subclass falls through every
     * branch, so nothing runs and the listener is never called.
     */
    public void deliverResult(OperationBridge operationBridge, OperationListener callback) {
        if (this instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation castedThis = (PaginatedRequestOperation)this;
            castedThis.execute(callback, operationBridge);
        }
        else if (this instanceof CreateSiteOperation) {
            CreateSiteOperation castedThis = (CreateSiteOperation)this;
            castedThis.start(callback);
        }
        else if (this instanceof PostObjectsRequestOperation) {
            PostObjectsRequestOperation castedThis = (PostObjectsRequestOperation)this;
            castedThis.execute(callback, operationBridge);
        }
    }

    /**
     * Reads through getState so the comparison sees the value written under stateLock.
     */
    public boolean isFinished() {
        return this.getState() == BCOperationState.BC_OPERATION_FINISHED_STATE;
    }

    public boolean isCancelled() {
        return this.getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE;
    }

    /**
     * Returns false only when one of the type checks below finds the data already present or the
     * location unchanged enough. Every other subclass and type, including a null type, reaches the
     * logging at the end and returns true.
     */
    public boolean shouldStart() {
        // In some cases, we must check whether an operation should be performed. In general, the operation should start only
        // if the resources required to perform the operation are not synced.
        if (this instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation castedThis = (PaginatedRequestOperation)this;

            // For an app-wide beacon fetch, a single unsynced beacon anywhere is enough to let the
            // fetch run.
            if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                // Only fetch if beacons are unsynced
                if (!BCDataManager.getInstance().getBeaconManager().hasUnsyncedBeacons()) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // Only fetch if the beacon is needed because it is unsynced
                final BCBeacon beacon = BCDataManager.getInstance().getBeaconManager().getBeaconWithIBeaconKey(castedThis.getIBeaconKey());

                // A beacon missing from the cache (null) still triggers the fetch. Only a cached
                // beacon that is already synced skips it.
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // Only fetch if the beacon is needed because it is unsynced
                final BCBeacon beacon = BCDataManager.getInstance().getBeaconManager().getBeaconWithBluetoothAddress(castedThis.getBluetoothAddress());
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                // Only fetch if beacons are unsynced for the site
                if (!BCDataManager.getInstance().getBeaconManager().hasUnsyncedBeaconsForSite(castedThis.getSiteId())) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                // Only fetch if sites are unsynced
                if (!BCDataManager.getInstance().getSiteManager().hasUnsyncedSites()) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                // Only fetch if the current location is sufficiently far away from
                // the last fetch nearby request
                if (DownloadOperationManager.getLastLocation() != null) {
                    final double distance = castedThis.getLocation().distanceTo(DownloadOperationManager.getLastLocation());
                    // The threshold is compared against distanceTo's raw result. For example, a
                    // distance of 100.0 is below 250.0 and skips the fetch, while 300.0 continues
                    // to the return true below.
                    if (distance < 250.0) {
                        return false;
                    }
                }
            }

        }
        else if (this instanceof CreateSiteOperation) {
            CreateSiteOperation castedThis = (CreateSiteOperation)this;

            // CreateSiteOperation applies the same rule as the paginated Bluetooth-address lookup:
            // a cached beacon that is already synced skips the fetch.
            if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // Only fetch if the beacon is needed because it is unsynced
                final BCBeacon beacon = BCDataManager.getInstance().getBeaconManager().getBeaconWithBluetoothAddress(castedThis.getBluetoothAddress());
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            }
            else if (castedThis.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // Only fetch if site is unsynced
                if (!BCDataManager.getInstance().getSiteManager().isSiteUnsynced(castedThis.getSiteID())) {
                    return false;
                }
            }
        }

        // Reached only when no skip condition matched, so these log lines record every operation
        // that is about to run.
        BCLog.Log.d("BCOperation", "OPERATION SHOULD START for " + getType());
        BCLog.Log.d("BCOperation", "executing operation at " + getPath());
        return true;
    }

    /**
     * Kinds of request an operation can represent. shouldStart branches on some of these, and
     * listeners such as the one in BCPersonApi branch on the type to decide how to handle results.
     */
    public enum BCOperationType {
        BC_OPERATION_TYPE_UNKNOWN,

        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,

        //credentials
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,

        //resources
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,

        //beacon
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,

        BC_OPERATION_TYPE_GET_APP_TOKEN,

        //workspace
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,

        //insight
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

        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER
    }

    /**
     * Lifecycle values. New operations start at READY, and only FINISHED and CANCELLED are tested
     * by the helper methods here.
     */
    public enum BCOperationState {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE
    }

}
