/*
 * Keeps per-beacon state built from received advertisement frames and issues firmware and settings
 * download requests. Incoming frames enter through setAdData. It sends block-data frames to
 * reassembly and measurement or telemetry frames to the measurement cache, then stores the frame's
 * field map in mAdData under its frame-type key. Most read methods look through a list of frame
 * types and take a field from the stored frame with the newest timestamp. Several getters combine
 * those advertised values with explicitly set fields. Each mutable field is paired with its own
 * lock object, so guarded access to one field never blocks access to another.
 */
package com.valtenor.sdk;

import app.beacon.BeaconUtils;
import app.beacon.BleUtils;
import app.beacon.GetObjectsOperation;
import app.beacon.HexFirmwareOperation;
import app.beacon.OperationCallback;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclass of BCBeaconApi. The download methods below use its mBeaconCallback and
 * mOperationCallback fields and its getBeaconID method.
 */
public class BCBeaconUpdates extends BCBeaconApi {

    public static final String TAG = "BCBeaconUpdates";

    /**
     * Each string key below names either a frame type, used as a key of mAdData, or a field inside
     * one frame's map. Most hold their own constant name as text.
     */
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY = "BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY = "BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY = "BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY";
    /**
     * This string differs from BC_AD_DATA_ENCRYPTED_STATUS_KEY further down, so a map filled under
     * one of the two keys is not found under the other.
     */
    public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
    public static final String BC_AD_DATA_LOCAL_NAME_KEY = "BC_AD_DATA_LOCAL_NAME_KEY";
    /**
     * The text of this key differs from its constant name. Every stored frame needs this field as
     * a decimal long; otherwise the latest-frame lookups skip that frame.
     */
    public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";
    public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
    public static final String BC_AD_DATA_SETTINGS_VERSION_KEY = "BC_AD_DATA_SETTINGS_VERSION_KEY";
    public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
    public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
    public static final String BC_AD_DATA_FIRMWARE_UID_KEY = "BC_AD_DATA_FIRMWARE_UID_KEY";
    public static final String BC_AD_DATA_INFO_RANGE_KEY = "BC_AD_DATA_INFO_RANGE_KEY";
    public static final String BC_AD_DATA_INFO_OFFLOAD_KEY = "BC_AD_DATA_INFO_OFFLOAD_KEY";
    public static final String BC_AD_DATA_INFO_CHARGE_KEY = "BC_AD_DATA_INFO_CHARGE_KEY";
    public static final String BC_AD_DATA_INFO_ALARM_KEY = "BC_AD_DATA_INFO_ALARM_KEY";
    public static final String BC_AD_DATA_INFO_SOURCE_KEY = "BC_AD_DATA_INFO_SOURCE_KEY";
    public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_EID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_EID_STRING_KEY";
    public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
    public static final String BC_AD_DATA_BATTERY_VOLTAGE_KEY = "BC_AD_DATA_BATTERY_VOLTAGE_KEY";
    public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
    /**
     * Distinct string from BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY above; the two spellings are
     * separate keys.
     */
    public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";
    
    /**
     * In a measurement frame, each MEASUREMENT_TYPE key only marks presence.
     * updateMeasurementDataWithAdData calls containsKey on it and never reads its value, then
     * reads the value keys paired with it.
     */
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY";
    public static final String BC_AD_DATA_TEMPERATURE_ANY_KEY = "BC_AD_DATA_TEMPERATURE_ANY_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY";
    public static final String BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY = "BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY";

    /**
     * These six keys are read in this order, three accelerometer axes and then three tilt axes,
     * and passed as one positional values array.
     */
    public static final String BC_AD_DATA_ACCELEROMETER_X_KEY = "BC_AD_DATA_ACCELEROMETER_X_KEY";
    public static final String BC_AD_DATA_ACCELEROMETER_Y_KEY = "BC_AD_DATA_ACCELEROMETER_Y_KEY";
    public static final String BC_AD_DATA_ACCELEROMETER_Z_KEY = "BC_AD_DATA_ACCELEROMETER_Z_KEY";
    public static final String BC_AD_DATA_TILT_X_KEY = "BC_AD_DATA_TILT_X_KEY";
    public static final String BC_AD_DATA_TILT_Y_KEY = "BC_AD_DATA_TILT_Y_KEY";
    public static final String BC_AD_DATA_TILT_Z_KEY = "BC_AD_DATA_TILT_Z_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY";

    /**
     * Tilt comes first and angle second in the values array for the tilt measurement.
     */
    public static final String BC_AD_DATA_TILT_KEY = "BC_AD_DATA_TILT_KEY";
    public static final String BC_AD_DATA_ANGLE_KEY = "BC_AD_DATA_ANGLE_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY";
    public static final String BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY = "BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY";
    public static final String BC_AD_DATA_UPTIME_IN_SECONDS_KEY = "BC_AD_DATA_UPTIME_IN_SECONDS_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_GPS_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_GPS_KEY";
    /**
     * Latitude, longitude, horizontal error and UTC are passed in this order as the GPS values
     * array.
     */
    public static final String BC_AD_DATA_GPS_LATITUDE_KEY = "BC_AD_DATA_GPS_LATITUDE_KEY";
    public static final String BC_AD_DATA_GPS_LONGITUDE_KEY = "BC_AD_DATA_GPS_LONGITUDE_KEY";
    public static final String BC_AD_DATA_GPS_HORIZONTAL_ERROR_KEY = "BC_AD_DATA_GPS_HORIZONTAL_ERROR_KEY";
    public static final String BC_AD_DATA_GPS_UTC_KEY = "BC_AD_DATA_GPS_UTC_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_BUTTON_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_BUTTON_KEY";
    public static final String BC_AD_DATA_BUTTON_HOLD_SECONDS_KEY = "BC_AD_DATA_BUTTON_HOLD_SECONDS_KEY";
    public static final String BC_AD_DATA_BUTTON_PRESSES_KEY = "BC_AD_DATA_BUTTON_PRESSES_KEY";

    public static final String BC_AD_DATA_MEASUREMENT_TYPE_STATE_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_STATE_KEY";
    public static final String BC_AD_DATA_STATE_CURRENT_STATE_KEY = "BC_AD_DATA_STATE_CURRENT_STATE_KEY";
    public static final String BC_AD_DATA_STATE_COUNT_KEY = "BC_AD_DATA_STATE_COUNT_KEY";

    /**
     * The text of this key drops the trailing _KEY that its constant name has, so a frame must use
     * the shorter string to mark a GPS track measurement.
     */
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_GPSTRACK_KEY_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_GPSTRACK_KEY";

    /**
     * The GPS track measurement reads ten of these keys, in the order listed at its call site,
     * from fix attempts through the Z accelerometer axis.
     */
    public static final String BC_AD_DATA_GPSTRACK_FIX_ATTEMPTS_KEY = "BC_AD_DATA_GPSTRACK_FIX_ATTEMPTS_KEY";
    public static final String BC_AD_DATA_GPSTRACK_AVERAGE_FIX_SECONDS_KEY = "BC_AD_DATA_GPSTRACK_AVERAGE_FIX_SECONDS_KEY";
    public static final String BC_AD_DATA_GPSTRACK_UPTIME_SECONDS_KEY = "BC_AD_DATA_GPSTRACK_UPTIME_SECONDS_KEY";
    public static final String BC_AD_DATA_GPSTRACK_STATE_COUNT_KEY = "BC_AD_DATA_GPSTRACK_STATE_COUNT_KEY";
    public static final String BC_AD_DATA_GPSTRACK_HORIZONTAL_ERROR_KEY = "BC_AD_DATA_GPSTRACK_HORIZONTAL_ERROR_KEY";
    public static final String BC_AD_DATA_GPSTRACK_FIX_TIME_SECONDS_KEY = "BC_AD_DATA_GPSTRACK_FIX_TIME_SECONDS_KEY";
    public static final String BC_AD_DATA_GPSTRACK_PERIPHERAL_STATUS_KEY = "BC_AD_DATA_GPSTRACK_PERIPHERAL_STATUS_KEY";
    public static final String BC_AD_DATA_GPSTRACK_PERIPHERAL_KEY = "BC_AD_DATA_GPSTRACK_PERIPHERAL_KEY";
    public static final String BC_AD_DATA_GPSTRACK_ACCELEROMETER_X_KEY = "BC_AD_DATA_GPSTRACK_ACCELEROMETER_X_KEY";
    public static final String BC_AD_DATA_GPSTRACK_ACCELEROMETER_Y_KEY = "BC_AD_DATA_GPSTRACK_ACCELEROMETER_Y_KEY";
    public static final String BC_AD_DATA_GPSTRACK_ACCELEROMETER_Z_KEY = "BC_AD_DATA_GPSTRACK_ACCELEROMETER_Z_KEY";

