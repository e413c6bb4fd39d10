/*
 * Parcelable value object carrying visit statistics for one date: visit and visitor counts plus
 * average, minimum, maximum and cumulative visit durations. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, and CREATOR lets Android rebuild instances
 * from a Parcel by delegating to that constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCPeriodicInsights implements Parcelable {

    private Date date;
    private int numberOfVisits;
    private int numberOfVisitors;
    private int numberOfNewVisitors;
    private int numberOfReturningVisitors;
    /**
     * The duration fields are plain doubles. This class never sets or converts their unit.
     */
    private double averageDurationOfVisits;
    private double minDurationOfVisits;
    private double maxDurationOfVisits;
    private double cumulativeDurationOfVisits;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    public void setNumberOfVisits(int value) {
        this.numberOfVisits = value;
    }

    public int getNumberOfVisitors() {
        return numberOfVisitors;
    }

    public void setNumberOfVisitors(int value) {
        this.numberOfVisitors = value;
    }

    public int getNumberOfNewVisitors() {
        return numberOfNewVisitors;
    }

    public void setNumberOfNewVisitors(int value) {
        this.numberOfNewVisitors = value;
    }

    public int getNumberOfReturningVisitors() {
        return numberOfReturningVisitors;
    }

    public void setNumberOfReturningVisitors(int value) {
        this.numberOfReturningVisitors = value;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double value) {
        this.averageDurationOfVisits = value;
    }

    public double getMinDurationOfVisits() {
        return minDurationOfVisits;
    }

    public void setMinDurationOfVisits(double value) {
        this.minDurationOfVisits = value;
    }

    public double getMaxDurationOfVisits() {
        return maxDurationOfVisits;
    }

    public void setMaxDurationOfVisits(double value) {
        this.maxDurationOfVisits = value;
    }

    public double getCumulativeDurationOfVisits() {
        return cumulativeDurationOfVisits;
    }

    public void setCumulativeDurationOfVisits(double value) {
        this.cumulativeDurationOfVisits = value;
    }


    /**
     * Leaves date null and every number zero until the setters are called.
     */
    public BCPeriodicInsights() {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date is written as a nullable Long through writeValue so that a null date survives
        // the round trip. Otherwise it is stored as getTime milliseconds.
        dest.writeValue(date == null ? null : date.getTime());
        // The write order must match the reads in the private constructor exactly. Because
        // neighbouring fields share a type, swapping two of them would still parse but would
        // silently exchange their values.
        dest.writeInt(numberOfVisits);
        dest.writeInt(numberOfVisitors);
        dest.writeInt(numberOfNewVisitors);
        dest.writeInt(numberOfReturningVisitors);
        dest.writeDouble(averageDurationOfVisits);
        dest.writeDouble(minDurationOfVisits);
        dest.writeDouble(maxDurationOfVisits);
        dest.writeDouble(cumulativeDurationOfVisits);
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling. It builds single
     * instances through the private constructor and arrays of the requested size.
     */
    public static final Parcelable.Creator<BCPeriodicInsights> CREATOR = new Parcelable.Creator<BCPeriodicInsights>() {
        public BCPeriodicInsights createFromParcel(Parcel source) {
            return new BCPeriodicInsights(source);
        }

        public BCPeriodicInsights[] newArray(int size) {
            return new BCPeriodicInsights[size];
        }
    };

    private BCPeriodicInsights(Parcel in) {
        // Reads the value written by writeValue. Null maps back to a null date, and anything else
        // becomes a Date from those milliseconds.
        Long tmpDate = (Long) in.readValue(Long.class.getClassLoader());
        this.date = tmpDate == null ? null : new Date(tmpDate);
        this.numberOfVisits = in.readInt();
        this.numberOfVisitors = in.readInt();
        this.numberOfNewVisitors = in.readInt();
        this.numberOfReturningVisitors = in.readInt();
        this.averageDurationOfVisits = in.readDouble();
        this.minDurationOfVisits = in.readDouble();
        this.maxDurationOfVisits = in.readDouble();
        this.cumulativeDurationOfVisits = in.readDouble();
    }

}
