/*
 * Links one person to a team and a role, and carries that link across Android processes as a
 * Parcelable. Identity rests only on teammateID, so equals and hashCode ignore person, team and
 * role. writeToParcel and the private Parcel constructor share one fixed field order, which lets
 * CREATOR rebuild what the writer flattened.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCTeammate contains information regarding an user in a team and its role in it.
 */
@SuppressWarnings("ALL")
public class BCTeammate implements Parcelable {
    BCPerson person;
    String teammateID;
    BCTeamRole teamRole;
    BCTeam team;

    public BCPerson getPerson() {
        return person;
    }

    public void setPerson(BCPerson p) {
        person = p;
    }

    public String getTeammateID() {
        return teammateID;
    }

    public void setTeammateID(String uuid) {
        teammateID = uuid;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole role) {
        teamRole = role;
    }

    public BCTeam getTeam() {
        return team;
    }

    public void setTeam(BCTeam value) {
        team = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only teammateID, which keeps it consistent with equals. A null ID adds 0,
        // giving 31 * 1 + 0 = 31.
        result = prime * result
                + ((teammateID == null) ? 0 : teammateID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // This uses getClass rather than instanceof, so an instance of any subclass never equals a
        // plain BCTeammate, even with the same ID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCTeammate other = (BCTeammate) obj;
        // Two teammates with null IDs count as equal. Otherwise the IDs must match by
        // String.equals.
        if (teammateID == null) {
            if (other.teammateID != null) {
                return false;
            }
        } else if (!teammateID.equals(other.teammateID)) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is person, team, teamRole, then teammateID, which differs from the field
        // declaration order. The Parcel constructor must read in exactly this order.
        out.writeParcelable(person, flags);
        out.writeParcelable(team, flags);
        out.writeParcelable(teamRole, flags);
        out.writeString(teammateID);
    }

    public static final Creator<BCTeammate> CREATOR = new Creator<BCTeammate>() {
        @Override
        public BCTeammate createFromParcel(Parcel in) {
            return new BCTeammate(in);
        }

        @Override
        public BCTeammate[] newArray(int size) {
            return new BCTeammate[size];
        }
    };

    //Parcelable Constructor
    private BCTeammate(Parcel in){
        // Each nested Parcelable is read with its own class's loader, so Android can resolve the
        // concrete class while unmarshalling.
        this.person = in.readParcelable(BCPerson.class.getClassLoader());
        this.team = in.readParcelable(BCTeam.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        this.teammateID = in.readString();
    }
}
