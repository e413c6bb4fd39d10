package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * <p>Represents a Team and its metadata</p>
 */
public class BCTeam extends BCTeamApi implements Parcelable
{
	private String name;

	private BCPerson owner;

	private BCTeamRole teamRole;

	private Integer appCount;

	private Integer teammateCount;

	private Integer beaconCount;

	private Integer categoryCount;

	private Date createdAt;

	/** Retrieve the Team's name.
	 *
	 * @return The name of the Team.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Set the team's name.
	 *
	 * @param value
	 */
	public void setName(String value)
	{
		this.name = value;
	}

	/** Retrieve the Team owner's BCPerson
	 *
	 * @return The Team owner.
	 */
	public BCPerson getOwner()
	{
		return this.owner;
	}

	/**
	 * Set the team's owner.
	 *
	 * @param value
	 */
	public void setOwner(BCPerson value)
	{
		this.owner = value;
	}

	/** Retrieve the user's role for the Team.
	 *
	 * @return The user's BCTeamRole role for this team.
	 */
	public BCTeamRole getTeamRole()
	{
		return this.teamRole;
	}

	/**
	 * Set the team role
	 *
	 * @param value
	 */
	public void setTeamRole(BCTeamRole value)
	{
		this.teamRole = value;
	}

	/** Retrieve the number of Apps in a Team
	 *
	 * @return The number of Apps
	 */
	public Integer getAppCount()
	{
		return this.appCount;
	}

	/** Set the team's app count
	 *
	 * @param value
	 */
	public void setAppCount(Integer value)
	{
		this.appCount = value;
	}

	/** Retrieve the number of Users that are a part of the team.
	 *
	 * @return The number of Team Users.
	 */
	public Integer getTeammateCount()
	{
		return this.teammateCount;
	}

	/** Set the number of teammates
	 *
	 * @param value
	 */
	public void setTeammateCount(Integer value)
	{
		this.teammateCount = value;
	}

	/** Retrieve the number of beacons associated with the team.
	 *
	 * @return The number of Team beacons.
	 */
	public Integer getBeaconCount()
	{
		return this.beaconCount;
	}

	/** Set the teams beacon count
	 *
	 * @param value
	 */
	public void setBeaconCount(Integer value)
	{
		this.beaconCount = value;
	}

	/** Retrieve the number of categories attached to the team.
	 *
	 * @return The number of Team categories.
	 */
	public Integer getCategoryCount()
	{
		return this.categoryCount;
	}

	/** Set the category count.
	 *
	 * @param value
	 */
	public void setCategoryCount(Integer value)
	{
		this.categoryCount = value;
	}

	/** Retrieve the date that the Team was created.
	 *
	 * @return The date the Team was created.
	 */
	public Date getCreatedAt()
	{
		return this.createdAt;
	}

	/**
	 * Set the date at which the team was created
	 * @param value
	 */
	public void setCreatedAt(Date value)
	{
		this.createdAt = value;
	}

	/**
	 * Both array fields are volatile and their accessors synchronized. The array reference is
	 * swapped whole, but the elements of a returned array are not guarded.
	 */
	private volatile BCAlert[] recentAlerts;

	/** Retrieves the most recent alerts of the team.
	 *
	 * @return An array of BCAlert
	 */
	public synchronized BCAlert[] getRecentAlerts()
	{
		return this.recentAlerts;
	}

	/**
	 * Set the most recent alerts associated with a team
	 *
	 * @param recentAlerts
	 */
	public synchronized void setRecentAlerts(BCAlert[] recentAlerts)
	{
		this.recentAlerts = recentAlerts;
	}

	private volatile BCBeaconRegion[] beaconRegions;

	/** Returns an array of BCBeaconRegion that is associated with the Team.
	 *
	 * @return an array of BCBeaconRegions
	 */
	public synchronized BCBeaconRegion[] getBeaconRegions()
	{
		return this.beaconRegions;
	}

	/**
	 * Set the beacon regions associated with a team.
	 *
	 * @param beaconRegions A list of beacon regions that are associated with this team
	 */
	public synchronized void setBeaconRegions(BCBeaconRegion[] beaconRegions)
	{
		this.beaconRegions = beaconRegions;
	}

	/**
	 * Create a new BCTeam
	 */
	public BCTeam()
	{
		super();

		// Counts start at zero instead of null for a new team, but setters and unparcelling can
		// still leave any of them null, so callers unboxing them must allow for that.
		this.siteCount = 0;
		this.appCount = 0;
		this.teammateCount = 0;
		this.beaconCount = 0;
		this.categoryCount = 0;
	}

