package app.beacon;

import android.location.Location;

import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds paginated caching requests. Each factory sets the type, endpoint and query parameters
 * that execute() hands to the Paginator.
 */
public final class BeaconRequestOperation extends BCOperation
{
    public Paginator executor;
    public String siteId;
    public String iBeaconKey;
    public String bluetoothAddress;
    public String eddystoneUid;
    public String serialNumber;
    public Date modifiedAfter;
    public Map<String, String> queryParams = new HashMap<>();
    public Location location;

    /**
     * Returns a caching operation to retrieve all of the beacons for the app.
     *
     * @param modifiedAfter modifiedAfter parameter
     * @return a caching operation to retrieve all of the beacons for the app
     */
    public static BeaconRequestOperation allBeaconsForApp(Date modifiedAfter)
    {
        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        op.setEndpoint("beacons");
        op.setModifiedAfter(modifiedAfter);

        // With no date the request is unfiltered and queryParams stays as the empty map from the
        // field initializer.
        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", DateFormatHelper.format(modifiedAfter));
            op.setModifiedAfter(modifiedAfter);
            op.setQueryParams(params);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter %s", modifiedAfter);

        return op;
    }

    /**
     * Returns a caching operation to retrieve all the beacons in a site.
     *
     * @param siteId the siteId
     * @param modifiedAfter modifiedAfter parameter
     * @return A caching operation to retrieve all the beacons in a site
     * @throws Exception when siteId is null
     */
    public static BeaconRequestOperation beaconsInSite(String siteId, Date modifiedAfter) throws Exception
    {
        // The site ID goes into the endpoint path, so null is rejected here rather than producing
        // "sites/null/beacons".
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        op.setEndpoint("sites/" + siteId + "/beacons");
        op.setSiteId(siteId);
        op.setModifiedAfter(modifiedAfter);

        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", DateFormatHelper.format(modifiedAfter));
            op.setQueryParams(params);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID %s modifiedAfter %s", siteId, modifiedAfter);

        return op;
    }

    /**
     * Returns a caching operation for the beacons near the beacon with the given bluetooth address.
     *
     * @param bluetoothAddress the bluetoothAddress
     * @return a caching operation for the beacons near that beacon
     * @throws Exception when bluetoothAddress is null
     */
    public static BeaconRequestOperation beaconsNearbyBluetoothAddress(String bluetoothAddress) throws Exception
    {
        // The address goes into the endpoint path, so null is rejected rather than building
        // "beacons/null/nearby".
        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        op.setEndpoint("beacons/" + bluetoothAddress + "/nearby");
        op.setBluetoothAddress(bluetoothAddress);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress %s", op.getBluetoothAddress());

        return op;
    }

