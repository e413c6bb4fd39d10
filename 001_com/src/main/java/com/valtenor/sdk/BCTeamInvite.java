/*
 * Describes an invitation to a team by team id and team name, and can be passed through an Android
 * Parcel. Equality and hashing use only the team id, so invites to the same team count as
 * duplicates whatever their names. The only constructor reads from a Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInvite implements Parcelable {

    public String mTeamID;
    public String mTeamName;

    public String getTeamID() {
        return this.mTeamID;
    }

    public void setTeamID(String teamID) {
        this.mTeamID = teamID;
    }

    public String getTeamName() {
        return this.mTeamName;
    }

    public void setTeamName(String teamName) {
        this.mTeamName = teamName;
    }

    //// Hashcode and Equals ////
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only mTeamID feeds the hash; two invites with the same id but different names hash alike
        // and, with equals, collapse to one entry in a HashSet.
        result = prime * result + ((this.mTeamID == null) ? 0 : this.mTeamID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class check, so a subclass instance is never equal; two invites with null ids
        // compare equal.
        if (BCTeamInvite.class != obj.getClass()) return false;
        BCTeamInvite other = (BCTeamInvite) obj;
        if (this.mTeamID == null) {
            if (other.mTeamID != null) return false;
        } else if (!this.mTeamID.equals(other.mTeamID)) return false;
        return true;
    }

    //// Parcelable ////
    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {
        public BCTeamInvite createFromParcel(Parcel in) {
            return new BCTeamInvite( in);
        }

        public BCTeamInvite[] newArray(int size) {
            return new BCTeamInvite[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the name, and BCTeamInvite(Parcel) reads them back in that same
        // order.
        dest.writeString(this.mTeamID);
        dest.writeString(this.mTeamName);
    }

    public BCTeamInvite(Parcel in) {
        super();
        this.mTeamID = in.readString();
        this.mTeamName = in.readString();
    }

}
