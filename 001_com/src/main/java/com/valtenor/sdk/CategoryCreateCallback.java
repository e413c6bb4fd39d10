/*
 * Finishes a team switch once missing categories have been created: the new ones join the already
 * matched list, and BCBeaconApi.switchToTeam runs with the combined array.
 */
package com.valtenor.sdk;

import java.util.List;

public class CategoryCreateCallback extends BCBeaconApi.EmptyTeamCallback {
    public final CategoryLoadCallback outer;
    public final List<BCCategory> categories;

    public CategoryCreateCallback(CategoryLoadCallback outer, List categories) {
        outer.api.super();
        this.outer = outer;
        this.categories = categories;
    }

    @Override
    public void onDidCreateCategories(List<BCCategory> categories) {
        // This is the list built by CategoryLoadCallback, so matched categories stay first and
        // newly created ones follow.
        this.categories.addAll(categories);
        outer.api.switchToTeam(outer.team, outer.siteInternal, this.categories.toArray(new BCCategory[this.categories.size()]), outer.targetTeam, outer.targetSiteInternal, outer.api.categories, outer.callback);
    }

    @Override
    public void onDidFailWithError(BCError error) {
        outer.callback.onDidFailWithError(error);
    }
}
