package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ValteNor beacon model.
 */
public interface BCBeacon extends Parcelable {

    /**
     * Sync status enumeration.
     */
    public enum BCSyncStatus {

        /**
         * Each status carries a label for display and an integer code; the code is fixed per
         * constant and need not match ordinal() in general, so persist or compare by getValue()
         * rather than by ordinal.
         */
        BC_SYNC_STATUS_NOT_SYNCED("Not synced", 0),
        BC_SYNC_STATUS_UNAUTHORIZED("Unauthorized", 1),
        BC_SYNC_STATUS_ACCESS_SYNCED("Access Synced", 2),
        BC_SYNC_STATUS_SYNCED("Synced", 3),
        BC_SYNC_STATUS_RESTORED("Restored", 4),
        BC_SYNC_STATUS_EXPIRED("Expired", 5);

        /**
         * These fields are public and non-final, so any caller can change a constant's label or
         * code for the whole process.
         */
        public String mDisplayName;
        public int mValue;

        BCSyncStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Beacon state enumeration.
     */
    public enum BCBeaconState {

        /**
         * The codes 0 to 2 match the ordinals here, but lookups should still go through getValue()
         * so that reordering the constants cannot change stored or transmitted values.
         */
        BC_BEACON_STATE_UNKNOWN(0, "BCBeaconStateUnknown"),
        BC_BEACON_STATE_INSIDE(1, "BCBeaconStateInside"),
        BC_BEACON_STATE_OUTSIDE(2, "BCBeaconStateOutside");

        public String mName;
        public int mValue;

        BCBeaconState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Proximity enumeration.
     */
    public enum BCProximity {

        /**
         * Each proximity has a full label, a short label for compact display and a code; UNKNOWN
         * is deliberately last with code 3 rather than first.
         */
        BC_PROXIMITY_IMMEDIATE("Immediate", "IMD", 0),
        BC_PROXIMITY_NEAR("Near", "NEAR", 1),
        BC_PROXIMITY_FAR("Far", "FAR", 2),
        BC_PROXIMITY_UNKNOWN("Unknown", "UNK", 3);

        public String mDisplayName;
        public String mDisplayNameAbbreviated;
        public int mValue;

        BCProximity(String displayName, String displayNameAbbreviated, int value) {
            mDisplayName = displayName;
            mDisplayNameAbbreviated = displayNameAbbreviated;
            mValue = value;
        }

