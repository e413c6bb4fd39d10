/*
 * A public subclass of ZoneMonitorInternal. Its constructor and its four monitoring methods
 * (start, stop, resume and suspend) each pass straight through to the superclass. They are
 * re-declared here as public overrides and add no behaviour of their own.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * BCZoneMonitor shadows ZoneMonitorInternal primarily for exposing the startMonitoringZones() as public
 *
 */
@SuppressWarnings("unused")
public class BCZoneMonitor extends ZoneMonitorInternal {
    public BCZoneMonitor(BCZoneMonitorCallback callback, List<String> siteIdentifiers) {
        super(callback, siteIdentifiers);
    }

    @Override
    public void startMonitoringZones() {
        super.startMonitoringZones();
    }

    @Override
    public void stopMonitoringZones() {
        super.stopMonitoringZones();
    }

    @Override
    public void resumeMonitoringZonesInAllSites() {
        super.resumeMonitoringZonesInAllSites();
    }

    @Override
    public void suspendMonitoringZonesInAllSites() {
        super.suspendMonitoringZonesInAllSites();
    }
}
