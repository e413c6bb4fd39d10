/*
 * Tracks one zone: its inside/outside state, entry, re-entry and exit times, an entry counter, the
 * site and the zone id. Every accessor is synchronized on the instance, so calls from different
 * threads on one zone run one at a time. getLastEnteredZoneAt joins the two entry times into one
 * answer.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCZone
{
    public static final String TAG = "BCZone";

    public enum BCZoneState {
        /**
         * Each state carries its own int value and name string; getValue returns that stored value
         * rather than the enum ordinal, even though the two match for these three constants.
         */
        BC_ZONE_STATE_UNKNOWN(0, "BCZoneStateUnknown"),
        BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"),
        BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

        public int mValue;
        public String mName;

        private BCZoneState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public int getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }
    }

    public BCZoneState zoneState;
    public Date enteredZoneAt;
    public Date reenteredZoneAt;
    public Date exitedZoneAt;
    public Date lastRangedBeaconsInZoneAt;
    public Integer entryCount;
    public BCSite zoneSite;
    public String zoneId;
    public boolean bPrefixLocationEventIdWithSiteName;

    public BCZone()
    {
        // A new zone starts in the unknown state with an entry count of 0, so the increment and
        // decrement below never unbox null.
        zoneState = BCZoneState.BC_ZONE_STATE_UNKNOWN;
        entryCount = 0;
    }

    synchronized public BCZoneState getZoneState() {
        return zoneState;
    }


    synchronized public void setZoneState(BCZoneState zoneState) {
        this.zoneState = zoneState;
    }

    synchronized public Date getEnteredZoneAt() {
        return enteredZoneAt;
    }


    synchronized public void setEnteredZoneAt(Date enteredZoneAt) {
        this.enteredZoneAt = enteredZoneAt;
    }

    synchronized public Date getReenteredZoneAt() {
        return reenteredZoneAt;
    }

    synchronized public void setReenteredZoneAt(Date reenteredZoneAt) {
        this.reenteredZoneAt = reenteredZoneAt;
    }

    synchronized public Date getExitedZoneAt() {
        return exitedZoneAt;
    }

    synchronized public void setExitedZoneAt(Date exitedZoneAt) {
        this.exitedZoneAt = exitedZoneAt;
    }

    synchronized public Date getLastRangedBeaconsInZoneAt() {
        return lastRangedBeaconsInZoneAt;
    }

    synchronized public void setLastRangedBeaconsInZoneAt(Date lastRangedBeaconsInZoneAt) {
        this.lastRangedBeaconsInZoneAt = lastRangedBeaconsInZoneAt;
    }

    synchronized public Integer getEntryCount() {
        return this.entryCount;
    }

    synchronized public void increaseEntryCount() {
        // Runs under the instance lock, so the read, add and write back of the boxed count cannot
        // interleave with another thread's change.
        this.entryCount++;
    }

    synchronized public void decreaseEntryCount() {
        // There is no lower bound: decrementing from 0 gives -1.
        this.entryCount--;
    }

    synchronized public BCSite getZoneSite() {
        return zoneSite;
    }

    synchronized public void setZoneSite( BCSite site ) {
        // Stores the result of site.copy() instead of the passed object; a null site throws
        // NullPointerException.
        this.zoneSite = site.copy();
    }

    /**
     * Returns the value stored by setZoneId.
     */
    synchronized public String getIdentifier() {
        return zoneId;
    }

    synchronized public void setZoneId( String id )
    {
        zoneId = id;
    }

    synchronized public boolean getPrefixLocationEventIdWithSiteName(){
        return bPrefixLocationEventIdWithSiteName;
    }

    synchronized public void setPrefixLocationEventIdWithSiteName( boolean bPrefix ){
        bPrefixLocationEventIdWithSiteName = bPrefix;
    }

    synchronized public Date getLastEnteredZoneAt() {
        // A re-entry time, when set, wins over the first entry time. For example, with only
        // enteredZoneAt set, that time is returned; once reenteredZoneAt is set, it is returned
        // instead. With neither set, the result is null.
        if( null != this.reenteredZoneAt){
            return this.reenteredZoneAt;
        } else {
            return this.enteredZoneAt;
        }
    }

}
