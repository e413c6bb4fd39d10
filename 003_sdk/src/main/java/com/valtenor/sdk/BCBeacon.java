package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Model of a Bluetooth beacon, either known from the cloud or just detected nearby. It holds the properties
 * needed to understand and interact with the device.
 * In addition to the fields below, BCBeacon also inherits all fields from the superclass, BCBeaconUpdates.
 */
public class BCBeacon extends BCBeaconUpdates implements Parcelable {
    /**
     * Tag passed to BCLog when writeToParcel reports how many ad data entries the beacon holds.
     */
    private static final String TAG = "BCBeacon";

    /**
     * Enumeration indicating the beacon proximity.
     */
    public enum BCProximity {
        /**
         * The int codes run from 0 for the closest band to 3 for unknown, in order of increasing
         * distance.
         */
        BC_PROXIMITY_IMMEDIATE("Immediate", "IMD", 0), //!< The beacon is in immediate proximity.
        BC_PROXIMITY_NEAR("Near", "NEAR", 1),  //!< The beacon is in a near proximity.
        BC_PROXIMITY_FAR("Far", "FAR", 2), //!< The beacon is in a far proximity.
        BC_PROXIMITY_UNKNOWN("Unknown", "UNK", 3); //!< The proximity of the beacon is unknown.

        private String mDisplayName;
        private String mDisplayNameAbbreviated;
        private int mValue;

        /**
         * Gets the display name of a proximity enum value.
         *
         * @param useAbbreviated true if the abbreviated string should be returned
         * @return the string value of the proximity
         */
        public String getDisplayName(boolean useAbbreviated) {
            return useAbbreviated ? this.mDisplayNameAbbreviated : this.mDisplayName;
        }

        /**
         * Gets the vaule of a proximity enum value.
         *
         * @return the int value of the proximity
         */
        public int getVaue() {
            return this.mValue;
        }

        /**
         * The Enum constructor
         *
         * @param displayName   the display name which will be used as a normal String value for this proximity
         * @param displayNameAbbreviated   the abbreviated display name which will be used as a abbreviated String value for this proximity
         * @param value   the int value for this proximity
         */
        BCProximity(String displayName, String displayNameAbbreviated, int value) {
            mDisplayName = displayName;
            mDisplayNameAbbreviated = displayNameAbbreviated;
            mValue = value;
        }
    }

    /**
     * The name of this beacon.
     */
    private volatile String name;
    /**
     * Guards name; getName and setName both hold it.
     */
    private final Object mNameLock = new Object();

    /**
     * Gets the name of the beacon.
     *
     * @return beacon's name
     */
	public String getName() {
        synchronized (mNameLock) {
            return name;
        }
    }

    /**
     * Sets the name of the beacon.
     *
     * @param value   new beacon's name
     */
	public void setName(String value) {
        synchronized (mNameLock) {
            name = value;
        }
    }

    /**
     * The message of this beacon.
     */
    private volatile String message;
    private final Object mMessageLock = new Object();

    /**
     * Gets the message of the beacon.
     *
     * @return beacon's message
     */
    public String getMessage() {
        synchronized (mMessageLock) {
            return message;
        }
    }

    /**
     * Sets the message of the beacon.
     *
     * @param value   new beacon's message
     */
    public void setMessage(String value) {
        synchronized (mMessageLock) {
            message = value;
        }
    }

	/**
     * Bluetooth address of the beacon.
     */
    private volatile String bluetoothAddress;
    private final Object mBluetoothAddressLock = new Object();
    
    /**
     * Gets the bluetooth address of the beacon.
     *
     * @return Bluetooth address of beacon
     */
	public String getBluetoothAddress() {
        synchronized (mBluetoothAddressLock) {
            return bluetoothAddress;
        }
    }

    /**
     * Sets the bluetoothAddress of the beacon.
     *
     * @param value   new beacon's address
     */
	public void setBluetoothAddress(String value) {
        synchronized (mBluetoothAddressLock) {
            bluetoothAddress = value;
        }
    }

