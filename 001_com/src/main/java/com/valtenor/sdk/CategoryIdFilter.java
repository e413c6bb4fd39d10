/*
 * Keeps, in input order, the beacons that BCEventFilter.beaconHasCategoryMatching reports as
 * having a category whose ID is in the given list.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryIdFilter implements BCEventFilterCallback {
    public final List ids;

    public CategoryIdFilter(List ids) {
        this.ids = ids;
    }

    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> parameters) {
        // A new predicate per call, bound to this filter's id list.
        CategoryIdPredicate predicate = new CategoryIdPredicate(this);
        List<BCBeacon> beaconsMatching = new ArrayList<>();
        
        for (BCBeacon beacon : context.getBeaconsToFilter()) {
            if (BCEventFilter.beaconHasCategoryMatching(beacon, predicate)) {
                beaconsMatching.add(beacon);
            }
        }

        return beaconsMatching;
    }
}
