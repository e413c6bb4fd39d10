package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.Locale;

/**
 * BCBeacon contains the known and discovered data of a beacon.
 */
@SuppressWarnings("WeakerAccess")
public class BCBeacon implements Parcelable
{
    /**
     * Keys for the map of values parsed from a beacon advertisement.
     */
    public static final String BC_ADVERTISEMENT_DATA_MODE_KEY = "BC_ADVERTISEMENT_DATA_MODE_KEY";
    public static final String BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY = "BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MAJOR_KEY = "BC_ADVERTISEMENT_DATA_MAJOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MINOR_KEY = "BC_ADVERTISEMENT_DATA_MINOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY = "BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY = "BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TXPOWER_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_TXPOWER_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_ONE_METER_KEY = "BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_ONE_METER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";

    /**
     * The trailing numbers record the ordinal of each constant; inserting or reordering constants
     * changes them.
     */
    public enum BCAvailabilityStatus
    {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED, // 0
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE, // 1
        BC_AVAILABILITY_STATUS_AVAILABLE // 2
    }

    public enum BCBeaconMode
    {
        BC_BEACON_MODE_UNKNOWN,
        BC_BEACON_MODE_SPECIAL_NEEDS,
        BC_BEACON_MODE_SPHYNX,
        BC_BEACON_MODE_BENGAL
    }

    /**
     * Firmware versions are compared as plain dotted strings.
     */
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";

    /**
     * These ordinals line up with the values used by getProximityAsInt and getProximityFromInt.
     */
    public enum BCProximity
    {
        BC_PROXIMITY_UNKNOWN, // 0
        BC_PROXIMITY_IMMEDIATE, // 1
        BC_PROXIMITY_NEAR, // 2
        BC_PROXIMITY_FAR // 3
    }

    public enum BCSyncStatus
    {
        BC_SYNC_STATUS_NOT_SYNCED, // 0
        BC_SYNC_STATUS_WILL_NOT_SYNC, // 1
        BC_SYNC_STATUS_SYNCED // 2
    }

    /** Parcel value written in place of a missing date */
    private static final long NO_DATE = -1L;

    /**
     * beacon Id
     */
    private String id;

    /** Beacon name */
    private String name;

    /** Beacon message */
    private String message;

    /** The team ID associated with the beacon. */
    private String teamID;

    /** The site ID associated with the beacon. */
    private String siteID;

    /** The site name associated with the beacon. */
    private String siteName;

    /** The date created, may be null */
    private Date createdAt;

    /** beacon categories, may be null */
    private BCCategory[] categories;

    /** Bluetooth address of the beacon */
    private String bluetoothAddress;

    /** battery level status, may be null */
    private BCBatteryStatus batteryStatus;

    /** beacon loudness */
    private BCBeaconLoudness beaconLoudness;

    /** beacon target speed */
    private BCTargetSpeed targetSpeed;

    /** the location on the map or floor plan */
    private BCMapPoint mapPoint;

    /** first time the beacon was discovered */
    private Date firstDiscoveredAt;

    /** last time the beacon was discovered */
    private Date lastDiscoveredAt;

    /** Beacon proximity UUID */
    private String proximityUUID;

    /** Beacon major identifier */
    private Integer major;

    /** Beacon minor identifier */
    private Integer minor;

    /** Beacon transmission power */
    private Integer txPower;

    /** Beacon estimated accuracy */
    private double accuracy;

    /** Beacon received signal strength indication */
    private Integer rssi;

    /** Beacon's proximity level, one of BCProximity enums */
    private BCProximity proximity;

    /** Date when beacon was cached */
    private Date cachedAt;

    /** Date when beacon was synced */
    private Date syncedAt;

    /** Identifies the sync status of the beacon */
    private BCSyncStatus syncStatus;

    // public properties for the api

    /**
     * getBeaconID
     * @return the beaconID
     */
    public String getBeaconID()
    {
        return id;
    }

    /**
     * setBeaconID
     * @param beaconID the beaconID to set
     */
    public void setBeaconID(String beaconID)
    {
        this.id = beaconID;
    }