        /**
         * Picks the short label, such as "IMD", when abbreviated is true, and otherwise the full
         * label, such as "Immediate".
         */
        public String getDisplayName(boolean abbreviated) {
            return abbreviated ? mDisplayNameAbbreviated : mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Tilt axis enumeration.
     */
    public static enum BCTiltAxis {

        /**
         * Has no explicit codes, so ordinal() is the only number available; adding or reordering
         * constants changes it.
         */
        BC_TILT_AXIS_X,
        BC_TILT_AXIS_Y,
        BC_TILT_AXIS_Z

    }

    /**
     * Measurement type enumeration.
     */
    public enum BCMeasurementType {

        /**
         * The codes are not contiguous: 6 to 8 are unused and GPS starts at 9, so a code cannot be
         * turned into a constant by indexing values().
         */
        BC_MEASUREMENT_TYPE_TEMPERATURE_ANY(0),
        BC_MEASUREMENT_TYPE_ACCELEROMETER(1),
        BC_MEASUREMENT_TYPE_TILT(2),
        BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS(3),
        BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS(4),
        BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE(5),
        BC_MEASUREMENT_TYPE_GPS(9),
        BC_MEASUREMENT_TYPE_BUTTON(10),
        BC_MEASUREMENT_TYPE_STATE(11),
        BC_MEASUREMENT_TYPE_DIAG(12),
        BC_MEASUREMENT_TYPE_GPSTRACK(13);

        public int mValue;

        BCMeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * These constants are map keys naming each setting that a settings update can carry; every key
     * string equals its constant name, so renaming a constant without its string keeps the old
     * key.
     */
    public static final String BC_SETTINGS_UPDATE_VERSION_KEY = "BC_SETTINGS_UPDATE_VERSION_KEY";

    public final static String BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY = "BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY";

    public final static String BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY = "BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY";

    public final static String BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY = "BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY";

    public final static String BC_SETTINGS_UPDATE_MAJOR_KEY = "BC_SETTINGS_UPDATE_MAJOR_KEY";

    public final static String BC_SETTINGS_UPDATE_MINOR_KEY = "BC_SETTINGS_UPDATE_MINOR_KEY";

    public final static String BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY = "BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY";

    public final static String BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY = "BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY";

    public final static String BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY = "BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY";

    public final static String BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY";

    public final static String BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY = "BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY";

    public final static String BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY";

    public final static String BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY";

    public final static String BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY";

    public final static String BC_SETTINGS_UPDATE_MEASURED_POWER_KEY = "BC_SETTINGS_UPDATE_MEASURED_POWER_KEY";

    public final static String BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY = "BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY";

    public final static String BC_SETTINGS_UPDATE_AUTH_KEY_KEY = "BC_SETTINGS_UPDATE_AUTH_KEY_KEY";

    public final static String BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY = "BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY";

    public final static String BC_SETTINGS_UPDATE_REGION_ID_KEY = "BC_SETTINGS_UPDATE_REGION_ID_KEY";

    /**
     * Returns the unique ValteNor ID for this beacon.
     */
    String getBeaconID();

    /**
     * No comment is given for this setter; it replaces the value returned by getBeaconID().
     */
    void setBeaconID(String beaconID);

    /**
     * Returns the serial number for this beacon.
     */
    String getSerialNumber();

    /**
     * Returns the identifier data for this beacon.
     */
    String getIdentifierData();

    /**
     * Returns the model number for this beacon.
     */
    String getModelNumber();

    /**
     * Returns the name for this beacon.
     */
    String getName();

    void setName(String name);

    /**
     * Returns the peripheral identifier for this beacon.
     */
    String getPeripheralIdentifier();

    /**
     * Sets the peripheral identifier for this beacon.
     */
    void setPeripheralIdentifier(String peripheralIdentifier);

    /**
     * Returns the current message.
     */
    String getMessage();

    /**
     * Returns the last time this beacon was ranged.
     */
    Date getLastRangedAt();

    /**
     * Returns the last date and time this beacon was updated.
     */
    Date getLastUpdatedAt();

    /**
     * Returns the wireframe URL as a plain string.
     */
    String getWireframeURLString();

    /**
     * Returns the proximity UUID string.
     */
    String getProximityUUIDString();

    /**
     * Sets the proximity UUID string
     */
    void setProximityUUIDString(String proximityUUIDString);

    /**
     * Returns the major value.
     */
    Integer getMajor();

    /**
     * Sets the major value.
     */
    void setMajor(Integer major);

    /**
     * Returns the minor value.
     */
    Integer getMinor();

    /**
     * Sets the minor value.
     */
    void setMinor(Integer minor);

    /**
     * Returns the Eddystone details.
     */
    BCEddystone getEddystone();

    /**
     * Sets the Eddystone details.
     */
    void setEddystone(BCEddystone eddystone);

    /**
     * Returns the uptime of this beacon.
     */
    String getUptime();

    /**
     * Returns the accuracy.
     */
    Double getAccuracy();

    /**
     * Sets the accuracy.
     */
    void setAccuracy(Double accuracy);

    /**
     * Returns the RSSI.
     */
    Integer getRSSI();

    /**
     * Sets the RSSI.
     */
    void setRSSI(Integer rssi);

    /**
     * Returns the proximity of the beacon.
     */
    BCProximity getProximity();

    /**
     * Sets the proximity.
     */
    void setProximity(BCProximity proximity);

    /**
     * Returns the categories for this beacon.
     */
    BCCategory[] getCategories();

    /**
     * Sets the categories.
     */
    void setCategories(BCCategory[] categories);

    /**
     * Returns the custom values for this beacon.
     */
    BCCustomValue[] getCustomValues();

    /**
     * Sets the custom values.
     */
    void setCustomValues(BCCustomValue[] customValues);

    /**
     * Returns the latest map point for this beacon.
     */
    BCMapPoint getMapPoint();

    /**
     * Returns the battery status for this beacon.
     */
    BCBatteryStatus getBatteryStatus();

    /**
     * Returns the last known battery level for this beacon.
     */
    Integer getLastKnownBatteryLevel();

    /**
     * Returns the team ID for this beacon.
     */
    String getTeamID();

    /**
     * Returns the site for this beacon.
     */
    BCSite getSite();

    /**
     * Returns the site ID for this beacon.
     */
    String getSiteID();

    /**
     * Sets the site ID for this beacon.
     */
    void setSiteID(String siteID);

    /**
     * Returns the site name.
     */
    String getSiteName();

    /**
     * Returns the Bluetooth address for this beacon.
     */
    String getBluetoothAddress();

    /**
     * Returns the beacon region for this beacon.
     */
    BCBeaconRegion getBeaconRegion();

    /**
     * Sets the beacon region.
     */
    void setBeaconRegion(BCBeaconRegion beaconRegion);

    /**
     * Returns the beacon mode for this beacon.
     */
    BCBeaconMode getBeaconMode();

    /**
     * Sets the beacon mode for this beacon.
     */
    void setBeaconMode(BCBeaconMode beaconMode);

    /**
     * Returns the beacon loudness.
     */
    BCBeaconLoudness getBeaconLoudness();

    /**
     * Sets the beacon loudness
     */
    void setBeaconLoudness(BCBeaconLoudness beaconLoudness);

    /**
     * Returns the target speed for this beacon.
     */
    BCTargetSpeed getTargetSpeed();

    /**
     * Sets the target speed.
     */
    void setTargetSpeed(BCTargetSpeed targetSpeed);

    /**
     * Returns the measured power at 1 meter.
     */
    Integer getMeasuredPowerAt1Meter();

    /**
     * Sets the measured power at 1 meter, for this beacon.
     */
    void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter);

    /**
     * Returns the privacy duration.
     */
    Integer getPrivacyDuration();

    /**
     * Sets the privacy duration.
     */
    void setPrivacyDuration(Integer privacyDuration);

    /**
     * Returns the current version of this beacon.
     */
    String getVersion();

    /**
     * Sets the version.
     */
    void setVersion(String version);

    /**
     * Returns the pending version.
     */
    String getPendingVersion();

    /**
     * Sets the pending version.
     */
    void setPendingVersion(String pendingVersion);

    /**
     * Returns the firmware version of this beacon.
     */
    String getFirmwareVersion();

    /**
     * Returns the latest firmware version available for this beacon.
     */
    String getLatestFirmwareVersion();

    /**
     * Sets the latest firmware version.
     */
    void setLatestFirmwareVersion(String latestFirmwareVersion);

    /**
     * Returns true if this beacon has been discovered.
     */
    boolean isDiscovered();

    /**
     * Creates a copy of this beacon.
     */
    BCBeacon copy();

    /**
     * Copies API properties from the given beacon to this beacon.
     */
    void copyApiPropertiesFromBeacon(BCBeacon beacon);

    /**
     * Fetches the latest beacon API details.
     */
    void getLatestBeacon(BCBeaconCallback callback);

    /**
     * Obtains details of the given version.
     */
    void getBeaconVersion(Integer versionID, BCBeaconCallback callback);

    /**
     * Obtains details of the latest version.
     */
    void getLatestBeaconVersion(BCBeaconCallback callback);

    /**
     * Obtains beacon modes for this beacon.
     */
    void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> parameters);

