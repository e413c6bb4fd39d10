package com.valtenor.sdk;

import java.util.List;

/**
 * A filter of a BCTrigger: narrows the beacons of the event context.
 */
public interface IBCEventFilter {
    /**
     * Returns the subset of the context's beacons that pass.
     */
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext);
}