    /**
     * Sets the bluetoothAddress of the beacon to uppercase.
     */
	public void setBluetoothAddressUpperCase() {
        synchronized (mBluetoothAddressLock) {
            if (bluetoothAddress != null) {
                // Locale.US keeps the result the same on every device, since upper-casing under
                // some locales maps letters differently. For example, "aa:bb:cc" becomes
                // "AA:BB:CC".
                bluetoothAddress = bluetoothAddress.toUpperCase(Locale.US);
            }
        }
    }

    /**
     * Received signal strength indication (RSSI) value at 1m away
     */
    private volatile Integer measuredPowerAt1Meter;
    private final Object mMeasuredPowerAt1MeterLock = new Object();

    /**
     * Gets the measuredPowerAt1Meter of the beacon
     *
     * @return the measuredPowerAt1Meter
     */
    public Integer getMeasuredPowerAt1Meter() {
        synchronized (mMeasuredPowerAt1MeterLock) {
            return measuredPowerAt1Meter;
        }
    }

    /**
     * Sets the measuredPowerAt1Meter of the beacon
     *
     * @param value the measuredPowerAt1Meter
     */
	public void setMeasuredPowerAt1Meter(Integer value) {
        synchronized (mMeasuredPowerAt1MeterLock) {
            measuredPowerAt1Meter = value;
        }
    }

    /**
     * Serial number of the beacon.
     */
    private volatile String serialNumber;
    private final Object mSerialNumberLock = new Object();

    /**
     * Gets the serial number of the beacon
     *
     * @return the serialNumber
     */
	public String getSerialNumber() {
        synchronized (mSerialNumberLock) {
            return serialNumber;
        }
    }

    /**
     * Sets the serial number of the beacon
     *
     * @param value new serialNumber value
     */
	public void setSerialNumber(String value) {
        synchronized (mSerialNumberLock) {
            serialNumber = value;
        }
    }

    /**
     * The time of creation.
     */
    private volatile Date createdAt;
    private final Object mCreatedAtLock = new Object();

    /**
     * Gets the time of creation of this beacon
     *
     * @return the createdAt
     */
	public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    /**
     * Sets the time of creation
     *
     * @param value new createdAt value
     */
	public void setCreatedAt(Date value) {
        synchronized (mCreatedAtLock) {
            createdAt = value;
        }
    }

    /**
     * The timestamp of the last time the beacon was updated.
     */
    private volatile Date modifiedAt;
    private final Object mModifiedAtLock = new Object();

    /**
     * Gets the timestamp of the last time the beacon was updated.
     *
     * @return the modifiedAt
     */
	public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    /**
     * Sets the timestamp of the last time the beacon was updated.
     *
     * @param value new modifiedAt value
     */
	public void setModifiedAt(Date value) {
        synchronized (mModifiedAtLock) {
            modifiedAt = value;
        }
    }

    /**
     * The current beacon region that the beacon is in.
     */
    private volatile BCBeaconRegion beaconRegion;
    private final Object mBeaconRegionLock = new Object();

    /**
     * Gets the current beacon region that the beacon is in
     *
     * @return the current beacon region
     */
	public BCBeaconRegion getBeaconRegion() {
        synchronized (mBeaconRegionLock) {
            return beaconRegion;
        }
    }

    /**
     * Sets the current beacon region that the beacon is in
     *
     * @param value new beacon region
     */
	public void setBeaconRegion(BCBeaconRegion value) {
        synchronized (mBeaconRegionLock) {
            beaconRegion = value;
        }
    }

    /**
     * The mode the beacon is running in.
     */
    private volatile BCBeaconMode beaconMode;
    private final Object mBeaconModeLock = new Object();

