/*
 * Holds a site's descriptive data (name, team name, beacon count, access and site type,
 * timestamps, greeting, address, maps) on top of the id, team id, cache and custom-value fields
 * inherited from BCSiteApi, and moves that data between objects and across processes. Each data
 * field declared in BCSite is volatile and guarded by its own lock object, so a getter or setter
 * contends only with callers of that same field. copy clones a whole site,
 * copyApiPropertiesFromSite overlays selected fields from another site, and writeToParcel with the
 * private Parcel constructor serialize the fields in one fixed order. Equality and hashing use the
 * id alone.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Represents a physical place stored in a team's database.
 */
public class BCSite extends BCSiteApi implements Parcelable {
    /**
     * Enumeration values for site state (inside/outside).
     */
    public enum BCSiteState {
        BC_SITE_STATE_UNKNOWN("Unknown"),
        BC_SITE_STATE_INSIDE("Inside"),
        BC_SITE_STATE_OUTSIDE("Outside");

        /**
         * Set once by the constructor from the literal given to each constant, e.g.
         * BC_SITE_STATE_INSIDE holds "Inside".
         */
        private String mDisplayName;

        /**
         * get the string name value of this instance
         * @param abbreviated currently ignored; the same name is always returned
         * @return the display name
         */
        public String getDisplayName(boolean abbreviated) {
            return mDisplayName;
        }

        BCSiteState(String displayName) {
            mDisplayName = displayName;
        }
    }

    /////// Fields with thread-safe data ////// Setter/Getter functions ////////

    private volatile String name;
    /**
     * There is one lock per field rather than one per object, so setting the name never waits on a
     * thread reading the address, but two fields are never read or written together as one atomic
     * step.
     */
    private final Object mNameLock = new Object();
    public String getName() {
        synchronized (mNameLock){
            return name;
        }
    }
    public void setName(String value) {
        synchronized (mNameLock){
            this.name = value;
        }
    }

    private volatile String teamName;
    private final Object mTeamNameLock = new Object();
    public String getTeamName() {
        synchronized (mTeamNameLock){
            return teamName;
        }
    }
    public void setTeamName(String value) {
        synchronized (mTeamNameLock){
            this.teamName = value;
        }
    }

    private volatile int beaconCount;
    private final Object mBeaconCountLock = new Object();
    public int getBeaconCount() {
        synchronized (mBeaconCountLock){
            return beaconCount;
        }
    }
    public void setBeaconCount(int value) {
        synchronized (mBeaconCountLock){
            this.beaconCount = value;
        }
    }

    private volatile BCSiteAccessType siteAccessType;
    private final Object mSiteAccessTypeLock = new Object();
    public BCSiteAccessType getSiteAccessType() {
        synchronized (mSiteAccessTypeLock){
            return siteAccessType;
        }
    }

    public void setSiteAccessType(BCSiteAccessType value) {
        synchronized (mSiteAccessTypeLock){
            this.siteAccessType = value;
        }
    }

    private volatile BCSiteType siteType;
    private final Object mSiteTypeLock = new Object();
    public BCSiteType getSiteType() {
        synchronized (mSiteTypeLock){
            return siteType;
        }
    }
    public void setSiteType(BCSiteType value) {
        synchronized (mSiteTypeLock){
            this.siteType = value;
        }
    }

