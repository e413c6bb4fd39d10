/*
 * Describes a trigger: an event identifier and name, a repeat count, an optional validity window
 * and a list of event filters. The filter list is held directly, so adding and clearing work on
 * the same list that getFilters hands out.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BCTrigger {
    public String mEventIdentifier;
    public String mEventName;
    public int mRepeatCount;
    public Date mValidFrom;
    public Date mExpiresAt;
    public List<IBCEventFilter> mFilters;

    public BCTrigger(){
        // With no id given, the identifier and the name share one random UUID string, and filters
        // start as an empty synchronizedList.
        mEventName = mEventIdentifier = UUID.randomUUID().toString();
        mFilters = Collections.synchronizedList(new ArrayList<IBCEventFilter>());
    }
    
    public BCTrigger( String eventId, List<IBCEventFilter> filters ){
        mEventName = mEventIdentifier = eventId;
        // The caller's list is stored as is: its thread safety and whether add or clear work
        // depend on what is passed, and a null list makes addFilter and clearFilters throw
        // NullPointerException.
        mFilters = filters;
    }

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String mEventIdentifier) {
        this.mEventIdentifier = mEventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String mEventName) {
        this.mEventName = mEventName;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public void setRepeatCount(int mRepeatCount) {
        this.mRepeatCount = mRepeatCount;
    }

    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(Date mValidFrom) {
        this.mValidFrom = mValidFrom;
    }

    public Date getExpiresAt() {
        return mExpiresAt;
    }

    public void setExpiresAt(Date mExpiresAt) {
        this.mExpiresAt = mExpiresAt;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in this trigger.
     */
    public List<IBCEventFilter> getFilters() {
        return mFilters;
    }

    public void setFilters(List<IBCEventFilter> mFilters) {
        this.mFilters = mFilters;
    }
    
    /**
     * Takes the concrete BCEventFilter type while the list holds IBCEventFilter, so other
     * IBCEventFilter types can only get in through setFilters or the constructor.
     */
    public void addFilter( BCEventFilter filter ) {
        mFilters.add( filter );
    }

    public void clearFilters() {
        mFilters.clear();
    }


}