    /**
     * Gets the current mode that the beacon is running in.
     *
     * @return the current beacon mode
     */
	public BCBeaconMode getBeaconMode() {
        synchronized (mBeaconModeLock) {
            return beaconMode;
        }
    }

    /**
     * Sets the current mode that the beacon is running in.
     *
     * @param value new beacon mode
     */
	public void setBeaconMode(BCBeaconMode value) {
        synchronized (mBeaconModeLock) {
            beaconMode = value;
        }
    }

    /**
     * The battery status of the beacon.
     */
    private volatile BCBatteryStatus batteryStatus;
    private final Object mBatteryStatusLock = new Object();

    /**
     * Gets the battery status at the time of last update.
     *
     * @return the batteryStatus
     */
	public BCBatteryStatus getBatteryStatus() {
        synchronized (mBatteryStatusLock) {
            return batteryStatus;
        }
    }

    /**
     * Sets the battery status at the time of last update.
     *
     * @param value new batteryStatus
     */
	public void setBatteryStatus(BCBatteryStatus value) {
        synchronized (mBatteryStatusLock) {
            batteryStatus = value;
        }
    }

    /**
     * The currently set map and point for the beacon.
     */
    private volatile BCMapPoint mapPoint;
    private final Object mMapPointLock = new Object();

    /**
     * Gets the currently set map and point for the beacon.
     *
     * @return the last detected map point
     */
	public BCMapPoint getMapPoint() {
        synchronized (mMapPointLock) {
            return mapPoint;
        }
    }

    /**
     * Sets the currently set map and point for the beacon.
     *
     * @param value new map point
     */
	public void setMapPoint(BCMapPoint value) {
        synchronized (mMapPointLock) {
            mapPoint = value;
        }
    }

    /**
     * The time at which the beacon was last ranged.
     */
    private volatile Date lastRangedAt;
    private final Object mLastRangedAtLock = new Object();

    /**
     * Gets the last time beacon was ranged.
     *
     * @return the lastRangedAt date
     */
	public Date getLastRangedAt() {
        synchronized (mLastRangedAtLock) {
            return lastRangedAt;
        }
    }

    /**
     * Sets the last time beacon was ranged.
     *
     * @param value new lastRangedAt value
     */
	public void setLastRangedAt(Date value) {
        synchronized (mLastRangedAtLock) {
            lastRangedAt = value;
        }
    }

    /**
     * The time at which the beacon was first ranged.
     */
    private volatile Date firstRangedAt;
    private final Object mFirstRangedAtLock = new Object();

    /**
     * Gets the first time beacon was ranged.
     *
     * @return the firstRangedAt date
     */
	public Date getFirstRangedAt() {
        synchronized (mFirstRangedAtLock) {
            return firstRangedAt;
        }
    }

    /**
     * Sets the first time beacon was ranged.
     *
     * @param value new firstRangedAt value
     */
	public void setFirstRangedAt(Date value) {
        synchronized (mFirstRangedAtLock) {
            firstRangedAt = value;
        }
    }

    /**
     * The last time that this beacon has been cached.
     */
    private volatile Date cachedAt;
    private final Object mCachedAtLock = new Object();

