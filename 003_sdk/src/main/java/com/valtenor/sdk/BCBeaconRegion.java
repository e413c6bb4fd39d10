package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 The BCBeaconRegion class implements methods for working with beacon regions.
 
 ### Notes ###
 
 A beacon region is identified by a proximity UUID and optionally a major and minor value.
 */
public class BCBeaconRegion implements Parcelable
{
    private String name;
    public String getName() {return name;}
    public void setName(String value) {name = value;}

    private String regionIdentifier;
    public String getIdentifier() {return regionIdentifier;}
    public void setIdentifier(String value) {regionIdentifier = value;}

    private String proximityUUID;
    public String getProximityUUIDString() {return proximityUUID;}
    public void setProximityUUIDString(String value) {proximityUUID = value;}

    private Integer major;
    public Integer getMajor() {return major;}
    public void setMajor(Integer value) {major = value;}

    private Integer minor;
    public Integer getMinor() {return minor;}
    public void setMinor(Integer value) {minor = value;}

    private Date cachedAt;
    public Date getCachedAt() {return cachedAt;}
    public void setCachedAt(Date value) {cachedAt = value;}

    private boolean notifyOnEntry;
    public boolean getNotifyOnEntry() {return notifyOnEntry;}
    public void setNotifyOnEntry(boolean value) {notifyOnEntry = value;}

    private boolean notifyOnExit;
    public boolean getNotifyOnExit() {return notifyOnExit;}
    public void setNotifyOnExit(boolean value) {notifyOnExit = value;}

    private boolean notifyEntryStateOnDisplay;
    public boolean getNotifyEntryStateOnDisplay() {return notifyEntryStateOnDisplay;}
    public void setNotifyEntryStateOnDisplay(boolean value) {notifyEntryStateOnDisplay = value;}

    private BCProximityUUIDAccessType proximityUUIDAccessType;

    public BCProximityUUIDAccessType getProximityUUIDAccessType() {return proximityUUIDAccessType;}
    public void setProximityUUIDAccessType(BCProximityUUIDAccessType proximityUUIDAccessType) {this.proximityUUIDAccessType = proximityUUIDAccessType;}

    private String beaconCount;
    public String getBeaconCount() {return beaconCount;}
    public void setBeaconCount(String beaconCount) {this.beaconCount = beaconCount;}

    private String teamID;
    public String getTeamID() {return teamID;}
    public void setTeamID(String teamID) {this.teamID = teamID;}

    private String id;
    public String getId() {return id;}
    public void setId(String id) {this.id = id;}

    /**
     Returns an initialized BCBeaconRegion object with the specified ProximityUUID and Identifier.
     
     @param _proximityUUIDString A string containing the ProximityUUID for the beacon region.
     @param _identifier A string that the application uses to identify the region.
     */
    public BCBeaconRegion(String _proximityUUIDString, String _identifier)
    {
        this.proximityUUID = _proximityUUIDString;
        this.regionIdentifier = _identifier;
    }

    /**
     Returns an initialized BCBeaconRegion object with the specified ProximityUUID, Major, and Identifier.
     
     @param _proximityUUIDString A string containing the ProximityUUID for the beacon region.
     @param _major The major value identifying a group of beacons.
     @param _identifier A string that the application uses to identify the region.
     */
    public BCBeaconRegion(String _proximityUUIDString, Integer _major, String _identifier)
    {
        this.proximityUUID = _proximityUUIDString;
        this.major = _major;
        this.regionIdentifier = _identifier;
    }

    /**
     Returns an initialized BCBeaconRegion object with the specified ProximityUUID, Major, Minor, and Identifier.
     
     @param _proximityUUIDString A string containing the ProximityUUID for the beacon region.
     @param _major The major value identifying a group of beacons.
     @param _minor The minor value assigned to each beacon in the group.
     @param _identifier A string that the application uses to identify the region.
     */
    public BCBeaconRegion(String _proximityUUIDString, Integer _major, Integer _minor, String _identifier)
    {
        this.proximityUUID = _proximityUUIDString;
        this.major = _major;
        this.minor = _minor;
        this.regionIdentifier = _identifier;
    }

    /**
     * Equality uses only major, minor and proximity UUID, with null matching null. Two regions
     * that differ in name, identifier or notify flags still count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCBeaconRegion other = (BCBeaconRegion) obj;
        if (major == null) {
            if (other.major != null)
                return false;
        } else if (!major.equals(other.major))
            return false;
        if (minor == null) {
            if (other.minor != null)
                return false;
        } else if (!minor.equals(other.minor))
            return false;
        if (proximityUUID == null) {
            if (other.proximityUUID != null)
                return false;
        } else if (!proximityUUID.equals(other.proximityUUID))
            return false;
        return true;
    }

    /**
     * Built from the same three fields as equals, so equal regions always share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result
                + ((proximityUUID == null) ? 0 : proximityUUID.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * cachedAt is not parceled, so a copy rebuilt from a parcel has it null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(beaconCount);
        dest.writeString(teamID);
        dest.writeString(name);
        dest.writeString(regionIdentifier);
        dest.writeString(proximityUUID);
        dest.writeParcelable(proximityUUIDAccessType, flags);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeInt(notifyOnEntry ? 1 : 0);
        dest.writeInt(notifyOnExit ? 1 : 0);
        dest.writeInt(notifyEntryStateOnDisplay ? 1 : 0);
    }

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>()
    {
        public BCBeaconRegion createFromParcel(Parcel in)
        {
            return new BCBeaconRegion(in);
        }

        public BCBeaconRegion[] newArray(int size)
        {
            return new BCBeaconRegion[size];
        }
    };

    /**
     * The read order must match writeToParcel field for field, because Parcel holds no field
     * names.
     */
    private BCBeaconRegion(Parcel in)
    {
        id = in.readString();
        beaconCount = in.readString();
        teamID = in.readString();
        name = in.readString();
        regionIdentifier = in.readString();
        proximityUUID = in.readString();
        // The proximity access type's class loader is used so the nested parcelable can be rebuilt
        // outside the default loader.
        proximityUUIDAccessType = in.readParcelable(BCProximityUUIDAccessType.class.getClassLoader());
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        notifyOnEntry = in.readInt() != 0;
        notifyOnExit = in.readInt() != 0;
        notifyEntryStateOnDisplay = in.readInt() != 0;
    }
}
