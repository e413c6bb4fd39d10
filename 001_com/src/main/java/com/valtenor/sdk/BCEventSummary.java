/*
 * Holds one event's trigger statistics: its identifier, name, count and first and last trigger
 * times. BCEventManager fills it from triggered events, restores it from an evaluator or storage,
 * and saves it through the storage manager.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCEventSummary {
    public String mEventIdentifier;
    public String mEventName;
    /**
     * A new summary starts with a count of 0.
     */
    public Integer mTriggeredCount = 0;
    public Date mFirstTriggeredAt;
    public Date mLastTriggeredAt;

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        mEventIdentifier = eventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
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

    /**
     * Copies field by field; the Date objects are shared, not cloned, so both summaries point to
     * the same dates.
     */
    public BCEventSummary copy() {
        BCEventSummary summary = new BCEventSummary();
        summary.setEventIdentifier(this.getEventIdentifier());
        summary.setEventName(this.getEventName());
        summary.setFirstTriggeredAt(this.getFirstTriggeredAt());
        summary.setLastTriggeredAt(this.getLastTriggeredAt());
        summary.setTriggeredCount(this.getTriggeredCount());

        return summary;
    }
}
