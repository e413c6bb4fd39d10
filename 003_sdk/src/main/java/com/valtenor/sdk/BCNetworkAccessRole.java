/*
 * Represents one permitted network access role as an int id plus a display name, and carries both
 * through a Parcel. setId maps each of three known role ids to a fixed label. Any other id,
 * including 0, becomes id 0 named "Unknown", which has no named constant. Instances travel in
 * arrays inside BCNetworkAccess through the CREATOR defined here.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessRole implements Parcelable{

    public final static int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
    public final static int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
    public final static int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;

    private String name;
    private int id;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves id at 0 and name null until setId assigns both.
     */
    public BCNetworkAccessRole() {}

        @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<BCNetworkAccessRole> CREATOR
            = new Parcelable.Creator<BCNetworkAccessRole>() {
        public BCNetworkAccessRole createFromParcel(Parcel in) {
            return new BCNetworkAccessRole(in);
        }

        public BCNetworkAccessRole[] newArray(int size) {
            return new BCNetworkAccessRole[size];
        }
    };

    /**
     * Keeps id and name paired. For example, setId(3) stores 3 and "SettingsUpdater", while
     * setId(4) stores 0 and "Unknown".
     */
    public void setId(int roleID){
        switch (roleID) {
            case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER: {
                this.id = roleID;
                this.name = "VisitTracker";
                break;
            }
            case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER: {
                this.id = roleID;
                this.name = "Ranger";
                break;
            }
            case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER: {
                this.id = roleID;
                this.name = "SettingsUpdater";
                break;
            }
            default:
                this.id = 0;
                this.name = "Unknown";
        }
    }

    /**
     * Must read name and then id, matching writeToParcel, because Parcel fields are positional.
     */
    private BCNetworkAccessRole(Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
    }

}
