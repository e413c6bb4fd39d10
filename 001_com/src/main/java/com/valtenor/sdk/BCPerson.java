package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person of the API (the "user" of account/verifycredentials, a teammate's "person", a team's
 * owner); the team requests and team cache come from BCPersonApi.
 */
public class BCPerson extends BCPersonApi implements Parcelable {

    public String id;
    public String userName;

    /**
     * id and userName stay null until they are set.
     */
    public BCPerson() {
        super();
    }

    public String getUserName() {
        return userName;
    }

    //// Parcelable ////
    public static final Parcelable.Creator<BCPerson> CREATOR = new Parcelable.Creator<BCPerson>() {
        public BCPerson createFromParcel(Parcel in) {
            return new BCPerson(in);
        }

        public BCPerson[] newArray(int size) {
            return new BCPerson[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // Only id and userName travel. On the receiving side, BCPersonApi state is built fresh by
        // super().
        dest.writeString(this.userName);
    }

    public BCPerson(Parcel in) {
        super();
        // Same order as writeToParcel: id, then userName.
        this.id = in.readString();
        this.userName = in.readString();
    }
}
