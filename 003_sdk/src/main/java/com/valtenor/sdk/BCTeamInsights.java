package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCTeamInsights contains information regarding insights of a team
 */
public class BCTeamInsights extends BCInsights {
    private String teamID;
    private String teamName;

    /**
     * Returns unique identifier of team
     * @return teamID
     */
    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        this.teamID = value;
    }

    /**
     * Returns name of team
     * @return teamName
     */
    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String value) {
        this.teamName = value;
    }

    public BCTeamInsights() {
        super();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields are written first, ahead of teamID and teamName, so any reader
        // must consume them in that order.
        super.writeToParcel(out, flags);

        out.writeString(teamID);
        out.writeString(teamName);
    }

    public static final Parcelable.Creator<BCTeamInsights> CREATOR = new Parcelable.Creator<BCTeamInsights>() {
        @Override
        public BCTeamInsights createFromParcel(Parcel in) {
            return new BCTeamInsights(in);
        }

        @Override
        public BCTeamInsights[] newArray(int size) {
            return new BCTeamInsights[size];
        }
    };

    //Parcelable Constructor
    private BCTeamInsights(Parcel in){
        // Reads fields in the same order writeToParcel writes them: the superclass fields first,
        // then teamID and teamName, so writeToParcel and this constructor must
        // stay symmetric with each other.
        super(in);
        this.teamID = in.readString();
        this.teamName = in.readString();
    }
}
// End class BCTeamInsights
