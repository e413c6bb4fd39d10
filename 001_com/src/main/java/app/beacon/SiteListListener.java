/*
 * Declares callbacks for entering or leaving sites, each in a single-site form and a list form.
 */
package app.beacon;

import com.valtenor.sdk.BCSiteInternal;

import java.util.List;

public interface SiteListListener {
    void onSiteEntered(BCSiteInternal site);
    void onSiteExited(BCSiteInternal site);
    void onSitesEntered(List<BCSiteInternal> site);
    void onSitesExited(List<BCSiteInternal> site);
}
