/*
 * Records how one event's trigger stands: the event, the micro-location it was filtered against, a
 * trigger state, how many times it fired and when it first and last fired. Every field starts
 * null, and nothing here changes a value except the setters.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCTriggeredEvent {

    public BCMicroLocation mFilteredMicroLocation;
    public BCTriggerState mTriggerState;
    /**
     * A boxed Integer with no default, so it reads null until setTriggeredCount is called;
     * unboxing it before then throws NullPointerException.
     */
    public Integer mTriggeredCount;
    public Date mFirstTriggeredAt;
    public Date mLastTriggeredAt;
    public BCEvent mEvent;

    /**
     * The three states a trigger can be in: still incomplete, triggered, or expired.
     */
    public enum BCTriggerState {
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED
    }


    public BCEvent getEvent()
    {
        return this.mEvent;
    }

    public void setEvent(BCEvent event)
    {
        mEvent = event;
    }

    public BCMicroLocation getFilteredMicroLocation()
    {
        return mFilteredMicroLocation;
    }

    public void setFilteredMicroLocation(BCMicroLocation location) {
        mFilteredMicroLocation = location;
    }


    public BCTriggerState getTriggerState()
    {
        return mTriggerState;
    }

    public void setTriggerState( BCTriggerState state )
    {
        mTriggerState = state;
    }

    public Integer getTriggeredCount()
    {
        return this.mTriggeredCount;
    }

    public void setTriggeredCount(Integer count)
    {
        mTriggeredCount = count;
    }

    public Date getFirstTriggeredAt()
    {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt( Date date )
    {
        mFirstTriggeredAt = date;
    }

    public Date getLastTriggeredAt()
    {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt( Date date )
    {
        mLastTriggeredAt = date;
    }

}
