/*
 * Returns true as soon as a category's ID is contained in the owning filter's id list; an empty
 * category list gives false.
 */
package com.valtenor.sdk;

import java.util.List;

public class CategoryIdPredicate implements BCPredicate<List<BCCategory>> {
    public final CategoryIdFilter filter;

    public CategoryIdPredicate(CategoryIdFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(List<BCCategory> categories) {
        for (BCCategory category : categories) {
            if (this.filter.ids.contains(category.getCategoryID())) {
                return true;
            }
        }

        return false;
    }
}
