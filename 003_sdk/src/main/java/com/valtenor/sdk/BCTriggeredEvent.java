package com.valtenor.sdk;

import java.util.Date;

/**
 * BCTriggeredEvent holds the event of a trigger, the filtered
 * micro-location, the trigger state and when it was triggered.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BCTriggeredEvent {

    /**
     * The states a trigger can be in.
     */
    public enum BCTriggerState {
        /**
         * The trailing comma is legal Java; adding a constant after EXPIRED changes nothing for
         * existing ordinals.
         */
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED,
    }

    /**
     * The event data that wraps the filtered micro-location.
     */
    private BCEvent mEvent;

    /**
     * The micro-location that matched the triggers entry filters.
     */
    private BCMicroLocation mFilteredMicroLocation;

    /**
     * The state of the trigger.
     */
    private BCTriggerState mTriggerState;

    /**
     * The number of times the trigger has been triggered.
     */
    private Integer mTriggeredCount;

    /**
     * The date tracker marking the first instance of a trigger
     * being evaluated successfully.
     */
    private Date mFirstTriggeredAt;

    /**
     * The date tracker marking the last instance of a trigger
     * being evaluated successfully.
     */
    private Date mLastTriggeredAt;

    public BCEvent getEvent() {
        return mEvent;
    }

    public void setEvent(BCEvent event) {
        this.mEvent = event;
    }

    public BCMicroLocation getFilteredMicroLocation() {
        return mFilteredMicroLocation;
    }

    public void setFilteredMicroLocation(BCMicroLocation microLocation) {
        this.mFilteredMicroLocation = microLocation;
    }

    public BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public void setTriggerState(BCTriggerState triggerState) {
        this.mTriggerState = triggerState;
    }

    // Boxed Integer, so the count is null until it is set, and unboxing it before then throws.
    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        this.mTriggeredCount = triggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.mFirstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.mLastTriggeredAt = lastTriggeredAt;
    }

}
