package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * This class represents an object on ValteNor that is manually configured. It usually contains Map images and Beacons that are installed.
 */

public class BCSite implements Parcelable  {
	private static final String TAG = "BCSite";

	/**
	 * The state of a Site relative to the user.
     */
	public enum BCSiteState {
		BC_SITE_STATE_UNKNOWN /** No information is available. The Site's location simply hasn't been observed by the phone. */,
		BC_SITE_STATE_INSIDE /** Site is in range */,
		BC_SITE_STATE_OUTSIDE /**Site is out of range */
	}

    private String teamID;
    /**
     * Gets the ID of the team that the Site belongs to.
     * @return the Site's team ID
     */
	public String getTeamID() { return teamID; }

    /**
     * Sets the ID of the team that the Site belongs to.
     * @param value the Site's team ID to set
     */
	public void setTeamID(String value) { teamID = value; }

    private int beaconCount;
    /**
     * Gets the number of Beacons contained within the Site.
     * @return the beacon count
     */
	public int getBeaconCount() { return beaconCount; }

    /**
     * Sets the number of Beacons contained within the Site.
     * @param value the beacon count to set
     */
	public void setBeaconCount(int value) { beaconCount = value; }

	private BCSiteAccessType siteAccessType;
    /**
     * Gets the type of access that the Site has.
     * @return the Site's access type
     */
	public BCSiteAccessType getSiteAccessType() { return siteAccessType; }

    /**
     * Sets the type of access that the Site has.
     * @param value the Site's access type to set
     */
	public void setSiteAccessType(BCSiteAccessType value) { siteAccessType = value; }

    private BCSiteType siteType;
    /**
     * Gets the type of Site.
     * @return the Site's type
     */
	public BCSiteType getSiteType() { return siteType; }

    /**
     * Sets the type of Site.
     * @param value the Site's type to set
     */
	public void setSiteType(BCSiteType value) { siteType = value; }

	private Date createdAt;
    /**
     * Gets the Date that the Site was created.
     * @return the Site's creation Date
     */
	public Date getCreatedAt() { return createdAt; }

    /**
     * Sets the Date that the Site was created.
     * @param value the Site's creation Date to set
     */
	public void setCreatedAt(Date value) {
		// The synchronized block covers only this assignment; syncedAt is left to the sync.
		synchronized(this) {
			createdAt = value;
		}

		createdAt = value;
	}

	private Date syncedAt;
    /**
     * If a Site was synced to ValteNor Cloud services at some point, this will contain that Date.
     * When this is not null, IsSynced returns true.
     * @return the Site's sync Date
     */
	public Date getSyncedAt() { return syncedAt; }

    /**
     * Sets the Date the Site was synced to ValteNor Cloud services.
     * When this is not null, IsSynced returns true.
     * @param value the Site's sync Date to set
     */
	public void setSyncedAt(Date value) { syncedAt = value; }

	private Date cachedAt;
    /**
     * To be used to see if a Site's Beacons need to be refetched if the user wants to do a manual update.
     * If a mobile user tries to do this refresh, a non-admin user should get a valid response a second time around if no changes happened to a Site on the server side since the last time.
     * @return the Site's cache Date
     */
	public Date getCachedAt() { return cachedAt; }

    /**
     * Sets the Date the Site was cached.
     * @param value the Site's cache Date to set
     */
	public void setCachedAt(Date value) { cachedAt = value; }

	private String id;
    /**
     * Gets the unique identifier for this Site.
     * @return the Site's id
     */
	public String getSiteID() { return id; }

    /**
     * Sets the unique identifier for this Site.
     * @param value the Site's id to set
     */
	public void setSiteID(String value) { id = value; }

	private String name;
    /**
     * Gets the Site's name.
     * @return the Site's name
     */
	public String getName() { return name; }

    /**
     * Sets the Site's name.
     * @param value the Site's name to set
     */
	public void setName(String value) { name = value; }

	private String greeting;
    /**
     * Gets the Site's greeting. This is the text that we push to the user when they are in an Site.
     * @return the Site's greeting
     */
	public String getGreeting() { return greeting; }

    /**
     * Sets the Site's greeting. This is the text that we push to the user when they are in an Site.
     * @param value the Site's greeting to set
     */
	public void setGreeting(String value) { greeting = value; }

    private BCAddress address;
    /**
     * Gets the address that the Site resides at. We use this to help the mobile application determine what distance from the Site it should show the user.
     * @return the Site's address
     */
	public BCAddress getAddress() { return address; }

    /**
     * Sets the address that the Site resides at.
     * @param value the Site's address to set
     */
	public void setAddress(BCAddress value) { address = value; }

    private BCMap[] maps;
    /**
     * Gets the Maps which are located within this Site.
     * @return the Site's maps
     */
	public BCMap[] getMaps() { return maps; }
    /**
     * maps is stored and returned as the same array reference.
     */
    public void setMaps(BCMap[] value) { maps = value; }

    private Date cachedCategoriesAt;
    /**
     * Used to see if categories for this Site require a refetch.
     * @return the Date that dictates how long beacons and categories are cached for
     */
    public Date getCachedCategoriesAt() { return cachedCategoriesAt; }

    /**
     * Sets the Date that dictates how long beacons and categories are cached for
     * @param value the cached categories Date to set
     */
    public void setCachedCategoriesAt(Date value) { cachedCategoriesAt = value; }

