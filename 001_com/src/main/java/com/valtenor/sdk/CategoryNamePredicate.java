/*
 * Returns true as soon as a category's name is contained in the owning filter's name list; an
 * empty category list gives false.
 */
package com.valtenor.sdk;

import java.util.List;

public class CategoryNamePredicate implements BCPredicate<List<BCCategory>> {
    public final CategoryNameFilter filter;

    public CategoryNamePredicate(CategoryNameFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(List<BCCategory> categories) {
        for (BCCategory category : categories) {
            if (this.filter.names.contains(category.getName())) {
                return true;
            }
        }

        return false;
    }
}
