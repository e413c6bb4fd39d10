package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * The work of a BCEventFilter: returns the beacons of the context that pass, keeping its own state in filterState.
 */
public interface BCEventFilterCallback {
    /**
     * filterState belongs to the filter; the callback may read and change it.
     */
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState);
}