    //
    // Block Data ad data keys
    //

    public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
    /**
     * Fields of one block-data fragment. The identifier groups fragments into one block, the index
     * places a fragment, the count gives the number of fragments expected and BC_BLOCK_DATA_KEY
     * holds the fragment payload.
     */
    public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
    public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
    public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
    public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
    /**
     * Set only on completed blocks, as System.currentTimeMillis written as a decimal string at the
     * moment reassembly finished.
     */
    public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";

    /**
     * Key inside a partial-block map for the TreeMap of payloads keyed by their index strings.
     */
    public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";

    //
    // Other Constants
    //

    public static final String BC_MODEL_NUMBER_FOR_TI = "BC010";

    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.002f;
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 305000; // in ms
    /**
     * Upper bound on cached measurements per type. updateMeasurementWithData trims its
     * newest-first list to this many entries.
     */
    public static final int BC_MEASUREMENT_CACHE_COUNT = 10;

    /**
     * Frame types searched by the getters with ValteNorAdData in their names and by
     * getLastUpdatedAt. Block data, BC_AD_DATA_TYPE_APPLE_IBEACON_KEY and the EDDYSTONE types are
     * not in this list, so fields from those frames are never returned through these getters.
     */
    public static List<String> mValteNorAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY,
            BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY,
            BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY);

    /**
     * Frame types consulted by the IBeacon lookup getters: the vendor iBeacon type and
     * BC_AD_DATA_TYPE_APPLE_IBEACON_KEY.
     */
    public static List<String> mIBeaconAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

    /**
     * Holds the six types of mValteNorAdDataTypeKeys plus BC_AD_DATA_TYPE_APPLE_IBEACON_KEY. Block
     * data and the EDDYSTONE frame types are not included, so the flag and measured-power getters
     * never read from them.
     */
    public static List<String> mAllAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY,
            BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY,
            BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY,
            BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

    //
    // Enums
    //

    public enum BCBeaconIdentifierType {
        UNKNONW,
        SERIAL_NUMBER,
        BLUETOOTH_ADDRESS,
    	BEACON_ID,
        IBEACON_KEY,
        EDDYSTONE_UID;
    }

    /**
     * Each constant carries a display name and an integer code equal to its declaration position,
     * 0 through 9. getAdDataTypeFromValteNorAdData turns an advertised code into one of these
     * through BeaconUtils.getAdType.
     */
    public enum BCBeaconAdType
    {
        BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
        BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
        BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
        BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
        BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
        BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
        BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
        BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
        BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),
        BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);

        public String mDisplayName;
        public int mValue;

        BCBeaconAdType(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Same pattern as BCBeaconAdType: display text plus an integer code 0 to 2.
     */
    public enum BCAvailabilityStatus
    {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);

        public String mDisplayName;
        public int mValue;

        BCAvailabilityStatus(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * reassembledBlockDataWithDataType and lastReassembledBlockDataWithDataType parse a block's
     * type string as an int and compare it with mValue. With these constants only the codes 0 and
     * 15 can be asked for; blocks with other codes are still stored.
     */
    public enum BCBlockDataType
    {
        BC_BLOCK_DATA_TYPE_CUSTOM(0),
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);

        public int mValue;

        BCBlockDataType(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * The encoding string of a fragment is copied onto the completed block as received; nothing in
     * this class decodes the payload according to it.
     */
    public enum BCBlockDataEncoding {

        BC_BLOCK_DATA_ENCODING_NONE(0),
        BC_BLOCK_DATA_ENCODING_UTF8(1),
        BC_BLOCK_DATA_ENCODING_JSON(2);

        public int mValue;

        BCBlockDataEncoding(int value)
        {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BCBeaconEndpoint {

        BC_BEACON_ENDPOINT_SERIAL(0);

        public int mValue;

        BCBeaconEndpoint(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Codes are bytes matching declaration order, 0 for NONE through 6 for ONE_KEY, and getValue
     * returns the byte rather than an int.
     */
    public enum BCBeaconSecurityType
    {
        NONE("BCBeaconSecurityTypeNone", (byte) 0),
        LEGACY_TWO_KEY("BCBeaconSecurityTypeLegacyTwoKey", (byte) 1),
        PASSCODE("BCBeaconSecurityTypePasscode", (byte)  2),
        TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte)  3),
        LEGACY("BCBeaconSecurityTypeLegacy", (byte)  4),
        TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte)  5),
        ONE_KEY("BCBeaconSecurityTypeOneKey", (byte) 6);

        public String mDisplayName;
        public byte mValue;

        BCBeaconSecurityType(String displayName, byte value)
        {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public byte getValue()
        {
            return mValue;
        }
    }

    /**
     * Each flag is a distinct single bit from bit 0 to bit 28, so they combine with bitwise OR and
     * test with AND. For example, TRIPLE_KEY | IBEACON_MODE is 1 | 4 = 5, and 5 & IBEACON_MODE is
     * non-zero. The top bit used is 28, so every value fits in a positive int.
     */
    public enum BCFeatureFlags
    {
        TRIPLE_KEY(1 << 0),
        SECURE_MODE(1 << 1),
        IBEACON_MODE(1 << 2),
        IBEACON_PLUS_SECURE_MODE(1 << 3),
        UID_MODE(1 << 4),
        URL_MODE(1 << 5),
        NEWBORN_MODE(1 << 6),
    	TARGET_SPEED_CHANGEABLE(1 << 7),
    	SETTINGS_UPDATE_BLE_FUTURE(1 << 8),
    	STATUS_SUPPORTED(1 << 9),
    	SETTINGS_UPDATE_BLE_LEGACY(1 << 10),
    	SETTINGS_UPDATE_BLE_UNENCRYPTED(1 << 11),
    	SETTINGS_UPDATE_BLE_AES128CMAC(1 << 12),
    	FIRMWARE_UPDATE_BLE_LEGACY(1<<13),
    	FIRMWARE_UPDATE_BLE_UNENCRYPTED(1 << 14),
    	FIRMWARE_UPDATE_BLE_AES128CMAC(1 << 15),
    	BLE_REQUEST_SUPPORTED(1 << 16),
        IBEACON_PLUS_UID_MODE(1 << 17),
        TEMP(1 << 18),
        LOCAL_NAME_CHANGABLE(1 << 19),
        AD_SCHEMA(1 << 20),
        TWO_KEY(1 << 21),
        CHANNEL_MASK(1 << 22),
        EDDYSTONE_SERVICE(1 << 23),
        CONTENT_BYTES(1 << 24),
        ONE_KEY(1 << 25),
        ACCELEROMETER(1 << 26),
        GPS_TRACKING(1 << 27),
        BUTTON(1 << 28);

        public int mValue;

        BCFeatureFlags(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * From here on each field is paired with its own lock object, and its accessors synchronize on
     * that lock alone.
     */
    public volatile Integer major;
    public final Object mMajorLock = new Object();

    public volatile Integer minor;
    public final Object mMinorLock = new Object();

    public volatile BCBeaconLoudness beaconLoudness;
    public final Object mBeaconLoudnessLock = new Object();

    public volatile BCTargetSpeed targetSpeed;
    public final Object mTargetSpeedLock = new Object();

    public volatile String modelNumber;
    public final Object mModelNumberLock = new Object();

    public volatile String latestFirmwareVersion;
    public final Object mLatestFirmwareVersionLock = new Object();

    public volatile String firmwareVersion;
    public final Object mFirmwareVersionLock = new Object();

    public volatile String firmwareUID;
    public final Object mFirmwareUIDLock = new Object();

    public volatile String latestFirmwareUID;
    public final Object mLatestFirmwareUIDLock = new Object();

    public volatile String version;
    public final Object mVersionLock = new Object();

    public volatile String peripheralIdentifier;
    public final Object mPeripheralIdentifierLock = new Object();

    public volatile boolean upgradableOTA;
    public final Object mUpgradableOTALock = new Object();

    public volatile Integer privacyDuration;
    public final Object mPrivacyDurationLock = new Object();

    public volatile Integer lastKnownBatteryLevel;
    public final Object mLastKnownBatteryLevelLock = new Object();

    public volatile Date firstDiscoveredAt;
    public final Object mFirstDiscoveredAtLock = new Object();

    public volatile Date lastDiscoveredAt;
    public final Object mLastDiscoveredAtLock = new Object();

    public volatile Date needsToRediscoverAt;
    public final Object mNeedsToRediscoverAtLock = new Object();

    public volatile String pendingVersion;
    public final Object mPendingVersionLock = new Object();

    public volatile Date sequenceNumberChangedAt;
    public final Object mSequenceNumberChangedAtLock = new Object();

    /**
     * Maps a frame-type key to the most recent field map received for that type. A new frame of a
     * type replaces the earlier map whole. Created as a plain HashMap in the constructor; methods
     * that touch it hold mAdDataLock.
     */
    public volatile Map<String, Map<String, String>> mAdData;
    public final Object mAdDataLock = new Object();

    /**
     * Completed blocks in the order they finished. It stays null until the first block completes,
     * and reassembly creates it then.
     */
    public volatile List<Map<String, String>> reassembledBlockData;
    public final Object mReassembledBlockDataLock = new Object();

    /**
     * The block currently being collected, holding its identifier, type, encoding, count and the
     * TreeMap of fragments. It is null when no block is in progress and is reset to null once a
     * block completes.
     */
    public volatile Map<String, Object > partialBlockData;
    public final Object mPartialBlockDataLock = new Object();

    /**
     * Per measurement type, a newest-first list of at most BC_MEASUREMENT_CACHE_COUNT entries. The
     * constructor makes it a ConcurrentHashMap, so plain get and keySet calls work without the
     * lock.
     */
    public volatile Map<BCBeacon.BCMeasurementType, List<BCMeasurement>> mMeasurements;
    public final Object mMeasurementsLock = new Object();

    /**
     * Written by every updateMeasurementWithData call. It therefore describes only the last
     * measurement processed, not the frame as a whole.
     */
    public boolean mMeasurementChanged;
    public final Object mMeasurementChangedLock = new Object();

    /**
     * Cached identifier that getIdentifierData refreshes from the latest ad data on each call.
     */
    public volatile String mIdentifierData;
    public final Object mIdentifierDataLock = new Object();

    private void setMeasurementChanged(boolean value) {
        synchronized (mMeasurementChangedLock) {
            mMeasurementChanged = value;
        }
    }

    /**
     * Creates only the measurement and ad-data maps. reassembledBlockData and partialBlockData
     * stay null until block frames arrive.
     */
    public BCBeaconUpdates() {
        super();

        // set up measurements map
        mMeasurements = new ConcurrentHashMap<BCBeacon.BCMeasurementType, List<BCMeasurement>>();
        mMeasurementChanged = false;
        mAdData = new HashMap<String, Map<String, String>>();
    }

    /**
     * Adds one block-data fragment to the block in progress and, once enough distinct indices are
     * held, appends the joined block to reassembledBlockData. A fragment whose identifier equals
     * that of the last completed block is ignored, so repeated broadcasts of a just-finished block
     * do not start it again. Older completed identifiers are not compared.
     */
    private void reassembleBlockDataWithAdData(Map<String, String> newData) {

        String index = newData.get(BC_BLOCK_DATA_INDEX_KEY);
        String count = newData.get(BC_BLOCK_DATA_COUNT_KEY);
        String identifier = newData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
        String type = newData.get(BC_BLOCK_DATA_TYPE_KEY);
        String encoding = newData.get(BC_BLOCK_DATA_ENCODING_KEY);

        // check if we already have this data
        Map<String, String> reassembledBlock = null;
        // Only the newest completed block is compared with the incoming identifier.
        if (reassembledBlockData != null && reassembledBlockData.size() > 0) {
            reassembledBlock = reassembledBlockData.get(reassembledBlockData.size() - 1);
        }
        if (reassembledBlock != null) {
            String reassembledBlockId = reassembledBlock.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            // A fragment with no identifier never matches here, because equals with a null
            // argument returns false.
            if (reassembledBlockId != null && reassembledBlockId.equals(identifier)) {
                // do nothing
                return;
            }
        }

        BCLog.Log.d(TAG, "%d of %d block(s) for data id %s", index, count, identifier);

        // reassemble the data block
        if (partialBlockData == null) {

            // No block in progress, so this fragment starts a new one.
            setPartialBlockData(makePartialBlockDataWithAdData(newData));

        } else {

            String partialIdentifier = (String) partialBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            // Same block: put stores the payload under its index. A repeated index overwrites the
            // earlier payload and adds no new entry, so it does not move the block closer to
            // completion.
            if (partialIdentifier != null && partialIdentifier.equals(identifier)) {
                Map<String, String> indexedBlockData = (Map<String, String>) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
                if (indexedBlockData != null) {
                    indexedBlockData.put(index, newData.get(BC_BLOCK_DATA_KEY));
                }
            } else {
                // A different identifier replaces the unfinished block. Its collected fragments
                // are dropped and collection restarts with this fragment.
                setPartialBlockData(makePartialBlockDataWithAdData(newData));
            }
        }

        // Reads the fragment map of whichever partial block is current after the steps above.
        Map<String, String> indexedBlockData = (Map<String, String>) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);

        // The expected count is taken from the fragment just received, not from the one that
        // opened the block.
        if (count != null && indexedBlockData != null) {

            // A count that is not a decimal integer makes parseInt throw NumberFormatException.
            // The exception propagates out of setAdData before the frame is put into mAdData.
            int blockCount = Integer.parseInt(count);

            // Completion depends only on the number of distinct index strings held. With count
            // "3", indices "0", "1" and "2" complete the block, and so would any three distinct
            // index strings.
            if (indexedBlockData.size() >= blockCount) {

                // assemble blocks of data in order of index and keep the data block
                StringBuilder wholeData = new StringBuilder();
                // The TreeMap yields values ordered by their index keys compared numerically. For
                // example, "2" comes before "10".
                for (String block : indexedBlockData.values()) {
                    // Values are appended in index order without separators. A fragment stored
                    // with a null payload is appended as the text "null", as StringBuilder does
                    // for a null String.
                    wholeData.append(block);
                }

                BCLog.Log.d(TAG, "block data: %s, id: %s", wholeData.toString(), identifier);

                // Type and encoding are copied from the fragment that completed the block.
                HashMap<String, String> dataBlocks = new HashMap<String, String>();
                dataBlocks.put(BC_BLOCK_DATA_KEY, wholeData.toString());
                dataBlocks.put(BC_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                dataBlocks.put(BC_BLOCK_DATA_TYPE_KEY, type);
                dataBlocks.put(BC_BLOCK_DATA_ENCODING_KEY, encoding);
                dataBlocks.put(BC_BLOCK_DATA_REASSEMBLED_AT_KEY, String.valueOf(System.currentTimeMillis()));

                if (reassembledBlockData == null) {
                    setReassembledBlockData(new ArrayList<Map<String, String>>());
                }
                // Appending keeps completion order, so the last element is the block compared at
                // the top of this method.
                reassembledBlockData.add(dataBlocks);

                // reset partially reassembled data
                partialBlockData = null;
            }
        }
    }

    /**
     * Builds a fresh partial-block map from the first fragment seen for an identifier. It copies
     * identifier, type, encoding and count and stores that fragment's payload under its index.
     */
    private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> newData) {
        HashMap<String, Object> partialBlockData = new HashMap<String, Object>();
        partialBlockData.put(BC_BLOCK_DATA_IDENTIFIER_KEY, newData.get(BC_BLOCK_DATA_IDENTIFIER_KEY));
        partialBlockData.put(BC_BLOCK_DATA_TYPE_KEY, newData.get(BC_BLOCK_DATA_TYPE_KEY));
        partialBlockData.put(BC_BLOCK_DATA_ENCODING_KEY, newData.get(BC_BLOCK_DATA_ENCODING_KEY));
        partialBlockData.put(BC_BLOCK_DATA_COUNT_KEY, newData.get(BC_BLOCK_DATA_COUNT_KEY));

        // Orders index strings shorter-first and then by String.compareTo. This matches numeric
        // order for non-negative decimals without leading zeros: "9" precedes "11" because length
        // 1 < 2, and "12" precedes "21" by character comparison. The comparator calls length() on
        // both keys, so null indices are not supported.
        Map<String, String> indexedBlockData = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return (a.length() != b.length()) ? a.length() - b.length() : a.compareTo(b);
            }
        });
        indexedBlockData.put((String) newData.get(BC_BLOCK_DATA_INDEX_KEY), newData.get(BC_BLOCK_DATA_KEY));
        partialBlockData.put(BC_INDEXED_BLOCK_DATA_KEY, indexedBlockData);

        return partialBlockData;
    }

    /**
     * Only ValteNor measurement frames and Eddystone telemetry frames produce measurements;
     * anything else returns right away. A telemetry frame always records temperature, voltage and
     * uptime. A measurement frame records only the types whose marker key is present. Each type
     * goes through updateMeasurementWithData, so each one also updates the changed flag, and the
     * last type processed decides its final value.
     */
    private void updateMeasurementDataWithAdData(Map<String, String> adData, String adDataTypeKey){

        // setAdData already routes only these two types here, so this check matters only for other
        // callers.
        if (!adDataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY)&& !adDataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {
            return;
        }
        List<BCMeasurement> measurements = new ArrayList<BCMeasurement>();

        if (adDataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {

            // Telemetry fields are read even when absent. A missing field then becomes a null
            // element in the values array rather than skipping that measurement.
            BCMeasurement temperature = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY, new String[] { adData.get(BC_AD_DATA_TEMP_KEY) });
            if (null != temperature) { measurements.add(temperature); }

            BCMeasurement voltage = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS, new String[] { adData.get(BC_AD_DATA_BATTERY_VOLTAGE_KEY) });
            if (null != voltage) { measurements.add(voltage); }

            BCMeasurement uptime = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS, new String[] { adData.get(BC_AD_DATA_UPTIME_IN_SECONDS_KEY) });
            if (null != uptime) { measurements.add(uptime); }
        }
        else {

            // A marker present without its value key still records a measurement, with a null
            // element in its values array.
            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY)) {

                BCMeasurement temp = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY, new String[] { adData.get(BC_AD_DATA_TEMPERATURE_ANY_KEY) });
                if (null != temp) { measurements.add(temp); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY)) {

                BCMeasurement temp1Degree = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE, new String[] { adData.get(BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY) });
                if (null != temp1Degree) { measurements.add(temp1Degree); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY)) {

                // Positional values: accelerometer X, Y, Z and then tilt X, Y, Z, matching the key
                // groups declared above.
                BCMeasurement accelerometer = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER, new String[] { adData.get(BC_AD_DATA_ACCELEROMETER_X_KEY), adData.get(BC_AD_DATA_ACCELEROMETER_Y_KEY), adData.get(BC_AD_DATA_ACCELEROMETER_Z_KEY), adData.get(BC_AD_DATA_TILT_X_KEY), adData.get(BC_AD_DATA_TILT_Y_KEY), adData.get(BC_AD_DATA_TILT_Z_KEY) });
                if (null != accelerometer) { measurements.add(accelerometer); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY)) {

                BCMeasurement tilt = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT, new String[] { adData.get(BC_AD_DATA_TILT_KEY), adData.get(BC_AD_DATA_ANGLE_KEY) });
                if (null != tilt) { measurements.add(tilt); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY)) {

                BCMeasurement voltage = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS, new String[] { adData.get(BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY) });
                if (null != voltage) { measurements.add(voltage); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY)) {

                BCMeasurement uptime = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS, new String[] { adData.get(BC_AD_DATA_UPTIME_IN_SECONDS_KEY) });
                if (null != uptime) { measurements.add(uptime); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_GPS_KEY)) {

                // Four positional GPS values: latitude, longitude, horizontal error and UTC.
                BCMeasurement gps = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPS, new String[] { adData.get(BC_AD_DATA_GPS_LATITUDE_KEY), adData.get(BC_AD_DATA_GPS_LONGITUDE_KEY), adData.get(BC_AD_DATA_GPS_HORIZONTAL_ERROR_KEY), adData.get(BC_AD_DATA_GPS_UTC_KEY) });
                if (null != gps) { measurements.add(gps); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_BUTTON_KEY)) {

                BCMeasurement button = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_BUTTON, new String[] { adData.get(BC_AD_DATA_BUTTON_HOLD_SECONDS_KEY), adData.get(BC_AD_DATA_BUTTON_PRESSES_KEY) });
                if (null != button) { measurements.add(button); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_STATE_KEY)) {

                BCMeasurement state = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_STATE, new String[] { adData.get(BC_AD_DATA_STATE_CURRENT_STATE_KEY), adData.get(BC_AD_DATA_STATE_COUNT_KEY)
                });
                if (null != state) { measurements.add(state); }
            }

            if (adData.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_GPSTRACK_KEY_KEY)) {

                // Ten positional GPS track values. BC_AD_DATA_GPSTRACK_PERIPHERAL_KEY is not among
                // them, while the peripheral status key is.
                BCMeasurement gpsTrack = updateMeasurementWithData(BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_GPSTRACK, new String[] { adData.get(BC_AD_DATA_GPSTRACK_FIX_ATTEMPTS_KEY), adData.get(BC_AD_DATA_GPSTRACK_AVERAGE_FIX_SECONDS_KEY), adData.get(BC_AD_DATA_GPSTRACK_UPTIME_SECONDS_KEY), adData.get(BC_AD_DATA_GPSTRACK_STATE_COUNT_KEY), adData.get(BC_AD_DATA_GPSTRACK_HORIZONTAL_ERROR_KEY), adData.get(BC_AD_DATA_GPSTRACK_FIX_TIME_SECONDS_KEY), adData.get(BC_AD_DATA_GPSTRACK_PERIPHERAL_STATUS_KEY), adData.get(BC_AD_DATA_GPSTRACK_ACCELEROMETER_X_KEY), adData.get(BC_AD_DATA_GPSTRACK_ACCELEROMETER_Y_KEY), adData.get(BC_AD_DATA_GPSTRACK_ACCELEROMETER_Z_KEY)
                });
                if (null != gpsTrack) { measurements.add(gpsTrack); }
            }
        }
    }

    /**
     * Wraps the values in a new BCMeasurement, puts it at the head of the cached list for its type
     * and sets the changed flag by comparing it with the previous head. It then trims the list and
     * writes it back to mMeasurements. It returns the new measurement, never null.
     */
    private BCMeasurement updateMeasurementWithData(BCBeacon.BCMeasurementType measurementType, String[] values) {
        
        BCMeasurement measurement = new BCMeasurement(measurementType, values);

        // get latest measurements for measurement type
        List<BCMeasurement> latestMeasurements = getMeasurements().get(measurementType);
        if (latestMeasurements == null) {
            // First measurement of this type. The new list reaches the map only through
            // setMeasurementsByMeasurementType at the end.
            latestMeasurements = new ArrayList<BCMeasurement>();
        }
        // Every insert goes to index 0, so the list runs newest to oldest and index 1 is the
        // previous reading.
        latestMeasurements.add(0, measurement);

        // did measurement change?
        if (latestMeasurements.size() > 1) {
            // Arrays.equals compares the two value arrays element by element. When every position
            // holds equal elements, the flag becomes false; one differing position makes it true.
            boolean changed = !Arrays.equals(latestMeasurements.get(0).getValues(), latestMeasurements.get(1).getValues());
            setMeasurementChanged(changed);
        } else if (latestMeasurements.size() == 1) {
            // With no earlier reading to compare against, the first measurement of a type counts
            // as a change.
            setMeasurementChanged(true);
        }

        // keep only the last 10 measurements in memory
        while (latestMeasurements.size() > BC_MEASUREMENT_CACHE_COUNT) {
            // Removes from the tail, which holds the oldest entries. An 11th insert drops the
            // oldest, so 10 remain.
            latestMeasurements.remove(latestMeasurements.size() - 1);
        }

        // update measurements collection for measurement type
        setMeasurementsByMeasurementType(measurementType, latestMeasurements);

        return measurement;
    }

    // region Getters & Setters

    public Integer getMajor()
    {
        // Every accessor in this region locks only its own field. A get or set of one field is
        // atomic, but reading two fields in a row is not one atomic step.
        synchronized (mMajorLock)
        {
            return major;
        }
    }

    public void setMajor(Integer value)
    {
        synchronized (mMajorLock)
        {
            this.major = value;
        }
    }

    public Integer getMinor()
    {
        synchronized (mMinorLock)
        {
            return minor;
        }
    }

    public void setMinor(Integer value)
    {
        synchronized (mMinorLock)
        {
            this.minor = value;
        }
    }

    public BCBeaconLoudness getBeaconLoudness()
    {
        synchronized (mBeaconLoudnessLock)
        {
            return beaconLoudness;
        }
    }

    public void setBeaconLoudness(BCBeaconLoudness value)
    {
        synchronized (mBeaconLoudnessLock)
        {
            this.beaconLoudness = value;
        }
    }

    public BCTargetSpeed getTargetSpeed()
    {
        synchronized (mTargetSpeedLock)
        {
            return targetSpeed;
        }
    }

    public void setTargetSpeed(BCTargetSpeed value)
    {
        synchronized (mTargetSpeedLock)
        {
            this.targetSpeed = value;
        }
    }

    public String getModelNumber()
    {
        synchronized (mModelNumberLock)
        {
            return modelNumber;
        }
    }

    public void setModelNumber(String value)
    {
        synchronized (mModelNumberLock)
        {
            this.modelNumber = value;
        }
    }

    public String getLatestFirmwareVersion()
    {
        synchronized (mLatestFirmwareVersionLock)
        {
            return latestFirmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String value)
    {
        synchronized (mLatestFirmwareVersionLock)
        {
            this.latestFirmwareVersion = value;
        }
    }

    public String getFirmwareVersion()
    {
        synchronized (mFirmwareVersionLock)
        {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String value)
    {
        synchronized (mFirmwareVersionLock)
        {
            this.firmwareVersion = value;
        }
    }

    /**
     * Falls back to the firmware UID advertised in ValteNor ad data when none has been set
     * explicitly.
     */
    public String getFirmwareUID()
    {
        synchronized (mFirmwareUIDLock)
        {
            // When BleUtils.isNullOrBlank reports no explicit value, this falls back to the
            // advertised UID. That lookup takes mAdDataLock while mFirmwareUIDLock is held, and
            // its result is returned without being stored in firmwareUID.
            if (BleUtils.isNullOrBlank(firmwareUID))
            {
                return getFirmwareUIDFromValteNorAdData();
            }
            else
            {
                return firmwareUID;
            }
        }

    }

    public void setFirmwareUID(String value)
    {
        synchronized (mFirmwareUIDLock)
        {
            this.firmwareUID = value;
        }
    }

    public String getLatestFirmwareUID()
    {
        synchronized (mLatestFirmwareUIDLock)
        {
            return latestFirmwareUID;
        }
    }

    public void setLatestFirmwareUID(String value)
    {
        synchronized (mLatestFirmwareUIDLock)
        {
            this.latestFirmwareUID = value;
        }
    }

    public String getVersion()
    {
        synchronized (mVersionLock)
        {
            return version;
        }
    }

    public void setVersion(String value)
    {
        synchronized (mVersionLock)
        {
            this.version = value;
        }
    }

    public String getPeripheralIdentifier()
    {
        synchronized (mPeripheralIdentifierLock)
        {
            return peripheralIdentifier;
        }
    }

    public void setPeripheralIdentifier(String value)
    {
        synchronized (mPeripheralIdentifierLock)
        {
            this.peripheralIdentifier = value;
        }
    }

    public boolean getUpgradableOTA()
    {
        synchronized (mUpgradableOTALock)
        {
            return upgradableOTA;
        }
    }

    public void setUpgradableOTA(boolean value)
    {
        synchronized (mUpgradableOTALock)
        {
            this.upgradableOTA = value;
        }
    }

    public Integer getPrivacyDuration()
    {
        synchronized (mPrivacyDurationLock)
        {
            return privacyDuration;
        }
    }

    public void setPrivacyDuration(Integer value)
    {
        synchronized (mPrivacyDurationLock)
        {
            this.privacyDuration = value;
        }
    }

    /**
     * A battery level parsed from the latest ValteNor ad data wins over the stored value. The
     * stored value is used only when the ad has no parsable level.
     */
    public Integer getLastKnownBatteryLevel()
    {
        synchronized (mLastKnownBatteryLevelLock)
        {
            // The ad lookup takes mAdDataLock inside mLastKnownBatteryLevelLock. A missing or
            // non-numeric advertised level yields null, so the stored value is returned instead.
            Integer levelFromAdData = getBatteryLevelFromBCAdData();
            return (levelFromAdData != null) ? levelFromAdData : lastKnownBatteryLevel;
        }
    }

    public void setLastKnownBatteryLevel(Integer value)
    {
        synchronized (mLastKnownBatteryLevelLock)
        {
            this.lastKnownBatteryLevel = value;
        }
    }

    public Date getFirstDiscoveredAt()
    {
        synchronized (mFirstDiscoveredAtLock)
        {
            return firstDiscoveredAt;
        }
    }

    public void setFirstDiscoveredAt(Date value)
    {
        synchronized (mFirstDiscoveredAtLock)
        {
            this.firstDiscoveredAt = value;
        }
    }

    public Date getLastDiscoveredAt()
    {
        synchronized (mLastDiscoveredAtLock)
        {
            return lastDiscoveredAt;
        }
    }

    public void setLastDiscoveredAt(Date value)
    {
        synchronized (mLastDiscoveredAtLock)
        {
            this.lastDiscoveredAt = value;
        }
    }

    public Date getNeedsToRediscoverAt()
    {
        synchronized (mNeedsToRediscoverAtLock)
        {
            return needsToRediscoverAt;
        }
    }

    public void setNeedsToRediscoverAt(Date value)
    {
        synchronized (mNeedsToRediscoverAtLock)
        {
            this.needsToRediscoverAt = value;
        }
    }

    /**
     * True when no rediscovery mark is set, or when more than one second has passed since it was
     * set; in the second case the mark is also cleared. If the mark is set at time t, a call at
     * t+500 ms returns false. A call at t+1001 ms returns true and clears the mark, so later calls
     * return true without the time check.
     */
    public boolean canRediscover() {

        synchronized (mNeedsToRediscoverAtLock)
        {
            if (needsToRediscoverAt == null) {
                return true;
            }

            // Age of the mark in milliseconds.
            long stopDownload = System.currentTimeMillis() - needsToRediscoverAt.getTime();
            // Strictly greater: at exactly 1000 ms the method still returns false.
            if (stopDownload > 1 * 1000) {
                needsToRediscoverAt = null;
                return true;
            }

            return false;
        }

    }

    public String getPendingVersion()
    {
        synchronized (mPendingVersionLock)
        {
            return pendingVersion;
        }
    }

    public void setPendingVersion(String value)
    {
        synchronized (mPendingVersionLock)
        {
            this.pendingVersion = value;
        }
    }

    public Date getSequenceNumberChangedAt()
    {
        synchronized (mSequenceNumberChangedAtLock)
        {
            return sequenceNumberChangedAt;
        }
    }

    public void setSequenceNumberChangedAt(Date value)
    {
        synchronized (mSequenceNumberChangedAtLock)
        {
            this.sequenceNumberChangedAt = value;
        }
    }

    public Map<String, Map<String, String>> getAdData()
    {
        synchronized (mAdDataLock)
        {
            // Returns the live map, not a copy. Reads made through it after the lock is released
            // can see concurrent changes.
            return mAdData;
        }
    }

    public List<Map<String, String>> getReassembledBlockData()
    {
        synchronized (mReassembledBlockDataLock)
        {
            // Returns the live list or null, not a copy.
            return reassembledBlockData;
        }
    }

    public void setReassembledBlockData(List<Map<String, String>> value)
    {
        synchronized (mReassembledBlockDataLock)
        {
            this.reassembledBlockData = value;
        }
    }

    public Map<String, Object> getPartialBlockData()
    {
        synchronized (mPartialBlockDataLock)
        {
            return partialBlockData;
        }
    }

    public void setPartialBlockData(Map<String, Object> value)
    {
        synchronized (mPartialBlockDataLock)
        {
            this.partialBlockData = value;
        }
    }

    public Map<BCBeacon.BCMeasurementType, List<BCMeasurement>> getMeasurements()
    {
        synchronized (mMeasurementsLock)
        {
            // Returns the live concurrent map.
            return mMeasurements;
        }
    }

    /**
     * Replaces the whole map. Later setMeasurementsByMeasurementType calls write into whatever map
     * is set here.
     */
    public void setMeasurements(Map<BCBeacon.BCMeasurementType, List<BCMeasurement>> value)
    {
        synchronized (mMeasurementsLock)
        {
            this.mMeasurements = value;
        }
    }

    public void setMeasurementsByMeasurementType(BCBeacon.BCMeasurementType measurementType, List<BCMeasurement> value)
    {
        synchronized (mMeasurementsLock)
        {
            mMeasurements.put(measurementType, value);
        }
    }

    public boolean measurementChanged()
    {
        synchronized (mMeasurementChangedLock)
        {
            // Shows the outcome of only the latest updateMeasurementWithData call, whichever
            // measurement type it handled.
            return mMeasurementChanged;
        }
    }

    /**
     * Ad data takes precedence. A non-blank identifier from the latest ValteNor ad replaces the
     * stored value when they differ, ignoring case. Otherwise the stored value is kept. If both
     * are blank the result can be null.
     */
    public String getIdentifierData()
    {
        synchronized (mIdentifierDataLock)
        {
            // The lookup uses BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY as the field key inside each
            // stored frame. It takes mAdDataLock while mIdentifierDataLock is held.
            if (BleUtils.isNullOrBlank(mIdentifierData))
            {
                // With an empty cache the advertised value is stored as it comes, even when it is
                // null.
                mIdentifierData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);
            }
            else
            {
                final String identifierDataFromAdData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);
                // equalsIgnoreCase keeps the stored spelling when only letter case differs. With
                // "ab12" stored and "AB12" advertised, "ab12" is returned.
                if (!BleUtils.isNullOrBlank(identifierDataFromAdData) &&
                        !mIdentifierData.equalsIgnoreCase(identifierDataFromAdData))
                {
                    mIdentifierData = identifierDataFromAdData;
                }
            }
            return mIdentifierData;
        }
    }

    public void setIdentifierData(String value)
    {
        synchronized (mIdentifierDataLock)
        {
            this.mIdentifierData = value;
        }
    }

    //endregion

    public boolean isDiscovered()
    {
        // Turns false after needsToRediscoverPeripheral clears firstDiscoveredAt, and stays false
        // until the date is set again.
        return (getFirstDiscoveredAt() != null);
    }

    public Integer getBatteryLevelFromBCAdData()
    {
        // Searches only the vendor frame types. A missing or non-numeric level gives null.
        return getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BATTERY_LEVEL_KEY);
    }

    public Integer getMeasuredPowerAt1MeterFromAdData()
    {
        // Uses mAllAdDataTypeKeys, so frames of BC_AD_DATA_TYPE_APPLE_IBEACON_KEY are also
        // searched.
        return getIntegerFromLatestAdDataForKey(BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, mAllAdDataTypeKeys);
    }

    public String getBluetoothAddressFromValteNorAdData()
    {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    public String getFirmwareUIDFromValteNorAdData()
    {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_UID_KEY);
    }

    /**
     * Saves the callback and, when a latest firmware version is known, starts a
     * GetObjectsOperation for this model's firmware path. Otherwise it reports an error straight
     * to the given callback.
     */
    public void downloadOTAFile(Double progress, final BCBeaconCallback callback) {

        // Saved on the inherited field before the version check, so the failure branch below
        // reports through it.
        mBeaconCallback = callback;

        if (getLatestFirmwareVersion() != null && getLatestFirmwareVersion().length() > 0) {

            // Path form is beaconModels/<model>/firmware/<version>, for example
            // beaconModels/M1/firmware/3.0 for model M1 and version 3.0. The fields are read
            // directly rather than through their getters, and a null modelNumber is concatenated
            // as the text "null".
            String downloadPath = "beaconModels/" + modelNumber + "/firmware/" + latestFirmwareVersion;

            final GetObjectsOperation downloadOperation = new GetObjectsOperation();
            downloadOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            downloadOperation.setEndpoint(downloadPath);


            // Operation results go to the inherited mOperationCallback, not to the callback passed
            // in.
            downloadOperation.execute(mOperationCallback);
        } else {

            mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    /**
     * A null status is sent as an empty query value. Nothing happens unless the callback is an
     * OperationCallback.
     */
    public void downloadOTAVersion(String version, String status_base64, Object myOpCallback) {

        status_base64 = (status_base64 == null) ? "" : status_base64;

        if (myOpCallback instanceof OperationCallback) {
            // Uri.encode percent-encodes the status, so base64 characters such as +, / and = stay
            // inside one query value. The version string is inserted without encoding.
            String endpoint = String.format(Locale.US, "beacons/%s/firmware/%s/ota?status=%s", getBeaconID(), version, Uri.encode(status_base64));

            HexFirmwareOperation downloadFirmwareVersion = new HexFirmwareOperation();
            downloadFirmwareVersion.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE);
            downloadFirmwareVersion.setEndpoint(endpoint);

            downloadFirmwareVersion.execute((OperationCallback)myOpCallback);
        }
    }

    /**
     * Requests the hex firmware endpoint in the same way as downloadOTAVersion, with the firmware
     * header flag set. Here the status is passed to Uri.encode without replacing null by an empty
     * string. Nothing is sent unless the callback is an OperationCallback.
     */
    public void downloadHEXVersion(String fwVersion, String base64Status, Object myOpCallback)
    {
        if (myOpCallback instanceof OperationCallback)
        {
            String endpoint = String.format(Locale.US, "beacons/%s/firmware/%s/hex?status=%s", getBeaconID(), fwVersion, Uri.encode(base64Status));

            HexFirmwareOperation downloadFirmwareVersion = new HexFirmwareOperation();
            // Among the download methods here, only the hex download sets the header flag.
            downloadFirmwareVersion.setFirmwareHeaderFlag(true);
            downloadFirmwareVersion.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE);
            downloadFirmwareVersion.setEndpoint(endpoint);

            downloadFirmwareVersion.execute((OperationCallback)myOpCallback);
        }
    }

    /**
     * Sends the firmware version and status as request parameters rather than in the path, to the
     * latest future-settings endpoint of this beacon.
     */
    public void downloadFutureSettings(String fwVersion, String statusBase64, Object myOpCallback)
    {

        // Any null argument ends the call here with no request, callback or error.
        if (fwVersion == null || statusBase64 == null || myOpCallback == null)
        {

        } else {
            if (myOpCallback instanceof OperationCallback)
            {
                String endpoint = String.format(Locale.US, "beacons/%s/versions/latest/futuresettings", getBeaconID());

                Map<String, String> params = new HashMap<String, String>();
                params.put("firmwareVersion", fwVersion);
                params.put("status", statusBase64);

                GetObjectsOperation downloadFutureSettings = new GetObjectsOperation();
                downloadFutureSettings.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS);
                // The cast succeeds because params was created as a HashMap just above.
                downloadFutureSettings.setParams((HashMap<String, String>) params);
                downloadFutureSettings.setEndpoint(endpoint);

                downloadFutureSettings.execute((OperationCallback)myOpCallback);
            }
        }
    }

    /**
     * Each error made here has code -1 and the description as its message. Its user-info map holds
     * one entry, the description keyed by the fixed error-domain string.
     */
    public BCError getErrorWithDescription(String description)
    {
        HashMap<String, String> userInfo = new HashMap<String, String>();
        String errorDomain = "com.valtenor.BCBeacon+Updates";
        userInfo.put(errorDomain, description);

        BCError error = new BCError(-1, description, userInfo);
        return error;
    }
    /**
     * Forgets the discovery state: clears the peripheral identifier and discovery dates, drops
     * every stored frame and records the current time. canRediscover then returns false for about
     * one second. Measurements, block data and the other fields are kept.
     */
    public void needsToRediscoverPeripheral()
    {
        peripheralIdentifier = null;
        firstDiscoveredAt = null;
        lastDiscoveredAt = null;

        removeAllAdData();
        setNeedsToRediscoverAt(new Date());
        BCLog.Log.d(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    /**
     * Empties each frame map before clearing the outer map. A caller still holding a frame map
     * from getAdDataForAdDataTypeKey therefore sees it emptied too.
     */
    public void removeAllAdData()
    {
        synchronized (mAdDataLock)
        {
            for (Map<String, String> map : mAdData.values())
            {
                map.clear();
            }

            mAdData.clear();
        }
    }

    /**
     * Removes only the sequence number from the stored secure frame. That frame and its other
     * fields stay, so isSecure stays true.
     */
    public void removeSequenceNumberFromAdData()
    {
        synchronized (mAdDataLock)
        {
            Map<String, String> adData = mAdData.get(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);
            if (adData != null)
            {
                adData.remove(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
            }
        }
    }

    /**
     * Drops the stored frame of one type. The is… and hasDiscovered… checks for that type then
     * return false until a new frame of it arrives.
     */
    public void remoteAdDataForAdDataTypeKey(String adDataTypeKey) {

        synchronized (mAdDataLock) {
            mAdData.remove(adDataTypeKey);
        }
    }

    public Map<String, String> getAdDataForAdDataTypeKey(String adDataTypeKey) {

        synchronized (mAdDataLock) {
            return mAdData.get(adDataTypeKey);
        }
    }

    /**
     * Processing runs before the frame is stored, so during reassembly or measurement updates
     * mAdData still holds the previous frame of this type. Both steps run outside mAdDataLock. The
     * map passed in is stored by reference, so later changes by the caller show up in mAdData.
     */
    public void setAdData(Map<String, String> newData, String adDataTypeKey) {

        if (adDataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY)) {

            reassembleBlockDataWithAdData(newData);
        }
        else if (adDataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY) || adDataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {

            updateMeasurementDataWithAdData(newData, adDataTypeKey);
        }

        synchronized (mAdDataLock) {

            // Every type, block data included, is stored here and replaces the earlier frame of
            // that type.
            mAdData.put(adDataTypeKey, newData);
        }
    }

    /**
     * Reads the concurrent map without mMeasurementsLock. It returns the cached list itself, or
     * null when no measurement of that type has been recorded.
     */
    public List<BCMeasurement> getMeasurementsOfType(BCBeacon.BCMeasurementType measurementType)
    {
        return mMeasurements.get(measurementType);
    }

    public List<BCBeacon.BCMeasurementType> getAvailableMeasurementTypes()
    {
        // A copy of the current key set. Types recorded later do not appear in the returned list.
        return new ArrayList<BCBeacon.BCMeasurementType>(mMeasurements.keySet());
    }

    /**
     * Returns every completed block whose type string parses to dataType's code, oldest first. It
     * iterates a copy of reassembledBlockData, which must already be non-null because the
     * ArrayList copy constructor does not accept null.
     */
    public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType dataType)
    {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        List<Map<String, String>> blockData = new ArrayList<Map<String, String>>(reassembledBlockData);

        for (Map<String, String> map : blockData)
        {
            String typeStringValue = map.get(BC_BLOCK_DATA_TYPE_KEY);
            if (typeStringValue != null)
            {
                // A non-numeric type string makes parseInt throw and ends the whole call. Blocks
                // with no type string are skipped above.
                int type = Integer.parseInt(typeStringValue);
                if (type == dataType.getValue()) {
                    result.add(map);
                }
            }
        }
        return result;
    }
    /**
     * Scans from newest to oldest and returns the first block of the wanted type, or null when
     * none matches. It follows the same copy and parsing rules as
     * reassembledBlockDataWithDataType.
     */
    public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType dataType)
    {
        List<Map<String, String>> blockData = new ArrayList<Map<String, String>>(reassembledBlockData);

        for (int i = blockData.size() - 1; i >= 0; i--)
        {
            Map<String, String> map = blockData.get(i);
            String typeStringValue = map.get(BC_BLOCK_DATA_TYPE_KEY);
            if (typeStringValue != null)
            {
                int type = Integer.parseInt(typeStringValue);
                if (type == dataType.getValue()) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Copies each frame map one level deep into mAdData. Frames of the same type are replaced and
     * types absent from completedData are kept. Unlike setAdData, it runs no reassembly or
     * measurement processing.
     */
    public void copyAdData(Map<String, Map<String, String>> completedData) {

        synchronized (mAdDataLock) {
            for (Map.Entry<String, Map<String, String>> entry : completedData.entrySet()) {

                // The new HashMap keeps later changes to completedData's inner maps from reaching
                // mAdData.
                Map<String, String> data = new HashMap<String, String>(entry.getValue());
                mAdData.put(entry.getKey(), data);
            }
        }
    }

    /**
     * Only the ValteNor iBeacon and secure types match here, compared ignoring case. The wider
     * mValteNorAdDataTypeKeys list is not used.
     */
    public boolean isValteNorAdDataTypeKey(String adDataTypeKey) {

        if (BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(adDataTypeKey) || BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(adDataTypeKey)) {
            return true;
        }
        return false;
    }


    /**
     * True only when the newest frame among mAllAdDataTypeKeys that holds the range field carries
     * exactly 1. A missing field, non-numeric text or any other number gives false.
     */
    public boolean hasRangingFlagSet() {
        Integer result = getIntegerFromLatestAdDataForKey(BC_AD_DATA_INFO_RANGE_KEY, mAllAdDataTypeKeys);
        if (result == null) {
            return false;
        }
        // The comparison unboxes the Integer, which the null check above has already ruled out.
        return (result == 1);
    }

    /**
     * Same rule as hasRangingFlagSet, applied to the offload field.
     */
    public boolean hasOffloadFlagSet() {
        Integer result = getIntegerFromLatestAdDataForKey(BC_AD_DATA_INFO_OFFLOAD_KEY, mAllAdDataTypeKeys);
        if (result == null) {
            return false;
        }
        return (result == 1);
    }

    /**
     * Same rule as hasRangingFlagSet, applied to the charge field.
     */
    public boolean hasOnChargeFlagSet() {

        Integer result = getIntegerFromLatestAdDataForKey(BC_AD_DATA_INFO_CHARGE_KEY, mAllAdDataTypeKeys);
        if (result == null) {
            return false;
        }
        return (result == 1);
    }

    /**
     * Same rule as hasRangingFlagSet, applied to the alarm field.
     */
    public boolean hasAlarmFlagSet() {

        Integer result = getIntegerFromLatestAdDataForKey(BC_AD_DATA_INFO_ALARM_KEY, mAllAdDataTypeKeys);
        if (result == null) {
            return false;
        }
        return (result == 1);
    }

    public Integer getSourceType() {

        Integer sourceType = getIntegerFromLatestAdDataForKey(BC_AD_DATA_INFO_SOURCE_KEY, mAllAdDataTypeKeys);
        // A missing or non-numeric source value is reported as 0.
        return (sourceType != null) ? sourceType : 0;
    }

    public boolean hasDiscoveredEddystoneURLFrame() {

        // These frame checks depend only on whether a frame of the type is stored now.
        // needsToRediscoverPeripheral, removeAllAdData and remoteAdDataForAdDataTypeKey can turn
        // them false again.
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY);
        return (result != null);
    }

    public boolean hasDiscoveredEddystoneUIDFrame() {

        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY);
        return (result != null);
    }

    public boolean hasDiscoveredEddystoneTelemetryFrame() {
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY);
        return (result != null);
    }

    public boolean isIBeacon() {
        // True for either iBeacon frame type, BC_AD_DATA_TYPE_APPLE_IBEACON_KEY or the vendor one.
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY);

        return result != null;
    }

    public boolean isValteNorIBeacon() {
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY);
        return result != null;
    }

    public boolean isSecure() {

        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);
        return result != null;
    }

    public boolean isNewBorn() {

        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY);
        return result != null;
    }

    public boolean isValteNorIdentifier() {

        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);
        return result != null;
    }

    public boolean isEddystone() {

        // A stored telemetry frame alone does not count; only UID or URL frames make this true.
        if (hasDiscoveredEddystoneUIDFrame() || hasDiscoveredEddystoneURLFrame()) {
            return true;
        }
        return false;
    }

    public boolean isEddystoneUid() {
        return hasDiscoveredEddystoneUIDFrame();

    }

    public boolean isEddystoneUrl() {
        return hasDiscoveredEddystoneURLFrame();
    }

    /**
     * True if any ValteNor frame type, including block data, has been stored.
     */
    public boolean isValteNor() {

        // Types are checked one at a time and the method returns at the first one stored. The
        // order does not change the result.
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY);

        return result != null;
    }

    public boolean supportsMeasurement() {
        // True once a frame of either type that setAdData routes to the measurement cache has been
        // stored.
        Map<String, String> result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY);

        if (result != null) {
            return true;
        }

        result = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY);

        return result != null;
    }

    public String getLocalName(){
        // Searches only the vendor frame types, so a local name carried by any other frame type is
        // not returned.
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_LOCAL_NAME_KEY);
    }



    /**
     * Among the listed frame types, considers only stored frames that contain key and carry a
     * timestamp that parses as a long. It returns key's value from the frame with the largest
     * timestamp. With frame A at 100 and frame B at 200, both holding key, B's value is returned.
     * If B's timestamp is not a number, B is skipped and A's value is returned. On equal
     * timestamps the earlier type in the list wins because the comparison is strict.
     */
    public String getStringFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {

        Map<String, String> latest = null;
        long latestTimestamp = Long.MIN_VALUE;

        // getAdDataForAdDataTypeKey takes this same lock again. Java monitors are reentrant, so
        // the nested lock does not block.
        synchronized (mAdDataLock) {

            for (String adDataTypeKey : adDataTypeKeys) {

                Map<String, String> adData = getAdDataForAdDataTypeKey(adDataTypeKey);
                if (adData == null || !adData.containsKey(key)) {
                    continue;
                }

                String timestampString = adData.get(BC_AD_DATA_TIMESTAMP_KEY);
                long timestamp = Long.MIN_VALUE;
                try {
                    // A missing timestamp reaches Long.valueOf as null, which throws
                    // NumberFormatException, so that frame is skipped as well.
                    timestamp = Long.valueOf(timestampString);
                } catch (NumberFormatException e) {
                    BCLog.Log.e(TAG, "timestamp is not a long value.");
                    continue;
                }

                // the first match is taken, later ones only when they are newer
                if (latest == null || timestamp > latestTimestamp) {
                    latest = adData;
                    latestTimestamp = timestamp;
                }
            }

            // A key present with a null value also yields null.
            return (latest == null) ? null : latest.get(key);
        }
    }

    /**
     * Largest parsable timestamp among stored frames of the listed types, whatever fields they
     * hold. Long.MIN_VALUE means none parsed, and getLastUpdatedAt treats it that way.
     */
    public long getLatestTimestampFromAdData(List<String> adDataTypeKeys) {

        long latestTimestamp = Long.MIN_VALUE;

        synchronized (mAdDataLock) {

            for (String adDataTypeKey : adDataTypeKeys) {

                Map<String, String> adData = getAdDataForAdDataTypeKey(adDataTypeKey);
                if (adData == null) {
                    continue;
                }

                String timestampString = adData.get(BC_AD_DATA_TIMESTAMP_KEY);
                long timestamp = Long.MIN_VALUE;
                try {
                    timestamp = Long.valueOf(timestampString);
                } catch (NumberFormatException e) {
                    BCLog.Log.e(TAG, "timestamp is not a long value.");
                    continue;
                }

                if (timestamp > latestTimestamp) {
                    latestTimestamp = timestamp;
                }
            }

            return latestTimestamp;
        }
    }

    public Integer getIntegerFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {

        try {
            // Integer.valueOf with a null argument throws NumberFormatException. Both a missing
            // value and non-numeric text therefore return null.
            return Integer.valueOf(getStringFromLatestAdDataForKey(key, adDataTypeKeys));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getStringFromLatestValteNorAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, mValteNorAdDataTypeKeys);
    }

    public Integer getIntegerFromLatestValteNorAdDataForKey(String key) {

        try {
            // Same null-on-failure rule as getIntegerFromLatestAdDataForKey, limited to the vendor
            // frame types.
            return Integer.valueOf(getStringFromLatestValteNorAdDataForKey(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getStringFromLatestIBeaconAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, mIBeaconAdDataTypeKeys);
    }

    public Integer getIntegerFromLatestIBeaconAdDataForKey(String key) {

        try {
            // Same null-on-failure rule for the two iBeacon types. A failed parse is also logged
            // as an error.
            return Integer.valueOf(getStringFromLatestIBeaconAdDataForKey(key));
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 2: %s", e);
            return null;
        }
    }

    public Date getLastUpdatedAt() {

        try {
            long timestamp = getLatestTimestampFromAdData(mValteNorAdDataTypeKeys);
            // Converts the newest vendor-frame timestamp, in milliseconds as Date expects, or
            // returns null when no stored frame had a parsable one.
            return (timestamp > Long.MIN_VALUE) ? new Date(timestamp) : null;
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 2: %s", e);
            return null;
        }
    }

    public BCBeaconAdType getAdDataTypeFromValteNorAdData() {

        Integer adDataValue = getIntegerFromLatestValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);

        // A missing or non-numeric type code gives BC_BEACON_AD_TYPE_UNKNOWN without calling
        // BeaconUtils.getAdType.
        return (adDataValue != null) ? BeaconUtils.getAdType(adDataValue) : BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    }
}
