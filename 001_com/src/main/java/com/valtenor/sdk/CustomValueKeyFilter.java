/*
 * Keeps, in input order, the beacons whose own custom values, as tested by
 * BCEventFilter.beaconHasCustomValueMatching, include a key from the given list.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomValueKeyFilter implements BCEventFilterCallback {
    /**
     * Keys are compared with contains, so element equality decides a match.
     */
    public final List keys;

    public CustomValueKeyFilter(List keys) {
        this.keys = keys;
    }

    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> parameters) {
        CustomValueKeyPredicate predicate = new CustomValueKeyPredicate(this);
        List<BCBeacon> beaconsMatching = new ArrayList<>();

        for (BCBeacon beacon : context.getBeaconsToFilter()) {
            if (BCEventFilter.beaconHasCustomValueMatching(beacon, predicate)) {
                beaconsMatching.add(beacon);
            }
        }

        return beaconsMatching;
    }
}
