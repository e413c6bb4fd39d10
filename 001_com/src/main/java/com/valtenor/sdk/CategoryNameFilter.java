/*
 * Keeps, in input order, the beacons that BCEventFilter.beaconHasCategoryMatching reports as
 * having a category whose name is in the given list.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryNameFilter implements BCEventFilterCallback {
    /**
     * Names are matched with contains, so string names must be equal exactly, including case.
     */
    public final List names;

    public CategoryNameFilter(List names) {
        this.names = names;
    }

    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> parameters) {
        CategoryNamePredicate predicate = new CategoryNamePredicate(this);
        List<BCBeacon> beaconsMatching = new ArrayList<>();

        for (BCBeacon beacon : context.getBeaconsToFilter()) {
            if (BCEventFilter.beaconHasCategoryMatching(beacon, predicate)) {
                beaconsMatching.add(beacon);
            }
        }

        return beaconsMatching;
    }
}
