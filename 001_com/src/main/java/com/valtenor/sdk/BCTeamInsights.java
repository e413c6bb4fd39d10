package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights scoped to one team, adding the team id and name to the fields of BCInsights.
 */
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
        // The parent fields are written first and the team fields after them.
        super.writeToParcel(dest, flags);
        dest.writeString(this.teamID);
        dest.writeString(this.teamName);
    }

    /**
     * This constructor reads only the two team strings and does not call a parent Parcel reader,
     * so the reads here start at the front of the parcel.
     */
    public BCTeamInsights(Parcel in) {
        super();
        this.teamID = in.readString();
        this.teamName = in.readString();
    }

    public BCTeamInsights() {
        super();
    }
}
