package com.valtenor.sdk;

import app.beacon.BleUtils;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BCSite holds references to a collection of nearby beacons, typically attached to a specific event/venue. A BCSite represents the cloud-stored portion of your site information.
 *
 */
public final class BCSiteInternal extends BCSiteApi implements Parcelable, BCSite{

    /**
     * The Constant CREATOR.
     */
    public static final Parcelable.Creator<BCSiteInternal> CREATOR = new Parcelable.Creator<BCSiteInternal>() {
        public BCSiteInternal createFromParcel(Parcel in) {return new BCSiteInternal(in);}
        public BCSiteInternal[] newArray(int size) {return new BCSiteInternal[size];}
    };


    /** The Client supplied name */
    public volatile String name;
    public final Object mNameLock = new Object();

    /**
     * The number of beacons belonging to this site.
     */
    public volatile int beaconCount;
    public final Object mBeaconCountLock = new Object();

    /** The site access type. */
    public volatile BCSiteAccessType siteAccessType;
    public final Object mSiteAccessTypeLock = new Object();

    /** The time of creation */
    public volatile Date createdAt;
    public final Object mCreatedAtLock = new Object();

    /** The latest time of modification */
    public volatile Date modifiedAt;
    public final Object mModifiedAtLock = new Object();

    /**
     * This is the last time at which the site was synced.
     **/
    public volatile Date syncedAt;
    public final Object mSyncedAtLock = new Object();

    /**
     * This is the time the site was placed into the cache.
     */
    public volatile Date cachedAt;
    public final Object mCachedAtLock = new Object();

    /**
     * The sync status.
     *
     */
    public volatile BCBeacon.BCSyncStatus syncStatus;
    public final Object mSyncStatusLock = new Object();

    /** stores the comments */
    public volatile String notes;
    public final Object mNotesLock = new Object();

    /** The physical address for this site */
    public volatile BCAddress address;
    public final Object mAddressLock = new Object();

    /** Any maps that have been set for this site */
    public volatile BCMap[] maps;
    public final Object mMapsLock = new Object();

    /**
     * Default Constructor
     */
    public BCSiteInternal() {
        // A new site starts as not synced with zero beacons, so isSyncedOrRestored is false until
        // a status is set.
        this.syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        this.beaconCount = 0;
        this.mNumberOfBeaconsCached = 0;
    }

    /**
     * Construct a Site from a parcel.  This constructor is used in the parcel process.
     * @param in The Parcel used to build this object
     */
    private BCSiteInternal(Parcel in) {
        //note setters are not used here
        this.id = in.readString();
        // Read order must match writeToParcel field for field; inserting or reordering a field on
        // one side only shifts every later read and corrupts the object. Fields are assigned
        // directly, so the per-field locks are not taken here; the object is not yet shared.
        this.name = in.readString();
        this.teamID = in.readString();
        this.beaconCount = in.readInt();
        this.siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());