    /**
     * getName
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * setName
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * getMessage
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * setMessage
     * @param message the message to set
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * getTeamID
     * @return the teamID
     */
    public String getTeamID()
    {
        return teamID;
    }

    /**
     * setTeamID
     * @param teamID the teamID to set
     */
    public void setTeamID(String teamID)
    {
        this.teamID = teamID;
    }

    /**
     * getSiteID
     * @return the siteID
     */
    public String getSiteID()
    {
        return siteID;
    }

    /**
     * setSiteID
     * @param siteID the siteID to set
     */
    public void setSiteID(String siteID)
    {
        this.siteID = siteID;
    }

    /**
     * getSiteName
     * @return the siteName
     */
    public String getSiteName()
    {
        return siteName;
    }

    /**
     * setSiteName
     * @param siteName the siteName to set
     */
    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

    /**
     * getCreatedAt
     * @return the createdAt
     */
    public Date getCreatedAt()
    {
        return createdAt;
    }

    /**
     * setCreatedAt
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    /**
     * getCategories
     * @return the categories
     */
    public BCCategory[] getCategories()
    {
        return categories;
    }

    /**
     * setCategories
     * @param categories the categories to set
     */
    public void setCategories(BCCategory[] categories)
    {
        this.categories = categories;
    }

    /**
     * getBluetoothAddress
     * @return the bluetoothAddress
     */
    public String getBluetoothAddress()
    {
        return this.bluetoothAddress;
    }

    /**
     * setBluetoothAddress
     * @param bluetoothAddress the bluetoothAddress to set
     */
    public void setBluetoothAddress(String bluetoothAddress)
    {
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * getBatteryStatus
     * @return the batteryStatus
     */
    public BCBatteryStatus getBatteryStatus()
    {
        return batteryStatus;
    }

    /**
     * setBatteryStatus
     * @param batteryStatus the batteryStatus to set
     */
    public void setBatteryStatus(BCBatteryStatus batteryStatus)
    {
        this.batteryStatus = batteryStatus;
    }

    /**
     * getBeaconLoudness
     * @return the beaconLoudness
     */
    public BCBeaconLoudness getBeaconLoudness()
    {
        return beaconLoudness;
    }

    /**
     * setBeaconLoudness
     * @param beaconLoudness the beaconLoudness to set
     */
    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness)
    {
        this.beaconLoudness = beaconLoudness;
    }

    /**
     * getTargetSpeed
     * @return the targetSpeed
     */
    public BCTargetSpeed getTargetSpeed()
    {
        return targetSpeed;
    }

    /**
     * setTargetSpeed
     * @param targetSpeed the targetSpeed to set
     */
    public void setTargetSpeed(BCTargetSpeed targetSpeed)
    {
        this.targetSpeed = targetSpeed;
    }

    /**
     * getMapPoint
     * @return the mapPoint
     */
    public BCMapPoint getMapPoint()
    {
        return mapPoint;
    }

    /**
     * setMapPoint
     * @param mapPoint the mapPoint to set
     */
    public void setMapPoint(BCMapPoint mapPoint)
    {
        this.mapPoint = mapPoint;
    }

    /**
     * getFirstDiscoveredAt
     * @return the firstDiscoveredAt
     */
    public Date getFirstDiscoveredAt()
    {
        return this.firstDiscoveredAt;
    }

    /**
     * setFirstDiscoveredAt
     * @param firstDiscoveredAt the firstDiscoveredAt to set
     */
    public void setFirstDiscoveredAt(Date firstDiscoveredAt)
    {
        this.firstDiscoveredAt = firstDiscoveredAt;
    }

    /**
     * getLastDiscoveredAt
     * @return the lastDiscoveredAt
     */
    public Date getLastDiscoveredAt()
    {
        return lastDiscoveredAt;
    }

    /**
     * setLastDiscoveredAt
     * @param lastDiscoveredAt the lastDiscoveredAt to set
     */
    public void setLastDiscoveredAt(Date lastDiscoveredAt)
    {
        this.lastDiscoveredAt = lastDiscoveredAt;
    }

