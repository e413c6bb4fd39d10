package com.valtenor.sdk;

import app.beacon.BleUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Parcelable region matched by iBeacon proximity UUID, major and minor, and by Eddystone namespace
 * ID; the UUID and namespace strings are upper-cased on most entry paths.
 */
public class BCBeaconRegion implements Parcelable
{
    public String id;
    public String name;
    public String regionIdentifier;
    public String proximityUUID;
    public Integer major;
    public Integer minor;
    public String teamID;
    public Date cachedAt;
    public boolean monitorOnly;
    public boolean isAppManaged;
    public String keepAliveProximityUUID;
    public Integer keepAliveMajor;
    public Integer keepAliveMinor;
    public String namespaceID;

    @SuppressWarnings("unused")
    public BCBeaconRegion(Parcel in)
    {
        id = in.readString();
        name = in.readString();
        regionIdentifier = in.readString();
        proximityUUID = in.readString();
        // Upper-cases the UUID just read so parcelled regions compare and hash the same as ones
        // built by the constructors.
        setProximityUUIDStringUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        teamID = in.readString();
        // cachedAt travels as a nullable Long of epoch millis, so a null date stays null instead
        // of becoming the epoch.
        Long tmpCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCachedAt != null) {
            cachedAt = new Date(tmpCachedAt);
        }
        // Written as 1 or 0; any other int reads back as false here, while monitorOnly below
        // treats any positive value as true.
        isAppManaged = (in.readInt() == 1);
        keepAliveProximityUUID = in.readString();
        setKeepAliveProximityUUIDStringUpperCase();
        keepAliveMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        keepAliveMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespaceID = in.readString();
        monitorOnly = in.readInt() > 0;
    }

    public BCBeaconRegion()
    {

    }

    /**
     * Creates a new beacon region
     *
     * @param _proximityUUIDString proximityUUID
     * @param _identifier          name
     * @param _namespaceID         Eddystone namespace ID
     */
    public BCBeaconRegion(String _proximityUUIDString, String _identifier, String _namespaceID)
    {
        this.proximityUUID = _proximityUUIDString;
        this.regionIdentifier = _identifier;
        this.namespaceID = _namespaceID;

        setProximityUUIDStringUpperCase();
        setNamespaceIDUpperCase();
    }

    /**
     * Creates a new beacon region
     *
     * @param _proximityUUIDString proximityUUID
     * @param _identifier          name
     */
    public BCBeaconRegion(String _proximityUUIDString, String _identifier)
    {
        this.proximityUUID = _proximityUUIDString;
        this.regionIdentifier = _identifier;

        setProximityUUIDStringUpperCase();
    }

    /**
     * Creates a new beacon region
     *
     * @param _proximityUUIDString proximityUUID
     * @param _major               major
     * @param _identifier          name
     */
    public BCBeaconRegion(String _proximityUUIDString, Integer _major, String _identifier)
    {
        this.proximityUUID = _proximityUUIDString;
        this.major = _major;
        this.regionIdentifier = _identifier;

        setProximityUUIDStringUpperCase();
    }

    /**
     * The beacon region ID
     *
     * @return the beacon region ID
     */
    public String getBeaconRegionID() {
        return id;
    }

    public void setBeaconRegionID(String id)
    {
        this.id = id;
    }

    /**
     * The name of the beacon region
     *
     * @return the name of the beacon region
     */
    public String getName() {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * The iBeacon region identifier
     *
     * @return the iBeacon region identifier
     */
    public String getIdentifier() {
        return regionIdentifier;
    }

    public void setIdentifier(String value)
    {
        this.regionIdentifier = value;
    }

    /**
     * The iBeacon region ProximityUUID.
     *
     * @return the iBeacon region ProximityUUID.
     */
    public String getProximityUUIDString() {
        return proximityUUID;
    }

    /**
     * Set the iBeacon ProximityUUID
     */
    public void setProximityUUIDString(String value)
    {
        proximityUUID = value;
    }

    public void setProximityUUIDStringUpperCase()
    {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    /**
     * The iBeacon region major
     *
     * @return the iBeacon region major
     */
    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer value)
    {
        this.major = value;
    }

    /**
     * The iBeacon region minor
     *
     * @return the iBeacon region minor
     */
    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer value)
    {
        this.minor = value;
    }

    /**
     * The team ID that the beacon region is associated with.
     *
     * @return the team ID that the beacon region is associated with.
     */
    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID)
    {
        this.teamID = teamID;
    }

    /**
     * Beacon region added to the cache at date
     *
     * @return date
     */
    public Date getCachedAt() {
        return cachedAt;
    }

    /**
     * Beacon region cached at date
     *
     * @param date the date the region was cached
     */
    public void setCachedAt(Date date)
    {
        cachedAt = date;
    }

    /**
     * Whether the region is monitor only
     * @return true if the region is monitor only
     */
    public boolean getMonitorOnly() {
        return monitorOnly;
    }

    /**
     * Set whether the beacon region is monitor only
     * @param value true if the region is monitor only
     */
    public void setMonitorOnly(boolean value)
    {
        monitorOnly = value;
    }

    /**
     * Whether the region is managed by the app
     *
     * @return true if the region is managed by the app
     */
    public Boolean isAppManaged() {
        return isAppManaged;
    }

    public void setIsAppManaged(boolean value)
    {
        this.isAppManaged = value;
    }

    /**
     * The keep-alive proximity UUID
     *
     * @return the keep-alive proximity UUID
     */
    public String getKeepAliveProximityUUID() {
        return keepAliveProximityUUID;
    }

    public void setKeepAliveProximityUUID(String value)
    {
        this.keepAliveProximityUUID = value;
    }

    public void setKeepAliveProximityUUIDStringUpperCase()
    {
        if (keepAliveProximityUUID != null) {
            keepAliveProximityUUID = keepAliveProximityUUID.toUpperCase(Locale.US);
        }
    }


    /**
     * The keep-alive major
     *
     * @return the keep-alive major
     */
    public Integer getKeepAliveMajor() {
        return keepAliveMajor;
    }

    public void setKeepAliveMajor(Integer value)
    {
        this.keepAliveMajor = value;
    }

    /**
     * The keep-alive minor
     *
     * @return the keep-alive minor
     */
    public Integer getKeepAliveMinor() {
        return keepAliveMinor;
    }

    public void setKeepAliveMinor(Integer value)
    {
        this.keepAliveMinor = value;
    }

    /**
     * The Eddystone namespace ID
     *
     * @return the Eddystone namespace ID
     */
    public String getNamespaceID() {
        return namespaceID;
    }

    /**
     * Stores the value as given; setNamespaceIDUpperCase normalises it.
     */
    public void setNamespaceID(String value)
    {
        namespaceID = value;
    }

    public void setNamespaceIDUpperCase()
    {
        if (namespaceID != null) {
            namespaceID = namespaceID.toUpperCase(Locale.US);
        }
    }

    /**
     * Returns true if this beacon region supports the given mode
     *
     * @param beaconMode the mode to check
     * @return true if this beacon region supports the given mode
     */
    public boolean supportsBeaconMode(BCBeaconMode beaconMode)
    {
        if (beaconMode == null) return false;

        switch (beaconMode.getBeaconModeID())
        {
            case BCBeaconMode.BC_BEACON_MODE_ID_SECURE:
                return true;
            case BCBeaconMode.BC_BEACON_MODE_ID_UID:
            case BCBeaconMode.BC_BEACON_MODE_ID_CUSTOM:
                //namespace required for uid and custom
                return !BleUtils.isNullOrBlank(getNamespaceID());
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON:
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE:
                //proximity uuid required for iBeacon mode
                return !BleUtils.isNullOrBlank(getProximityUUIDString());
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_UID:
                //proximity uuid and namespace required for iBeacon plus
                return !BleUtils.isNullOrBlank(getProximityUUIDString()) && !BleUtils.isNullOrBlank(getNamespaceID());
            case BCBeaconMode.BC_BEACON_MODE_ID_URL:
            case BCBeaconMode.BC_BEACON_MODE_ID_NEW_BORN:
                //supports all beacon regions
                return true;
        }
        return false;
    }

    /**
     * Checks for equality on major, minor, proximity uuid, namespace id and region identifier,
     * ignoring case for the strings
     *
     * @param o another beacon region to check
     * @return true if they beacon regions are the same region
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;
        // Exact class check, so a subclass instance never equals a BCBeaconRegion.
        if (BCBeaconRegion.class != o.getClass()) return false;
        BCBeaconRegion other = (BCBeaconRegion) o;
        if (major == null) {
            if (other.major != null) return false;
        } else if (!major.equals(other.major)) return false;

        if (minor == null) {
            if (other.minor != null) return false;
        } else if (!minor.equals(other.minor)) return false;

        if (proximityUUID == null) {
            if (other.proximityUUID != null) return false;
        } else if (!proximityUUID.equalsIgnoreCase(other.proximityUUID)) return false;

        if (namespaceID == null) {
            if (other.namespaceID != null) return false;
        } else if (!namespaceID.equalsIgnoreCase(other.namespaceID)) return false;

        if (regionIdentifier == null) {
            if (other.regionIdentifier != null) return false;
        } else if (!regionIdentifier.equalsIgnoreCase(other.regionIdentifier)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes major, minor, UUID and namespace, upper-casing the strings so values equal
        // ignoring case give the same hash; regionIdentifier is left out, which equals still
        // checks.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((proximityUUID == null) ? 0 : proximityUUID.toUpperCase(Locale.US).hashCode());
        result = prime * result + ((namespaceID == null) ? 0 : namespaceID.toUpperCase(Locale.US).hashCode());

        return result;
    }

    //region Parcel implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(regionIdentifier);
        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(teamID);
        // Date goes out as epoch millis boxed in a Long, or null, to match the constructor's
        // readValue.
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeInt(isAppManaged ? 1 : 0);
        dest.writeString(keepAliveProximityUUID);
        dest.writeValue(keepAliveMajor);
        dest.writeValue(keepAliveMinor);
        dest.writeString(namespaceID);
        dest.writeInt(monitorOnly ? 1 : 0);
    }

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
        @Override
        public BCBeaconRegion createFromParcel(Parcel in) {
            return new BCBeaconRegion(in);
        }

        @Override
        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };

    //endregion
}
