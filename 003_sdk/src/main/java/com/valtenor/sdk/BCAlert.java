/*
 * Holds one alert's id, team, severity, type, message and time behind plain getters and setters,
 * and carries them across Android Parcels. writeToParcel flattens an instance, and CREATOR
 * rebuilds it through the private Parcel constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCAlert implements Parcelable {

    //Properties
    private String   id;
    private String   teamID;
    private BCAlertSeverity alertSeverity;
    private BCAlertType alertType;
    private String   message;
    private Date occurredAt;

    //Property Accessors
    public String      getAlertID() {
        return id;
    }

    public void setAlertID(String value) {
        this.id = value;
    }

    public String      getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        this.teamID = value;
    }

    public BCAlertSeverity getAlertSeverity() {
        return alertSeverity;
    }

    public void setAlertSeverity(BCAlertSeverity value) {
        this.alertSeverity = value;
    }

    public BCAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(BCAlertType value) {
        this.alertType = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public Date getOccurredAt() {
        return occurredAt;
    }

    public void setOccurredAt(Date value) {
        occurredAt = value;
    }

    //Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, teamID, severity, type, message, occurredAt. The Parcel constructor reads the
        // fields in this same order.
        dest.writeString(id);
        dest.writeString(teamID);
        // Severity and type go in through writeParcelable, so both types must themselves implement
        // Parcelable; a null value is written as null and read back as null.
        dest.writeParcelable(alertSeverity, flags);
        dest.writeParcelable(alertType, flags);
        dest.writeString(message);
        // Date is written as a Serializable because it is not Parcelable; the constructor casts
        // the result of readSerializable back to Date.
        dest.writeSerializable(occurredAt);
    }

    /**
     * Android finds this field by the exact name CREATOR when unparcelling a BCAlert, including
     * inside lists or bundles; newArray lets the framework size typed arrays.
     */
    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };

    private BCAlert(Parcel in) {
        id = in.readString();
        teamID = in.readString();
        // Each nested Parcelable is read with its own class's loader so that the framework can
        // find the class and instantiate it.
        alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        alertType = in.readParcelable(BCAlertType.class.getClassLoader());
        message = in.readString();
        occurredAt = (Date) in.readSerializable();
    }

}