    /**
     * proximityUUID
     * @return the proximityUUID
     */
    public String getProximityUUIDString()
    {
        return this.proximityUUID;
    }

    /**
     * proximityUUID
     * @param proximityUUID the proximityUUID to set
     */
    public void setProximityUUIDString(String proximityUUID)
    {
        this.proximityUUID = proximityUUID;
    }

    /**
     * getMajor
     * @return the major
     */
    public Integer getMajor()
    {
        return major;
    }

    /**
     * setMajor
     * @param major the major to set
     */
    public void setMajor(Integer major)
    {
        this.major = major;
    }

    /**
     * getMinor
     * @return the minor
     */
    public Integer getMinor()
    {
        return minor;
    }

    /**
     * setMinor
     * @param minor the minor to set
     */
    public void setMinor(Integer minor)
    {
        this.minor = minor;
    }

    /**
     * getTXPower
     * @return the txPower
     */
    public Integer getTXPower()
    {
        return txPower;
    }

    /**
     * setTXPower
     * @param txPower the txPower to set
     */
    public void setTXPower(Integer txPower)
    {
        this.txPower = txPower;
    }

    /**
     * accuracy
     * @return the accuracy
     */
    public double getAccuracy()
    {
        return this.accuracy;
    }

    /**
     * setAccuracy
     * @param accuracy the accuracy to set
     */
    public void setAccuracy(double accuracy)
    {
        this.accuracy = accuracy;
    }

    /**
     * rssi
     * @return the rssi
     */
    public Integer getRSSI()
    {
        return this.rssi;
    }

    /**
     * setRSSI
     * @param rssi the rssi to set
     */
    public void setRSSI(Integer rssi)
    {
        this.rssi = rssi;
    }

    /**
     * getProximity
     * @return the proximity
     */
    public BCProximity getProximity()
    {
        return proximity;
    }

    /**
     * setProximity
     * @param proximity the proximity to set
     */
    public void setProximity(BCProximity proximity)
    {
        this.proximity = proximity;
    }

    /**
     * getCachedAt
     * @return the cachedAt
     */
    public Date getCachedAt()
    {
        return cachedAt;
    }

    /**
     * setCachedAt
     * @param cachedAt the cachedAt to set
     */
    public void setCachedAt(Date cachedAt)
    {
        this.cachedAt = cachedAt;
    }

    /**
     * getSyncedAt
     * @return the syncedAt
     */
    public Date getSyncedAt()
    {
        return syncedAt;
    }

    /**
     * setSyncedAt
     * @param syncedAt the syncedAt to set
     */
    public void setSyncedAt(Date syncedAt)
    {
        this.syncedAt = syncedAt;
    }

    /**
     * getSyncStatus
     * @return the syncStatus
     */
    public BCSyncStatus getSyncStatus()
    {
        return syncStatus;
    }

    /**
     * setSyncStatus
     * @param syncStatus the syncStatus to set
     */
    public void setSyncStatus(BCSyncStatus syncStatus)
    {
        this.syncStatus = syncStatus;
    }

    /**
     * BCBeacon constructor
     */
    public BCBeacon()
    {
    }

    /**
     * BCBeacon constructor
     * @param advertisementName the beacon name
     * @param rssi received signal strength
     * @param data advertisement data bytes, parsed for the proximity UUID, major, minor and tx power
     */
    public BCBeacon(String advertisementName, Integer rssi, byte[] data)
    {
        // The advertisement bytes are turned into one hex string, and each BeaconUtils call reads
        // its own field from that string.
        String devAdvertisementDataString = ConversionUtils.bytesToHex(data);

        this.name = advertisementName;
        this.rssi = rssi;
        this.proximityUUID = BeaconUtils.getProximityUUIDString(devAdvertisementDataString);
        this.major = BeaconUtils.getMajor(devAdvertisementDataString);
        this.minor = BeaconUtils.getMinor(devAdvertisementDataString);
        this.txPower = BeaconUtils.getTXPower(devAdvertisementDataString);
        // Marks the beacon as discovered at construction time, so isDiscovered is true for beacons
        // built from a scan.
        this.firstDiscoveredAt = new Date();
    }

