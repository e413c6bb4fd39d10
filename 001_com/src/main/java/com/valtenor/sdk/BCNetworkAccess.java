/*
 * Describes access to a network: an ownership record, the roles allowed, an optional begin and end
 * time, and a revalidation interval in seconds. The first four pass through an Android Parcel. The
 * Parcel constructor reads back exactly what writeToParcel writes, in the same order, while the
 * setters fill the fields otherwise.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCNetworkAccess  implements Parcelable {

    public BCNetworkAccessOwnerShip ownership;
    public BCNetworkAccessRole[] permittedRoles;
    public Date beginsAtUtc;
    public Date endsAtUtc;
    /**
     * This field is not written to or read from the parcel, so an instance rebuilt by CREATOR
     * keeps the default 0.
     */
    public int maxSecondsBeforeRevalidation;

    public BCNetworkAccess() {
        super();
    }
    public BCNetworkAccess(Parcel in) {
        // The ownership record's class loader is passed so readParcelable can find its CREATOR.
        ownership = in.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
        permittedRoles = in.createTypedArray(BCNetworkAccessRole.CREATOR);
        // Dates travel as boxed milliseconds so an unset date survives: writeValue(null) is read
        // back as null and the field stays null, while a set date such as 1000 ms comes back as
        // new Date(1000).
        Long beginsAtMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (beginsAtMillis != null) {
            beginsAtUtc = new Date(beginsAtMillis);
        }
        Long endsAtMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (endsAtMillis != null) {
            endsAtUtc = new Date(endsAtMillis);
        }
    }

    public static final Creator<BCNetworkAccess> CREATOR = new Creator<BCNetworkAccess>() {
        @Override
        public BCNetworkAccess createFromParcel(Parcel in) {
            return new BCNetworkAccess(in);
        }

        @Override
        public BCNetworkAccess[] newArray(int size) {
            return new BCNetworkAccess[size];
        }
    };

    public BCNetworkAccessOwnerShip getOwnerShip() {
        return ownership;
    }

    public BCNetworkAccessRole[] getPermittedRoles() {
        return permittedRoles;
    }

    public Date getBeginsAt() {
        return beginsAtUtc;
    }

    public Date getEndsAt() {
        return endsAtUtc;
    }

    public int getMaxSecondsBeforeRevalidation() { return this.maxSecondsBeforeRevalidation; }

    /**
     * Set the ownership
     * @param ownership - The ownership of this network: 1 = Owned, 2 = Shared, 3 = Public, 0 = Unknown
     */
    public void setOwnership(BCNetworkAccessOwnerShip ownership) {
        this.ownership = ownership;
    }

    /**
     * Set the permitted roles
     * @param MRoles - An array of roles permitted for this network
     */
    public void setPermittedRoles(BCNetworkAccessRole[] MRoles) {
        this.permittedRoles = MRoles;
    }

    /**
     * Set the beginsAtUtc date time
     * @param beginsAtUtc - The beginsAtUtc date time
     */
    public void setBeginsAt(Date beginsAtUtc) {
        this.beginsAtUtc = beginsAtUtc;
    }

    /**
     * Set the endsAtUtc date time
     * @param endsAtUtc - The endsAtUtc date time
     */
    public void setEndsAt(Date endsAtUtc) {
        this.endsAtUtc = endsAtUtc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.ownership, flags);
        // An absent roles array is written as a length of -1, and createTypedArray returns null
        // for it.
        dest.writeTypedArray(this.permittedRoles, flags);
        dest.writeValue(this.beginsAtUtc == null ? null : this.beginsAtUtc.getTime());
        dest.writeValue(this.endsAtUtc == null ? null : this.endsAtUtc.getTime());
    }
}