    /**
     * Gets the cache timestamp for the last time the beacon was cached.
     *
     * @return the cachedAt for the last time the beacon was cached
     */
	public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }

    /**
     * Sets the cache timestamp for the last time the beacon was cached.
     *
     * @param value new cachedAt value
     */
	public void setCachedAt(Date value) {
        synchronized (mCachedAtLock) {
            cachedAt = value;
        }
    }

    /**
     * The last time this object was synced with the cloud
     */
    private volatile Date syncedAt;
    private final Object mSyncedAtLock = new Object();

    /**
     * Gets last time this object was synced with the cloud
     *
     * @return the syncedAt date
     */
	public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    /**
     * Sets the last time this object was synced with the cloud
     *
     * @param value new syncedAt value
     */
	public void setSyncedAt(Date value) {
        synchronized (mSyncedAtLock) {
            syncedAt = value;
        }
    }

    /**
     * The most recently estimated distance between the beacon and the device
     */
    private volatile Double accuracy;
    private final Object mAccuracyLock = new Object();

    /**
     * Gets the most recently estimated distance between the beacon and the device
     *
     * @return the distance in meters
     */
	public Double getAccuracy() {
        synchronized (mAccuracyLock) {
            return accuracy;
        }
    }

    /**
     * Sets the most recently estimated distance between the beacon and the device
     *
     * @param value new accuracy value
     */
	public void setAccuracy(Double value) {
        synchronized (mAccuracyLock) {
            accuracy = value;
        }
    }

    /**
     * The most recently estimated RSSI between the beacon and the device
     */
    private volatile Integer rssi;
    private final Object mRSSILock = new Object();

    /**
     * Gets the most recently estimated RSSI between the beacon and the device
     *
     * @return the rssi value
     */
	public Integer getRSSI() {
        synchronized (mRSSILock) {
            return rssi;
        }
    }

    /**
     * Sets the most recently estimated RSSI between the beacon and the device
     *
     * @param value new rssi value
     */
	public void setRSSI(Integer value) {
        synchronized (mRSSILock) {
            this.rssi = value;
        }
    }

    /**
     * The most recent estimated proximity status between the beacon.
     */
    private volatile BCProximity proximity;
    private final Object mProximityLock = new Object();

    /**
     * Gets the most recent estimated proximity status between the beacon.
     *
     * @return the most recent estimated proximity status between the beacon.
     */
	public BCProximity getProximity() {
        synchronized (mProximityLock) {
            return proximity;
        }
    }

    /**
     * Sets the most recent estimated proximity status between the beacon.
     *
     * @param value new proximity value
     */
	public void setProximity(BCProximity value) {
        synchronized (mProximityLock) {
            proximity = value;
        }
    }

	/**
	 * The constructor
     */
	public BCBeacon() {
        mAdData = new HashMap<String, Map<String, String>>();
		syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
		verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
		// -1 is the starting value before any distance estimate has been set.
		accuracy = -1d;
        reassembledBlockData = new ArrayList<>();
	}

    /**
     * Makes a copy of this object.
     *
     * @return a copy of this object.
     */
	public BCBeacon copy() {
		BCBeacon copiedBeacon = new BCBeacon();

		copiedBeacon.setBeaconID(getBeaconID());
		copiedBeacon.setName(getName());
		copiedBeacon.setMessage(getMessage());
		copiedBeacon.setTeamID(getTeamID());
		copiedBeacon.setSiteID(getSiteID());
		copiedBeacon.setSiteName(getSiteName());
		copiedBeacon.setBluetoothAddress(getBluetoothAddress());
		copiedBeacon.setMeasuredPowerAt1Meter(getMeasuredPowerAt1Meter());
		copiedBeacon.setFirmwareVersion(getFirmwareVersion());
		copiedBeacon.setLatestFirmwareVersion(getLatestFirmwareVersion());
		copiedBeacon.setModelNumber(getModelNumber());
		copiedBeacon.setSerialNumber(getSerialNumber());
		copiedBeacon.setUpgradableOTA(getUpgradableOTA());
		copiedBeacon.setPrivacyDuration(getPrivacyDuration());
		copiedBeacon.setVersion(getVersion());
		copiedBeacon.setPendingVersion(getPendingVersion());
		copiedBeacon.setCreatedAt(getCreatedAt());
		copiedBeacon.setModifiedAt(getModifiedAt());
		copiedBeacon.setBeaconRegion(getBeaconRegion());
		copiedBeacon.setBeaconMode(getBeaconMode());
		copiedBeacon.setBatteryStatus(getBatteryStatus());
		copiedBeacon.setBeaconLoudness(getBeaconLoudness());
		copiedBeacon.setTargetSpeed(getTargetSpeed());
		copiedBeacon.setMapPoint(getMapPoint());

		// Categories and custom values are only cloned when present; a null array leaves the
		// copy's field at its default. clone() on an array creates a new array but keeps the same
		// element objects.
		if (getCategories() != null)
			copiedBeacon.setCategories(getCategories().clone());
		if (getCustomValues() != null)
			copiedBeacon.setCustomValues(getCustomValues().clone());

		copiedBeacon.setPeripheralIdentifier(getPeripheralIdentifier());

		copiedBeacon.setFirstDiscoveredAt(getFirstDiscoveredAt());
		copiedBeacon.setLastDiscoveredAt(getLastDiscoveredAt());
		// Ad data goes through copyAdData rather than a setter, so the copy does not receive this
		// beacon's map object itself.
		copiedBeacon.copyAdData(getAdData());

        copiedBeacon.setReassembledBlockData(getReassembledBlockData());
		copiedBeacon.setProximityUUIDString(getProximityUUIDString());
		copiedBeacon.setMajor(getMajor());
		copiedBeacon.setMinor(getMinor());

		copiedBeacon.setLastRangedAt(getLastRangedAt());
        copiedBeacon.setFirstRangedAt(getFirstRangedAt());
        copiedBeacon.setCachedAt(getCachedAt());
        copiedBeacon.setSyncedAt(getSyncedAt());
		copiedBeacon.setSyncStatus(getSyncStatus());

		copiedBeacon.setAccuracy(getAccuracy());
		copiedBeacon.setRSSI(getRSSI());
		copiedBeacon.setProximity(getProximity());

		copiedBeacon.setVerifiedAt(getVerifiedAt());
		copiedBeacon.setVerificationStatus(getVerificationStatus());

		return copiedBeacon;
	}

    /**
     * Copies the values from another beacon
     *
     * @param otherBeacon another beacon to get the property values from
     */
	public void copyApiPropertiesFromBeacon(BCBeacon otherBeacon) {
		// The ID has to be set before the check below, because the check reads this beacon's ID
		// after the assignment.
		setBeaconID(otherBeacon.getBeaconID());

		// A beacon with an ID counts as synced now
        if (!Strings.isBlank(getBeaconID())) {
            setSyncedAt(new Date());
            setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        }

		setName(otherBeacon.getName());
		setMessage(otherBeacon.getMessage());
		setSiteID(otherBeacon.getSiteID());
        setTeamID(otherBeacon.getTeamID());
		setSiteName(otherBeacon.getSiteName());
		setCreatedAt(otherBeacon.getCreatedAt());
		setModifiedAt(otherBeacon.getModifiedAt());
		setBatteryStatus(otherBeacon.getBatteryStatus());
		setBeaconLoudness(otherBeacon.getBeaconLoudness());
		setTargetSpeed(otherBeacon.getTargetSpeed());
		setBeaconMode(otherBeacon.getBeaconMode());
		setBeaconRegion(otherBeacon.getBeaconRegion());
		// The arrays are assigned as returned by the other beacon and are not cloned, unlike in
		// copy().
		setCategories(otherBeacon.getCategories());
		setCustomValues(otherBeacon.getCustomValues());
		setMapPoint(otherBeacon.getMapPoint());
		setBluetoothAddress(otherBeacon.getBluetoothAddress());
		setVersion(otherBeacon.getVersion());
		setPendingVersion(otherBeacon.getPendingVersion());
		setMeasuredPowerAt1Meter(otherBeacon.getMeasuredPowerAt1Meter());
		setFirmwareVersion(otherBeacon.getFirmwareVersion());
		setLatestFirmwareVersion(otherBeacon.getLatestFirmwareVersion());
		setModelNumber(otherBeacon.getModelNumber());
		setSerialNumber(otherBeacon.getSerialNumber());
		setUpgradableOTA(otherBeacon.getUpgradableOTA());
		setPrivacyDuration(otherBeacon.getPrivacyDuration());
		setProximityUUIDString(otherBeacon.getProximityUUIDString());
		setMajor(otherBeacon.getMajor());
		setMinor(otherBeacon.getMinor());
	}

    /**
     * Gets the proximity enum from string
     *
     * @param value the value to extract the proximity from
     * @return the proximity enum value
     */
	public static BCProximity getProximityFromString(String value)
	{
		if (value.equals("BC_PROXIMITY_IMMEDIATE")) {
			return BCProximity.BC_PROXIMITY_IMMEDIATE;
		} else if (value.equals("BC_PROXIMITY_NEAR")){
			return BCProximity.BC_PROXIMITY_NEAR;
		} else if (value.equals("BC_PROXIMITY_FAR")){
			return BCProximity.BC_PROXIMITY_FAR;
		}
		return BCProximity.BC_PROXIMITY_UNKNOWN;
	}

    /**
     * Has the beacon been updated on the cloud?
     *
     * @return true if synced, false otherwise
     */
	public boolean isSynced()
	{
		return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
	}

    /**
     * Gets the iBeacon key built from proximity UUID, major and minor.
     *
     * @return String
     */
    public String getIBeaconKey() {
        return BCBeaconAdTypeResolver.buildKey(proximityUUID, major, minor);
    }

    /**
     * Tests to see if the given object is equal to this one.
     * In BCBeacon, equality means having a same ID
     *
     * @param obj the object to test for equality
     * @return true if they are equal; otherwise false.
     */
	@Override
	public boolean equals(Object obj) {
		// Same instance is always equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to a plain BCBeacon.
		if (getClass() != obj.getClass())
			return false;
		BCBeacon other = (BCBeacon) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

    /**
     * Generates a hash code value for this object.
     *
     * @return the hash code value.
     */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For a null id the result is 31 * 1 + 0 = 31; otherwise it is 31 + id.hashCode(), with
		// int overflow wrapping.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}


	//--------------------------------------------------------------------------------
	// Parcelable methods & Data
	//--------------------------------------------------------------------------------

	private BCBeacon(Parcel in) {
		// Fields are assigned directly here, not through setters, so the locks are not taken while
		// the object is being built.
		id = in.readString();
		name = in.readString();
        message = in.readString();
		teamID = in.readString();
		siteID = in.readString();
		siteName = in.readString();
		bluetoothAddress = in.readString();
		// The address is upper-cased on every unparcel, so a received beacon may differ in case
		// from the sender's copy.
		setBluetoothAddressUpperCase();
		// readValue is used for boxed fields so that a written null comes back as null rather than
		// as 0.
		measuredPowerAt1Meter = (Integer)in.readValue(Integer.class.getClassLoader());
		firmwareVersion = in.readString();
		latestFirmwareVersion = in.readString();
		modelNumber = in.readString();
		serialNumber = in.readString();
		// The boolean travels as an int: 1 means true, anything else reads as false.
		upgradableOTA = in.readInt() == 1;
		privacyDuration = (Integer)in.readValue(Integer.class.getClassLoader());
		lastKnownBatteryLevel = (Integer)in.readValue(Integer.class.getClassLoader());
		version = in.readString();
		pendingVersion = in.readString();
		// Dates travel as epoch milliseconds in a nullable Long; a null value leaves the field
		// null.
		Long createdAtValue = (Long)in.readValue(Long.class.getClassLoader());
		if (createdAtValue != null) {
			createdAt = new Date(createdAtValue);
		}
		Long modifiedAtValue = (Long)in.readValue(Long.class.getClassLoader());
		if (modifiedAtValue != null) {
			modifiedAt = new Date(modifiedAtValue);
		}
		beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
		beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
		batteryStatus = in.readParcelable(BCBatteryStatus.class.getClassLoader());
		beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
		targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
		mapPoint = in.readParcelable(BCMapPoint.class.getClassLoader());
		// Typed arrays are rebuilt through each element type's CREATOR, matching writeTypedArray
		// on the write side.
		categories = in.createTypedArray(BCCategory.CREATOR);
		customValues = in.createTypedArray(BCCustomValue.CREATOR);
		peripheralIdentifier = in.readString();
		final Long firstDiscoveredAtValue = (Long)in.readValue(Long.class.getClassLoader());
		if (firstDiscoveredAtValue != null) {
			firstDiscoveredAt = new Date(firstDiscoveredAtValue);
		}

		Long lastDiscoveredAtValue = (Long)in.readValue(Long.class.getClassLoader());
		if (lastDiscoveredAtValue != null) {
			lastDiscoveredAt = new Date(lastDiscoveredAtValue);
		}

		// One ad data key is read, followed by a Bundle of string values that becomes the single
		// inner map under that key.
		String adDataKey = in.readString();
		Map<String, String> hashMap = new HashMap<String, String>();

		mAdData = new HashMap<String, Map<String, String>>();

		// A Bundle is read here unconditionally, so the parcel must always contain one at this
		// position.
		Bundle bundle = in.readBundle();
		Iterator<String> iter = bundle.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			hashMap.put(key, bundle.getString(key));
		}

		if (adDataKey != null || !hashMap.isEmpty()) {
			mAdData.put(adDataKey, hashMap);
		}

	    proximityUUID = in.readString();
		major = (Integer)in.readValue(Integer.class.getClassLoader());
		minor = (Integer)in.readValue(Integer.class.getClassLoader());

        Long lastRangedAtValue = (Long)in.readValue(Long.class.getClassLoader());
        if (lastRangedAtValue != null) {
            lastRangedAt = new Date(lastRangedAtValue);
        }

        Long firstRangedAtValue = (Long)in.readValue(Long.class.getClassLoader());
        if (firstRangedAtValue != null) {
            firstRangedAt = new Date(firstRangedAtValue);
        }

        Long cachedAtValue = (Long)in.readValue(Long.class.getClassLoader());
        if (cachedAtValue != null) {
            cachedAt = new Date(cachedAtValue);
        }

        Long syncedAtValue = (Long)in.readValue(Long.class.getClassLoader());
        if (syncedAtValue != null) {
            syncedAt = new Date(syncedAtValue);
        }

        // Enum fields travel through Java serialization and come back as the same constant, or as
        // null if null was written.
        syncStatus = (BCSyncStatus)in.readSerializable();
		accuracy = (Double)in.readValue(Double.class.getClassLoader());
		rssi = (Integer)in.readValue(Integer.class.getClassLoader());
		proximity = (BCProximity)in.readSerializable();
		
		Long verifiedAtValue = (Long)in.readValue(Long.class.getClassLoader());
		if (verifiedAtValue != null) {
			verifiedAt = new Date(verifiedAtValue);
		}

        verificationStatus = (BCVerificationStatus)in.readSerializable();
	}

	/**
	 * No file descriptors are written, so there are no special content flags to report.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Every write here has a matching read, in the same order, in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(message);
		dest.writeString(teamID);
		dest.writeString(siteID);
		dest.writeString(siteName);
		// Written in whatever case it is currently stored; the reader upper-cases it.
		dest.writeString(bluetoothAddress);
        dest.writeValue(measuredPowerAt1Meter);
		dest.writeString(firmwareVersion);
		dest.writeString(latestFirmwareVersion);
		dest.writeString(modelNumber);
		dest.writeString(serialNumber);
		// Stored as 1 or 0, because this code writes the flag as an int.
		dest.writeInt(upgradableOTA ? 1 : 0);
		dest.writeValue(privacyDuration);
		dest.writeValue(lastKnownBatteryLevel);
		dest.writeString(version);
		dest.writeString(pendingVersion);
		// A Date is reduced to getTime() milliseconds; null is written as a null value so the
		// reader can tell it apart from a real time.
		dest.writeValue(createdAt == null ? null : createdAt.getTime());
		dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
		dest.writeParcelable(beaconRegion, flags);
		dest.writeParcelable(beaconMode, flags);
		dest.writeParcelable(batteryStatus, flags);
		dest.writeParcelable(beaconLoudness, flags);
		dest.writeParcelable(targetSpeed, flags);
		dest.writeParcelable(mapPoint, flags);
		dest.writeTypedArray(categories, flags);
		dest.writeTypedArray(customValues, flags);
		dest.writeString(peripheralIdentifier);
		dest.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
		dest.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());

		BCLog.Log.d(TAG, "there are " + mAdData.keySet().size() +" entries in _adData of this Beacon.");

		// Only the first ad data entry is written; with no entries a null key and an empty Bundle are written
		Iterator<String> iterator = mAdData.keySet().iterator();
		if (!iterator.hasNext()) {
			dest.writeString(null);
			dest.writeBundle(new Bundle());
		}
		while (iterator.hasNext()) {
			String key = iterator.next();
			dest.writeString(key);
			Map<String, String> map = mAdData.get(key);
			// When the chosen entry's map is null, the key is followed by an empty Bundle.
			Bundle bundle = new Bundle();
			if (map != null) {
				Iterator<String> mapIter = map.keySet().iterator();
				while (mapIter.hasNext()) {
					// Reuses key for the inner map's keys; safe only because the outer loop breaks
					// right after this entry.
					key = mapIter.next();
					bundle.putString(key, map.get(key));
				}
			}
			dest.writeBundle(bundle);
			break;
		}

		dest.writeString(proximityUUID);
		dest.writeValue(major);
		dest.writeValue(minor);

        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeValue(syncedAt == null ? null : syncedAt.getTime());

        // Enums are written with writeSerializable to pair with readSerializable in the
        // constructor.
        dest.writeSerializable(syncStatus);
		dest.writeValue(accuracy);
		dest.writeValue(rssi);
		dest.writeSerializable(proximity);
		dest.writeValue(verifiedAt == null ? null : verifiedAt.getTime());
		dest.writeSerializable(verificationStatus);
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<BCBeacon> CREATOR = new Parcelable.Creator<BCBeacon>() {
		public BCBeacon createFromParcel(Parcel in) {
			return new BCBeacon(in);
		}

		// Returns an array of nulls sized for the framework to fill.
		public BCBeacon[] newArray(int size) {
			return new BCBeacon[size];
		}
	};

    /**
     * Helper method to request beacon status. The work is handled by the beacon manager.
     *
     * @param endpoint the endpoint
     * @param reqDatas the data to request
     * @param callback the callback
     */
	public void requestDataArrayFromBeaconEndpoint(BCBeaconEndpoint endpoint,
												   List<ByteBuffer> reqDatas,
												   BCBeaconCommandCallback callback) {
		ServiceLocator.getInstance().getBeaconManager().requestDataArray(this, reqDatas, callback);
	}

    /**
     * Updates the current beacon setting
     *
     * @param otherBeacon another beacon to get the settings from
     * @param callback operation callback
     */
	private void updateSettingsInBeacon(BCBeacon otherBeacon, BCBeaconCommandCallback callback) {
		// The settings source is the other beacon, not this one.
		ServiceLocator.getInstance().getBeaconManager().updateSettings(otherBeacon, callback);
	}

    /**
     * Cancels the currently running beacon command
     */
	private void cancelRunningBeaconCommand() {
		ServiceLocator.getInstance().getBeaconManager().cancelRunningCommand();
	}

    /**
     * Gets a cached beacon
     *
     * @param beacon the beacon to compare
     * @return the cached beacon if available
     */
	private BCBeacon getCachedBeaconForBeacon(BCBeacon beacon) {
		return ServiceLocator.getInstance().getBeaconManager().getCachedBeacon(beacon);
	}

}
