/*
 * Adds a team id and team name to BCInsights and carries them through a Parcel after the parent's
 * own data. The two strings are written and read last, so the parent's parcel layout has to come
 * first on both sides.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInsights extends BCInsights {
    public String teamID;
    public String teamName;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    //// Parcelable ////
    public static final Parcelable.Creator<BCTeamInsights> CREATOR = new Parcelable.Creator<BCTeamInsights>() {
        public BCTeamInsights createFromParcel(Parcel in) {
            return new BCTeamInsights( in);
        }

        public BCTeamInsights[] newArray(int size) {
            return new BCTeamInsights[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first, so the two strings land after its data, exactly where
        // BCTeamInvite-style reads in BCTeamInsights(Parcel) expect them after super(in).
        super.writeToParcel(dest, flags);
        dest.writeString(this.teamID);
        dest.writeString(this.teamName);
    }

    /**
     * This constructor lets the parent Parcel reader restore the parent fields first,
     * so the team strings are read after them.
     */
    public BCTeamInsights(Parcel in) {
        super(in);
        this.teamID = in.readString();
        this.teamName = in.readString();
    }

    /**
     * Leaves teamID and teamName null; only the parent's no-arg setup runs.
     */
    public BCTeamInsights() {
        super();
    }
}