    /**
     * Obtains beacon loudnesses for this beacon.
     */
    void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> parameters);

    /**
     * Obtains target speeds from the API.
     */
    void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> parameters);

    /**
     * Obtains beacon regions in the team from the API.
     */
    void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback);

    /**
     * Returns list of measurements matching specified type.
     */
    List<BCMeasurement> getMeasurementsOfType(BCMeasurementType type);

    /**
     * Returns list of available measurement types.
     */
    List<BCMeasurementType> getAvailableMeasurementTypes();

    /**
     * Refreshes this beacon from the API.
     */
    void refreshBeacon(BCBeaconCallback callback);

    /**
     * Updates this beacon.
     */
    void updateBeacon(BCBeaconCallback callback);

    /**
     * Moves this beacon to the target specified.
     */
    void moveBeaconToTeam(BCTeam team, BCSite site, boolean force, BCBeaconCallback callback);

    /**
     * Returns the date at which this beacon was cached.
     */
    Date getCachedAt();

    /**
     * Returns the date at which this beacon was synced.
     */
    Date getSyncedAt();

    /**
     * Returns the sync status of this beacon.
     */
    BCSyncStatus getSyncStatus();

    /**
     * Returns true if the beacon has been synced or restored.
     */
    boolean isSyncedOrRestored();

