/*
 * Holds the state of one beacon: cloud metadata, the advertising data it broadcasts, and its
 * latest ranging readings. Each field added here has its own lock object, and its getter and
 * setter hold that lock. copyApiPropertiesFromBeacon merges an API result into this object. The
 * update checks then combine the feature bitmask, the sync status, the cloud settings and firmware
 * values, and the latest advertised values to decide whether a settings or firmware update is due.
 * Beacon commands are handed to the shared beacon cache from the ServiceLocator. writeToParcel and
 * the private Parcel constructor must read and write fields in exactly the same order.
 */
package com.valtenor.sdk;

import app.beacon.BeaconUtils;
import app.beacon.BleUtils;
import app.beacon.ServiceLocator;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a ValteNor beacon.
 * Exposed via the public interface BCBeacon.
 */
public final class BCBeaconInternal extends BCBeaconUpdates implements android.os.Parcelable, BCBeacon {
    /**
     * Log tag used by the debug messages in the update checks.
     */
    public final static String TAG = "BCBeacon";

    /**
     * A fresh beacon starts as not synced, with an empty ad data map and an empty block list, so
     * later code can add to them without null checks. Accuracy starts at -1.0 rather than null, so
     * getAccuracy returns a number before any ranging value is stored.
     */
    public BCBeaconInternal() {
        mAdData = new HashMap<>();
        syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        accuracy = -1.0;
        reassembledBlockData = new ArrayList<>();
    }




