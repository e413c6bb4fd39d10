/*
 * Bundles what a beacon filter needs for one event: the beacons still to filter, the event, its
 * trigger state, count and first and last trigger times, and a lookup of sites by site ID. Filters
 * such as CategoryIdFilter read the beacons through getBeaconsToFilter and return the subset that
 * passes.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCEventFilterContext {
    /**
     * Starts as an empty list, so a filter that iterates before any set call sees no beacons
     * instead of null.
     */
    public List<? extends BCBeacon> mBeaconsToFilter = new ArrayList<>();
    public BCEvent mEvent;
    /**
     * Stays in the incomplete state until setTriggerState changes it.
     */
    public BCTriggeredEvent.BCTriggerState mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
    public Integer mTriggeredCount;
    public Date mFirstTriggeredAt;
    public Date mLastTriggeredAt;
    public Map<String, BCSiteInternal> mSiteForSiteID = new HashMap<>();

    public List<BCBeacon> getBeaconsToFilter() {
        // The wildcard list is cast without copying, so the stored list itself is returned;
        // filters should read from it and not add to it.
        return (List<BCBeacon>) mBeaconsToFilter;
    }

    public void setBeaconsToFilter(List<? extends BCBeacon> beaconsToFilter) {
        mBeaconsToFilter = beaconsToFilter;
    }

    public BCEvent getEvent() {
        return mEvent;
    }

    public void setEvent(BCEvent event) {
        mEvent = event;
    }

    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) {
        mTriggerState = triggerState;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    public Map<String, BCSiteInternal> getSiteForSiteID() {
        return mSiteForSiteID;
    }

    public void setSiteForSiteID(Map<String, BCSiteInternal> siteForSiteID) {
        mSiteForSiteID = siteForSiteID;
    }

    /**
     * Returns null for an unknown site ID.
     */
    public BCSiteInternal getSiteForSiteID(String siteID) {
        return mSiteForSiteID.get(siteID);
    }
}
