/*
 * Describes a network access context as a Parcelable: an ownership object, an array of permitted
 * roles and optional begin and end dates. Callers fill it through the public no-arg constructor
 * and setters. Android rebuilds it through CREATOR, which calls the private Parcel constructor.
 * That constructor must read fields in the same order writeToParcel writes them. Each date crosses
 * the parcel as a nullable Long of epoch milliseconds, so an unset date stays null on the other
 * side.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Defines information on the user's network access context.
 * <p>
 * Holds the ownership, the permitted roles and the optional begin and end dates of the access.
 */
public class BCNetworkAccess implements Parcelable {

    private BCNetworkAccessOwnerShip ownership;
    private BCNetworkAccessRole[] permittedRoles;
    private Date beginsAtUtc;
    private Date endsAtUtc;
    private int maxSecondsBeforeRevalidation;

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<BCNetworkAccess> CREATOR
            = new Parcelable.Creator<BCNetworkAccess>() {
        public BCNetworkAccess createFromParcel(Parcel in) {
            return new BCNetworkAccess(in);
        }

        public BCNetworkAccess[] newArray(int size) {
            return new BCNetworkAccess[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is ownership, roles, begin date, end date; the Parcel constructor reads in
        // exactly this order, so reordering either side shifts every later field.
        dest.writeParcelable(ownership, flags);
        dest.writeTypedArray(permittedRoles, flags);
        // writeValue on a boxed Long lets a missing date travel as null; a Date at 1000 ms is
        // written as Long 1000 and read back as new Date(1000).
        dest.writeValue(beginsAtUtc == null ? null : beginsAtUtc.getTime());
        dest.writeValue(endsAtUtc == null ? null : endsAtUtc.getTime());
    }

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

    public int getMaxSecondsBeforeRevalidation() {
        return maxSecondsBeforeRevalidation;
    }

    public BCNetworkAccess(){}

    public void setOwnership(BCNetworkAccessOwnerShip permittedRoles){
        this.ownership = permittedRoles;
    }

    public void setPermittedRoles(BCNetworkAccessRole[] permitedRoles){
        this.permittedRoles = permitedRoles;
    }

    public void setBeginsAt(Date starDate){
        this.beginsAtUtc = starDate;
    }

    public void setEndsAt(Date endDate){
        this.endsAtUtc = endDate;
    }

    /**
     * Mirrors writeToParcel field by field; a date read back as null leaves its field null rather
     * than creating an epoch-zero Date.
     */
    private BCNetworkAccess(Parcel in) {
        this.ownership = in.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
        // createTypedArray pairs with writeTypedArray and uses the role CREATOR to build each
        // element.
        this.permittedRoles = in.createTypedArray(BCNetworkAccessRole.CREATOR);
        Long tempBeginTime = (Long) in.readValue(Long.class.getClassLoader());
        if (tempBeginTime != null) {
            this.beginsAtUtc = new Date(tempBeginTime);
        }

        Long tempEndUTCTime = (Long) in.readValue(Long.class.getClassLoader());
        if (tempEndUTCTime != null) {
            this.endsAtUtc = new Date(tempEndUTCTime);
        }
    }
}
