package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Class storing information regarding the insights that were gathered.
 */
public class BCInsights implements Parcelable {
    private Date endDate;
    private BCInsightsPeriod period;
    private long duration;
    private int totalNumOfVisits;
    private int totalNumOfVisitors;
    private int totalNumOfNewVisitors;
    private int totalNumOfReturningVisitors;
    private double totalDurationOfVisits;
    private double averageDurationOfVisits;

    // each BCPeriodicInsight contains information regarding the insights for a particular time period
    private BCPeriodicInsights[] insights;

    /**
     * Period sections in insights
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        private String mDisplayName;
        /**
         * Gives a stable ordering, Day 0 up to Year 3, separate from the enum ordinal.
         */
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getOrder() {
            return mValue;
        }

        private BCInsightsPeriod(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }

    /**
     * The end-date of the insight period returned
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        endDate = value;
    }

    /**
     * Indicates the length of the period
     */
    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod value) {
        period = value;
    }

    /**
     * The total number of periods this query returns data for
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long value) {
        duration = value;
    }

    /**
     * The total number of visits for all periods for all sites
     */
    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int value) {
        totalNumOfVisits = value;
    }

    /**
     * The total number of unique visitors for all periods for all sites
     */
    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int value) {
        totalNumOfVisitors = value;
    }

    /**
     * The total number of newly seen unique visitors for all periods for all sites
     */
    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int value) {
        totalNumOfNewVisitors = value;
    }

    /**
     * The total number of returning visitors for all periods for all sites
     */
    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int value) {
        totalNumOfReturningVisitors = value;
    }

    /**
     * The total duration of visits for all periods for all sites
     */
    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double value) {
        totalDurationOfVisits = value;
    }

    /**
     * The average duration of visits for all periods for all sites
     */
    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double value) {
        averageDurationOfVisits = value;
    }

    /**
     * An array of insights for all the periods that this query returns.
     */
    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    public void setPeriodicInsights(BCPeriodicInsights[] value) {
        insights = value;
    }

    public BCInsights() {
    }

    /**
     * Get integer value of the Insight period.
     * @param period Period of interest
     * @return Value of the period
     */
    public static long getPeriodAsInt(BCInsightsPeriod period) {
        // Values are hours per period, for example Month gives 30 * 24 = 720; Year falls
        // through to the default of 1.
        if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
            return 1;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
            return 24;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
            return 30 * 24;
        }

        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    /**
     * Serialise object into Parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The date is written as a nullable Long so that a missing end date reads back as null.
        dest.writeValue(endDate == null ? null : endDate.getTime());
        // Enums are Serializable, so the period passes through writeSerializable and is cast back
        // on read.
        dest.writeSerializable(period);
        dest.writeLong(duration);
        dest.writeInt(totalNumOfVisits);
        dest.writeInt(totalNumOfVisitors);
        dest.writeInt(totalNumOfNewVisitors);
        dest.writeInt(totalNumOfReturningVisitors);
        dest.writeDouble(totalDurationOfVisits);
        dest.writeDouble(averageDurationOfVisits);
        // The field order here must match the reading constructor exactly, because a Parcel has no
        // field names.
        dest.writeTypedArray(insights, flags);

    }

    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator<BCInsights>() {

        public BCInsights createInstance(Parcel source) {
            return new BCInsights(source);
        }

        public BCInsights[] createArray(int size) {
            return new BCInsights[size];
        }

        @Override
        public BCInsights[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public BCInsights createFromParcel(Parcel source) {
            return createInstance(source);
        }

    };

    protected BCInsights(Parcel in) {
        // readValue returns null for the null written above, so endDate stays null in that case.
        Long date = (Long) in.readValue(Long.class.getClassLoader());
        if (date != null) {
            this.endDate = new Date(date);
        }
        this.period = (BCInsightsPeriod) in.readSerializable();
        this.duration = in.readLong();
        this.totalNumOfVisits = in.readInt();
        this.totalNumOfVisitors = in.readInt();
        this.totalNumOfNewVisitors = in.readInt();
        this.totalNumOfReturningVisitors = in.readInt();
        this.totalDurationOfVisits = in.readDouble();
        this.averageDurationOfVisits = in.readDouble();
        // createTypedArray reads back the array written by writeTypedArray.
        this.insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }
}