	/**
	 * Get the hashcode for a given team
	 *
	 * @return The team hashcode
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, matching equals, which compares ids alone. Two teams with
		// the same id are equal whatever their other fields hold, and all teams without an id are
		// equal to each other and share hash 31.
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	/**
	 * Compare two teams for equality
	 *
	 * @param obj The BCTeam to compare to.
	 *
	 * @return True if the objects are equal, false otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a plain BCTeam
		// even with the same id.
		if (getClass() != obj.getClass())
			return false;
		BCTeam other = (BCTeam) obj;
		if (this.id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!this.id.equals(other.id))
			return false;
		return true;
	}

	// Parcelable

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Field order here is the wire format: the Parcel constructor reads values back in exactly
	 * this sequence, so adding, removing or reordering a write without the matching read shifts
	 * every later field.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.id);
		dest.writeString(this.name);
		// Owner and role are written with their own class type, so reads must use the matching
		// class loader shown in the constructor.
		dest.writeParcelable(this.owner, flags);
		dest.writeParcelable(this.teamRole, flags);
		dest.writeValue(this.siteCount);
		dest.writeValue(this.appCount);
		dest.writeValue(this.teammateCount);
		dest.writeValue(this.beaconCount);
		dest.writeValue(this.categoryCount);
		// Dates travel as epoch milliseconds boxed in a Long, with null written as a null value so
		// an unset date reads back as null rather than the epoch.
		dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
		dest.writeTypedArray(this.recentAlerts, flags);
		dest.writeTypedArray(this.beaconRegions, flags);
		dest.writeTypedArray(this.mCachedApps, flags);
		dest.writeValue(this.mCachedAppsAt == null ? null : this.mCachedAppsAt.getTime());
		dest.writeTypedArray(this.mCachedTeammates, flags);
		dest.writeValue(this.mCachedTeammatesAt == null ? null : this.mCachedTeammatesAt.getTime());
		dest.writeValue(this.mNumberOfSitesCached);
		dest.writeValue(this.mCachedSitesAt == null ? null : this.mCachedSitesAt.getTime());
		dest.writeTypedArray(this.mCachedBeaconRegions, flags);
		dest.writeValue(this.mCachedBeaconRegionsAt == null ? null : this.mCachedBeaconRegionsAt.getTime());
		dest.writeTypedArray(this.mCachedCategories, flags);
		dest.writeValue(this.mCachedCategoriesAt == null ? null : this.mCachedCategoriesAt.getTime());
		dest.writeValue(this.mNumberOfBeaconsCached);
		dest.writeValue(this.mCachedBeaconsAt == null ? null : this.mCachedBeaconsAt.getTime());
		dest.writeTypedArray(this.mCachedTeamInvites, flags);
		dest.writeValue(this.mCachedTeamInvitesAt == null ? null : this.mCachedTeamInvitesAt.getTime());
	}

	/**
	 * Required by Parcelable; the name CREATOR must stay exactly as is for the platform to find
	 * it.
	 */
	public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {

		public BCTeam createFromParcel(Parcel source)
		{
			return new BCTeam(source);
		}

		public BCTeam[] newArray(int size)
		{
			return new BCTeam[size];
		}
	};

	/**
	 * Reads must mirror writeToParcel one for one. Nullable Integers come back through readValue,
	 * so a missing count stays null rather than becoming zero.
	 */
	private BCTeam(Parcel in)
	{
		this.id = in.readString();
		this.name = in.readString();
		this.owner = in.readParcelable(BCPerson.class.getClassLoader());
		this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
		this.siteCount = (Integer) in.readValue(Integer.class.getClassLoader());
		this.appCount = (Integer) in.readValue(Integer.class.getClassLoader());
		this.teammateCount = (Integer) in.readValue(Integer.class.getClassLoader());
		this.beaconCount = (Integer) in.readValue(Integer.class.getClassLoader());
		this.categoryCount = (Integer) in.readValue(Integer.class.getClassLoader());

		// The single local is reused for every timestamp. Each date field is assigned only when a
		// value was written, so null timestamps leave the field null.
		Long value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.createdAt = new Date(value.longValue());

		// createTypedArray returns null when a null array was written, so these arrays may be null
		// after unparcelling just as they may be before.
		this.recentAlerts = in.createTypedArray(BCAlert.CREATOR);
		this.beaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
		this.mCachedApps = in.createTypedArray(BCApp.CREATOR);

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedAppsAt = new Date(value.longValue());

		this.mCachedTeammates = in.createTypedArray(BCPerson.CREATOR);

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedTeammatesAt = new Date(value.longValue());

		this.mNumberOfSitesCached = (Integer) in.readValue(Integer.class.getClassLoader());

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedSitesAt = new Date(value.longValue());

		this.mCachedBeaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedBeaconRegionsAt = new Date(value.longValue());

		this.mCachedCategories = in.createTypedArray(BCCategory.CREATOR);

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedCategoriesAt = new Date(value.longValue());

		this.mNumberOfBeaconsCached = (Integer) in.readValue(Integer.class.getClassLoader());

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedBeaconsAt = new Date(value.longValue());

		this.mCachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);

		value = (Long) in.readValue(Long.class.getClassLoader());
		if (value != null)
			this.mCachedTeamInvitesAt = new Date(value.longValue());
	}
}
