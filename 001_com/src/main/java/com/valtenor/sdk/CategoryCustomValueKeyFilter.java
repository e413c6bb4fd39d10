/*
 * Keeps each beacon that has at least one category whose custom values include a key from the
 * given list. Each category is tested with CategoryCustomValueKeyPredicate through
 * BCEventFilter.categoryHasCustomValueMatching.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryCustomValueKeyFilter implements BCEventFilterCallback {
    /**
     * Matches are decided by contains, so the elements' equals decides whether a key matches.
     */
    public final List keys;

    public CategoryCustomValueKeyFilter(List keys) {
        this.keys = keys;
    }

    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> parameters) {
        CategoryCustomValueKeyPredicate predicate = new CategoryCustomValueKeyPredicate(this);
        List<BCBeacon> beaconsMatching = new ArrayList<>();

        for (BCBeacon beacon : context.getBeaconsToFilter()) {
            // A beacon with no categories never matches.
            if (beacon.getCategories() == null) {
                continue;
            }
            for (BCCategory category : beacon.getCategories()) {
                if (BCEventFilter.categoryHasCustomValueMatching(category, predicate)) {
                    beaconsMatching.add(beacon);
                    // One matching category is enough, and the break keeps the beacon from being
                    // added twice.
                    break;
                }
            }
        }

        return beaconsMatching;
    }
}
