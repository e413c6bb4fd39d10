/*
 * Holds one team's own fields together with inherited cache arrays, counts and timestamps, and
 * turns all of them into an Android Parcel and back. writeToParcel and the Parcel constructor walk
 * the fields in exactly the same order, so the two must be changed together. Dates travel as
 * nullable epoch-millisecond Longs, and counts travel as nullable Integers. Equality and hashing
 * look only at the inherited id. The alert and region arrays are read and swapped through
 * synchronized accessors.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCTeam extends BCTeamApi implements Parcelable {

    public String name;

    public BCPerson owner;
    public BCTeamRole teamRole;
    public Integer appCount;
    public Integer teammateCount;
    public Integer beaconCount;
    public Integer categoryCount;

    public Date createdAt;

    /**
     * volatile makes a newly assigned array reference visible to other threads, and the
     * synchronized accessors below lock on this instance. Neither guards changes made inside an
     * array after it is published.
     */
    public volatile BCAlert[] recentAlerts;
    public volatile BCBeaconRegion[] beaconRegions;

    /**
     * Sets every count, including the inherited siteCount, to 0, so a new team reports 0 instead
     * of null; name, owner, role and createdAt stay null until set.
     */
    public BCTeam() {
        super();
        super.siteCount = 0;
        appCount = 0;
        teammateCount = 0;
        beaconCount = 0;
        categoryCount = 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BCPerson getOwner() {
        return owner;
    }

    public void setOwner(BCPerson owner) {
        this.owner = owner;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public Integer getAppCount() {
        return appCount;
    }

    public void setAppCount(Integer appCount) {
        this.appCount = appCount;
    }

    public Integer getTeammateCount() {
        return teammateCount;
    }

    public void setTeammateCount(Integer teammateCount) {
        this.teammateCount = teammateCount;
    }

    public Integer getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(Integer beaconCount) {
        this.beaconCount = beaconCount;
    }

    public Integer getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(Integer categoryCount) {
        this.categoryCount = categoryCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public synchronized BCAlert[] getRecentAlerts() {
        return this.recentAlerts;
    }

    public synchronized void setRecentAlerts(BCAlert[] recentAlerts) {
        this.recentAlerts = recentAlerts;
    }

    public synchronized BCBeaconRegion[] getBeaconRegions() {
        return this.beaconRegions;
    }

    public synchronized void setBeaconRegions(BCBeaconRegion[] beaconRegions) {
        this.beaconRegions = beaconRegions;
    }


    //// Hashcode and Equals ////
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, matching equals; a team with a null id hashes to 31 * 1 + 0 =
        // 31.
        result = prime * result + ((super.id == null) ? 0 : super.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class check rather than instanceof, so an instance of any subclass never equals
        // a BCTeam, even with the same id; two teams whose ids are both null compare equal.
        if (BCTeam.class != obj.getClass()) return false;
        BCTeam other = (BCTeam) obj;
        if (super.id == null) {
            if (other.id != null) return false;
        } else if (!super.id.equals(other.id)) return false;
        return true;
    }


    //// Parcelable ////
    public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {
        public BCTeam createFromParcel(Parcel in) {
            return new BCTeam(in);
        }

        public BCTeam[] newArray(int size) {
            return new BCTeam[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in BCTeam(Parcel) field for field;
        // adding, dropping or moving one write shifts every later read onto the wrong value.
        dest.writeString(super.id);
        dest.writeString(name);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(teamRole, flags);
        // writeValue is used for Integer counts so that a null count is kept on the round trip,
        // which a plain writeInt could not express.
        dest.writeValue(super.siteCount);
        dest.writeValue(appCount);
        dest.writeValue(teammateCount);
        dest.writeValue(beaconCount);
        dest.writeValue(categoryCount);
        // A null Date is written as a null value, otherwise as its millisecond time; the reader
        // rebuilds a Date only when it gets a non-null Long.
        dest.writeValue((createdAt == null) ? null : createdAt.getTime());
        // writeTypedArray also accepts a null array, and createTypedArray on the reading side then
        // gives null back, so empty caches survive as null.
        dest.writeTypedArray(recentAlerts, flags);
        dest.writeTypedArray(beaconRegions, flags);
        dest.writeTypedArray(super.mCachedApps, flags);
        dest.writeValue((super.mCachedAppsAt == null) ? null : super.mCachedAppsAt.getTime());
        dest.writeTypedArray(super.mCachedTeammates, flags);
        dest.writeValue((super.mCachedTeammatesAt == null) ? null : super.mCachedTeammatesAt.getTime());
        dest.writeValue(super.mNumberOfSitesCached);
        dest.writeValue((super.mCachedSitesAt == null) ? null : super.mCachedSitesAt.getTime());
        dest.writeTypedArray(super.mCachedBeaconRegions, flags);
        dest.writeValue((super.mCachedBeaconRegionsAt == null) ? null : super.mCachedBeaconRegionsAt.getTime());
        dest.writeTypedArray(super.mCachedCategories, flags);
        dest.writeValue((super.mCachedCategoriesAt == null) ? null : super.mCachedCategoriesAt.getTime());
        dest.writeValue(super.mNumberOfBeaconsCached);
        dest.writeValue((super.mCachedBeaconsAt == null) ? null : super.mCachedBeaconsAt.getTime());
        dest.writeTypedArray(super.mCachedTeamInvites, flags);
        dest.writeValue((super.mCachedTeamInvitesAt == null) ? null : super.mCachedTeamInvitesAt.getTime());
    }


    /**
     * Calls the parent's no-arg constructor first and then overwrites fields in write order, so
     * counts come back as whatever was written, null included, not the zeros of the no-arg
     * constructor.
     */
    public BCTeam(Parcel in) {
        super();
        super.id = in.readString();
        this.name = in.readString();
        this.owner = in.readParcelable(BCPerson.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        super.siteCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.appCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.teammateCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.beaconCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.categoryCount = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCreatedAt;
        // readValue returns null for a written null, and then createdAt keeps its default null.
        if ((tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            this.createdAt = new Date(tmpCreatedAt);
        }
        this.recentAlerts = in.createTypedArray(BCAlert.CREATOR);
        this.beaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        // Each createTypedArray must use the CREATOR of the element type that was written at the
        // matching position, here BCAppInternal for the cached apps.
        super.mCachedApps = in.createTypedArray(BCAppInternal.CREATOR);
        Long tmpCachedAppsAt;
        if ((tmpCachedAppsAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedAppsAt = new Date(tmpCachedAppsAt);
        }
        super.mCachedTeammates = in.createTypedArray(BCPerson.CREATOR);
        Long tmpCachedTeammatesAt;
        if ((tmpCachedTeammatesAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedTeammatesAt = new Date(tmpCachedTeammatesAt);
        }
        super.mNumberOfSitesCached = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCachedSitesAt;
        if ((tmpCachedSitesAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedSitesAt = new Date(tmpCachedSitesAt);
        }
        super.mCachedBeaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        Long tmpCachedBeaconRegionsAt;
        if ((tmpCachedBeaconRegionsAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedBeaconRegionsAt = new Date(tmpCachedBeaconRegionsAt);
        }
        super.mCachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long tmpCachedCategoriesAt;
        if ((tmpCachedCategoriesAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedCategoriesAt = new Date(tmpCachedCategoriesAt);
        }
        super.mNumberOfBeaconsCached = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCachedBeaconsAt;
        if ((tmpCachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedBeaconsAt = new Date(tmpCachedBeaconsAt);
        }
        super.mCachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);
        Long tmpCachedTeamInvitesAt;
        if ((tmpCachedTeamInvitesAt = (Long) in.readValue(Long.class.getClassLoader())) != null) {
            super.mCachedTeamInvitesAt = new Date(tmpCachedTeamInvitesAt);
        }
    }
}