    /**
     * Maps the exact, case-sensitive enum constant names to values; any other text, such as "near"
     * in lower case, gives BC_PROXIMITY_UNKNOWN. A null argument throws NullPointerException,
     * because equals is called on it.
     */
    public static BCBeacon.BCProximity getProximityFromString(final String stringValue) {

        if (stringValue.equals("BC_PROXIMITY_IMMEDIATE")) {
            return BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (stringValue.equals("BC_PROXIMITY_NEAR")) {
            return BCProximity.BC_PROXIMITY_NEAR;
        } else if (stringValue.equals("BC_PROXIMITY_FAR")) {
            return BCProximity.BC_PROXIMITY_FAR;
        } else
            return BCProximity.BC_PROXIMITY_UNKNOWN;
    }


    /**
     * True only when a bitmask is stored, the flag is non-null, and the flag's bits overlap the
     * mask. For example, a mask of 6 and a flag value of 2 give 6 & 2 = 2, so the result is true;
     * a flag value of 1 gives 0, so the result is false.
     */
    private boolean checkFeatureBitMask(final BCFeatureFlags flag) {
        return (getFeatureBitMask() != null && flag != null && (getFeatureBitMask() & flag.getValue()) != 0);
    }


    /**
     * Runs only when firmware updates are AVAILABLE (discovered, synced, and at least one BLE
     * firmware-update flag set); every other status gives false. The checks run in order, and the
     * first one that matches returns true.
     */
    private boolean shouldUpgradeFirmware() {
        if (getFirmwareUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            if (BleUtils.isNullOrBlank(getLatestFirmwareUID())) {
                return false;
            }

            // The firmware UID the beacon is advertising right now; without one, nothing can be
            // compared and no upgrade is reported.
            final String adFWUid = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY");

            if (BleUtils.isNullOrBlank(adFWUid)) {
                return false;
            }

            // Compared ignoring case, so an advertised "ab12" matches a latest UID of "AB12" and
            // the checks go on.
            if (!adFWUid.equalsIgnoreCase(getLatestFirmwareUID())) {
                return true;
            }

            // With neither an installed firmware UID nor a pending version recorded, the beacon is
            // treated as needing an upgrade.
            if (BleUtils.isNullOrBlank(getFirmwareUID()) && BleUtils.isNullOrBlank(getPendingVersion())) {
                return true;
            }

            // The installed UID is compared with the latest UID only when no pending version is
            // queued.
            if (BleUtils.isNullOrBlank(getPendingVersion())) {
                if (!getLatestFirmwareUID().equalsIgnoreCase(getFirmwareUID())) {
                    return true;
                }
            }

            // Here a pending version counts as absent only when it is null, so a blank pending
            // version blocks this check and the next one.
            if (BleUtils.isNullOrBlank(getFirmwareVersion()) && getPendingVersion() == null) {
                return true;
            }

            // The last check compares the version strings, ignoring case. For example, a latest
            // version "2.1" and an installed version "2.0", with nothing pending, give true.
            if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion())) {
                // make sure the cloud FW version is not waiting to be installed
                if (getPendingVersion() == null) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Each property below is volatile and has its own lock object. The accessors hold only that
     * property's lock, so different properties never block each other. No lock covers several
     * fields, so a reader may see one field updated and another not yet updated. The Parcel
     * constructor writes these fields directly, before the object is visible to other threads.
     */
    public volatile BCBeaconRegion beaconRegion;
    public final Object mBeaconRegionLock = new Object();
    public volatile BCBeaconMode beaconMode;
    public final Object mBeaconModeLock = new Object();
    public volatile BCBatteryStatus batteryStatus;
    public final Object mBatteryStatusLock = new Object();
    public volatile BCMapPoint mapPoint;
    public final Object mMapPointLock = new Object();

    public volatile String name;
    public final Object mNameLock = new Object();
    public volatile String message;
    public final Object mMessageLock = new Object();
    public volatile Integer measuredPowerAt1Meter;
    public final Object mMeasuredPowerAt1MeterLock = new Object();
    public volatile String wireframeUrl;
    public final Object mWireframeURLLock = new Object();
    public volatile String serialNumber;
    public final Object mSerialNumberLock = new Object();
    public volatile Date createdAt;
    public final Object mCreatedAtLock = new Object();
    public volatile Date modifiedAt;
    public final Object mModifiedAtLock = new Object();
    public volatile Date lastRangedAt;
    public final Object mLastRangedAtLock = new Object();
    public volatile Date firstRangedAt;
    public final Object mFirstRangedAtLock = new Object();
    public volatile Date cachedAt;
    public final Object mCachedAtLock = new Object();
    public volatile Double accuracy;
    public final Object mAccuracyLock = new Object();
    public volatile Integer rssi;
    public final Object mRSSILock = new Object();
    public volatile BCProximity proximity;
    public final Object mProximityLock = new Object();
    public volatile BCNetworkAccess networkAccess;
    public final Object mNetworkAccessLock = new Object();
    public volatile String mCacheIdentifier;
    public final Object mCacheIdentifierLock = new Object();
    public volatile String mUptime;
    public final Object mUptimeLock = new Object();
    public volatile Integer featureBitmask;
    public final Object mFeatureBitMaskLock = new Object();
    public volatile BluetoothDevice mDevice;
    public final Object mDeviceLock = new Object();



    /**
     * Delegates to the shared beacon cache's command queue; the queue itself lives in the cache,
     * not in this beacon.
     */
    private void cancelRunningBeaconCommand() {

        ServiceLocator.getInstance().getBeaconCache().stopCommandQueue();
    }


    private void cancelAllQueuedBeaconCommands() {

        ServiceLocator.getInstance().getBeaconCache().startCommandQueue();
    }


    /**
     * The argument must be a BCBeaconInternal, because of the cast; any other BCBeacon
     * implementation throws ClassCastException.
     */
    private BCBeacon getCachedBeaconForBeacon(final BCBeacon copiedBeacon) {

        return ServiceLocator.getInstance().getBeaconCache().findCachedBeacon((BCBeaconInternal) copiedBeacon);
    }



    // region "Properties"
    @Override
    public String getName() {
        // Every getter below follows this pattern: it copies the field into a local under the
        // field's own lock and returns the local. Setters store the reference as given, so mutable
        // values such as Date objects are shared with the caller.
        String ret = null;
        synchronized (mNameLock) {
            ret = name;
        }
        return ret;
    }


    @Override
    public void setName(final String name) {
        synchronized (mNameLock) {
            this.name = name;
        }
    }


    @Override
    public String getMessage() {
        String ret = null;
        synchronized (mMessageLock) {
            ret = message;
        }
        return ret;
    }


    public void setMessage(final String message) {
        synchronized (mMessageLock) {
            this.message = message;
        }
    }


    @Override
    public Integer getMeasuredPowerAt1Meter() {
        Integer ret = null;
        synchronized (mMeasuredPowerAt1MeterLock) {
            ret = measuredPowerAt1Meter;
        }
        return ret;
    }


    @Override
    public void setMeasuredPowerAt1Meter(final Integer measuredPowerAt1Meter) {
        synchronized (mMeasuredPowerAt1MeterLock) {
            this.measuredPowerAt1Meter = measuredPowerAt1Meter;
        }
    }


    @Override
    public String getWireframeURLString() {
        String ret = null;
        synchronized (mWireframeURLLock) {
            ret = wireframeUrl;
        }
        return ret;
    }


    public void setWireframeURLString(final String wireframeUrl) {
        synchronized (mWireframeURLLock) {
            this.wireframeUrl = wireframeUrl;
        }
    }


    @Override
    public String getSerialNumber() {
        String ret = null;
        synchronized (mSerialNumberLock) {
            ret = serialNumber;
        }
        return ret;
    }


    public void setSerialNumber(final String serialNumber) {
        synchronized (mSerialNumberLock) {
            this.serialNumber = serialNumber;
        }
    }


    public Date getCreatedAt() {
        Date ret = null;
        synchronized (mCreatedAtLock) {
            ret = createdAt;
        }
        return ret;
    }


    public void setCreatedAt(final Date createdAt) {
        synchronized (mCreatedAtLock) {
            this.createdAt = createdAt;
        }
    }


    public Date getModifiedAt() {
        Date ret = null;
        synchronized (mModifiedAtLock) {
            ret = modifiedAt;
        }
        return ret;
    }


    public void setModifiedAt(final Date modifiedAt) {
        synchronized (mModifiedAtLock) {
            this.modifiedAt = modifiedAt;
        }
    }

    @Override
    public BCBeaconRegion getBeaconRegion() {
        BCBeaconRegion ret = null;
        synchronized (mBeaconRegionLock) {
            ret = beaconRegion;
        }
        return ret;
    }


    @Override
    public void setBeaconRegion(final BCBeaconRegion beaconRegion) {
        synchronized (mBeaconRegionLock) {
            this.beaconRegion = beaconRegion;
        }
    }


    @Override
    public BCBeaconMode getBeaconMode() {
        BCBeaconMode ret = null;
        synchronized (mBeaconModeLock) {
            ret = beaconMode;
        }
        return ret;
    }


    @Override
    public void setBeaconMode(final BCBeaconMode beaconMode) {
        synchronized (mBeaconModeLock) {
            this.beaconMode = beaconMode;
        }
    }



    /**
     * Returns null when the advertised mode is absent or not an integer. Integer.parseInt throws
     * NumberFormatException for null or non-numeric text, and the catch turns that into null. For
     * example, "3" gives new BCBeaconMode(3), while "x3" gives null.
     */
    public BCBeaconMode getBeaconModeFromValteNorAdData() {
        final String beaconMode = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BEACON_MODE_ID_KEY");

        int mode = 0;
        try {
            mode = Integer.parseInt(beaconMode);
            return new BCBeaconMode(mode);
        } catch (Exception e) {
            return null;
        }
    }



    @Override
    public BCBatteryStatus getBatteryStatus() {
        BCBatteryStatus ret = null;
        synchronized (mBatteryStatusLock) {
            ret = batteryStatus;
        }
        return ret;
    }


    public void setBatteryStatus(final BCBatteryStatus batteryStatus) {
        synchronized (mBatteryStatusLock) {
            this.batteryStatus = batteryStatus;
        }
    }


    @Override
    public BCMapPoint getMapPoint() {
        BCMapPoint ret = null;
        synchronized (mMapPointLock) {
            ret = mapPoint;
        }
        return ret;
    }


    public void setMapPoint(final BCMapPoint mapPoint) {
        synchronized (mMapPointLock) {
            this.mapPoint = mapPoint;
        }
    }


    @Override
    public Date getLastRangedAt() {
        Date ret = null;
        synchronized (mLastRangedAtLock) {
            ret = lastRangedAt;
        }
        return ret;
    }


    public void setLastRangedAt(final Date lastRangedAt) {
        synchronized (mLastRangedAtLock) {
            this.lastRangedAt = lastRangedAt;
        }
    }


    public Date getFirstRangedAt() {
        Date ret = null;
        synchronized (mFirstRangedAtLock) {
            ret = firstRangedAt;
        }
        return ret;
    }


    public void setFirstRangedAt(final Date firstRangedAt) {
        synchronized (mFirstRangedAtLock) {
            this.firstRangedAt = firstRangedAt;
        }
    }


    @Override
    public Date getCachedAt() {
        Date ret = null;
        synchronized (mCachedAtLock) {
            ret = cachedAt;
        }
        return ret;
    }


    public void setCachedAt(final Date cachedAt) {
        synchronized (mCachedAtLock) {
            this.cachedAt = cachedAt;
        }
    }


    @Override
    public Double getAccuracy() {
        Double ret = null;
        synchronized (mAccuracyLock) {
            ret = accuracy;
        }
        return ret;
    }


    @Override
    public void setAccuracy(final Double accuracy) {
        synchronized (mAccuracyLock) {
            this.accuracy = accuracy;
        }
    }


    @Override
    public Integer getRSSI() {
        Integer ret = null;
        synchronized (mRSSILock) {
            ret = rssi;
        }
        return ret;
    }


    @Override
    public void setRSSI(final Integer rssi) {
        synchronized (mRSSILock) {
            this.rssi = rssi;
        }
    }


    @Override
    public BCProximity getProximity() {
        BCProximity ret = null;
        synchronized (mProximityLock) {
            ret = proximity;
        }
        return ret;
    }


    @Override
    public void setProximity(final BCProximity proximity) {
        synchronized (mProximityLock) {
            this.proximity = proximity;
        }
    }


    public BCNetworkAccess getNetworkAccess() {
        BCNetworkAccess ret = null;
        synchronized (mNetworkAccessLock) {
            ret = networkAccess;
        }
        return ret;
    }


    public void setNetworkAccess(final BCNetworkAccess networkAccess) {
        synchronized (mNetworkAccessLock) {
            this.networkAccess = networkAccess;
        }
    }


    @Override
    public String getCacheIdentifier() {
        String ret = null;
        synchronized (mCacheIdentifierLock) {
            ret = mCacheIdentifier;
        }
        return ret;
    }


    public void setCacheIdentifier(final String cacheIdentifier) {
        synchronized (mCacheIdentifierLock) {
            mCacheIdentifier = cacheIdentifier;
        }
    }


    @Override
    public String getUptime() {
        String ret = null;
        synchronized (mUptimeLock) {
            ret = mUptime;
        }
        return ret;
    }


    public void setUptime(final String uptime) {
        synchronized (mUptimeLock) {
            mUptime = uptime;
        }
    }


    /**
     * Read by checkFeatureBitMask; a null mask makes every supports... query false.
     */
    public Integer getFeatureBitMask() {
        Integer ret = null;
        synchronized (mFeatureBitMaskLock) {
            ret = featureBitmask;
        }
        return ret;
    }


    public void setFeatureBitMask(final Integer featureBitmask) {
        synchronized (mFeatureBitMaskLock) {
            this.featureBitmask = featureBitmask;
        }
    }


    public BluetoothDevice getDevice() {
        BluetoothDevice ret = null;
        synchronized (mDeviceLock) {
            ret = mDevice;
        }
        return ret;
    }


    public void setDevice(final BluetoothDevice device) {
        synchronized (mDeviceLock) {
            mDevice = device;
        }
    }
    // endregion




    // region "Lifecycle"

    @Override
    public BCBeacon copy() {

        return copyInternal();
    }



    /**
     * Builds a new beacon field by field through the setters. Category and custom-value arrays get
     * new arrays through clone(), but array clone copies only the element references, so the
     * elements are still shared. The other values set through the setters in this file, such as
     * Dates, the region, the mode and the device, are the same object references as in this
     * beacon.
     */
    public BCBeaconInternal copyInternal() {

        final BCBeaconInternal result = new BCBeaconInternal();

        result.setCacheIdentifier(getCacheIdentifier());
        result.setUptime(getUptime());

        result.setBeaconID(getBeaconID());

        result.setName(getName());

        result.setTeamID(getTeamID());

        result.setSiteID(getSiteID());
        result.setSiteName(getSiteName());
        result.setSite(getSite());
        result.setBluetoothAddress(getBluetoothAddress());

        result.setMeasuredPowerAt1Meter(getMeasuredPowerAt1Meter());
        result.setFirmwareVersion(getFirmwareVersion());
        result.setLatestFirmwareVersion(getLatestFirmwareVersion());
        result.setFirmwareUID(getFirmwareUID());
        result.setLatestFirmwareUID(getLatestFirmwareUID());
        result.setModelNumber(getModelNumber());
        result.setSerialNumber(getSerialNumber());
        result.setUpgradableOTA(getUpgradableOTA());
        result.setPrivacyDuration(getPrivacyDuration());
        result.setVersion(getVersion());
        result.setPendingVersion(getPendingVersion());

        result.setCreatedAt(getCreatedAt());
        result.setModifiedAt(getModifiedAt());

        result.setBeaconRegion(getBeaconRegion());
        result.setBeaconMode(getBeaconMode());
        result.setBatteryStatus(getBatteryStatus());
        result.setBeaconLoudness(getBeaconLoudness());
        result.setTargetSpeed(getTargetSpeed());
        result.setMapPoint(getMapPoint());

        // The clone is taken only when an array exists; otherwise the copy keeps whatever its
        // constructor or superclass sets.
        if (getCategories() != null) {
            result.setCategories(getCategories().clone());
        }

        if (getCustomValues() != null) {
            result.setCustomValues(getCustomValues().clone());
        }

        result.setPeripheralIdentifier(getPeripheralIdentifier());

        result.setFirstDiscoveredAt(getFirstDiscoveredAt());
        result.setLastDiscoveredAt(getLastDiscoveredAt());

        // Ad data goes through copyAdData rather than a setter, so the copy gets its contents from
        // that method instead of receiving this beacon's map field.
        result.copyAdData(getAdData());

        result.setDevice(getDevice());

        result.setReassembledBlockData(getReassembledBlockData());

        result.setProximityUUIDString(getProximityUUIDString());
        result.setMajor(getMajor());
        result.setMinor(getMinor());

        result.setLastRangedAt(getLastRangedAt());
        result.setFirstRangedAt(getFirstRangedAt());
        result.setCachedAt(getCachedAt());
        result.setSyncedAt(getSyncedAt());
        result.setSyncStatus(getSyncStatus());
        result.setAccuracy(getAccuracy());
        result.setRSSI(getRSSI());
        result.setProximity(getProximity());
        result.setNetworkAccess(getNetworkAccess());
        result.setEddystone(getEddystone());

        result.setCacheIdentifier(getCacheIdentifier());

        result.setFeatureBitMask(getFeatureBitMask());

        result.setWireframeURLString(getWireframeURLString());

        result.setMeasurements(getMeasurements());

        result.setIdentifierData(getIdentifierData());


        return result;
    }


    @Override
    public void copyApiPropertiesFromBeacon(BCBeacon beaconFromApi) {

        // Expects the API result to be a BCBeaconInternal; the cast throws ClassCastException for
        // other BCBeacon implementations. Identity, address, iBeacon identifiers, site, team,
        // feature mask, Eddystone and wireframe are always overwritten. The remaining cloud
        // properties are copied only when the API beacon has a creation date.
        final BCBeaconInternal beacon = (BCBeaconInternal) beaconFromApi;

        setBeaconID(beacon.getBeaconID());
        // A sync time is stamped as soon as a non-blank beacon ID arrives from the API.
        if (!BleUtils.isNullOrBlank(getBeaconID())) {
            setSyncedAt(new Date());
        }

        setSerialNumber(beacon.getSerialNumber());
        setBluetoothAddress(beacon.getBluetoothAddress());
        setProximityUUIDString(beacon.getProximityUUIDString());
        setMajor(beacon.getMajor());
        setMinor(beacon.getMinor());
        setSiteID(beacon.getSiteID());
        // A blank site ID also clears the linked site object, so a site from an earlier state does
        // not stay attached.
        if (BleUtils.isNullOrBlank(getSiteID())) {
            setSite(null);
        }
        setSiteName(beacon.getSiteName());
        setTeamID(beacon.getTeamID());
        setFeatureBitMask(beacon.getFeatureBitMask());
        setEddystone(beacon.getEddystone());
        setWireframeURLString(beacon.getWireframeURLString());
        setMeasurements(getMeasurements());
        // Network access is replaced only by a non-null value; a null from the API keeps the
        // current one.
        final BCNetworkAccess networkAccess = beacon.getNetworkAccess();
        if (networkAccess != null) {
            setNetworkAccess(networkAccess);
        }

        // copy the other api props if the beacon returned has been created in the cloud
        if (beacon.getCreatedAt() != null) {
            if (getSyncedAt() == null) {
                setSyncedAt(new Date());
                setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            }

            // These values replace the local ones even when they are null, so a cloud beacon with
            // no name clears the local name.
            setName(beacon.getName());
            setPrivacyDuration(beacon.getPrivacyDuration());
            setSiteName(beacon.getSiteName());
            setCreatedAt(beacon.getCreatedAt());
            setModifiedAt(beacon.getModifiedAt());
            setBatteryStatus(beacon.getBatteryStatus());
            setBeaconLoudness(beacon.getBeaconLoudness());
            setTargetSpeed(beacon.getTargetSpeed());
            setBeaconMode(beacon.getBeaconMode());
            setBeaconRegion(beacon.getBeaconRegion());
            setCategories(beacon.getCategories());
            setCustomValues(beacon.getCustomValues());
            setMapPoint(beacon.getMapPoint());
            setVersion(beacon.getVersion());
            setPendingVersion(beacon.getPendingVersion());
            setMeasuredPowerAt1Meter(beacon.getMeasuredPowerAt1Meter());
            setFirmwareVersion(beacon.getFirmwareVersion());
            setLatestFirmwareVersion(beacon.getLatestFirmwareVersion());
            setFirmwareUID(beacon.getFirmwareUID());
            setLatestFirmwareUID(beacon.getLatestFirmwareUID());
            setModelNumber(beacon.getModelNumber());
            setUpgradableOTA(beacon.getUpgradableOTA());
            setLastKnownBatteryLevel(beacon.getLastKnownBatteryLevel());
        }
    }



    /**
     * Strict check: RESTORED does not count here, unlike isSyncedOrRestored.
     */
    public boolean isSynced() {
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
    }



    @Override
    public boolean isSyncedOrRestored() {
        return (getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) || (getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED);
    }



    /**
     * Builds the key from the proximity UUID, major and minor, reading the fields directly and not
     * through the locked accessors.
     */
    public String getIBeaconKey() {
        return BeaconUtils.buildIdentifier(proximityUUID, major, minor);
    }

    // endregion




    // region "Support Methods"

    public boolean supportsTargetSpeedChange() {
        // Each supports... method in this region is a single-flag test through
        // checkFeatureBitMask, so all of them are false while the feature bitmask is null.
        return checkFeatureBitMask(BCFeatureFlags.TARGET_SPEED_CHANGEABLE);
    }


    public boolean supportsTemperatureData() {
        return checkFeatureBitMask(BCFeatureFlags.TEMP);
    }


    public boolean supportsTwoWayDataTransfer() {
        return checkFeatureBitMask(BCFeatureFlags.BLE_REQUEST_SUPPORTED);
    }


    public boolean supportsLegacyBLEFirmwareUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_LEGACY);
    }