    /**
     * Returns true if this beacon has just been created.
     */
    boolean isNewBorn();

    /**
     * Returns true if beacon is an iBeacon.
     */
    boolean isIBeacon();

    /**
     * Returns true if this beacon is an Eddystone beacon.
     */
    boolean isEddystone();

    /**
     * Returns true if this is a ValteNor beacon.
     */
    boolean isValteNor();

    /**
     * Returns true if secure mode is set.
     */
    boolean isSecure();

    /**
     * Returns true if this beacon has a ValteNor identifier.
     */
    boolean isValteNorIdentifier();

    /**
     * Returns true if this beacon is an Eddystone-UID beacon.
     */
    boolean isEddystoneUid();

    /**
     * Returns true if this beacon is an Eddystone-URL beacon.
     */
    boolean isEddystoneUrl();

    /**
     * Returns true if this beacon is qualified as a ValteNor iBeacon
     */
    boolean isValteNorIBeacon();

    /**
     * Returns true if this beacon has discovered an Eddystone-UID frame.
     */
    boolean hasDiscoveredEddystoneUIDFrame();

    /**
     * Returns true if this beacon has discovered an Eddystone-URL frame.
     */
    boolean hasDiscoveredEddystoneURLFrame();

    /**
     * Returns true if this beacon has discovered an Eddystone telemetry frame.
     */
    boolean hasDiscoveredEddystoneTelemetryFrame();

    /**
     * Returns local name.
     */
    String getLocalName();

    /**
     * Returns cache identifier for beacon.
     */
    String getCacheIdentifier();

    /**
     * Returns the measured power at 1 meter, as stored in the advertisement data.
     */
    Integer getMeasuredPowerAt1MeterFromAdData();

    /**
     * Returns true if the button is supported.
     */
    boolean supportsButton();

    /**
     * Returns true if ranging flag set.
     */
    boolean hasRangingFlagSet();

    /**
     * Returns true if offload flag set.
     */
    boolean hasOffloadFlagSet();

    /**
     * Returns true if on charge flag set.
     */
    boolean hasOnChargeFlagSet();

    /**
     * Returns true if alarm flag set.
     */
    boolean hasAlarmFlagSet();

    /**
     * Returns source type.
     */
    Integer getSourceType();

    /**
     * Sends the settings taken from beaconInput to the beacon and reports progress and the result
     * through commandCallback.
     */
    void updateSettingsInBeacon(BCBeacon beaconInput, BCBeaconCommandCallback commandCallback);

    /**
     * This overload names a firmware binary file explicitly; the overload below it takes none.
     */
    void updateFirmwareInBeacon(BCBeacon beaconInput, String binaryFile, BCBeaconCommandCallback commandCallback);

    void updateFirmwareInBeacon(BCBeacon beaconInput, BCBeaconCommandCallback commandCallback);

    void shutdownInBeacon(BCBeacon beaconInput, BCBeaconCommandCallback commandCallback);
}
