/*
 * Keeps one beacon's state, built from its advertisements, and decides whether the beacon needs a
 * settings update or a firmware upgrade. Parsed ads arrive through setAdData as string maps keyed
 * by ad type, and each is stored as a copy. Before a block data ad is stored, its fragments are
 * stitched into complete payloads. Once stored, ValteNor ads drive the verification state machine
 * in updatedToAdData. The ValteNor getters and every firmware-version check read the stored
 * ValteNor iBeacon map, or the secure map when there is none, so the availability statuses and
 * shouldUpdate depend on such an ad having been stored. All but opcode control also need the
 * beacon to be discovered and synced.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BCBeaconUpdates extends BCBeaconApi
{
    private static final String TAG = "BCBeaconUpdates";

    /**
     * Outer keys of mAdData: each names an ad format and maps to that format's parsed field map.
     * Only the ValteNor iBeacon and secure maps feed the ValteNor getters, the three ValteNor keys
     * drive verification, and a block data ad is also reassembled before it is stored.
     */
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY = "BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";

    /**
     * Inner keys of a ValteNor ad field map. Every value is stored as a string and parsed on read,
     * so getIntegerFromValteNorAdDataForKey throws NumberFormatException for a non-numeric value.
     */
    public static final String BC_VALTENOR_AD_DATA_VERSION_KEY = "BC_VALTENOR_AD_DATA_VERSION_KEY";
    public static final String BC_VALTENOR_AD_DATA_BEACON_MODE_ID_KEY = "BC_VALTENOR_AD_DATA_BEACON_MODE_ID_KEY";
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
    public static final String BC_VALTENOR_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_VALTENOR_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_VALTENOR_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_VALTENOR_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_VALTENOR_AD_DATA_MAJOR_KEY = "BC_VALTENOR_AD_DATA_MAJOR_KEY";
    public static final String BC_VALTENOR_AD_DATA_MINOR_KEY = "BC_VALTENOR_AD_DATA_MINOR_KEY";
    public static final String BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY = "BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_VALTENOR_AD_DATA_MODEL_NUMBER_KEY = "BC_VALTENOR_AD_DATA_MODEL_NUMBER_KEY";
    public static final String BC_VALTENOR_AD_DATA_BATTERY_LEVEL_KEY = "BC_VALTENOR_AD_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_VALTENOR_AD_DATA_TX_POWER_LEVEL_KEY = "BC_VALTENOR_AD_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_VALTENOR_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_VALTENOR_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_VALTENOR_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_VALTENOR_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_VALTENOR_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_VALTENOR_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_VALTENOR_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_VALTENOR_AD_DATA_SEQUENCE_NUMBER_KEY";
    /**
     * Keys of a block data ad's field map. The identifier, type, encoding and data keys are reused
     * in each reassembled entry, which adds the timestamp key; index and count apply only to
     * single fragments.
     */
    public static final String BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY = "BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_TYPE_KEY = "BC_VALTENOR_BLOCK_DATA_TYPE_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_INDEX_KEY = "BC_VALTENOR_BLOCK_DATA_INDEX_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_COUNT_KEY = "BC_VALTENOR_BLOCK_DATA_COUNT_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_ENCODING_KEY = "BC_VALTENOR_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_LENGTH_KEY = "BC_VALTENOR_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_KEY = "BC_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_VALTENOR_BLOCK_DATA_TIMESTAMP_KEY = "BC_VALTENOR_BLOCK_DATA_TIMESTAMP_KEY";
    /**
     * Key in the partial block map whose value is the index-to-fragment map rather than a string,
     * which is why partialBlockData holds Object values.
     */
    public static final String BC_VALTENOR_INDEXED_BLOCK_DATA_KEY = "BC_VALTENOR_INDEXED_BLOCK_DATA_KEY";

    /**
     * Field keys of the BC_AD_DATA_TYPE_APPLE_IBEACON_KEY map; only the measured power key is read
     * in this class.
     */
    public static final String BC_APPLE_IBEACON_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_APPLE_IBEACON_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_APPLE_IBEACON_AD_DATA_MAJOR_KEY = "BC_APPLE_IBEACON_AD_DATA_MAJOR_KEY";
    public static final String BC_APPLE_IBEACON_AD_DATA_MINOR_KEY = "BC_APPLE_IBEACON_AD_DATA_MINOR_KEY";
    public static final String BC_APPLE_IBEACON_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_APPLE_IBEACON_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";


    // constraints
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 61*1000;
    /**
     * Largest accepted sequence number step, as a fraction of 0x7FFF (32767): 0.001 × 32767 ≈
     * 32.77, so a forward jump of up to 32 passes. The 61-second limit above caps how long a
     * secure ad may repeat one sequence number.
     */
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.001F;

    // firmware versions
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    /**
     * Version strings passed to Strings.compareVersions against the advertised firmware version;
     * the checks in this class only use at-least comparisons with them.
     */
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
    public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
    public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";

    // availability statuses
    private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
    private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;
    private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
    private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;

    /**
     * The type of advertisement for the beacon.
     */
    public enum BCBeaconAdType {
        /**
         * The numbers are the enum's own values, and advertised type fields are turned into a
         * constant by BCBeaconAdTypeResolver. Verification acts on the IBEACON_2, IBEACON_3,
         * IBEACON_4, SECURE_1 and SECURE_2 types, while SPHYNX_1, the DATA types and UNKNOWN leave
         * the status unchanged.
         */
        BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
        BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
        BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
        BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
        BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
        BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
        BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
        BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
        BC_BEACON_AD_TYPE_DATA_2("Data 2", 8);

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCBeaconAdType(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    /**
     * Set by updatedToAdData. NOT_VERIFIED moves to one of the two verified states on the first
     * suitable ad, and any state can fall to DETECTED_ATTACK. DETECTED_ATTACK stays until
     * needsToRediscoverPeripheral or setVerificationStatus resets it.
     */
    public enum BCVerificationStatus {
        BC_VERIFICATION_STATUS_NOT_VERIFIED("Not verified", 0),
        BC_VERIFICATION_STATUS_DETECTED_ATTACK("Detected attack", 1),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD("Verified via valtenor iBeacon ad", 2),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD("Verified via valtenor secure ad", 3);

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCVerificationStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    /**
     * Only SYNCED is tested in this class; every other value, or null, makes the version, firmware
     * and Sphynx availability checks return NOT_DETERMINED.
     */
    public enum BCSyncStatus {
        BC_SYNC_STATUS_NOT_SYNCED("Not synced", 0),
        BC_SYNC_STATUS_WILL_NOT_SYNC("Will not synced", 1),
        BC_SYNC_STATUS_SYNCED("Synced", 2),
        BC_SYNC_STATUS_RESTORED("Restored", 3);

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCSyncStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    /**
     * NOT_DETERMINED means the discovery or sync precondition is unmet; NOT_AVAILABLE means it is
     * met but the advertised firmware, or for upgrades the OTA flag, fails the gate.
     */
    public enum BCAvailabilityStatus {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCAvailabilityStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    /**
     * The type of the block data.
     */
    public enum BCBlockDataType {
        /**
         * A custom block data type.
         */
        BC_BLOCK_DATA_TYPE_CUSTOM(0),
        /**
         * A block data type that indicates the data included is the beacon's temperature in
         * Celsius units.
         */
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);

        /**
         * Compared with the integer parsed from a reassembled entry's type string, so an entry
         * typed "15" matches BC_BLOCK_DATA_TEMP_IN_CELCIUS.
         */
        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCBlockDataType(int value) {
            mValue = value;
        }

    }

    /**
     * The type of encoding that should be used.
     */
    public enum BCBlockDataEncoding {
        /**
         * No encoding type.
         */
        BC_BLOCK_DATA_ENCODING_NONE(0),
        /**
         * UTF8 encoding type.
         */
        BC_BLOCK_DATA_ENCODING_UTF8(1),
        /**
         * JSON encoding type.
         */
        BC_BLOCK_DATA_ENCODING_JSON(2);

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCBlockDataEncoding(int value) {
            mValue = value;
        }

    }

    public enum BCBeaconEndpoint {
        BC_BEACON_ENDPOINT_USB_HOST(0);

        private int mValue;

        public int getValue() {
            return mValue;
        }

        private BCBeaconEndpoint(int value) {
            mValue = value;
        }

    }


    // proximity UUID string
    private final Object mProximityUUIDStringLock = new Object();

    /**
     * Every property below follows the same pattern: a volatile field, a dedicated lock object,
     * and a getter and setter that synchronize on it. The locks are separate, so reading several
     * properties is not atomic as a group, and some methods write the fields directly without
     * taking the lock.
     */
    public String getProximityUUIDString() {
        synchronized (mProximityUUIDStringLock) {
            return proximityUUID;
        }
    }

    public void setProximityUUIDString(String value) {
        synchronized (mProximityUUIDStringLock) {
            proximityUUID = value;
        }
    }

    protected volatile String proximityUUID;

    // major
    private final Object mMajorLock = new Object();

    public Integer getMajor() {
        synchronized (mMajorLock) {
            return major;
        }
    }

    public void setMajor(Integer value) {
        synchronized (mMajorLock) {
            major = value;
        }
    }

    protected volatile Integer major;

    // minor
    private final Object mMinorLock = new Object();
    public Integer getMinor() {
        synchronized (mMinorLock) {
            return minor;
        }
    }

    public void setMinor(Integer value) {
        synchronized (mMinorLock) {
            minor = value;
        }
    }

    protected volatile Integer minor;

    // beacon loudness level
    private final Object mBeaconLoudnessLock = new Object();

    public BCBeaconLoudness getBeaconLoudness() {
        synchronized (mBeaconLoudnessLock) {
            return beaconLoudness;
        }
    }

    public void setBeaconLoudness(BCBeaconLoudness value) {
        synchronized (mBeaconLoudnessLock) {
            beaconLoudness = value;
        }
    }

    protected volatile BCBeaconLoudness beaconLoudness;

    // target speed
    private final Object mTargetSpeedLock = new Object();

    public BCTargetSpeed getTargetSpeed() {
        synchronized (mTargetSpeedLock) {
            return targetSpeed;
        }
    }

    public void setTargetSpeed(BCTargetSpeed value) {
        synchronized (mTargetSpeedLock) {
            targetSpeed = value;
        }
    }

    protected volatile BCTargetSpeed targetSpeed;

    // model number
    private final Object mModelNumberLock = new Object();

    public String getModelNumber() {
        synchronized (mModelNumberLock) {
            return modelNumber;
        }
    }

    public void setModelNumber(String value) {
        synchronized (mModelNumberLock) {
            modelNumber = value;
        }
    }

    protected volatile String modelNumber;

    // latest firmware version
    private final Object mLatestFirmwareVersionLock = new Object();

    public String getLatestFirmwareVersion() {
        synchronized (mLatestFirmwareVersionLock) {
            return latestFirmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String value) {
        synchronized (mLatestFirmwareVersionLock) {
            latestFirmwareVersion = value;
        }
    }

    protected volatile String latestFirmwareVersion;

    // firmware version
    private final Object mFirmwareVersionLock = new Object();

    public String getFirmwareVersion() {
        synchronized (mFirmwareVersionLock) {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String value) {
        synchronized (mFirmwareVersionLock) {
            firmwareVersion = value;
        }
    }

    protected volatile String firmwareVersion;

    // version
    private final Object mVersionLock = new Object();

    public String getVersion() {
        synchronized (mVersionLock) {
            return version;
        }
    }

    public void setVersion(String value) {
        synchronized (mVersionLock) {
            version = value;
        }
    }

    protected volatile String version;

    // peripheral identifier
    private final Object mPeripheralIdentifierLock = new Object();

    public String getPeripheralIdentifier() {
        synchronized (mPeripheralIdentifierLock) {
            return peripheralIdentifier;
        }
    }

    public void setPeripheralIdentifier(String value) {
        synchronized (mPeripheralIdentifierLock) {
            peripheralIdentifier = value;
        }
    }

    protected volatile String peripheralIdentifier;

    // sync status
    private final Object mSyncStatusLock = new Object();

    public BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCSyncStatus value) {
        synchronized (mSyncStatusLock) {
            syncStatus = value;
        }
    }

    protected volatile BCSyncStatus syncStatus;

    // firmware upgradable OTA
    private final Object mUpgradableOTALock = new Object();

    public boolean getUpgradableOTA() {
        synchronized (mUpgradableOTALock) {
            return upgradableOTA;
        }
    }

    public void setUpgradableOTA(boolean value) {
        synchronized (mUpgradableOTALock) {
            upgradableOTA = value;
        }
    }

    protected volatile boolean upgradableOTA;

    // privacy duration
    private final Object mPrivacyDurationLock = new Object();

    public Integer getPrivacyDuration() {
        synchronized (mPrivacyDurationLock) {
            return privacyDuration;
        }
    }

    public void setPrivacyDuration(Integer value) {
        synchronized (mPrivacyDurationLock) {
            privacyDuration = value;
        }
    }

    protected volatile Integer privacyDuration;

    // last known battery level
    private final Object mLastKnownBatteryLevelLock = new Object();

    public Integer getLastKnownBatteryLevel() {
        synchronized (mLastKnownBatteryLevelLock) {
            return lastKnownBatteryLevel;
        }
    }

    public void setLastKnownBatteryLevel(Integer value) {
        synchronized (mLastKnownBatteryLevelLock) {
            lastKnownBatteryLevel = value;
        }
    }

    protected volatile Integer lastKnownBatteryLevel;

    // first discovered at
    private final Object mFirstDiscoveredAtLock = new Object();

    public Date getFirstDiscoveredAt() {
        synchronized (mFirstDiscoveredAtLock) {
            return firstDiscoveredAt;
        }
    }

    public void setFirstDiscoveredAt(Date value) {
        synchronized (mFirstDiscoveredAtLock) {
            firstDiscoveredAt = value;
        }
    }

    protected volatile Date firstDiscoveredAt;

    // last discovered at
    private final Object mLastDiscoveredAtLock = new Object();

    public Date getLastDiscoveredAt() {
        synchronized (mLastDiscoveredAtLock) {
            return lastDiscoveredAt;
        }
    }

    public void setLastDiscoveredAt(Date value) {
        synchronized (mLastDiscoveredAtLock) {
            lastDiscoveredAt = value;
        }
    }

    protected volatile Date lastDiscoveredAt;

    // verified at
    private final Object mVerifiedAtLock = new Object();

    public Date getVerifiedAt() {
        synchronized (mVerifiedAtLock) {
            return verifiedAt;
        }
    }

    public void setVerifiedAt(Date value) {
        synchronized (mVerifiedAtLock) {
            verifiedAt = value;
        }
    }

    protected volatile Date verifiedAt;

    // verification status
    private final Object mVerificationStatusLock = new Object();

    public BCVerificationStatus getVerificationStatus() {
        synchronized (mVerificationStatusLock) {
            return verificationStatus;
        }
    }

    public void setVerificationStatus(BCVerificationStatus value) {
        synchronized (mVerificationStatusLock) {
            verificationStatus = value;
        }
    }

    protected volatile BCVerificationStatus verificationStatus;

    // pending version
    private final Object mPendingVersionLock = new Object();

    public String getPendingVersion() {
        synchronized (mPendingVersionLock) {
            return pendingVersion;
        }
    }

    public void setPendingVersion(String value) {
        synchronized (mPendingVersionLock) {
            pendingVersion = value;
        }
    }

    protected volatile String pendingVersion;

    // sequence number changed at
    private final Object mSequenceNumberChangedAtLock = new Object();

    public Date getSequenceNumberChangedAt() {
        synchronized (mSequenceNumberChangedAtLock) {
            return sequenceNumberChangedAt;
        }
    }

    public void setSequenceNumberChangedAt(Date value) {
        synchronized (mSequenceNumberChangedAtLock) {
            sequenceNumberChangedAt = value;
        }
    }

    protected volatile Date sequenceNumberChangedAt;

    // ad data of various types
    private final Object mAdDataLock = new Object();

    /**
     * Returns the stored map itself, not a copy, so a caller sees later ads, and any change it
     * makes goes straight into the beacon's state without taking the lock.
     */
    public Map<String, Map<String, String>> getAdData() {
        synchronized (mAdDataLock) {
            return mAdData;
        }
    }

    /**
     * Ad type key to that type's field map. Each inner map is a copy made in setAdData or
     * copyAdData, so later changes to the caller's map do not reach it.
     */
    protected volatile Map<String, Map<String, String>> mAdData;

    // block data
    private final Object mReassembledBlockDataLock = new Object();

    /**
     * Returns the live list to which completed blocks are appended, or null until the first block
     * completes.
     */
    public List<Map<String, String>> getReassembledBlockData() {
        synchronized (mReassembledBlockDataLock) {
            return reassembledBlockData;
        }
    }

    public void setReassembledBlockData(List<Map<String, String>> value) {
        synchronized (mReassembledBlockDataLock) {
            reassembledBlockData = value;
        }
    }

    /**
     * Completed blocks, oldest first; each entry holds the joined data, identifier, type, encoding
     * and a millisecond timestamp, all as strings.
     */
    protected volatile List<Map<String, String>> reassembledBlockData;

    private final Object mPartialBlockDataLock = new Object();

    public Map<String, Object> getPartialBlockData() {
        synchronized (mPartialBlockDataLock) {
            return partialBlockData;
        }
    }

    public void setPartialBlockData(Map<String, Object> value) {
        synchronized (mPartialBlockDataLock) {
            partialBlockData = value;
        }
    }

    /**
     * The block being assembled, or null when none is: identifier, type, encoding and count
     * strings plus a TreeMap of fragments under BC_VALTENOR_INDEXED_BLOCK_DATA_KEY.
     */
    protected volatile Map<String, Object> partialBlockData;

    /**
     * Discovery is marked only by a first-discovery date; needsToRediscoverPeripheral clears it,
     * which turns every availability status back to NOT_DETERMINED.
     */
    public boolean isDiscovered() {
        return getFirstDiscoveredAt() != null;
    }

    public String getVersionFromBCAdData() {
        return getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_VERSION_KEY);
    }

    /**
     * Returns UNKNOWN when no ValteNor iBeacon or secure ad carries a type; a type that is present
     * but non-numeric throws NumberFormatException.
     */
    public BCBeaconAdType getAdTypeFromBCAdData() {
        String value = getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);
        if (value != null) {
            return BCBeaconAdTypeResolver.resolve(Integer.parseInt(value));
        }
        return BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    }

    public Integer getBatteryLevelFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_BATTERY_LEVEL_KEY);
    }

    public Integer getTXPowerLevelFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TX_POWER_LEVEL_KEY);
    }

    public Integer getMeasuredPowerAt1MeterFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_MEASURED_POWER_AT_1_METER_KEY);
    }

    /**
     * Unlike the ValteNor getters, which return null for a missing value, this returns 0 when
     * there is no Apple iBeacon map or no measured power field.
     */
    public Integer getMeasuredPowerAt1MeterFromAppleAdData() {
        Integer calibratedTXPower = 0;
        Map<String, String> map = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);
        if (map != null) {
            String valueUntyped = map.get(BC_APPLE_IBEACON_AD_DATA_MEASURED_POWER_AT_1_METER_KEY);
            if (valueUntyped != null) {
                calibratedTXPower = Integer.parseInt(valueUntyped);
            }
        }
        return calibratedTXPower;
    }

    public String getFirmwareVersionFromBCAdData() {
        return getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY);
    }

    public String getModelNumberFromBCAdData() {
        return getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_MODEL_NUMBER_KEY);
    }

    public Integer getTargetSpeedInMillisecondsFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY);
    }

    public Integer getBeaconLoudnessLevelFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY);
    }

    public Integer getMajorFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_MAJOR_KEY);
    }

    public Integer getMinorFromBCAdData() {
        return getIntegerFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_MINOR_KEY);
    }

    public String getProximityUUIDStringFromBCAdData() {
        return getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_PROXIMITY_UUID_STRING_KEY);
    }

    public String getBluetoothAddressFromBCAdData() {
        return getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    /**
     * Beacons advertising firmware below 0.3.0, or advertising none, never report an update,
     * whatever their version or OTA state.
     */
    public boolean shouldUpdate() {
        BCLog.Log.d(TAG, "Beacon.shouldUpdate()??");

        if (!isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
            return false;
        }

        // Because of the 0.3.0 gate, the settings check called here always takes its version-key
        // branch, never the per-field fallback. The firmware check runs only when the settings
        // check returns false.
        return shouldUpdateVersionCrowdSourced(false) || shouldUpgradeFirmware();
    }

    /**
     * Returns true when the beacon's stored settings differ from what it advertises. Nothing is
     * compared unless getVersionUpdateAvailabilityStatus is AVAILABLE, that is, the beacon is
     * discovered, synced and advertising firmware 0.0.2 or later. With crowdSourced true, beacons
     * below 0.2.0 are never reported.
     */
    public boolean shouldUpdateVersionCrowdSourced(boolean crowdSourced) {
        if (getVersionUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {

            // e.g. Waiting for versionKey to be read back
            if (getPendingVersion() != null) {
                // A pending version short-circuits every comparison, so true is returned for as
                // long as it stays set.
                return true;
            }

            // compare version key
            if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
                String newVersion = getVersionFromBCAdData();
                // Both strings are parsed as doubles, so "3" and "3.0" count as equal and report
                // no update. The stored version field is read directly, and a null or non-numeric
                // value makes parseDouble throw. When the versions match, the fallback below is
                // skipped and false is returned.
                if (newVersion != null && Double.parseDouble(version) != Double.parseDouble(newVersion)) {
                    return true;
                }

                // fallback to compare version characteristic
            } else if (!crowdSourced) {
                // Fallback for firmware below 0.2.0, used only when not crowd-sourced. Any ad type
                // other than IBEACON_2 counts as needing an update, including UNKNOWN when the
                // type is missing.
                BCBeaconAdType adType = this.getAdTypeFromBCAdData();

                if (adType != BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
                    // if ad type is not iBeacon, then update
                    return true;
                }

                // Major, minor and proximity UUID are compared only from firmware 0.1.1. Each
                // check fires only when both the advertised and the stored value exist, and the
                // UUID comparison ignores case, so "abc" and "ABC" match.
                if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_011)) {
                    // check against advertised values
                    Integer major = getMajorFromBCAdData();

                    if (major != null && getMajor() != null && !getMajor().equals(major)) {
                        return true;
                    }

                    Integer minor = getMinorFromBCAdData();
                    if (minor != null && getMinor() != null && !getMinor().equals(minor)) {
                        return true;
                    }

                    String proximityUUID = getProximityUUIDStringFromBCAdData();
                    if (proximityUUID != null && getProximityUUIDString() != null && !getProximityUUIDString().equalsIgnoreCase(proximityUUID)) {
                        return true;
                    }
                }

                // Loudness and target speed are compared for every firmware below 0.2.0, again
                // only when both sides are non-null.
                Integer level = getBeaconLoudnessLevelFromBCAdData();
                if (level != null && getBeaconLoudness() != null && getBeaconLoudness().getLevel() != level) {
                    return true;
                }

                Integer milliseconds = getTargetSpeedInMillisecondsFromBCAdData();
                if (milliseconds != null && getTargetSpeed() != null && getTargetSpeed().getMilliseconds() != milliseconds) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This reads getFirmwareUpgradeAvailabilityStatus(), so the result depends on discovery, sync,
     * the OTA flag and the advertised firmware.
     */
    private boolean shouldUpgradeFirmware() {
        // The availability status already requires discovery, sync, the OTA flag and advertised
        // firmware 0.3.0 or later. Example: latest "0.3.1" with advertised "0.3.0" gives true at
        // the first comparison. With both at "0.3.1", the stored firmware version decides, and any
        // pending version suppresses the last two checks.
        if (getFirmwareUpgradeAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            // latest firmware version unavailable
            if (Strings.isBlank(getLatestFirmwareVersion())) {
                return false;
            }

            // beacon's firmware version unavailable
            String beaconFirmwareVersion = getFirmwareVersionFromBCAdData();

            if (Strings.isBlank(beaconFirmwareVersion)) {
                return false;
            }

            // if the beacon's advertised firmware different than the latest firmware version, then beacon might need to upgrade
            if (!getLatestFirmwareVersion().equalsIgnoreCase(beaconFirmwareVersion)) {
                return true;
            }

            // beacon's version unavailable
            if (Strings.isBlank(getFirmwareVersion()) && getPendingVersion() == null) {
                return true;
            }

            // if the beacon's firmware different than the latest firmware version, then beacon might need to upgrade
            if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion()) && getPendingVersion() == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * AVAILABLE needs discovery, SYNCED and advertised firmware 0.0.2 or later. With no firmware
     * advertised the result is NOT_AVAILABLE, since every version check is false when the field is
     * missing.
     */
    public BCAvailabilityStatus getVersionUpdateAvailabilityStatus() {
        if (isDiscovered() && getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_002)) {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
            } else {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
            }
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
    }

    /**
     * Same preconditions, but AVAILABLE also needs the upgradable OTA flag and firmware 0.3.0 or
     * later; failing either gives NOT_AVAILABLE.
     */
    public BCAvailabilityStatus getFirmwareUpgradeAvailabilityStatus() {
        if (isDiscovered() && getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            if (this.getUpgradableOTA() && isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
            } else {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
            }
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
    }

    public BCAvailabilityStatus getSphynxModeAvailabilityStatus() {
        if (isDiscovered() && getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            // The 0.2.0 check implies the 0.1.0 one under a consistent ordering from
            // Strings.compareVersions, so the result is AVAILABLE exactly when the advertised
            // firmware is at least 0.2.0.
            if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_010) && isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
            } else {
                return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
            }
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
    }

    /**
     * Unlike the other statuses, only discovery is required here. Sync status is not consulted, so
     * a discovered but unsynced beacon on firmware 0.2.0 or later is AVAILABLE.
     */
    public BCAvailabilityStatus getOpcodeControlAvailabilityStatus() {
        if (!isDiscovered()) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
        } else {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
        }
    }

    /**
     * Each helper compares the advertised firmware version, not the stored firmwareVersion field,
     * through Strings.compareVersions, and returns false when no version is advertised. Hence
     * "less than" and "greater than" are both false for a beacon whose ads lack the field.
     */
    private boolean isFirmwareVersionGreaterThanVersion(String version) {
        String firmwareVersion = getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY);
        if (firmwareVersion != null && Strings.compareVersions(firmwareVersion, version) > 0) {
            return true;
        }
        return false;
    }

    private boolean isFirmwareVersionGreaterThanOrEqualVersion(String version) {
        String firmwareVersion = getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY);
        if (firmwareVersion != null && Strings.compareVersions(firmwareVersion, version) >= 0) {
            return true;
        }
        return false;
    }

    private boolean isFirmwareVersionLessThanOrEqualVersion(String version) {
        String firmwareVersion = getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY);
        if (firmwareVersion != null && Strings.compareVersions(firmwareVersion, version) <= 0) {
            return true;
        }
        return false;
    }

    private boolean isFirmwareVersionLessThanVersion(String version) {
        String firmwareVersion = getStringFromValteNorAdDataForKey(BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY);
        if (firmwareVersion != null && Strings.compareVersions(firmwareVersion, version) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the callback, then starts a download operation for the latest firmware of this model,
     * with mOperationCallback receiving its result. When the latest version is missing or empty,
     * an error is reported to the callback at once instead.
     */
    public void downloadOTAFile(Double progress, BCBeaconCallback callback) {
        mBeaconCallback = callback;

        if (progress != null) {
            progress = 0.0;
        }

        String firmwareVersion = getLatestFirmwareVersion();
        if (firmwareVersion != null && firmwareVersion.length() > 0) {
            // Example: model "M1" and latest "0.3.1" give the path beaconModels/M1/firmware/0.3.1.
            // Model and version are read from the fields directly, without their locks.
            String firmwarePath = "beaconModels/" + modelNumber + "/firmware/" + latestFirmwareVersion;
            CreateSiteOperation operation = new CreateSiteOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            operation.setPath(firmwarePath);
            operation.start(mOperationCallback);

        } else {
            mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    /**
     * Builds an error with code -1 whose message and user info both carry the description, the
     * latter under a fixed key.
     */
    public BCError getErrorWithDescription(String description) {
        String key = "com.valtenor.BCBeacon+Updates";
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put(key, description);

        return new BCError(-1, description, userInfo);
    }

    /**
     * Returns the beacon to an undiscovered, unverified state so it can be found again from fresh
     * ads. The fields are written directly, bypassing the per-field locks, and sync status, stored
     * firmware and settings, and block data are left untouched.
     */
    public void needsToRediscoverPeripheral() {
        peripheralIdentifier = null;
        firstDiscoveredAt = null;
        lastDiscoveredAt = null;
        // Clearing ad data also makes every advertised-firmware check false until new ads arrive.
        removeAllAdData();
        verifiedAt = null;
        sequenceNumberChangedAt = null;
        // Resetting to NOT_VERIFIED is what lets updatedToAdData act again after a detected
        // attack.
        verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;

        BCLog.Log.d(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    /**
     * Empties the inner map of whichever key getAdDataTypeKey returns, then drops every entry. The
     * inner clear also empties that map for any caller still holding it from getAdData or
     * getAdDataForAdDataTypeKey.
     */
    public void removeAllAdData() {
        Map<String, String> adData = mAdData.get(getAdDataTypeKey());

        if (adData != null) {
            adData.clear();
        }

        synchronized (mAdDataLock) {
            mAdData.clear();
        }
    }

    /**
     * Returns the first key in the map's iteration order, or null when the map is empty; which key
     * comes first depends on the map implementation.
     */
    private String getAdDataTypeKey() {
        synchronized (mAdDataLock) {
            Set<String> idSet = mAdData.keySet();

            if (idSet != null) {
                String[] identifiers = idSet.toArray(new String[idSet.size()]);
                if (identifiers.length >= 1) {
                    return identifiers[0];
                }
            }

            return null;
        }
    }

    /**
     * Returns the stored map itself, or null when no ad of that type has been stored.
     */
    public Map<String, String> getAdDataForAdDataTypeKey(String key) {
        synchronized (mAdDataLock) {
            return mAdData.get(key);
        }
    }

    /**
     * value must be non-null, since it is copied. Block reassembly runs first and outside the
     * lock. Then the copy replaces the stored map and the previous one is handed to
     * updatedToAdData, so a sequence number can be compared with the one from the ad before it.
     */
    public void setAdData(Map<String, String> value, String key) {
        // reassemble block data
        if (BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY.equals(key)) {
            reassembleBlockDataWithAdData(value);
        }

        synchronized (mAdDataLock) {
            Map<String, String> adDataOld = mAdData.get(key);
            // Copying means the caller can reuse its map for the next ad without changing the
            // stored one.
            mAdData.put(key, new HashMap<>(value));

            // Called while holding the ad data lock, so against other setAdData calls the
            // verification update happens together with the replacement.
            updatedToAdData(value, adDataOld, key);
        }
    }

    /**
     * Collects fragments of one block identifier until as many distinct indices as the advertised
     * count have arrived, then appends the joined block to reassembledBlockData. Example: count
     * "3" with fragments 2:"cd", 1:"ab", 3:"ef" in that order yields "abcdef" on the third ad. A
     * fragment with a new identifier discards the unfinished block, and a repeated index
     * overwrites its earlier fragment.
     */
    private void reassembleBlockDataWithAdData(Map<String, String> adData) {
        String indexValue = adData.get(BC_VALTENOR_BLOCK_DATA_INDEX_KEY);
        String countValue = adData.get(BC_VALTENOR_BLOCK_DATA_COUNT_KEY);
        String identifier = adData.get(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY);
        String blockDataType = adData.get(BC_VALTENOR_BLOCK_DATA_TYPE_KEY);
        String blockDataEncoding = adData.get(BC_VALTENOR_BLOCK_DATA_ENCODING_KEY);

        // skip if the last reassembled block data has the same identifier
        if (reassembledBlockData != null && reassembledBlockData.size() > 0) {
            // Only the newest completed block is checked, so fragments still being broadcast for
            // it are ignored, while fragments of an older identifier would start a new partial
            // block.
            Map<String, String> reassemblyBlockData = reassembledBlockData.get(reassembledBlockData.size() -1);

            if (reassemblyBlockData != null) {
                String reassemblyBlockDataIdentifier = reassemblyBlockData.get(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY);
                if (reassemblyBlockDataIdentifier != null && reassemblyBlockDataIdentifier.equals(identifier)) {
                    return;
                }
            }
        }

        BCLog.Log.d(TAG, indexValue + " of " + countValue + " block(s) for data id " + identifier);

        // The first fragment, or the first after a completion, starts a new partial block.
        if (partialBlockData == null) {
            setPartialBlockData(makePartialBlockDataWithAdData(adData));
        } else {
            String identifierTmp = (String) partialBlockData.get(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY);
            if (identifierTmp != null && identifierTmp.equals(identifier)) {
                Map<String, String> indexedData = (Map<String, String>) partialBlockData.get(BC_VALTENOR_INDEXED_BLOCK_DATA_KEY);

                if (indexedData != null) {
                    String blockData = adData.get(BC_VALTENOR_BLOCK_DATA_KEY);
                    // The index string is the key, so a repeated fragment replaces the old one and
                    // does not raise the number of received indices.
                    indexedData.put(indexValue, blockData);
                }
            } else {
                // A different identifier drops all fragments of the current partial block.
                setPartialBlockData(makePartialBlockDataWithAdData(adData));
            }
        }

        // Reassembly
        Map<String, String> newIndexedData = (Map<String, String>) partialBlockData.get(BC_VALTENOR_INDEXED_BLOCK_DATA_KEY);
        // The count comes from the current ad, not the stored one. A missing count leaves the
        // block pending, and a non-numeric count throws NumberFormatException.
        if (countValue != null && newIndexedData != null) {

            int countInteger = Integer.parseInt(countValue);
            // Completion is measured only by the number of distinct indices received; their values
            // are not checked against the count.
            if (newIndexedData.size() >= countInteger) {
                StringBuilder fullBlockStringBuilder = new StringBuilder();

                // The fragments live in a TreeMap ordered by the numeric value of their index
                // keys. For example, "1", "2", "10" come out in that numeric order.
                for (String index : newIndexedData.keySet()) {
                    fullBlockStringBuilder.append(newIndexedData.get(index));
                }

                String fullBlockString = fullBlockStringBuilder.toString();

                BCLog.Log.d(TAG, "block data: " + fullBlockString + ", id: " + identifier);

                // set new reassemble block data
                Map<String, String> newReassembledBlockData = new HashMap<>();
                newReassembledBlockData.put(BC_VALTENOR_BLOCK_DATA_KEY, fullBlockString);
                newReassembledBlockData.put(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                newReassembledBlockData.put(BC_VALTENOR_BLOCK_DATA_TYPE_KEY, blockDataType);
                newReassembledBlockData.put(BC_VALTENOR_BLOCK_DATA_ENCODING_KEY, blockDataEncoding);
                // The timestamp is the completion time in milliseconds since the epoch, stored as
                // a decimal string.
                newReassembledBlockData.put(BC_VALTENOR_BLOCK_DATA_TIMESTAMP_KEY, String.valueOf((new Date().getTime())));

                // The list is created with the first completed block.
                if (reassembledBlockData == null) {
                    setReassembledBlockData(new ArrayList<Map<String, String>>());
                }
                // Entries are appended, so the list stays in completion order;
                // lastReassembledBlockDataWithDataType relies on this to find the newest match.
                reassembledBlockData.add(newReassembledBlockData);

                // Clearing the partial block lets the next fragment, of any identifier, start a
                // new one; the field is written without its lock.
                partialBlockData = null;
            }
        }
    }

    /**
     * The comparator parses index strings as integers, so the TreeMap orders fragments
     * numerically. A missing or non-numeric index makes the comparator throw NumberFormatException
     * on insertion.
     */
    private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> adData) {
        Map<String, Object> partialBlockData = new HashMap<>();
        partialBlockData.put(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY, adData.get(BC_VALTENOR_BLOCK_DATA_IDENTIFIER_KEY));
        partialBlockData.put(BC_VALTENOR_BLOCK_DATA_TYPE_KEY, adData.get(BC_VALTENOR_BLOCK_DATA_TYPE_KEY));
        partialBlockData.put(BC_VALTENOR_BLOCK_DATA_ENCODING_KEY, adData.get(BC_VALTENOR_BLOCK_DATA_ENCODING_KEY));
        partialBlockData.put(BC_VALTENOR_BLOCK_DATA_COUNT_KEY, adData.get(BC_VALTENOR_BLOCK_DATA_COUNT_KEY));

        Map<String, String> newIndexDataMap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.valueOf(a).compareTo(Integer.valueOf(b));
            }
        });

        newIndexDataMap.put(adData.get(BC_VALTENOR_BLOCK_DATA_INDEX_KEY), adData.get(BC_VALTENOR_BLOCK_DATA_KEY));
        partialBlockData.put(BC_VALTENOR_INDEXED_BLOCK_DATA_KEY, newIndexDataMap);

        return partialBlockData;
    }

    /**
     * Returns the completed blocks whose type string parses to the given type's value, oldest
     * first. The list is copied first, so the loop iterates over a snapshot.
     */
    public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType blockDataType) {
        List<Map<String, String>> blockDataList = new ArrayList<>();

        List<Map<String, String>> reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);

        for (Map<String, String> map:reassembledBlockDataCopy) {
            String blockDataTypeStr = map.get(BC_VALTENOR_BLOCK_DATA_TYPE_KEY);
            // Entries with no type are skipped; a non-numeric type string throws
            // NumberFormatException.
            if (blockDataTypeStr != null && Integer.parseInt(blockDataTypeStr) == blockDataType.getValue()) {
                blockDataList.add(map);
            }
        }

        return blockDataList;
    }

    /**
     * Scans the snapshot from the end, so the newest completed block of the type is returned;
     * returns null when none matches.
     */
    public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType blockDataType) {
        Map<String, String> blockData = null;
        List<Map<String, String>> reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);

        for (int index = reassembledBlockDataCopy.size() - 1; index >= 0; index--) {
            blockData = reassembledBlockDataCopy.get(index);
            String blockDataTypeStr = blockData.get(BC_VALTENOR_BLOCK_DATA_TYPE_KEY);
            if (blockDataTypeStr != null && Integer.parseInt(blockDataTypeStr) == blockDataType.getValue()) {
                return blockData;
            }
        }

        return null;
    }

    /**
     * Copies each inner map into the store, replacing entries with the same key and keeping the
     * others. Unlike setAdData, it runs neither block reassembly nor verification, so restored ads
     * do not change the verification status.
     */
    public void copyAdData(final Map<String, Map<String, String>> adData) {
        synchronized (mAdDataLock) {
            for (String key:adData.keySet()) {
                mAdData.put(key, new HashMap<>(adData.get(key)));
            }
        }
    }

    /**
     * ValteNor iBeacon data is preferred, with the secure ad as fallback. Sphynx ad data is never
     * consulted here. All ValteNor getters and firmware checks read through this method.
     */
    public String getStringFromValteNorAdDataForKey(String key) {
        // Returns null when neither map is stored or the key is absent from the chosen map. If an
        // iBeacon map exists, the secure map is not consulted even when the key is missing from
        // the iBeacon map.
        String stringValue = null;
        Map<String, String> adDataDict = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY);
        if (adDataDict == null) {
            adDataDict = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);
        }

        if (adDataDict != null) {
            stringValue = adDataDict.get(key);
        }
        return stringValue;
    }

    /**
     * Null stays null; any other value must be a decimal integer or parseInt throws
     * NumberFormatException. Example: "-59" gives -59.
     */
    private Integer getIntegerFromValteNorAdDataForKey(String key) {
        String stringValue = getStringFromValteNorAdDataForKey(key);
        if (stringValue != null) {
            return Integer.parseInt(stringValue);
        }
        return null;
    }

    /**
     * The comparison ignores case. Block data and Apple iBeacon keys are not ValteNor ad keys
     * here.
     */
    public boolean isValteNorAdDataTypeKey(String adDataTypeKey) {
        // A null key gives false, since equalsIgnoreCase returns false for null.
        if (BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY.equalsIgnoreCase(adDataTypeKey)) {
            return true;
        }

        return false;
    }

    /**
     * This runs the verification state machine over consecutive ads of one ValteNor type. Other ad
     * type keys are ignored. A null adData resets the sequence change time.
     */
    public void updatedToAdData(/* @Nullable*/Map<String, String> adData, /* @Nullable*/ Map<String, String> old, String adDataTypeKey) {
        if (!isValteNorAdDataTypeKey(adDataTypeKey)) {
            return;
        }

        // The old sequence number is parsed before the attack check so that the parse happens for
        // every ValteNor key. A non-numeric value throws NumberFormatException.
        Integer sequenceNumberOld = null;
        if (old != null && old.get(BC_VALTENOR_AD_DATA_SEQUENCE_NUMBER_KEY) != null) {
            sequenceNumberOld = Integer.parseInt(old.get(BC_VALTENOR_AD_DATA_SEQUENCE_NUMBER_KEY));
        }

        // DETECTED_ATTACK is final here: no later ad, not even a null one, changes the status or
        // the change time.
        if (getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {
            return;
        }

        // Only a null ad resets the change time, so the next secure ad restarts the 61-second
        // window.
        if (adData == null) {
            setSequenceNumberChangedAt(null);
            return;
        }

        String adTypeString = adData.get(BC_VALTENOR_AD_DATA_TYPE_KEY);

        // A ValteNor ad with no type field counts as an attack, not as unknown. The verified time
        // is cleared along with it.
        if (adTypeString == null) {
            setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
            setVerifiedAt(null);
            return;
        }

        // A non-numeric type throws NumberFormatException before any status change.
        BCBeaconAdType adType = BCBeaconAdTypeResolver.resolve(Integer.valueOf(Integer.parseInt(adTypeString)));

        // An iBeacon ad only ever upgrades NOT_VERIFIED. It never downgrades a status reached
        // through a secure ad, and it does not touch the sequence change time.
        if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2 || adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3 || adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4) {
            if (getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD);
                setVerifiedAt(new Date());
            }
        } else if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1 || adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2) {
            // A secure ad must carry a sequence number; without one it counts as an attack, even
            // on the first ad.
            Integer sequenceNumber = null;
            String tmpSequenceNumberString = adData.get(BC_VALTENOR_AD_DATA_SEQUENCE_NUMBER_KEY);

            if (tmpSequenceNumberString == null) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
                return;
            } else {
                sequenceNumber = Integer.parseInt(tmpSequenceNumberString);
            }

            // The change time starts at the first secure ad seen since it was last cleared.
            if (getSequenceNumberChangedAt() == null) {
                setSequenceNumberChangedAt(new Date());
            }

            // The first secure ad verifies the beacon without any sequence comparison. Later ones
            // compare against the previously stored ad under the same type key, and when that ad
            // had no sequence number, nothing is checked.
            if (getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD);
                setVerifiedAt(new Date());
            } else {
                if (sequenceNumberOld != null) {
                    // Repeating a number is allowed for up to 61,000 ms after the last change.
                    // Example: a change time 62 s ago with the same number gives an attack; one 60
                    // s ago does not.
                    if (sequenceNumber.intValue() == sequenceNumberOld.intValue()) {
                        Date now = new Date();
                        long ellapsedTime = now.getTime() - getSequenceNumberChangedAt().getTime();

                        if (ellapsedTime > BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS) {
                            setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                            setVerifiedAt(null);
                        }
                    } else if (sequenceNumber > sequenceNumberOld) {
                        // The change time is refreshed before the leeway check, even if the jump
                        // then marks an attack.
                        setSequenceNumberChangedAt(new Date());

                        // Example: old 100 and new 132 give 32/32767 ≈ 0.00098, within the leeway;
                        // new 133 gives 33/32767 ≈ 0.00101, an attack.
                        float value = (sequenceNumber - sequenceNumberOld) / (float) 0x7FFF;
                        if (value > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) // Discarding 'old' beacon packet
                        {
                            setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                            setVerifiedAt(null);
                        }
                    } else { // sequenceNumber < sequenceNumberOld
                        setSequenceNumberChangedAt(new Date());

                        // A backwards step passes only as a wrap-around. Old 32760 and new 10 give
                        // 1 − 32750/32767 ≈ 0.00052, which is accepted; old 200 and new 100 give
                        // about 0.997, an attack. So old minus new must be at least about 32735.
                        float value = 1.0f - ((sequenceNumberOld - sequenceNumber) / (float) 0x7FFF); // Includes rollover

                        if (value > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) // Discarding 'old' beacon packet
                        {
                            setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                            setVerifiedAt(null);
                        }
                    }
                }
            }
        }
    }
}
