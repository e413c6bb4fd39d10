/*
 * Fills the monitor's dwellTimes from site custom values whose keys contain a "dwelltime"
 * component. The key is lowercased and split on "_", and the component just before "dwelltime"
 * becomes the zone name. The value, parsed as an integer number of seconds, is stored under that
 * name.
 */
package com.valtenor.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class SiteDwellTimeLoader {



    public void loadDwellTimes(List<BCSite> siteDo) {

        // build dwell times dictionary
        for(BCSite site : siteDo) {
            BCCustomValue[] customValues = site.getCustomValues();
            for(BCCustomValue custom: customValues) {
                String key = custom.getKey();
                // For example, "Lobby_DwellTime" becomes [lobby, dwelltime]: "dwelltime" sits at
                // index 1, so "lobby" gets the value. A later site with the same zone name
                // overwrites it.
                String[] components = key.toLowerCase(Locale.US).split("_");
                if(components == null || components.length <= 1) {
                    continue;
                }
                List<String> componentList = Arrays.asList(components);
                int index = componentList.indexOf("dwelltime");
                // An index of -1 means no "dwelltime" component, and 0 means nothing precedes it,
                // so there is no zone name.
                if(index <= 0) {
                    continue;
                }
                String zoneName = componentList.get(index - 1);

                Integer dwellTimeValue = null;
                String dwellTimeValueString = custom.getValue();
                try {
                    dwellTimeValue = Integer.valueOf(dwellTimeValueString);

                    synchronized(this.monitor.dwellTimes) {
                        this.monitor.dwellTimes.put(zoneName, dwellTimeValue);
                    }

                } catch(NumberFormatException e) {
                    // Values that are not integers are skipped, and any earlier threshold for that
                    // zone is kept.
                    continue;
                }
            }
        }

    }

    final BCZoneMonitorInternal monitor;

    SiteDwellTimeLoader(BCZoneMonitorInternal monitor) {
        this.monitor = monitor;
    }
}