    private BCCategory[] cachedCategories;
    /**
     * Gets an array of the Site's categories.
     * @return the Site's categories
     */
    public BCCategory[] getCachedCategories() { return cachedCategories; }

    /**
     * Sets an array of the Site's categories.
     * @param value the categories to set
     */
    public void setCachedCategories(BCCategory[] value) { cachedCategories = value; }

    private Date cachedBeaconsAt;
    /**
     * Used to see if beacons for this Site require a refetch.
     * @return the Date that dictates how long the Site is cached for
     */
    public Date getCachedBeaconsAt() { return cachedBeaconsAt; }

    /**
     * Sets the Date that dictates how long the Site is cached for
     * @param value the cached beacons Date to set
     */
    public void setCachedBeaconsAt(Date value) { cachedBeaconsAt = value; }

    /**
     * This count is written but never read or parceled in this class, so it is lost on copy and
     * parceling.
     */
    private volatile int mNumberOfBeaconsCached;
    /**
     * The number of Beacons in the cache based on this Site.
     * @category SDK Synced Only
     */
    public synchronized void setNumberOfBeaconsCached(int beaconsCached) {
        mNumberOfBeaconsCached = beaconsCached;
    }

	/**
	 * Initializes a Site
	 */
	public BCSite() { }

    /**
     * Initializes a Site based on an existing Site. Useful for replacing sites in a list, or perhaps something used for refreshing.
     * @param baseSite is the original Site that we want to copy non-local properties from.
     */
    public void copyApiPropertiesFromSite(BCSite baseSite) {
        // Do a mass copy of API properties
        id = baseSite.getSiteID();
        name = baseSite.getName();
        teamID = baseSite.getTeamID();
        beaconCount = baseSite.getBeaconCount();
        createdAt = baseSite.getCreatedAt();
        address = baseSite.getAddress();
        siteAccessType = baseSite.getSiteAccessType();
        greeting = baseSite.getGreeting();
        syncedAt = baseSite.getSyncedAt();
    }

    /**
     * Checks to see if the Site has been synced.
     * @return whether or not the Site has been synced
     */
	public boolean isSynced() {
        if (syncedAt != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the Site's location. If supplied, this is helpful in understanding how far away from a Site a user is.
     * @return the location of the site, or null if the site doesn't have an address
	 */
	public Location getLocation() {
        if (address != null) {
            return address.getLocation();
        }
        return null;
	}

	public String description() {
		return name;
	}

	//equality
    /**
     * Compares the Site with another.
     * @param object the Object to compare
     * @return True if the passed in Object is equal to this object
     * @category Equality
     */
	public boolean equals(Object object) {
		// Equality and hashCode use only the site id, so a refreshed copy with the same id
		// replaces the old one in sets and matches it in lists.
		if (!(object instanceof BCSite)) {
			return false;
		}

		BCSite compareSite = (BCSite)object;

		boolean equal = Objects.equal(id, compareSite.getSiteID());
		return equal;
	}

	public int hashCode() {
		return Objects.hashCode(id);
	}

	/* Parcelable stuff */
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of this write sequence must match the private Parcel constructor. cachedCategories
	 * and mNumberOfBeaconsCached are not written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(teamID);
		out.writeInt(beaconCount);
		out.writeParcelable(siteAccessType, flags);
		out.writeParcelable(siteType, flags);
		// -1 marks a missing date so the reader stays aligned
		out.writeLong(createdAt != null ? createdAt.getTime() : -1L);
		out.writeLong(syncedAt != null ? syncedAt.getTime() : -1L);
		out.writeLong(cachedAt != null ? cachedAt.getTime() : -1L);
		out.writeString(id);
		out.writeString(name);
		out.writeString(greeting);
        out.writeParcelable(address, flags);
        // writeTypedArray handles a null array, and createTypedArray reads it back as null.
        out.writeTypedArray(maps, flags);
        out.writeLong(cachedCategoriesAt != null ? cachedCategoriesAt.getTime() : -1L);
        out.writeLong(cachedBeaconsAt != null ? cachedBeaconsAt.getTime() : -1L);
	}

	public static final Parcelable.Creator<BCSite> CREATOR = new Parcelable.Creator<BCSite>() {
		public BCSite createFromParcel(Parcel in) {
			return new BCSite(in);
		}

		public BCSite[] newArray(int size) {
			return new BCSite[size];
		}
	};

	private BCSite(Parcel in) {
		teamID = in.readString();
		beaconCount = in.readInt();
		siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
		// A class loader is passed so nested Parcelables can be rebuilt outside the framework
		// loader.
		siteType = in.readParcelable(BCSiteType.class.getClassLoader());
		createdAt = readDate(in);
		syncedAt = readDate(in);
		cachedAt = readDate(in);
		id = in.readString();
		name = in.readString();
		greeting = in.readString();
        address = in.readParcelable(BCAddress.class.getClassLoader());
        maps = (BCMap[])in.createTypedArray(BCMap.CREATOR);
        cachedCategoriesAt = readDate(in);
        cachedBeaconsAt = readDate(in);
	}

	// Reads a date written by writeToParcel; -1 stands for a missing date
	private static Date readDate(Parcel in) {
		long time = in.readLong();
		return time != -1L ? new Date(time) : null;
	}
}
