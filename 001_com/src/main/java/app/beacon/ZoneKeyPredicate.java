package app.beacon;

import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCPredicate;
import com.valtenor.sdk.ZoneMonitorInternal;

/**
 * Checks whether a beacon's custom value key is one of the zone monitor's
 * zone identifier keys.
 * Used to filter for zone-related tags among a beacon's custom values.
 */
public class ZoneKeyPredicate implements BCPredicate<BCCustomValue> {

    public final ZoneEventHandler handler;

    /**
     * The handler is used to reach its zone monitor's key set on every call to apply.
     */
    public ZoneKeyPredicate(ZoneEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean apply(BCCustomValue value) {
        // A null value never matches.
        if (value == null) return false;
        return ZoneMonitorInternal.getZoneKeys(handler.zoneMonitor).contains(value.getKey());
    }
}
