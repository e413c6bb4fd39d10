/*
 * Holds aggregated visit statistics for one period that ends at a date, together with an array of
 * per-period breakdowns, and carries them across Android Parcels. writeToParcel and the Parcel
 * constructor must use the same field order. CREATOR rebuilds instances through that constructor.
 * The end date travels as a nullable Long of epoch milliseconds, so a missing date comes back as
 * null. The static getPeriodAsInt turns a period into a multiplier without needing an instance.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCInsights implements Parcelable {
    /**
     * Android finds this public static CREATOR to unparcel instances. createFromParcel delegates
     * to the Parcel constructor, and newArray returns an array of the requested size whose slots
     * are all null.
     */
    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator<BCInsights>() {
        @Override
        public BCInsights createFromParcel(Parcel source) {
            return new BCInsights(source);
        }

        @Override
        public BCInsights[] newArray(int size) {
            return new BCInsights[size];
        }
    };
    /**
     * May be null. The parcel form keeps null apart from any real date.
     */
    public Date endDate;
    public BCInsightsPeriod period;
    public long duration;
    public int totalNumOfVisits;
    public int totalNumOfVisitors;
    public int totalNumOfNewVisitors;
    public int totalNumOfReturningVisitors;
    public double totalDurationOfVisits;
    public double averageDurationOfVisits;
    /**
     * May be null. writeTypedArray and createTypedArray carry a null array through as null.
     */
    public BCPeriodicInsights[] insights;

    public BCInsights() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later read and corrupts the object.
     */
    public BCInsights(Parcel in) {
        // readValue gives back null when null was written. For example, a date at epoch
        // millisecond 1000 is written as Long 1000 and read back as new Date(1000).
        Long dateTime = (Long) in.readValue(Long.class.getClassLoader());
        if (dateTime != null) {
            this.endDate = new Date(dateTime);
        }
        // The enum travels as a Serializable, so a null period is written and read back as null.
        this.period = (BCInsightsPeriod) in.readSerializable();
        this.duration = in.readLong();
        this.totalNumOfVisits = in.readInt();
        this.totalNumOfVisitors = in.readInt();
        this.totalNumOfNewVisitors = in.readInt();
        this.totalNumOfReturningVisitors = in.readInt();
        this.totalDurationOfVisits = in.readDouble();
        this.averageDurationOfVisits = in.readDouble();
        this.insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }

    /**
     * Maps a period to a multiplier, 1 by default. DAY gives 1, WEEK gives 24 (1 * 24), MONTH gives
     * 720 (30 * 1 * 24); YEAR and null get 1.
     */
    public static long getPeriodAsInt(BCInsightsPeriod period) {
        long periodAsIntValue = 1;
        // Comparing enums with == lets a null period match no branch without throwing.
        if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
            periodAsIntValue = 1;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
            periodAsIntValue = 1 * 24;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
            periodAsIntValue = 30 * 1 * 24;
        }
        return periodAsIntValue;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date bcInsightTimestamp) {
        this.endDate = bcInsightTimestamp;
    }

    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod bcInsightPeriod) {
        this.period = bcInsightPeriod;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long bcInsightDuration) {
        this.duration = bcInsightDuration;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int totalNumOfVisits) {
        this.totalNumOfVisits = totalNumOfVisits;
    }

    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int totalNumOfVisitors) {
        this.totalNumOfVisitors = totalNumOfVisitors;
    }

    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int totalNumOfNewVisitors) {
        this.totalNumOfNewVisitors = totalNumOfNewVisitors;
    }

    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int totalNumOfReturningVisitors) {
        this.totalNumOfReturningVisitors = totalNumOfReturningVisitors;
    }

    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double totalDurationOfVisits) {
        this.totalDurationOfVisits = totalDurationOfVisits;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    /**
     * The array reference is stored as given, so later changes to the caller's array show up here.
     */
    public void setPeriodicInsights(BCPeriodicInsights[] periodicInsights) {
        this.insights = periodicInsights;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields carry file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flattens the Date to a boxed epoch-millisecond Long, or null, which matches the
        // readValue in the constructor.
        dest.writeValue(this.endDate == null ? null : this.endDate.getTime());
        dest.writeSerializable(this.period);
        dest.writeLong(this.duration);
        dest.writeInt(this.totalNumOfVisits);
        dest.writeInt(this.totalNumOfVisitors);
        dest.writeInt(this.totalNumOfNewVisitors);
        dest.writeInt(this.totalNumOfReturningVisitors);
        dest.writeDouble(this.totalDurationOfVisits);
        dest.writeDouble(this.averageDurationOfVisits);
        // The flags are passed on to each element's own writeToParcel.
        dest.writeTypedArray(this.insights, flags);
    }

    /**
     * Each period has a display name and an order number. The numbers 0 to 3 follow declaration
     * order, and getOrder returns them.
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        public int mValue;
        public String mDisplayName;

        BCInsightsPeriod(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getOrder() {
            return mValue;
        }
    }
}