    /**
     * Copy constructor. The categories array is cloned so the copy can replace entries without
     * touching the source; the elements and other objects are shared.
     */
    public BCBeacon(BCBeacon other)
    {
        // api hash
        this.id = other.getBeaconID();
        this.name = other.getName();
        this.message = other.getMessage();
        this.siteID = other.getSiteID();
        this.teamID = other.getTeamID();
        this.siteName = other.getSiteName();
        this.createdAt = other.getCreatedAt();
        this.batteryStatus = other.getBatteryStatus();
        this.beaconLoudness = other.getBeaconLoudness();
        this.targetSpeed = other.getTargetSpeed();

        // A null categories array stays null rather than becoming an empty array.
        if (other.getCategories() != null) this.categories = other.getCategories().clone();

        this.mapPoint = other.getMapPoint();
        this.bluetoothAddress =  other.getBluetoothAddress();

        // model
        this.firstDiscoveredAt = other.getFirstDiscoveredAt();
        // txPower is not copied here, so the new beacon's txPower starts as null.
        this.lastDiscoveredAt = other.getLastDiscoveredAt();
        this.proximityUUID = other.getProximityUUIDString();
        this.major = other.getMajor();
        this.minor = other.getMinor();
        this.accuracy = other.getAccuracy();
        this.rssi = other.getRSSI();
        this.proximity = other.getProximity();
        this.cachedAt = other.getCachedAt();
        this.syncedAt = other.getSyncedAt();
        this.syncStatus = other.getSyncStatus();
    }

    /**
     * copyApiPropertiesFromBeacon
     * @param other source beacon
     */
    public void copyApiPropertiesFromBeacon(BCBeacon other)
    {
        // Copies identity and server-side values but keeps this beacon's scan values such as rssi,
        // accuracy, proximity and discovery dates.
        this.id = other.getBeaconID();
        this.name = other.getName();
        this.message = other.getMessage();
        this.siteID = other.getSiteID();
        this.teamID = other.getTeamID();
        this.siteName = other.getSiteName();
        this.createdAt = other.getCreatedAt();
        this.batteryStatus = other.getBatteryStatus();
        this.beaconLoudness = other.getBeaconLoudness();
        this.targetSpeed = other.getTargetSpeed();
        // The array is shared with the source beacon, unlike the copy constructor, which clones
        // it.
        this.categories = other.getCategories();
        this.mapPoint = other.getMapPoint();
        this.bluetoothAddress =  other.getBluetoothAddress();

        // model
        this.syncedAt = other.getSyncedAt();
        // cachedAt is left unchanged; only the sync values are taken from the source.
        this.syncStatus = other.getSyncStatus();
    }

    /**
     * getCompositeKey
     * @return the composite key, formatted: '<uuid>:<major>:<minor>' or null
     */
    public String getCompositeKey()
    {
        // Returns null when the UUID is empty or major or minor is missing or not positive.
        return compositeKeyForProximityUUIDString(this.proximityUUID,this.major,this.minor);
    }

    /**
     * compositeKeyForProximityUUIDString
     * @param proximityUUIDString uuid string, required
     * @param major contains beacon major value, required
     * @param minor contains beacon minor value, required
     * @return the composite key, formatted (upper case): '<uuid>:<major>:<minor>' or null when invalid params
     */
    private String compositeKeyForProximityUUIDString(String proximityUUIDString,Integer major,Integer minor)
    {
        String compositeKey = null;

        // Zero and negative major or minor values give no key, so a beacon with major 0 has no
        // composite key.
        if (Strings.isNullOrEmpty(proximityUUIDString) == false && major != null && major > 0 && minor != null && minor > 0) {

            // For example, UUID "ab-cd", major 12 and minor 5 give "AB-CD:12:5".
            compositeKey = (proximityUUIDString + ":" + major + ":" + minor).toUpperCase(Locale.US);
        }

        return compositeKey;
    }

