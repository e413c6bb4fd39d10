/*
 * Links a person, a team and a team role under a teammate id, and can be passed through an Android
 * Parcel. Equality and hashing use only that id. Parceling embeds the whole BCTeam, so the parcel
 * also carries all of that team's cached arrays.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeammate implements Parcelable {

    public String id;
    public BCTeam team;
    public BCPerson person;
    public BCTeamRole teamRole;

    public BCPerson getPerson() {
        return this.person;
    }

    public void setPerson(BCPerson p) {
        this.person = p;
    }

    public String getTeammateID() {
        return this.id;
    }

    public void setTeammateID(String t) {
        this.id = t;
    }

    public BCTeamRole getTeamRole() {
        return this.teamRole;
    }

    public void setTeamRole(BCTeamRole role) {
        this.teamRole = role;
    }

    public BCTeam getTeam() {
        return this.team;
    }

    public void setTeam(BCTeam team) {
        this.team = team;
    }

    //// Hashcode and Equals ////

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash comes from id alone, as in equals; a null id gives 31.
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class check, so subclasses never match; two teammates with null ids are equal.
        if (BCTeammate.class != obj.getClass()) return false;
        BCTeammate other = (BCTeammate) obj;
        if (this.id == null) {
            if (other.id != null) return false;
        } else if (!this.id.equals(other.id)) return false;
        return true;
    }


    //// Parcelable ////
    public static final Parcelable.Creator<BCTeammate> CREATOR = new Parcelable.Creator<BCTeammate>() {
        public BCTeammate createFromParcel(Parcel in) {
            return new BCTeammate( in);
        }

        public BCTeammate[] newArray(int size) {
            return new BCTeammate[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested objects go first and the id goes last, unlike BCTeam, where the id leads;
        // BCTeammate(Parcel) must keep this order. writeParcelable on team writes the full BCTeam
        // parcel, cached lists included.
        dest.writeParcelable(this.person, flags);
        dest.writeParcelable(this.team, flags);
        dest.writeParcelable(this.teamRole, flags);
        dest.writeString(this.id);
    }

    public BCTeammate(Parcel in) {
        super();
        this.person = in.readParcelable(BCPerson.class.getClassLoader());
        // The class loader given to readParcelable is used to find the nested type's CREATOR, so
        // each read names the class written at that position.
        this.team = in.readParcelable(BCTeam.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        this.id = in.readString();
    }
}