        //dates are stored as nullable Long values
        Long temp;
        // Each date was written with writeValue as a boxed Long or null, so a null here leaves the
        // field null instead of creating a Date at epoch zero.
        if((temp = (Long)in.readValue(Long.class.getClassLoader())) != null){
            this.createdAt = new Date(temp);
        }
        if((temp = (Long) in.readValue(Long.class.getClassLoader())) != null){
            this.modifiedAt = new Date(temp);
        }
        if((temp = (Long)in.readValue(Long.class.getClassLoader())) != null){
            this.syncedAt = new Date(temp);
        }
        if((temp = (Long) in.readValue(Long.class.getClassLoader())) != null){
            this.cachedAt = new Date(temp);
        }
        // syncStatus is written with writeSerializable, so a null status round-trips as null
        // rather than falling back to the not-synced default of the other constructor.
        this.syncStatus = (BCBeacon.BCSyncStatus)in.readSerializable();
        this.notes = in.readString();
        this.address = in.readParcelable(BCAddress.class.getClassLoader());
        // createTypedArray returns null when a null array was written, so maps, cachedCategories
        // and customValues may be null after unparceling.
        this.maps = in.createTypedArray(BCMap.CREATOR);
        // mNumberOfBeaconsCached and the cached-beacon and category fields sit after the site's
        // own fields; this tail must stay in step with the last lines of writeToParcel.
        this.mNumberOfBeaconsCached = in.readInt();
        if((temp = (Long) in.readValue(Long.class.getClassLoader())) != null){
            this.cachedBeaconsAt = new Date(temp);
        }
        this.cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        if((temp = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            this.cachedCategoriesAt = new Date(temp);
        }
        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);

    }

    /**
     * Get the Client given name for this site
     * @return String the name of this site
     */
    @Override
    public String getName() {
        // Each field has its own lock, so a getter and setter pair is atomic per field only;
        // reading several getters in a row can mix values from different updates.
        synchronized (mNameLock) {
            return this.name;
        }
    }

    @Override
    public void setName(String name) {
        synchronized (mNameLock) {
            this.name = name;
        }
    }

    /**
     * The beaconCount belonging to this site.
     * @return int value representing beaconCount
     */
    @Override
    public int getBeaconCount() {
        synchronized (mBeaconCountLock) {
            return this.beaconCount;
        }
    }

    @Override
    public void setBeaconCount(int beaconCount) {
        synchronized (mBeaconCountLock) {
            this.beaconCount = beaconCount;
        }
    }


    /**
     * The site access type.
     * @return BCSiteAccessType
     */
    @Override
    public BCSiteAccessType getSiteAccessType() {
        synchronized (mSiteAccessTypeLock) {
            return this.siteAccessType;
        }
    }
    @Override
    public void setSiteAccessType(BCSiteAccessType siteAccessType) {
        synchronized (mSiteAccessTypeLock) {
            this.siteAccessType = siteAccessType;
        }
    }

    /**
     * The time of creation.
     * @return The time of creation, or null.
     */
    @Override
    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return this.createdAt;
        }
    }
    public void setCreatedAt(Date createdAt) {
        synchronized (mCreatedAtLock) {
            this.createdAt = createdAt;
        }
    }

    /**
     * The time of last modification.
     * @return The time of modification, or null.
     */
    @Override
    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return this.modifiedAt;
        }
    }
    public void setModifiedAt(Date modifiedAt) {
        synchronized (mModifiedAtLock) {
            this.modifiedAt = modifiedAt;
        }
    }

    /**
     * This is the last time at which the site was synced.
     * @return The time of last sync, or null.
     */
    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return this.syncedAt;
        }
    }
    public void setSyncedAt(Date syncedAt) {
        synchronized (mSyncedAtLock) {
            this.syncedAt = syncedAt;
        }
    }

    /**
     * The time the site was placed into the cache.
     * @return The time of last cache, or null.
     */
    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return this.cachedAt;
        }
    }
    public void setCachedAt(Date cachedAt) {
        synchronized (mCachedAtLock) {
            this.cachedAt = cachedAt;
        }
    }

    /**
     * Get the sync status. */
    @Override
    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return this.syncStatus;
        }
    }
    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
        synchronized (mSyncStatusLock) {
            this.syncStatus = syncStatus;
        }
    }

    /**
     * Gets the notes/comments
     * @return the notes for this site
     */
    @Override
    public String getNotes() {
        synchronized (mNotesLock) {
            return this.notes;
        }
    }
    @Override
    public void setNotes(String notes) {
        synchronized (mNotesLock) {
            this.notes = notes;
        }
    }

    /**
     * Gets the address object.
     *
     * @return the address
     */
    @Override
    public BCAddress getAddress() {
        synchronized (mAddressLock) {
            return this.address;
        }
    }
    @Override
    public void setAddress(BCAddress address) {

        synchronized (mAddressLock) {
            this.address = address;
        }
    }

    /**
     * Gets the maps set on this site.
     * @return the map
     */
    @Override
    public BCMap[] getMaps() {
        synchronized (mMapsLock) {
            return this.maps;
        }
    }
    public void setMaps(BCMap[] maps) {

        synchronized (mMapsLock) {
            this.maps = maps;
        }
    }

    /**
     * Makes a copy of this site.
     * @return copy of this object.
     * @see #copyInternal()
     */
    @Override
    public BCSite copy() {
        return copyInternal();
    }

    /**
     * Arrays of custom values, maps and categories are cloned, giving the copy its own array, but
     * the elements, address and Date objects are shared with this site. Cached beacons themselves
     * are not copied, only their count and time.
     */
    public BCSiteInternal copyInternal() {
        BCSiteInternal copy = new BCSiteInternal();
        copy.setSiteID(this.getSiteID());
        copy.setName(this.getName());
        copy.setNotes(this.getNotes());
        copy.setAddress(this.getAddress());
        copy.setSiteAccessType(this.getSiteAccessType());
        if(this.getCustomValues() != null){
            copy.setCustomValues(this.getCustomValues().clone());
        }
        if(this.getMaps() != null){
            copy.setMaps(this.getMaps().clone());
        }

        copy.setCreatedAt(this.getCreatedAt());
        copy.setModifiedAt(this.getModifiedAt());
        copy.setBeaconCount(this.getBeaconCount());
        copy.setTeamID(this.getTeamID());
        copy.setCachedAt(this.getCachedAt());
        copy.setSyncedAt(this.getSyncedAt());
        copy.setSyncStatus(this.getSyncStatus());
        copy.setCachedCategoriesAt(this.getCachedCategoriesAt());
        if(this.getCachedCategories() != null) {
            // Cached categories are held as a List by the parent, converted to an array here
            // because the setter takes an array.
            copy.setCachedCategories(
                    this.getCachedCategories().toArray(new BCCategory[this.getCachedCategories().size()]).clone());
        }
        copy.setCachedBeaconsAt(this.getCachedBeaconsAt());
        copy.setNumberOfBeaconsCached(this.getNumberOfBeaconsCached());

        return copy;
    }

    @Override
    public List<BCBeacon> getCachedBeacons() {
        // Returns a new list each call so callers can iterate or change it without touching the
        // parent's list.
        return new ArrayList<>(super.getCachedBeacons());
    }

    /**
     * The synced time and status set when the incoming ID is not blank are overwritten at the end
     * by the source site's own syncedAt and syncStatus, so the source's values win. Arrays and the
     * address are assigned by reference, not cloned.
     */
    public void copyApiPropertiesFromSite(BCSiteInternal site){
        this.setSiteID(site.getSiteID());
        if(!BleUtils.isNullOrBlank(this.getSiteID())){
            this.setSyncedAt(new Date());
            this.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        }

        this.setName(site.getName());
        this.setTeamID(site.getTeamID());

        this.setSiteAccessType(site.getSiteAccessType());
        this.setAddress(site.getAddress());
        this.setMaps(site.getMaps());
        this.setCustomValues(site.getCustomValues());
        this.setNotes(site.getNotes());
        this.setBeaconCount(site.getBeaconCount());

        this.setCreatedAt(site.getCreatedAt());
        this.setModifiedAt(site.getModifiedAt());
        this.setSyncedAt(site.getSyncedAt());
        this.setSyncStatus(site.getSyncStatus());
    }

    @Override
    public boolean isSyncedOrRestored(){
        // RESTORED counts as usable alongside SYNCED; every other status, including null, returns
        // false.
        return this.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || this.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    @Override
    public Location getLocation() {

        // Location comes only from the address; a site with no address has no location.
        if(this.getAddress() != null){
            return this.getAddress().getLocation();
        }

        return null;
    }

    /**
     * Gets the object's string value.  Used mostly for debugging
     * @return return object string value for display
     */
    public String description() {
        return getName();
    }

    /*region #> Default overrides <#*/

    /**
     * Overrides the default equals functionality
     * @return boolean value to whether objects are equal
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the id, so two sites with the same id are equal even if
        // every other field differs, and two sites with null ids are equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        Class<?> objectClass = obj.getClass();
        // Exact class match rather than instanceof, so a subclass instance is never equal to this
        // class.
        if (BCSiteInternal.class != objectClass)
            return false;
        BCSiteApi other = (BCSiteInternal) obj;
        if (this.id == null) {
            if (other.id != null)
                return false;
        } else if (!this.id.equals(other.id))
            return false;

        return true;
    }

    /**
     * Overrides the default hashcode functionality
     * @return int value of object's hashcode
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Kept consistent with equals: only id feeds the hash, null id giving 1 (31 times 1 plus 0
        // is 31; with prime start 1 the result is 31 for null).
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    /*endregion*/


    /*region #> Parcelable details <#*/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * as required for {@link android.os.Parcelable}.
     * @param dest The Parcel used to persist the object
     * @param flags Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format read by the private constructor; both sides must change
        // together. Fields are read directly, without the per-field locks.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.teamID);
        dest.writeInt(this.beaconCount);
        dest.writeParcelable(this.siteAccessType, flags);

        //dates are written as nullable Long values
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
        dest.writeValue(this.syncedAt == null ? null : this.syncedAt.getTime());
        dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
        dest.writeSerializable(this.syncStatus);
        dest.writeString(this.notes);
        dest.writeParcelable(this.address, flags);
        dest.writeTypedArray(this.maps, flags);
        dest.writeInt(this.mNumberOfBeaconsCached);
        dest.writeValue(this.cachedBeaconsAt == null ? null : this.cachedBeaconsAt.getTime());
        dest.writeTypedArray(this.cachedCategories, flags);
        dest.writeValue(this.cachedCategoriesAt == null ? null : this.cachedCategoriesAt.getTime());
        dest.writeTypedArray(this.customValues, flags);
    }


    /*endregion*/

}