    /**
     * getCompositeKeyForProximityUUIDString
     * @param proximityUUIDString uuid string
     * @param major contains beacon major value
     * @param minor contains beacon minor value
     * @return a composite key
     */
    public static String getCompositeKeyForProximityUUIDString(String proximityUUIDString,Integer major,Integer minor)
    {
        // Unlike getCompositeKey, this does no checks, so a null part shows up as the text "NULL",
        // for example "NULL:1:2".
        return (proximityUUIDString + ":" + major + ":" + minor).toUpperCase(Locale.US);
    }

    /**
     * beaconIsInRegion
     * @param beacon the beacon
     * @param beaconRegion the beacon region to be verified
     * @return true when the beacon and beacon region match
     */
    public static boolean beaconIsInRegion(BCBeacon beacon, BCBeaconRegion beaconRegion)
    {
        // A region field that is empty or null matches any beacon value, so a region with no UUID,
        // major or minor contains every beacon.
        boolean beaconIsInRegion = true;

        // UUIDs are compared with case-sensitive equals, so "ab" and "AB" do not match here.
        if (!Strings.isNullOrEmpty(beaconRegion.getProximityUUIDString()) && !beaconRegion.getProximityUUIDString().equals(beacon.getProximityUUIDString()))
        {
            beaconIsInRegion = false;
        }
        // a null region major or minor matches any value
        else if (beaconRegion.getMajor() != null && !beaconRegion.getMajor().equals(beacon.getMajor()))
        {
            beaconIsInRegion = false;
        }
        else if (beaconRegion.getMinor() != null && !beaconRegion.getMinor().equals(beacon.getMinor()))
        {
            beaconIsInRegion = false;
        }

        return beaconIsInRegion;
    }

    /*
     * getProximityAsInt
     * @param proximity beacon state, required
     * @return an integer state, returns 0 (unknown) 1 (immediate) 2 (near) 3 (far)
     */
    public static int getProximityAsInt(BCProximity proximity)
    {
        // Any value other than the three named constants, including null, maps to 0.
        int proximityValue = 0;

        if (proximity == BCProximity.BC_PROXIMITY_IMMEDIATE) proximityValue = 1;
        else if (proximity == BCProximity.BC_PROXIMITY_NEAR) proximityValue = 2;
        else if (proximity == BCProximity.BC_PROXIMITY_FAR) proximityValue = 3;

        return proximityValue;
    }


    /**
     * getProximityFromInt
     * @param proximity integer state, 1 (immediate) 2 (near) 3 (far), anything else is unknown
     * @return a beacon state, returns BC_PROXIMITY_UNKNOWN, BC_PROXIMITY_IMMEDIATE, BC_PROXIMITY_NEAR, BC_PROXIMITY_FAR
     */
    public static BCProximity getProximityFromInt(int proximity)
    {
        // Values outside 1 to 3, including 0 and negatives, map to unknown.
        BCProximity result = BCProximity.BC_PROXIMITY_UNKNOWN;

        if (proximity == 1) result = BCProximity.BC_PROXIMITY_IMMEDIATE;
        else if (proximity == 2) result = BCProximity.BC_PROXIMITY_NEAR;
        else if (proximity == 3) result = BCProximity.BC_PROXIMITY_FAR;

        return result;
    }

    /**
     * isDiscovered
     * @return true when the beacon has a first discovered date
     */
    public boolean isDiscovered()
    {
        return (this.firstDiscoveredAt != null) ? true : false;
    }

    /**
     * isSynced
     * @return true when the beacon has a synced at date
     */
    public boolean isSynced()
    {
        return (this.syncedAt != null) ? true : false;
    }

    /**
     * Equality uses only the UUID, major and minor, so the same beacon seen twice compares equal
     * whatever its name, rssi or dates.
     */
    @Override
    public boolean equals(Object otherObj)
    {
        boolean equals = false;

        if (otherObj instanceof BCBeacon) {
            BCBeacon other = (BCBeacon)otherObj;
            equals = Objects.equal(this.proximityUUID, other.getProximityUUIDString()) &&
                Objects.equal(this.major, other.getMajor()) &&
                Objects.equal(this.minor, other.getMinor());
        }

        return equals;
    }

