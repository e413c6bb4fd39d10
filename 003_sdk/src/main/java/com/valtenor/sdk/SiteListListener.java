/*
 * Reports site list updates, and sites added or removed singly or in batches.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteListListener {
    void onSitesUpdated(List<BCSite> sites);

    void onSitesAdded(List<BCSite> sites);
    void onSiteAdded(BCSite site);

    void onSitesRemoved(List<BCSite> sites);
    void onSiteRemoved(BCSite site);
}
