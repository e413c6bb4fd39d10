/*
 * Prepares the categories for moving to another team. When the target's categories load, each
 * category held by the BCBeaconApi is either kept, swapped for its loaded match, or queued for
 * creation. If nothing must be created it calls switchToTeam at once; otherwise it creates the
 * missing ones first and CategoryCreateCallback completes the switch.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

public class CategoryLoadCallback extends BCBeaconApi.EmptyTeamCallback {
    public final BCBeaconApi api;
    public final BCTeam team;
    public final BCSiteInternal siteInternal;
    public final BCTeam targetTeam;
    public final BCSiteInternal targetSiteInternal;
    public final BCBeaconCallback callback;

    public CategoryLoadCallback(BCBeaconApi api, BCTeam team, BCSiteInternal siteInternal, BCTeam targetTeam, BCSiteInternal targetSiteInternal, BCBeaconCallback callback) {
        // EmptyTeamCallback is an inner class of BCBeaconApi, so its constructor must be bound to
        // an enclosing instance, here the given api.
        api.super();
        this.api = api;
        this.team = team;
        this.siteInternal = siteInternal;
        this.targetTeam = targetTeam;
        this.targetSiteInternal = targetSiteInternal;
        this.callback = callback;
    }

    @Override
    public void onDidLoadCategories(List<BCCategory> list) {
        List<BCCategory> categories = new ArrayList();
        List<BCCategory> missingCategories = new ArrayList();
        // ValteNor-type categories are kept as they are; every other type must be matched in the
        // loaded list.
        for (BCCategory ourCategory : api.categories) {
            if (ourCategory.getCategoryType() != BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
                BCCategory found = null;
                for(BCCategory their : list ) {
                    // Example: ours has type X and name "Shop", and the loaded list has type X
                    // named "shop"; the loaded object is used in its place.
                    if(their.getCategoryType() == ourCategory.getCategoryType() && their.getName().equalsIgnoreCase(ourCategory.getName())) {
                        found = their;
                        break;
                    }
                }
                if (found != null) {
                    categories.add(found);
                }
                else {
                    // Team-specific category missing in the target team; create it there
                    BCCategory category = new BCCategory();
                    // The new category copies only the type ID and the name; its team ID comes
                    // from the team field.
                    category.setCategoryTypeID(ourCategory.getCategoryTypeID());
                    category.setName(ourCategory.getName());
                    ((BCCategoryApi) category).setTeamID(((BCTeamApi) this.team).getTeamID());
                    missingCategories.add(category);
                }
            }
            else {
                categories.add(ourCategory);
            }
        }
        if (missingCategories.size() > 0) {
            ((BCTeamApi) this.team).createCategories(missingCategories, new CategoryCreateCallback(this, categories));
        }
        else {
            api.switchToTeam(this.team, this.siteInternal, categories.toArray(new BCCategory[categories.size()]), this.targetTeam, this.targetSiteInternal, api.categories, this.callback);
        }
    }

    @Override
    public void onDidFailWithError(BCError error) {
        // Load failures are reported to the api's own mBeaconCallback, not to the callback field.
        api.mBeaconCallback.onDidFailWithError(error);
    }
}
