/*
 * Returns true as soon as a custom value's key is in the owning filter's key list; an empty list
 * of values gives false.
 */
package com.valtenor.sdk;

import java.util.List;

public class CategoryCustomValueKeyPredicate implements BCPredicate<List<BCCustomValue>> {
    public final CategoryCustomValueKeyFilter filter;

    public CategoryCustomValueKeyPredicate(CategoryCustomValueKeyFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(List<BCCustomValue> customValues) {
        for (BCCustomValue customValue : customValues) {
            if (this.filter.keys.contains(customValue.getKey())) {
                return true;
            }
        }

        return false;
    }
}
