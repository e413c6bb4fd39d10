/*
 * Tracks one zone's presence for a user. It holds the current state, the entry, re-entry, exit and
 * last-ranging times, an entry counter, the owning site and the zone identifier. Every accessor
 * and mutator is synchronized on the instance, so each single call sees a consistent value across
 * threads. A sequence of calls, such as a read followed by a set, is not atomic as a whole.
 */
package com.valtenor.sdk;

import java.util.Date;

@SuppressWarnings("unused")
public class BCZone {
    private static final String TAG = BCZone.class.getSimpleName();

    /**
     * Each state pairs a numeric value (0, 1 or 2) with a display name, read through getValue and
     * getName.
     */
    public enum BCZoneState {
        BC_ZONE_STATE_UNKNOWN(0, "BCZoneStateUnknown"),
        BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"),
        BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

        private int mValue;
        private String mName;

        BCZoneState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public int getValue() {
            return mValue;
        }
        public String getName() {return mName; }
    }

    public synchronized BCZoneState getZoneState() {
        return zoneState;
    }

    public synchronized void setZoneState(BCZoneState zoneState) {
        this.zoneState = zoneState;
    }

    public synchronized Date getEnteredZoneAt() {
        return enteredZoneAt;
    }

    public synchronized void setEnteredZoneAt(Date enteredZoneAt) {
        this.enteredZoneAt = enteredZoneAt;
    }

    public synchronized Date getReenteredZoneAt() {
        return reenteredZoneAt;
    }

    public synchronized void setReenteredZoneAt(Date reenteredZoneAt) {
        this.reenteredZoneAt = reenteredZoneAt;
    }

    public synchronized Date getExitedZoneAt() {
        return exitedZoneAt;
    }

    public synchronized void setExitedZoneAt(Date exitedZoneAt) {
        this.exitedZoneAt = exitedZoneAt;
    }

    public synchronized Date getLastRangedBeaconsInZoneAt() {
        return lastRangedBeaconsInZoneAt;
    }

    public synchronized void setLastRangedBeaconsInZoneAt(Date lastRangedBeaconsInZoneAt) {
        this.lastRangedBeaconsInZoneAt = lastRangedBeaconsInZoneAt;
    }

    public synchronized Integer getEntryCount() {
        return entryCount;
    }

    /**
     * entryCount is a boxed Integer that starts at 0. The ++ and -- operators unbox, add and rebox
     * the value, and holding the instance lock keeps concurrent calls from losing updates.
     */
    public synchronized void increaseEntryCount() {
        entryCount++;
    }

    public synchronized void decreaseEntryCount() {
        entryCount--;
    }

    public synchronized BCSite getZoneSite() {
        return zoneSite;
    }

    public synchronized void setZoneSite(BCSite zoneSite) {
        // Stores the object returned by zoneSite.copy() rather than the argument itself, and a
        // null argument throws NullPointerException here. getZoneSite returns that stored object
        // directly, without copying it again.
        this.zoneSite = zoneSite.copy();
    }

    public synchronized String getIdentifier() {
        return zoneId;
    }

    public synchronized void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public synchronized boolean getPrefixLocationEventIdWithSiteName() {
        return bPrefixLocationEventIdWithSiteName;
    }

    public synchronized void setPrefixLocationEventIdWithSiteName(boolean bPrefixLocationEventIdWithSiteName) {
        this.bPrefixLocationEventIdWithSiteName = bPrefixLocationEventIdWithSiteName;
    }


    /**
     * Helper method to return the latest Date the user entered the zone regardless of entered vs reentered
     * @return Last date the user entered the zone
     */
    public synchronized Date getLastEnteredZoneAt() {
        // The re-entry time takes priority. A zone entered at 10:00 and re-entered at 10:30 gives
        // 10:30, entry alone gives 10:00, and neither gives null.
        return reenteredZoneAt != null ? reenteredZoneAt : enteredZoneAt;
    }

    /**
     * The fields are declared after the methods. A new zone starts in BC_ZONE_STATE_UNKNOWN with
     * entryCount 0 and all times, site and ID null.
     */
    private BCZoneState zoneState = BCZoneState.BC_ZONE_STATE_UNKNOWN;
    private Date enteredZoneAt; // Date the user first entered the zone. Will not exist if user has not entered zone
    private Date reenteredZoneAt; // Date the user re-entered the zone.
    private Date exitedZoneAt;
    private Date lastRangedBeaconsInZoneAt;
    private Integer entryCount = 0;
    private BCSite zoneSite;
    private String zoneId;
    private boolean bPrefixLocationEventIdWithSiteName;
}