    /**
     * Returns a caching operation for the beacons near the beacon with the given iBeacon key.
     *
     * @param iBeaconKey the iBeaconKey, as proximityUUID:major:minor
     * @return a caching operation for the beacons near that beacon
     * @throws Exception when iBeaconKey is null
     */
    public static BeaconRequestOperation beaconsNearbyIBeaconKey(String iBeaconKey) throws Exception
    {
        if (iBeaconKey == null) {
            throw new Exception("Expected String is null");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        op.setEndpoint("beacons/nearby");
        op.setIBeaconKey(iBeaconKey);

        // The key is split on ':' into at most proximityUUID, major and minor. Missing parts are
        // left out of the query, e.g. "uuid:5" sends only proximityUUID and major. Parts past the
        // third are ignored.
        String[] regionParts = iBeaconKey.split(":");

        Map<String, String> params = new HashMap<>();
        if (regionParts.length > 0) {
            params.put("proximityUUID", regionParts[0]);
        }
        if (regionParts.length > 1) {
            params.put("major", regionParts[1]);
        }
        if (regionParts.length > 2) {
            params.put("minor", regionParts[2]);
        }

        op.setQueryParams(params);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey %s", op.getIBeaconKey());

        return op;
    }

    /**
     * Returns a caching operation for the beacons near the beacon with the given Eddystone UID.
     *
     * @param eddystoneUid the eddystoneUid
     * @return a caching operation for the beacons near that beacon
     * @throws Exception when eddystoneUid is null
     */
    public static BeaconRequestOperation beaconsNearbyEddystoneUid(String eddystoneUid) throws Exception
    {
        // The UID goes into the endpoint path, so null is rejected here.
        if (eddystoneUid == null) {
            throw new Exception("Eddystone UID is null.");
        }
        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
        op.setEndpoint("beacons/" + eddystoneUid + "/nearby");
        op.setEddystoneUid(eddystoneUid);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString %s", op.getEddystoneUid());

        return op;
    }

    /**
     * Returns a caching operation for the beacons near the beacon with the given serial number.
     *
     * @param serialNumber the serialNumber
     * @return a caching operation for the beacons near that beacon
     * @throws Exception when serialNumber is null
     */
    public static BeaconRequestOperation beaconsNearbySerialNumber(String serialNumber) throws Exception
    {
        // The serial number goes into the endpoint path, so null is rejected here.
        if (serialNumber == null) {
            throw new Exception("serial number is null.");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        BCOperationType operationType = BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER;
        op.setType(operationType);
        op.setEndpoint("beacons/" + serialNumber + "/nearby");
        op.setSerialNumber(serialNumber);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithSerialNumber %s", op.getSerialNumber());

        return op;
    }

    /**
     * Returns a caching operation to retrieve all the sites for the app.
     *
     * @param modifiedAfter modifiedAfter parameter
     * @return a caching operation to retrieve all the sites for the app
     */
    public static BeaconRequestOperation allSitesForApp(Date modifiedAfter)
    {
        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        op.setEndpoint("sites");
        op.setModifiedAfter(modifiedAfter);

        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", DateFormatHelper.format(modifiedAfter));
            op.setQueryParams(params);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter %s", modifiedAfter);

        return op;
    }

    /**
     * Returns a caching operation for the sites near a specific location, with a distance of 3219.
     *
     * @param location the location
     * @return a caching operation for the sites near the location
     * @throws Exception when location is null
     */
    public static BeaconRequestOperation sitesNearbyLocation(Location location) throws Exception
    {
        // Latitude and longitude are read from the location below, so null is rejected before
        // that.
        if (location == null) {
            throw new Exception("Expected Location is null");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        op.setEndpoint("sites/nearby");
        op.setLocation(location);

        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());

        // The search distance is always 3219 and the caller cannot change it.
        String distance = String.valueOf(3219);

        Map<String, String> params = new HashMap<>();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("distance", distance);
        op.setQueryParams(params);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");

        return op;
    }

    /**
     * Returns the operation to retrieve all the beacon regions for the appToken passed.
     *
     * @param appToken the appToken
     * @return the operation to retrieve all the beacon regions for the appToken passed
     * @throws Exception when appToken is null
     */
    public static BeaconRequestOperation beaconRegions(String appToken) throws Exception
    {
        // The token is part of the endpoint path, so null is rejected here.
        if (appToken == null) {
            throw new Exception("Expected String is null");
        }

        BeaconRequestOperation op = new BeaconRequestOperation();
        op.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        op.setEndpoint("apps/" + appToken + "/beaconRegions");

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken %s", appToken);

        return op;
    }

    /**
     * This replaces the whole map. It must be called before the first execute(), because the
     * Paginator captures the map then.
     */
    public void setQueryParams(Map<String, String> queryParams)
    {
        this.queryParams = queryParams;
    }

    public String getSiteId()
    {
        return siteId;
    }

    public void setSiteId(String siteId)
    {
        this.siteId = siteId;
    }

    public String getIBeaconKey()
    {
        return iBeaconKey;
    }

    public void setIBeaconKey(String iBeaconKey)
    {
        this.iBeaconKey = iBeaconKey;
    }

    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress)
    {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getEddystoneUid()
    {
        return eddystoneUid;
    }

    public void setEddystoneUid(String eddystoneUid)
    {
        this.eddystoneUid = eddystoneUid;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public Date getModifiedAfter()
    {
        return modifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter)
    {
        this.modifiedAfter = modifiedAfter;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Paginator getExecutor()
    {
        return executor;
    }

    /**
     * The Paginator is made once and reused. Later calls restart it with the first listener, batch
     * provider, endpoint and params, not the ones passed again.
     */
    public void execute(OperationCallback listener, OperationHandler batchProvider)
    {
        BCLog.Log.d("BCPaginatedRequestOperation", "Executing operation %s", getType());

        if (executor == null) {
            executor = new Paginator(this, getEndpoint(), queryParams, listener, batchProvider);
        }

        executor.start();
    }

    @Override
    public synchronized void run()
    {
        if (executor != null) {
            executor.cancel();
        }

        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