    public boolean supportsUnencryptedBLEFirmwareUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_UNENCRYPTED);
    }


    public boolean supportsAES128CMACBLEFirmwareUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_AES128CMAC);
    }


    public boolean supportsLegacyBLESettingsUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY);
    }


    public boolean supportsUnencryptedBLESettingsUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_UNENCRYPTED);
    }


    public boolean supportsAES128CMACBLESettingsUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC);
    }


    @Override
    public boolean supportsButton() {
        return checkFeatureBitMask(BCFeatureFlags.BUTTON);
    }


    public boolean supportsTwoKeyBLESettingsUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.TWO_KEY);
    }


    public boolean supportsOneKeyBLESettingsUpdate() {
        return checkFeatureBitMask(BCFeatureFlags.ONE_KEY);
    }


    public BCAvailabilityStatus getSettingsUpdateAvailabilityStatus() {
        // NOT_DETERMINED covers both an undiscovered beacon and any sync status other than SYNCED,
        // RESTORED included.
        if (!isDiscovered() || getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        // check if BLE operation is supported
        if (!supportsLegacyBLESettingsUpdate() && !supportsUnencryptedBLESettingsUpdate() && !supportsAES128CMACBLESettingsUpdate()) {
            // Any one of the three BLE settings-update flags (legacy, unencrypted, AES128-CMAC) is
            // enough for AVAILABLE.
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
    }


    /**
     * Same structure as the settings check, but it tests the three BLE firmware-update flags
     * instead.
     */
    public BCAvailabilityStatus getFirmwareUpdateAvailabilityStatus() {
        if (!isDiscovered() || getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        // check if BLE operation is supported
        if (!supportsLegacyBLEFirmwareUpdate() && !supportsUnencryptedBLEFirmwareUpdate() && !supportsAES128CMACBLEFirmwareUpdate()) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
    }


    /**
     * Gets a value indicating whether a settings or firmware update is due for this beacon.
     *
     * @return true if the settings version differs or a firmware upgrade is available; false otherwise.
     */
    public boolean shouldUpdate() {

        // Logged on every call, so frequent polling fills the debug log.
        BCLog.Log.d(TAG, "Beacon.shouldUpdate()??");

        // The settings version is checked first, and the firmware check runs only when no settings
        // update is due.
        if (shouldUpdateVersionCrowdSourced(false)) {
            return true;
        }

        return shouldUpgradeFirmware();
    }


    /**
     * Only meaningful when settings updates are AVAILABLE; otherwise the result is false.
     */
    public boolean shouldUpdateVersionCrowdSourced(final boolean useBLK1) {
        // check if BLE operation is supported
        if (getSettingsUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {

            // A queued pending version means an update is due, without looking at any version
            // numbers.
            if (getPendingVersion() != null) {
                return true;
            }

            // The settings version the beacon is currently advertising, compared below with the
            // cloud version field.
            final String adVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_SETTINGS_VERSION_KEY");

            double ver = -1.0;
            double cloudVersion = -1.0;
            try {
                // Both values are parsed as doubles, so "3" and "3.0" count as equal. A null or
                // non-numeric value on either side throws; the catch logs it and reports no
                // update.
                cloudVersion = Double.parseDouble(version);
                ver = Double.parseDouble(adVersion);
            } catch (Exception ex) {
                BCLog.Log.d(TAG, "shouldUpdateVersionCrowdSourced-fw020: %s", ex);
                return false;
            }

            // Any numeric difference triggers an update, in either direction. For example, cloud
            // 4.0 and advertised 3.0 give true; cloud 3.0 and advertised 3.0 give false.
            return cloudVersion != ver;
        }

        return false;
    }


    // endregion




    // region "Overrides"

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final BCBeaconInternal other = (BCBeaconInternal) obj;

        // depending on configuration, beacons are compared by beacon id or by cache identifier
        if (ServiceLocator.getInstance().getConfig().isUseApi()) {

            // In API mode, equality uses the beacon ID alone; two beacons that both have a null ID
            // are equal.
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }

        } else {
            // Otherwise equality uses the cache identifier alone, with the same null rule.
            // hashCode reads the same configuration switch, so equals and hashCode agree only
            // while that setting stays the same.
            if (mCacheIdentifier == null) {
                if (other.mCacheIdentifier != null) {
                    return false;
                }
            } else if (!mCacheIdentifier.equals(other.mCacheIdentifier)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Hashes by id or by cache identifier, chosen by the same configuration as equals, so equal
     * beacons always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // The seed is 31 and the chosen identifier's hash is added. For example, an identifier
        // whose hashCode is 5 gives 36, and a null identifier gives 31.
        int result = prime;
        final String key = ServiceLocator.getInstance().getConfig().isUseApi() ? id : mCacheIdentifier;
        result += key == null ? 0 : key.hashCode();
        return result;
    }


    // endregion




    // region "Parceling"

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data is positional: every value written here is read back in the same order by
        // the private Parcel constructor. Adding, removing or moving a write without the matching
        // read shifts every later field.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeString(siteID);
        dest.writeString(siteName);
        dest.writeString(bluetoothAddress);
        // Boxed numbers go through writeValue so that null survives the round trip; a plain
        // writeInt could not carry it.
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        dest.writeString(latestFirmwareVersion);
        dest.writeString(firmwareUID);
        dest.writeString(latestFirmwareUID);
        dest.writeString(modelNumber);
        dest.writeString(serialNumber);
        // The boolean is written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(upgradableOTA ? 1 : 0);
        dest.writeValue(privacyDuration);
        dest.writeValue(lastKnownBatteryLevel);
        dest.writeString(version);
        dest.writeString(pendingVersion);

        // Dates are written as epoch milliseconds in a Long, or as null, and are rebuilt as new
        // Date objects on read.
        Long lCreatedAt = null;
        if (createdAt != null) {
            lCreatedAt = createdAt.getTime();
        }
        dest.writeValue(lCreatedAt);

        Long lModifiedAt = null;
        if (modifiedAt != null) {
            lModifiedAt = modifiedAt.getTime();
        }
        dest.writeValue(lModifiedAt);

        dest.writeValue(featureBitmask);

        dest.writeParcelable(beaconRegion, flags);
        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(batteryStatus, flags);
        dest.writeParcelable(beaconLoudness, flags);
        dest.writeParcelable(targetSpeed, flags);
        dest.writeParcelable(mapPoint, flags);

        dest.writeTypedArray(categories, flags);
        dest.writeTypedArray(customValues, flags);

        dest.writeString(peripheralIdentifier);

        Long lFirstDiscoveredAt = null;
        if (firstDiscoveredAt != null) {
            lFirstDiscoveredAt = firstDiscoveredAt.getTime();
        }
        dest.writeValue(lFirstDiscoveredAt);

        Long lLastDiscoveredAt = null;
        if (lastDiscoveredAt != null) {
            lLastDiscoveredAt = lastDiscoveredAt.getTime();
        }
        dest.writeValue(lLastDiscoveredAt);

        // Only the first entry the map's iterator returns is written, as a key string followed by
        // a Bundle of its string values. HashMap order is not defined, so with several entries it
        // is not fixed which one survives parceling.
        Iterator<Map.Entry<String,Map<String,String>>> iKV = mAdData.entrySet().iterator();
        if (iKV.hasNext()) {
            Map.Entry<String,Map<String,String>> kV = iKV.next();
            dest.writeString(kV.getKey());
            Map<String,String> adData = kV.getValue();
            if (adData != null) {
                Bundle b = new Bundle();

                for(Map.Entry<String,String> data : adData.entrySet()) {
                    b.putString(data.getKey(), (String) data.getValue());
                }

                dest.writeBundle(b);
            } else {
                // keep the parcel layout the reader expects
                dest.writeBundle(null);
            }
        } else {
            // An empty map still writes two slots, a null key and a null bundle, so the reader
            // consumes the same number of values.
            dest.writeString(null);
            dest.writeBundle(null);
        }

        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);

        Long lLastRangedAt = null;
        if (lastRangedAt != null) {
            lLastRangedAt = lastRangedAt.getTime();
        }
        dest.writeValue(lLastRangedAt);

        Long lFirstRangedAt = null;
        if (firstRangedAt != null) {
            lFirstRangedAt = firstRangedAt.getTime();
        }
        dest.writeValue(lFirstRangedAt);

        Long lCachedAt = null;
        if (cachedAt != null) {
            lCachedAt = cachedAt.getTime();
        }
        dest.writeValue(lCachedAt);

        Long lSyncedAt = null;
        if (syncedAt != null) {
            lSyncedAt = syncedAt.getTime();
        }
        dest.writeValue(lSyncedAt);

        // The sync status and proximity enums travel as Serializable, and the reader casts them
        // back.
        dest.writeSerializable(syncStatus);
        dest.writeValue(accuracy);
        dest.writeValue(rssi);
        dest.writeSerializable(proximity);
        dest.writeParcelable(networkAccess, flags);
        dest.writeParcelable(eddystone, flags);

        dest.writeString(mCacheIdentifier);
        dest.writeString(wireframeUrl);

    }


    /**
     * Android looks up this public static CREATOR field to rebuild beacons from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<BCBeaconInternal> CREATOR = new Parcelable.Creator<BCBeaconInternal>() {
        @Override
        public BCBeaconInternal createFromParcel(Parcel in) {
            return new BCBeaconInternal(in);
        }


        @Override
        public BCBeaconInternal[] newArray(int size) {
            return new BCBeaconInternal[size];
        }
    };


    /**
     * Mirrors writeToParcel step by step; any change to one needs the same change, in the same
     * position, in the other.
     */
    private BCBeaconInternal(Parcel in) {
        id = in.readString();
        name = in.readString();
        teamID = in.readString();
        siteID = in.readString();
        siteName = in.readString();
        bluetoothAddress = in.readString();
        // The address is normalized to upper case right after reading, before any later use.
        setBluetoothAddressUpperCase();
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        latestFirmwareVersion = in.readString();
        firmwareUID = in.readString();
        latestFirmwareUID = in.readString();
        modelNumber = in.readString();
        serialNumber = in.readString();
        upgradableOTA = in.readInt() == 1;
        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        lastKnownBatteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        version = in.readString();
        pendingVersion = in.readString();

        Long lCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lCreatedAt != null) {
            createdAt = new Date(lCreatedAt);
        }

        Long lModifiedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lModifiedAt != null) {
            modifiedAt = new Date(lModifiedAt);
        }

        featureBitmask = (Integer) in.readValue(Integer.class.getClassLoader());

        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        batteryStatus = in.readParcelable(BCBatteryStatus.class.getClassLoader());
        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        mapPoint = in.readParcelable(BCMapPoint.class.getClassLoader());

        categories = in.createTypedArray(BCCategory.CREATOR);
        customValues = in.createTypedArray(BCCustomValue.CREATOR);

        peripheralIdentifier = in.readString();

        Long lFirstDiscoveredAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lFirstDiscoveredAt != null) {
            firstDiscoveredAt = new Date(lFirstDiscoveredAt);
        }

        Long lLastDiscoveredAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lLastDiscoveredAt != null) {
            lastDiscoveredAt = new Date(lLastDiscoveredAt);
        }

        // The key is always read, but it is stored only if a non-null bundle follows it.
        final String key = in.readString();
        final Map<String, String> data = new HashMap<String, String>();
        mAdData = new HashMap<>();

        // A null bundle leaves mAdData as an empty map, so the parcel's key string is dropped.
        Bundle b = in.readBundle(String.class.getClassLoader());
        if (b != null) {
            for (String k : b.keySet()) {
                data.put(k, b.getString(k));
            }
            mAdData.put(key, data);
        }

        proximityUUID = in.readString();
        // The proximity UUID is normalized to upper case right after reading, just as the
        // Bluetooth address is.
        setProximityUUIDStringUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());


        Long lLastRangedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lLastRangedAt != null) {
            lastRangedAt = new Date(lLastRangedAt);
        }

        Long lFirstRangedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lFirstRangedAt != null) {
            firstRangedAt = new Date(lFirstRangedAt);
        }

        Long lCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lCachedAt != null) {
            cachedAt = new Date(lCachedAt);
        }

        Long lSyncedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (lSyncedAt != null) {
            syncedAt = new Date(lSyncedAt);
        }

        // Both enums are read with readSerializable, matching how writeToParcel stored them, and
        // cast back to their types.
        syncStatus = (BCSyncStatus) in.readSerializable();
        accuracy = (Double) in.readValue(Double.class.getClassLoader());
        rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        proximity = (BCProximity) in.readSerializable();
        networkAccess = in.readParcelable(BCNetworkAccess.class.getClassLoader());
        eddystone = in.readParcelable(BCEddystone.class.getClassLoader());

        mCacheIdentifier = in.readString();
        wireframeUrl = in.readString();
    }


    // endregion



    // region "BCBeaconUpdates implementation"

    /**
     * Queues the given request data to be sent to this beacon.
     *
     * @param beaconEndpoint the endpoint type to request data from (currently not used).
     * @param reqDatas       the request data to send.
     * @param callback       called with the command result.
     */
    public void requestDataArrayFromBeaconEndpoint(final BCBeaconEndpoint beaconEndpoint, final List<ByteBuffer> reqDatas, final BCBeaconCommandCallback callback) {

        // Sends every buffer in the list to this beacon through the beacon cache, which reports
        // the result through the callback.
        ServiceLocator.getInstance().getBeaconCache().writeData(this, reqDatas, callback);
    }


    public void requestDataForLasso(final List<ByteBuffer> reqDatas, final BCBeaconCommandCallback callback) {

        // Passes fixed arguments 0 and true to the cache's command writer along with this beacon
        // and the buffers.
        ServiceLocator.getInstance().getBeaconCache().writeDataCommand(this, reqDatas, 0, true, callback);
    }


    public void transportDataArrayForBeacon(final ByteBuffer trasportData, final BCBeaconCommandCallback callback) {

        // Writes one buffer to this beacon through the cache; the callback gets the outcome.
        ServiceLocator.getInstance().getBeaconCache().writeBuffer(this, trasportData, callback);
    }


    @Override
    public void updateSettingsInBeacon(final BCBeacon beaconToUpdate, final BCBeaconCommandCallback callback) {

        // Acts on the beacon passed in, not necessarily on this instance; the same holds for the
        // firmware and shutdown methods below.
        ServiceLocator.getInstance().getBeaconCache().updateSettings(beaconToUpdate, callback);
    }


    @Override
    public void updateFirmwareInBeacon(final BCBeacon beaconToUpdate, final String firmwarUid, final BCBeaconCommandCallback callback) {

        // This overload passes an explicit firmware UID to the cache's firmware-update start
        // method.
        ServiceLocator.getInstance().getBeaconCache().startFirmwareUpdate(beaconToUpdate, firmwarUid, callback);
    }


    @Override
    public void updateFirmwareInBeacon(final BCBeacon beaconToUpdate, final BCBeaconCommandCallback callback) {

        // This overload takes no UID and leaves the firmware choice to the cache's updateFirmware
        // method.
        ServiceLocator.getInstance().getBeaconCache().updateFirmware(beaconToUpdate, callback);
    }


    @Override
    public void shutdownInBeacon(final BCBeacon beaconToUpdate, final BCBeaconCommandCallback callback) {

        // Asks the cache to shut down the given beacon and report the result through the callback.
        ServiceLocator.getInstance().getBeaconCache().shutdownBeacon(beaconToUpdate, callback);
    }


    @Override
    public void updateBeacon(final BCBeaconCallback callback) {

        // Does nothing beyond the BCBeaconUpdates behavior.
        super.updateBeacon(callback);
    }


    // endregion

}
