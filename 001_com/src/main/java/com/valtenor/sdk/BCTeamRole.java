package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The role of a person in a team (a team's or a teammate's "teamRole"): an id with a display name,
 * passed between components as a Parcelable.
 */
public class BCTeamRole implements Parcelable
{
    public int id;
    public String name;

    public static final Creator<BCTeamRole> CREATOR = new Creator<BCTeamRole>()
    {
        @Override
        public BCTeamRole createFromParcel(Parcel source)
        {
            return new BCTeamRole(source);
        }

        @Override
        public BCTeamRole[] newArray(int size)
        {
            return new BCTeamRole[size];
        }
    };

    public BCTeamRole(Parcel in)
    {
        // name is read before id, the reverse of the field order; writeToParcel must use the same
        // order.
        name = in.readString();
        id = in.readInt();
    }

    /**
     * Leaves id at 0 and name null until they are set.
     */
    public BCTeamRole()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeInt(id);
    }
}
