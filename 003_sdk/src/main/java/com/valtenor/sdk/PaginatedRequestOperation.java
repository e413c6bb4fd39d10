/*
 * Builds paged server queries that cache beacons, sites or beacon regions. Each static factory
 * sets an operation type, a request path and optional query parameters, and keeps the input value;
 * the factories that take a required argument throw when it is null. execute hands the path and
 * parameters to a Paginator made on the first call and asks it to fetch every page. cancel stops
 * that paginator and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Allows a query to perform pagination of response data, and retrieve all BCBeacons, BCSites, & BCBeaconRegions specified by the constraints passed in when creating the PaginatedRequestOperation.
class PaginatedRequestOperation extends BCOperation {

    /**
     * Query parameters sent with the page requests. The map starts empty, and factories replace it
     * with a new map instead of adding to it.
     */
    private Map<String, String> params;
    private String siteId;
    private String bluetoothAddress;
    private String iBeaconKey;
    private Location location;
    /**
     * Made by the first execute and reused afterwards. It is null until then, so a cancel before
     * execute only changes the state.
     */
    private Paginator paginator;

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getIBeaconKey() {
        return iBeaconKey;
    }

    public void setIBeaconKey(String iBeaconKey) {
        this.iBeaconKey = iBeaconKey;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Paginator getPaginator() {
        return paginator;
    }

    public PaginatedRequestOperation() {
        params = new HashMap<String, String>();
    }

    public static PaginatedRequestOperation cacheAllBeaconsModifiedAfter(Date modifiedAfter) {
        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        operation.setPath("beacons");
        // A null modifiedAfter leaves the parameters empty, so no date filter is sent; otherwise
        // the date is sent as text in DateFormatter's format.
        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            operation.setParams(params);
        }
        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for operationForCachingAllBeaconsForAppModifiedAfter " + modifiedAfter);
        return operation;
    }

    public static PaginatedRequestOperation cacheBeaconsInSite(String siteId,
                                                               Date modifiedAfter) throws Exception {
        // Null arguments fail fast with a checked Exception, so callers of these factories must
        // handle it.
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }
        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        // The site ID goes straight into the path, so site 42 gives sites/42/beacons.
        operation.setPath("sites/" + siteId + "/beacons");
        operation.setSiteId(siteId);

        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            operation.setParams(params);
        }
        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for operationForCachingBeaconsInSiteWithSiteID " + siteId + " modifiedAfter "
                        + modifiedAfter);
        return operation;
    }

    /**
     * Retrieve beacons nearby to the one represented by this bluetooth address.
     */
    public static PaginatedRequestOperation cacheBeaconsNearbyBluetoothAddress(
            String bluetoothAddress) throws Exception {
        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        // The address goes only into the path; this operation sends no query parameters.
        operation.setPath("beacons/" + bluetoothAddress + "/nearby");
        operation.setBluetoothAddress(bluetoothAddress);
        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for BeaconsNearbyBeaconWithBluetoothAddress " + operation.getBluetoothAddress());
        return operation;
    }

    /**
     * Retrieve beacons geographically nearby using the specified iBeaconKey, constrained by
     * proximityUUID:major:minor.
     */
    public static PaginatedRequestOperation cacheBeaconsNearbyIBeaconKey(String iBeaconKey)
            throws Exception {
        if (iBeaconKey == null) {
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        operation.setPath("beacons/nearby");
        operation.setIBeaconKey(iBeaconKey);

        // Extract Proximity UUID : Major : Minor from iBeaconKey.
        String[] arrKey = iBeaconKey.split(":");

        Map<String, String> params = new HashMap<String, String>();
        if (arrKey.length > 0) {
            params.put("proximityUUID", arrKey[0]);
        }
        if (arrKey.length > 1) {
            params.put("major", String.valueOf(arrKey[1]));
        }
        if (arrKey.length > 2) {
            params.put("minor", String.valueOf(arrKey[2]));
        }

        operation.setParams(params);
        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for BeaconsNearbyBeaconWithIBeaconKey " + operation.getIBeaconKey());
        return operation;
    }

    public static PaginatedRequestOperation cacheAllSitesModifiedAfter(Date modifiedAfter) {
        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        operation.setPath("sites");

        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            operation.setParams(params);
        }

        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for operationForCachingAllSitesForAppModifiedAfter " + modifiedAfter);
        return operation;
    }

    /**
     * Retrieve sites constrained by latitude, longitude, distance.
     */
    public static PaginatedRequestOperation cacheSitesNearbyLocation(Location location)
            throws Exception {
        if (location == null) {
            throw new Exception("Expected Location is null");
        }

        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        operation.setPath("sites/nearby");
        operation.setLocation(location);

        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // The distance is a fixed 3219 for every location, while latitude and longitude go as
        // decimal strings from String.valueOf, so 52.5 becomes "52.5".
        String distance = String.valueOf(3219);

        Map<String, String> params = new HashMap<String, String>();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("distance", distance);
        operation.setParams(params);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
        return operation;
    }

    /**
     * Retrieve beacon regions.
     */
    public static PaginatedRequestOperation cacheBeaconRegions(String appToken) throws Exception {
        if (appToken == null) {
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        // The token is used only in the path; it is not stored and no parameters are sent.
        operation.setPath("apps/" + appToken + "/beaconRegions");

        BCLog.Log.d("BCPaginatedRequestOperation",
                "PRO for BeaconRegions for appToken " + appToken);
        return operation;
    }

    public void execute(OperationCallback requestCallback, OperationBridge bridge) {
        BCLog.Log.d("BCPaginatedRequestOperation", "Executing operation " + getType());
        // Because the paginator is kept, a second execute reuses the one built with the first
        // call's callback, bridge and parameters.
        if (paginator == null) {
            paginator = new Paginator(this, getPath(),
                    params, requestCallback, bridge);
        }
        paginator.fetchAll();
    }

    @Override
    public synchronized void cancel() {
        // Synchronized; it sets the cancelled state whether or not a paginator exists yet.
        if (paginator != null) {
            paginator.cancel();
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
