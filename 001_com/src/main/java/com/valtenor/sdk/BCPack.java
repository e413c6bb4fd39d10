package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A starter pack found by its claim code (the "starterPack" of the reply): its id and the beacons
 * in it.
 */
public class BCPack implements Parcelable {

    public String id;
    public BCBeaconInternal[] beacons;

    public static final Parcelable.Creator<BCPack> CREATOR = new Parcelable.Creator<BCPack>() {
        public BCPack createFromParcel(Parcel in) {
            BCPack pack = new BCPack();
            // Reads must follow the order of writeToParcel: id, then beacons.
            pack.id = in.readString();
            // A null beacons array round-trips as null. Each beacon goes through
            // BCBeaconInternal.CREATOR.
            pack.beacons = in.createTypedArray(BCBeaconInternal.CREATOR);
            return pack;
        }

        public BCPack[] newArray(int size) {
            return new BCPack[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeTypedArray(this.beacons, flags);
    }
}