    private volatile Date createdAt;
    private final Object mCreatedAtLock = new Object();
    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }
    public void setCreatedAt(Date value) {
        synchronized (mCreatedAtLock) {
            createdAt = value;
        }
    }

    private volatile Date modifiedAt;
    private final Object mModifiedAtLock = new Object();
    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }
    public void setModifiedAt(Date value) {
        synchronized (mModifiedAtLock) {
            modifiedAt = value;
        }
    }

    private volatile Date syncedAt;
    private final Object mSyncedAtLock = new Object();
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }
    public void setSyncedAt(Date value) {
        synchronized (mSyncedAtLock) {
            syncedAt = value;
        }
    }

    private volatile Date cachedAt;
    private final Object mCachedAtLock = new Object();
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }
    public void setCachedAt(Date value) {
        synchronized (mCachedAtLock) {
            cachedAt = value;
        }
    }

    private volatile String greeting;
    private final Object mGreetingLock = new Object();
    public String getGreeting() {
        synchronized (mGreetingLock) {
            return greeting;
        }
    }
    public void setGreeting(String value) {
        synchronized (mGreetingLock){
            this.greeting = value;
        }
    }

    private volatile BCAddress address;
    private final Object mAddressLock = new Object();
    public BCAddress getAddress() {
        synchronized (mAddressLock) {
            return address;
        }
    }
    public void setAddress(BCAddress value) {
        synchronized (mAddressLock) {
            this.address = value;
        }
    }

    private volatile BCMap[]maps;
    private final Object mMapsLock = new Object();
    /**
     * The stored array itself is returned, so changes to its slots are seen by this site; copy
     * clones the array to keep the two sites apart.
     */
    public BCMap[] getMaps() {
        synchronized (mMapsLock) {
            return maps;
        }
    }
    public void setMaps(BCMap[]value) {
        synchronized (mMapsLock) {
            this.maps = value;
        }
    }

    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor
     */
    public BCSite() {
        super();
        // A new site starts with zero counted and zero cached beacons while its dates stay null,
        // so isSynced is false until syncedAt is set.
        this.beaconCount = 0;
        mNumberOfBeaconsCached = 0;
    }

    /**
     * Copy all the information related to this instance.
     * @return a (deep-ish) copy of this instance.
     */
    public BCSite copy() {
        // Fields are read one getter at a time, so the copy reflects each field as it was when
        // read, not a single instant across all of them.
        BCSite newSite = new BCSite();

        // Copy base class fields
        newSite.setSiteID(this.getSiteID());
        newSite.setName(this.getName());
        newSite.setTeamID(this.getTeamID());
        newSite.setTeamName(this.getTeamName());

        // Copy subclass fields
        newSite.setBeaconCount(this.getBeaconCount());
        newSite.setSiteAccessType(this.getSiteAccessType());
        newSite.setSiteType(this.getSiteType());
        newSite.setCreatedAt(this.getCreatedAt());
        newSite.setModifiedAt(this.getModifiedAt());
        newSite.setSyncedAt(this.getSyncedAt());
        newSite.setCachedAt(this.getCachedAt());
        newSite.setGreeting(this.getGreeting());
        // The address is shared by reference between both sites, while the maps array below is
        // cloned; cloning an array copies only its slots, so the BCMap elements themselves are
        // still shared.
        newSite.setAddress(this.getAddress());
        if (this.getMaps() != null) {
            newSite.setMaps(this.getMaps().clone());
        }

        newSite.setCachedCategoriesAt(this.getCachedCategoriesAt());
        if (this.getCachedCategories() != null) {
            // The cached categories are read as a collection and copied into a new BCCategory
            // array of the same size, e.g. three cached categories become a three-slot array.
            newSite.setCachedCategories(this.getCachedCategories().toArray(new BCCategory[this.getCachedCategories().size()]).clone());
        }
        // Null cached categories or custom values are skipped, leaving the new site's values as
        // its constructor left them.
        if (this.getCustomValues() != null) {
            newSite.setCustomValues(this.getCustomValues().clone());
        }

        newSite.setCachedBeaconsAt(this.getCachedBeaconsAt());
        newSite.setNumberOfBeaconsCached(this.getNumberOfBeaconsCached());
        return newSite;
    }

    /**
     * Same as -copy, only copies over properties available from api responses.
     */
    public void copyApiPropertiesFromSite(BCSite site){

        // BCSiteApi property
        this.setSiteID(site.getSiteID());
        // syncedAt is stamped with the current time whenever the ID just copied from the source
        // site is not blank, which makes isSynced return true afterwards; a blank ID leaves any
        // earlier syncedAt as it was.
        if(!Strings.isBlank(this.getSiteID())){
            syncedAt = new Date();
        }

        // public properties
        this.setName(site.getName());
        // Only the fields set here are overwritten; teamName, siteType, cachedAt and the cached
        // categories and beacon counters keep their current values.
        this.setTeamID(site.getTeamID());
        this.setBeaconCount(site.getBeaconCount());
        this.setCreatedAt(site.getCreatedAt());
        this.setModifiedAt(site.getModifiedAt());

        this.setAddress(site.getAddress());
        this.setSiteAccessType(site.getSiteAccessType());
        this.setGreeting(site.getGreeting());
        // Maps and custom values are assigned by reference, so after this call both sites point at
        // the same arrays.
        this.setMaps(site.getMaps());

        this.setCustomValues(site.getCustomValues());

    }

    /**
     * Wether this instance is an existing record on the server or not
     */
    public boolean isSynced(){
        // The answer survives a parcel round trip, because syncedAt is written and read back as a
        // nullable millisecond value.
        return getSyncedAt() != null;
    }

    /**
     * Returns the <code>Location</code> object for this site (if it has one)
     */
    public Location getLocation(){
        // Null when no address is set; otherwise the result comes from the address.
        if(getAddress() != null){
            return getAddress().getLocation();
        }
        return null;
    }

    /**
     * Returns a description of this site (its name).
     */
    public String description(){
        return getName();
    }


    /////////////////////////////////////////////////////////////
    // Two sites are equal when their ids are equal.
    /////////////////////////////////////////////////////////////
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // BCSite even with the same id; two sites whose ids are both null are equal.
        if (getClass() != obj.getClass())
            return false;
        BCSite other = (BCSite) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id is hashed, matching equals, so equal sites always give equal hashes; a null id
        // gives 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    //////////////////////////////////////////////
    //  Parcelable
    //////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor field for field;
        // inserting or reordering one write shifts every later read.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeString(teamName);
        dest.writeInt(beaconCount);
        dest.writeParcelable(siteAccessType, flags);
        dest.writeParcelable(siteType,flags);
        // Dates go out as boxed millisecond Longs through writeValue so that null survives the
        // trip; a null date is read back as null and the field stays unset.
        dest.writeValue(createdAt==null ? null : createdAt.getTime());
        dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
        dest.writeValue(syncedAt == null ? null : syncedAt.getTime());
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeString(greeting);
        dest.writeParcelable(address, flags);
        // Typed arrays are rebuilt on the reading side with each element type's CREATOR.
        dest.writeTypedArray(maps, flags);
        dest.writeInt(mNumberOfBeaconsCached);
        dest.writeValue(cachedBeaconsAt == null ? null : cachedBeaconsAt.getTime());
        dest.writeTypedArray(cachedCategories, flags);
        dest.writeValue(cachedCategoriesAt == null ? null : cachedCategoriesAt.getTime());
        dest.writeTypedArray(customValues, flags);
    }

    /**
     * Android uses this to rebuild sites from a parcel; createFromParcel hands the parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<BCSite> CREATOR = new Parcelable.Creator<BCSite>() {

        @Override
        public BCSite createFromParcel(Parcel source) {
            return new BCSite(source);
        }

        @Override
        public BCSite[] newArray(int size) {
            return new BCSite[size];
        }
    };

    /**
     * Fields are assigned directly rather than through the setters, in exactly the order
     * writeToParcel wrote them.
     */
    private BCSite(Parcel in) {
        id = in.readString();
        name = in.readString();
        teamID = in.readString();
        teamName = in.readString();
        beaconCount = in.readInt();
        // Each Parcelable field is read with the class loader of its own type so the reader can
        // find its class.
        siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
        siteType = in.readParcelable(BCSiteType.class.getClassLoader());
        // A null Long means the date was null when written, so the field is left null.
        Long createdAt = (Long)in.readValue(Long.class.getClassLoader());
        if(createdAt != null)
            this.createdAt = new Date(createdAt.longValue());
        Long modifiedAt = (Long)in.readValue(Long.class.getClassLoader());
        if(modifiedAt != null)
            this.modifiedAt = new Date(modifiedAt.longValue());
        Long syncedAt = (Long)in.readValue(Long.class.getClassLoader());
        if(syncedAt != null)
            this.syncedAt = new Date(syncedAt.longValue());
        Long cachedAt = (Long)in.readValue(Long.class.getClassLoader());
        if(cachedAt != null)
            this.cachedAt = new Date(cachedAt.longValue());
        greeting = in.readString();
        address = in.readParcelable(BCAddress.class.getClassLoader());
        maps = in.createTypedArray(BCMap.CREATOR);
        mNumberOfBeaconsCached = in.readInt();
        Long cachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedBeaconsAt != null) {
            this.cachedBeaconsAt = new Date(cachedBeaconsAt);
        }
        cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long cachedCategoriesAt = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedCategoriesAt != null){
            this.cachedCategoriesAt = new Date(cachedCategoriesAt);
        }
        customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }
}
