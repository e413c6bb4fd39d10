package app.beacon;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCSiteInternal;

import java.util.List;

/**
 * Told by SiteManager of the beacons ranged in a cached site (SiteManager.setRangeListener).
 */
public interface RangeListener {
    /**
     * The site arrives with its ranged beacons, so no lookup is needed.
     */
    void onSiteRanged(BCSiteInternal site, List<BCBeaconInternal> rangedBeacons);
}
