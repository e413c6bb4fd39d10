/*
 * Holds a network ownership kind as an int id paired with a display name, and passes both through
 * a Parcel. setId keeps the two in step. Each of the three known ids gets its own label, and any
 * other value collapses to the unknown id 0 with a fallback label. The Parcel constructor reads
 * the name and then the id, matching the order writeToParcel uses.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessOwnerShip implements Parcelable {

    /**
     * Recognised ownership ids; setId accepts only the three non-zero values as named kinds, and
     * everything else becomes 0.
     */
    public final static int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
    public final static int BC_NETWORK_OWNERSHIP_OWNED = 1;
    public final static int BC_NETWORK_OWNERSHIP_SHARED = 2;
    public final static int BC_NETWORK_OWNERSHIP_PUBLIC = 3;

    private String name;
    private int id;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves id at 0 and name null until setId is called.
     */
    public BCNetworkAccessOwnerShip() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<BCNetworkAccessOwnerShip> CREATOR
            = new Parcelable.Creator<BCNetworkAccessOwnerShip>() {
        public BCNetworkAccessOwnerShip createFromParcel(Parcel in) {
            return new BCNetworkAccessOwnerShip(in);
        }

        public BCNetworkAccessOwnerShip[] newArray(int size) {
            return new BCNetworkAccessOwnerShip[size];
        }
    };

    /**
     * Sets id and name together so they cannot disagree. For example, setId(2) gives id 2 and name
     * "Shared", while setId(7) or setId(-1) gives id 0 with the fallback label.
     */
    public void setId(int ownerShipID) {
        switch (ownerShipID) {
            case BC_NETWORK_OWNERSHIP_OWNED: {
                this.id = ownerShipID;
                this.name = "Owned";
                break;
            }
            case BC_NETWORK_OWNERSHIP_SHARED: {
                this.id = ownerShipID;
                this.name = "Shared";
                break;
            }
            case BC_NETWORK_OWNERSHIP_PUBLIC: {
                this.id = ownerShipID;
                this.name = "Public";
                break;
            }
            default:
                this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
                this.name = "Unknow";
        }
    }

    /**
     * Reads the string and then the int, the same order writeToParcel writes them.
     */
    private BCNetworkAccessOwnerShip(Parcel in) {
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
