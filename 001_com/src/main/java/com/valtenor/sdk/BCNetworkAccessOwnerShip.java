/*
 * Records who owns a network as a numeric code and a matching label, and passes both through an
 * Android Parcel, name first and then id.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessOwnerShip implements Parcelable {

    public static final int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
	public static final int BC_NETWORK_OWNERSHIP_OWNED = 1;
	public static final int BC_NETWORK_OWNERSHIP_SHARED = 2;
	public static final int BC_NETWORK_OWNERSHIP_PUBLIC = 3;

    /**
     * A new instance starts with id 0 and a null name until setId is called.
     */
    public int id;
    public String name;

    public BCNetworkAccessOwnerShip() {
        super();
    }
    /**
     * Reads name then id, matching writeToParcel, and takes the pair as written without going
     * through setId.
     */
    public BCNetworkAccessOwnerShip(Parcel in) {
        name = in.readString();
        id = in.readInt();
    }

    public static final Creator<BCNetworkAccessOwnerShip> CREATOR = new Creator<BCNetworkAccessOwnerShip>() {
        @Override
        public BCNetworkAccessOwnerShip createFromParcel(Parcel in) {
            return new BCNetworkAccessOwnerShip(in);
        }

        @Override
        public BCNetworkAccessOwnerShip[] newArray(int size) {
            return new BCNetworkAccessOwnerShip[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.id);
    }

    public void setId(int id) {
        // Keeps id and name in step: codes 1, 2 and 3 each get their own label, and any other
        // code, such as 0 or 5, becomes 0 with the label Unknown.
        switch (id) {
            case BC_NETWORK_OWNERSHIP_OWNED:
                this.id = id;
                this.name = "Owned";
                break;
            case BC_NETWORK_OWNERSHIP_SHARED:
                this.id = id;
                this.name = "Shared";
                break;
            case BC_NETWORK_OWNERSHIP_PUBLIC:
                this.id = id;
                this.name= "Public";
                break;
            default:
                this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
                this.name = "Unknown";
        }
    }
}
