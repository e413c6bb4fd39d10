package com.valtenor.sdk;

import java.util.List;

/**
 * Monitors zones in sites and reports back to the callback. Monitoring can be
 * suspended and resumed in all sites.
 */

public class BCZoneMonitor extends ZoneMonitorInternal {

    // Constructor
    public BCZoneMonitor(BCZoneMonitorCallback zoneMonitorCallback, List<String> zoneIdList ) {
        // Thin subclass that forwards every call to ZoneMonitorInternal, which does the monitoring and
        // reports to the callback for the given zone ids.
        super( zoneMonitorCallback, zoneIdList );
    }

    @Override
    public void startMonitoringZones(){
        super.startMonitoringZones();
    }

    @Override
    public void stopMonitoringZones(){
        super.stopMonitoringZones();
    }

    @Override
    public void resumeMonitoringZonesInAllSites(){
        super.resumeMonitoringZonesInAllSites();
    }

    @Override
    public void suspendMonitoringZonesInAllSites(){
        super.suspendMonitoringZonesInAllSites();
    }


}
