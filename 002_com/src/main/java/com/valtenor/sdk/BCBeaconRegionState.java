/*
 * Holds, for one beacon region, when it was last heard and whether the device is inside it; a new
 * default state starts outside with no last-heard time.
 */
package com.valtenor.sdk;

import java.util.Date;

class BCBeaconRegionState {

    private Date lastHeard;
    private boolean inRegion;

    public Date getLastHeard() {
        return lastHeard;
    }

    public void setLastHeard(Date value) {
        lastHeard = value;
    }

    public boolean IsInRegion() {
        return inRegion;
    }

    public void setIsInRegion(boolean value) {
        inRegion = value;
    }

    public BCBeaconRegionState() {
        inRegion = false;
    }

    public BCBeaconRegionState(Date lastHeard, boolean IsInRegion) {
        this.lastHeard = lastHeard;
        this.inRegion = IsInRegion;
    }
}