    /**
     * Built from the same three fields as equals so that equal beacons hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.proximityUUID, this.major, this.minor);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor exactly; a field added or moved in one
     * place must change in the other too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.message);
        dest.writeString(this.teamID);
        dest.writeString(this.siteID);
        dest.writeString(this.siteName);
        // Dates go through writeDate so a null date still takes one long slot.
        writeDate(dest, this.createdAt);
        // writeParcelable also records the class name, so a null value can be written and read
        // back as null.
        dest.writeParcelable(this.batteryStatus, flags);
        dest.writeParcelable(this.beaconLoudness,flags);
        dest.writeParcelable(this.targetSpeed, flags);
        // writeTypedArray writes a marker for a null array, which createTypedArray reads back as
        // null.
        dest.writeTypedArray(this.categories, flags);
        dest.writeString(this.bluetoothAddress);
        dest.writeParcelable(this.mapPoint,flags);

        writeDate(dest, this.firstDiscoveredAt);
        writeDate(dest, this.lastDiscoveredAt);
        dest.writeString(this.proximityUUID);
        // writeValue keeps the Integer boxed, so a null value is written and read back as null.
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
        dest.writeDouble(this.accuracy);
        dest.writeValue(this.rssi);
        // Enums are written as serialized objects; readSerializable gives back the same constant.
        dest.writeSerializable(this.proximity);
        writeDate(dest, this.cachedAt);
        writeDate(dest, this.syncedAt);
        dest.writeSerializable(this.syncStatus);
    }

    // always writes one long so the reader stays aligned; a null date is written as NO_DATE
    private static void writeDate(Parcel dest, Date date)
    {
        // NO_DATE is -1, so a real Date at -1 ms since the epoch would read back as null.
        dest.writeLong(date != null ? date.getTime() : NO_DATE);
    }

    private static Date readDate(Parcel in)
    {
        // Reads the single long that writeDate always writes, keeping the reader in step with the
        // writer.
        long time = in.readLong();
        return time != NO_DATE ? new Date(time) : null;
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild beacons from a Parcel.
     */
    public static final Parcelable.Creator<BCBeacon> CREATOR = new Parcelable.Creator<BCBeacon>()
    {
        @Override
        public BCBeacon createFromParcel(Parcel in)
        {
            return new BCBeacon(in);
        }

        @Override
        public BCBeacon[] newArray(int size)
        {
            return new BCBeacon[size];
        }
    };

    // packed in Parcelable format
    private BCBeacon(Parcel in)
    {
        // Reads fields in the same order as writeToParcel; a mismatch corrupts every later field.
        this.id = in.readString();
        this.name = in.readString();
        this.message = in.readString();
        this.teamID = in.readString();
        this.siteID = in.readString();
        this.siteName = in.readString();
        this.createdAt = readDate(in);
        // The class loader of each type is passed so the framework can find that Parcelable class
        // when reading it.
        this.batteryStatus = in.readParcelable(BCBatteryStatus.class.getClassLoader());
        this.beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        this.targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        this.categories = in.createTypedArray(BCCategory.CREATOR);
        this.bluetoothAddress = in.readString();
        this.mapPoint = in.readParcelable(BCMapPoint.class.getClassLoader());

        this.firstDiscoveredAt = readDate(in);
        this.lastDiscoveredAt = readDate(in);
        this.proximityUUID = in.readString();
        // Values read back are boxed Integers, so after a round trip major, minor and rssi are
        // null only if they were null when written.
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.accuracy = in.readDouble();
        this.rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        // The cast assumes the serialized object written at this point is a BCProximity.
        this.proximity = (BCProximity)in.readSerializable();
        this.cachedAt = readDate(in);
        this.syncedAt = readDate(in);
        this.syncStatus = (BCSyncStatus) in.readSerializable();
    }

}
