package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * BCTrigger represents an event that can be triggered by zero or more filters.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BCTrigger {
    /**
     * The string used to uniquely identify this trigger.
     */
    private String mEventIdentifier;

    /**
     * The list of evaluation filters.
     */
    private List<IBCEventFilter> mFilters;

    /**
     * The repeat count of the trigger.
     */
    private int mRepeatCount;

    /**
     * The date tracker marking whatever point in time this BCTrigger
     * is valid.
     */
    private Date mValidFrom;

    /**
     * The date tracker marking whatever point in time this BCTrigger
     * expires.
     */
    private Date mExpiresAt;

    /**
     * Getter for the trigger's event identifier.
     * @return the event identifier used to identify the trigger.
     */
    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    /**
     * Setter for the trigger's event identifier.
     */
    public void setEventIdentifier(String eventIdentifier) {
        this.mEventIdentifier = eventIdentifier;
    }

    /**
     * Getter for the list of filters used to evaluate the trigger.
     *
     * @return the list of filter criteria.
     */
    public List<IBCEventFilter> getFilters() {
        // Returns the live list, so changes made through it alter this trigger's filters.
        return mFilters;
    }

    /**
     * Setter for the list of filters used to evaluate the trigger.
     *
     * @see #getFilters()
     * @see #addFilter
     * @param filters the filter criteria for the trigger.
     */
    public void setFilters(List<IBCEventFilter> filters) {
        this.mFilters = filters;
    }

    /**
     * Getter for the repeat count.
     *
     * @return the repeat count of the trigger.
     */
    public int getRepeatCount() {
        return mRepeatCount;
    }

    /**
     * Setter for the repeat count.
     *
     * @param repeatCount the repeat count of the trigger
     */
    public void setRepeatCount(int repeatCount) {
        this.mRepeatCount = repeatCount;
    }

    /**
     * Getter for the start date timestamp.
     *
     * @return the date which the trigger becomes valid.
     */
    public Date getValidFrom() {
        return mValidFrom;
    }

    /**
     * Setter for the start date timestamp.
     *
     * @param from the date which the trigger becomes valid.
     */
    public void setValidFrom(Date from) {
        this.mValidFrom = from;
    }

    /**
     * Getter for the end date timestamp.
     *
     * @return the date which the trigger expires.
     */
    public Date getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Setter for the end date timestamp.
     *
     * @param end the date which the trigger will invalidate.
     */
    public void setExpiresAt(Date end) {
        this.mExpiresAt = end;
    }

    public BCTrigger() {
        // A default trigger gets a random UUID as its identifier and a synchronized filter list,
        // so addFilter and clearFilters are safe from several threads.
        mEventIdentifier = UUID.randomUUID().toString();
        mFilters = Collections.synchronizedList(new ArrayList<IBCEventFilter>());
    }

    // The caller's list is stored as given, not wrapped or copied, so thread safety and later
    // mutation depend on what the caller passes; a null list makes addFilter and clearFilters
    // throw.
    public BCTrigger(String eventID, List<IBCEventFilter> filters) {
        mEventIdentifier = eventID;
        mFilters = filters;
    }

    /**
     * Adds a filter criterion to the trigger.
     * @param filter the criterion specified to match a micro-location.
     */
    public void addFilter(BCEventFilter filter) {
        mFilters.add(filter);
    }

    /**
     * Clears the trigger's filter list.
     */
    public void clearFilters() {
        mFilters.clear();
    }
}
