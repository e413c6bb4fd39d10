package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BCEventFilterContext is the context information that will be provided to an {@see BCEventFilter} when calculating if an event is triggered.
 */
public class BCEventFilterContext {

    /**
     * The beacons to filter.  Right now this will map to the beaconsToFilter value of {@see BCEventManagerCallback}
     *
     * @return the beaconsToFilter value given to {@see BCEventManagerCallback}
     */
    public List<BCBeacon> getBeaconsToFilter() {
        return mBeaconsToFilter;
    }

    public void setBeaconsToFilter(List<BCBeacon> mBeaconsToFilter) {
        // The list is stored as given, not copied, so later changes by the caller show through
        // this context; passing null replaces the empty default list.
        this.mBeaconsToFilter = mBeaconsToFilter;
    }

    /**
     * Starts as an empty list so a context that was never set returns an empty list rather than
     * null.
     */
    private List<BCBeacon> mBeaconsToFilter = new ArrayList<>();

    /**
     * The event context is being called for
     *
     * @return the event
     */
    public BCEvent getEvent() {
        return mEvent;
    }

    public void setEvent(BCEvent event) {
        mEvent = event;
    }

    private BCEvent mEvent;

    /**
     * The trigger state for this event
     *
     * @return the trigger state
     */
    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) {
        mTriggerState = triggerState;
    }

    /**
     * Defaults to incomplete until a caller sets another state.
     */
    private BCTriggeredEvent.BCTriggerState mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;

    /**
     * Integer representing the number of times this trigger has be triggered
     *
     * @return trigger count
     */
    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

    /**
     * Stays null until set, so callers unboxing it must check for null first.
     */
    private Integer mTriggeredCount;

    /**
     * Returns the date/time when a trigger was first triggered.
     *
     * @return triggered first at
     */
    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    private Date mFirstTriggeredAt;

    /**
     * Returns the date/time when a trigger was last triggered.
     *
     * @return last triggered at
     */
    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    private Date mLastTriggeredAt;

    /**
     * The site for a specific Site ID
     *
     * @param withSiteID site id
     * @return site for site id
     */
    public BCSite getSiteForSiteID(String withSiteID) {
        // Returns null when no site is stored under the given ID.
        return mSiteForSiteID.get(withSiteID);
    }

    /**
     * {@see BCEventManagerCallback} for more information regarding each.
     *
     * @return site for site id
     */
    public Map<String, BCSite> getSiteForSiteID() {
        return mSiteForSiteID;
    }

    public void setSiteForSiteID(Map<String, BCSite> siteForSiteID) {
        // The map is stored as given; passing null makes both getSiteForSiteID overloads fail or
        // return null.
        this.mSiteForSiteID = siteForSiteID;
    }

    private Map<String, BCSite> mSiteForSiteID = new HashMap<>();
}
