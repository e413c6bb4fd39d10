/*
 * Holds one network access role as an integer id paired with a display name, and passes it between
 * Android components as a Parcelable. setId keeps the id and the name in step.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessRole implements Parcelable
{
    public int id;
    public String name;

    /**
     * These are the role ids that setId accepts; setId stores any other value as 0.
     */
    public static final int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
    public static final int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
    public static final int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;

    public static final Creator<BCNetworkAccessRole> CREATOR = new Creator<BCNetworkAccessRole>()
    {
        @Override
        public BCNetworkAccessRole createFromParcel(Parcel source)
        {
            return new BCNetworkAccessRole(source);
        }

        @Override
        public BCNetworkAccessRole[] newArray(int size)
        {
            return new BCNetworkAccessRole[size];
        }
    };


    /**
     * Reads the name before the id, the same order writeToParcel uses. Changing one order without
     * the other would misread the parcel.
     */
    public BCNetworkAccessRole(Parcel in)
    {
        name = in.readString();
        id = in.readInt();
    }

    public BCNetworkAccessRole()
    {

    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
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

    /**
     * Picks the name from the id. For example, setId(2) stores 2 and "Ranger", while setId(7)
     * stores 0 and "Unknown".
     */
    public void setId(int ID)
    {
        switch (ID)
        {
            case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER:
                id = ID;
                name = "VisitTracker";
                break;
            case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER:
                id = ID;
                name = "Ranger";
                break;
            case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER:
                id = ID;
                name = "SettingsUpdater";
                break;
            default:
                id = 0;
                name = "Unknown";
                break;

        }
    }
}
