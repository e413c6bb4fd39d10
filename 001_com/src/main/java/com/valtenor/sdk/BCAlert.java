/*
 * Parcelable alert record holding an id, team id, severity, type, message and occurrence time.
 * Severity and type travel as nested parcelables, and the time travels as a serializable Date.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCAlert implements Parcelable
{
    public String id;
    public String teamID;
    public BCAlertSeverity alertSeverity;
    public BCAlertType alertType;
    public String message;
    public Date occurredAt;

    /**
     * The read order must mirror writeToParcel.
     */
    public BCAlert(Parcel in)
    {
        id = in.readString();
        teamID = in.readString();
        // The class loader lets the Parcel recreate the nested severity and type objects.
        alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        alertType = in.readParcelable(BCAlertType.class.getClassLoader());
        message = in.readString();
        // The cast restores the Date written by writeSerializable; a null time reads back as null.
        occurredAt = (Date) in.readSerializable();
    }

    public static final Creator<BCAlert> CREATOR = new Creator<BCAlert>()
    {
        @Override
        public BCAlert createFromParcel(Parcel in)
        {
            return new BCAlert(in);
        }

        @Override
        public BCAlert[] newArray(int size)
        {
            return new BCAlert[size];
        }
    };

    public String getAlertID()
    {
        return id;
    }

    public void setAlertID(String alertID)
    {
        this.id = alertID;
    }

    public String getTeamID()
    {
        return teamID;
    }

    public void setTeamID(String teamID)
    {
        this.teamID = teamID;
    }

    public BCAlertSeverity getAlertSeverity()
    {
        return alertSeverity;
    }

    public void setAlertSeverity(BCAlertSeverity alertSeverity)
    {
        this.alertSeverity = alertSeverity;
    }

    public BCAlertType getAlertType()
    {
        return alertType;
    }

    public void setAlertType(BCAlertType alertType)
    {
        this.alertType = alertType;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Date getOccurredAt()
    {
        return occurredAt;
    }

    public void setOccurredAt(Date occurredAt)
    {
        this.occurredAt = occurredAt;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(teamID);
        // Flags are passed through to the nested parcelables unchanged.
        dest.writeParcelable(alertSeverity, flags);
        dest.writeParcelable(alertType, flags);
        dest.writeString(message);
        dest.writeSerializable(occurredAt);
    }
}
