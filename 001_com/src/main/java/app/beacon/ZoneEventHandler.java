/*
 * Turns a triggered event's filtered beacons into zone state changes and listener callbacks. Under
 * the monitor's zone lock, each beacon of a synced site that is not skipped is matched to zones
 * through category custom values whose keys are zone keys. A zone seen for the first time is
 * entered; one already inside may get a dwell or in-zone callback; one present but not inside is
 * re-entered. Per-zone state lives in a map held by the monitor: the zone object, the callback
 * statuses and the in-zone start time. When all beacons are done, each zone gets one
 * ranged-beacons callback with its beacons from this event.
 */
package app.beacon;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCEventManagerCallback;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCTriggeredEvent;
import com.valtenor.sdk.BCZone;
import com.valtenor.sdk.BCZoneMonitorCallback;
import com.valtenor.sdk.ZoneMonitorInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Processes ValteNor SDK trigger events and dispatches enter, re-enter, dwell,
 * in-zone and ranging callbacks to the zone monitor listener.
 */
public class ZoneEventHandler implements BCEventManagerCallback {

    /**
     * Holds every zone entry, the zone keys, the zone settings and the listener reference; all
     * access goes through its static helpers.
     */
    public final ZoneMonitorInternal zoneMonitor;

    public ZoneEventHandler(ZoneMonitorInternal zoneMonitor) {
        this.zoneMonitor = zoneMonitor;
    }

    /**
     * Fires when the time since the zone was last entered is strictly more than dwell seconds.
     * With dwell 30, entry at 10:00:00 and ranging at 10:00:31, 31000 ms is more than 30000 ms and
     * it fires; at exactly 10:00:30 it does not.
     */
    public final void checkDwell(BCZone zone, Integer dwell, Map<String, Object> zoneInfo, Date ranged) {
        Date lastEnteredAt = zone.getLastEnteredZoneAt();
        BCLog.Log.d("BCZoneMonitorInternal", "dwell - lastEntered at %s now: %s", lastEnteredAt, ranged);

        if (ranged.getTime() - lastEnteredAt.getTime() > dwell * 1000) {
            BCLog.Log.d("BCZoneMonitorInternal", "dwell in zone %s", zone.getIdentifier());
            if (ZoneMonitorInternal.getCallbackRef(this.zoneMonitor) != null && ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get() != null) {
                ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get().didDwellInZone(zone, dwell);
            }

            // Marked as called even with no listener, so onTriggeredEvent stops checking dwell for
            // this entry.
            zoneInfo.put("BCZoneInfoDelegateDwellStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
        }
    }

    /**
     * Marks the zone inside and counts the entry; a re-entry also records its time. Callbacks are
     * skipped when there is no listener or it has been collected, but the state still changes.
     */
    public final void enterOrReenterZone(BCZone zone, String siteId, boolean isEnter, Date now) {
        zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
        zone.increaseEntryCount();
        BCZoneMonitorCallback callback;
        if (!isEnter) {
            zone.setReenteredZoneAt(now);
            BCLog.Log.d("BCZoneMonitorInternal", "reenter zone %s @ %s", zone.getIdentifier(), now);
            if (ZoneMonitorInternal.getCallbackRef(this.zoneMonitor) != null && ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get() != null) {
                callback = ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get();
                callback.didReenterZone(zone);
            }
        } else {
            BCLog.Log.d("BCZoneMonitorInternal", "enter zone %s", zone.getIdentifier());
            if (ZoneMonitorInternal.getCallbackRef(this.zoneMonitor) != null && ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get() != null) {
                callback = ZoneMonitorInternal.getCallbackRef(this.zoneMonitor).get();
                callback.didEnterZone(zone);
            }
        }

        // Same site-zone clearing that onTriggeredEvent does before it matches a beacon.
        if (ZoneMonitorInternal.hasSiteZones(this.zoneMonitor, siteId)) {
            ZoneMonitorInternal.clearSiteZones(this.zoneMonitor, siteId);
        }
    }

    @Override
    public void onTriggeredEvent(BCTriggeredEvent event) {
        // One timestamp serves the whole event, so enter, dwell, in-zone and ranged times within
        // it agree.
        Date currentTime = new Date();
        SiteManager siteManager = ServiceLocator.getInstance().getSettings();

        List<? extends BCBeacon> beacons = event.getFilteredMicroLocation().getBeacons();
        Map<String, Map<String, List<BCBeaconInternal>>> beaconsBySiteAndZone = new HashMap<>();
        ZoneKeyPredicate zoneKeyPredicate = new ZoneKeyPredicate(this);

        // The lock is held across all updates and the ranged-beacons callbacks, so listener
        // methods run while it is held.
        synchronized (ZoneMonitorInternal.getZoneLock(zoneMonitor)) {
            for (BCBeacon beaconApi : beacons) {
                BCBeaconInternal beacon = (BCBeaconInternal)beaconApi;
                if (!ZoneMonitorInternal.isSiteSkipped(zoneMonitor, beacon.getSiteID(), true)) {
                    BCSiteInternal site = siteManager.getSite(beacon.getSiteID());
                    // The site is used without a null check, so the settings must know the site of
                    // every beacon that is not skipped.
                    if (site.isSyncedOrRestored()) {
                        // When the monitor reports zones for the site, they are cleared and this
                        // beacon is not matched to zones in this pass.
                        if (ZoneMonitorInternal.hasSiteZones(zoneMonitor, beacon.getSiteID())) {
                            ZoneMonitorInternal.clearSiteZones(zoneMonitor, beacon.getSiteID());
                        } else {
                            // The categories array is read without a null check, so each beacon
                            // handled here needs one.
                            BCCategory[] categories = beacon.getCategories();
                            int categoryCount = categories.length;

                            for (int i = 0; i < categoryCount; ++i) {
                                BCCategory category = categories[i];
                                // Keeps only the custom values whose key is one of the monitor's
                                // zone keys.
                                List<BCCustomValue> filteredValues = BeaconListUtils.filter(Arrays.asList(category.getCustomValues()), zoneKeyPredicate);

                                for (BCCustomValue customValue : filteredValues) {
                                    if (!BleUtils.isNullOrBlank(customValue.getValue())) {
                                        // Lowercased with a fixed locale, so IDs that differ only
                                        // in case share one entry and the result does not depend
                                        // on the device locale.
                                        String zoneId = customValue.getValue().toLowerCase(Locale.US);
                                        Map<String, Object> zoneInfo = ZoneMonitorInternal.getZoneEntry(zoneMonitor, zoneId, site.getSiteID());
                                        // A missing entry for this zone and site means a first
                                        // entry: the zone and its info map are created with both
                                        // callback statuses not called, and stored before the
                                        // checks below.
                                        boolean isEnter = zoneInfo == null;
                                        if (isEnter) {
                                            BCZone zone = new BCZone();
                                            zone.setZoneSite(site);
                                            zone.setZoneId(zoneId);
                                            zone.setEnteredZoneAt(currentTime);
                                            zoneInfo = new HashMap<>();
                                            zoneInfo.put("BCZoneInfoZoneIdentifierKey", customValue.getKey());
                                            zoneInfo.put("BCZoneInfoDelegateDwellStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            zoneInfo.put("BCZoneInfoObjectKey", zone);
                                            zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            ZoneMonitorInternal.putZoneEntry(zoneMonitor, zoneInfo, zoneId, site.getSiteID());
                                        }

                                        BCZone zone = (BCZone)zoneInfo.get("BCZoneInfoObjectKey");
                                        // Dwell seconds and the time range are set per zone and
                                        // site, and either can be null.
                                        Integer dwell = ZoneMonitorInternal.getDwellSeconds(zoneMonitor, zoneId, site.getSiteID());
                                        ZoneMonitorInternal.ZoneCallbackStatus dwellStatus = (ZoneMonitorInternal.ZoneCallbackStatus)zoneInfo.get("BCZoneInfoDelegateDwellStatusKey");
                                        ZoneMonitorInternal.ZoneTimeRange timeRange = ZoneMonitorInternal.getTimeRange(zoneMonitor, zoneId, site.getSiteID());
                                        ZoneMonitorInternal.ZoneCallbackStatus timeRangeStatus = (ZoneMonitorInternal.ZoneCallbackStatus)zoneInfo.get("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey");
                                        // An existing entry whose zone is inside gets at most one
                                        // check: dwell while it is set and not yet called,
                                        // otherwise the time range. New zones, and zones not
                                        // inside, go to enter or re-enter.
                                        if (!isEnter && zone.getZoneState().getValue() == BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
                                            if (dwell != null && dwellStatus == ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                                                this.checkDwell(zone, dwell, zoneInfo, currentTime);
                                            } else if (timeRange != null && timeRange.hasRange() && timeRangeStatus == ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                                                Date inZoneAfterBeginAt = null;
                                                long deltaMs = -1L;

                                                // A missing start time throws when read; the
                                                // exception is logged and deltaMs stays -1, so no
                                                // in-zone callback happens.
                                                try {
                                                    inZoneAfterBeginAt = (Date)zoneInfo.get("BCZoneInfoInZoneAfterBeginAt");
                                                    deltaMs = currentTime.getTime() - inZoneAfterBeginAt.getTime();
                                                } catch (Exception e) {
                                                    BCLog.Log.d("BCZoneMonitorInternal", "error: %s", e);
                                                }

                                                // With a range of 60000 to 120000 ms and a start
                                                // 90000 ms ago, the listener gets 90, 60 and 120
                                                // seconds; integer division drops any fraction.
                                                if (deltaMs != -1L && timeRange.contains(deltaMs)) {
                                                    if (ZoneMonitorInternal.getCallbackRef(zoneMonitor) != null && ZoneMonitorInternal.getCallbackRef(zoneMonitor).get() != null) {
                                                        ZoneMonitorInternal.getCallbackRef(zoneMonitor).get().inZone(zone,
                                                                deltaMs / 1000L, timeRange.lowerBound / 1000L, timeRange.upperBound / 1000L);
                                                    }

                                                    // Marked even with no listener, so this fires once
                                                    // until the start time is reset.
                                                    zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
                                                }
                                            }
                                        } else {
                                            // Sets the in-zone start time on first sight, and
                                            // restarts it once more than the upper bound has
                                            // passed. With an upper bound of 120000 ms and a start
                                            // 180000 ms ago, the start moves to now and the
                                            // in-zone callback is armed again.
                                            Date inZoneAfterBeginAt = (Date)zoneInfo.get("BCZoneInfoInZoneAfterBeginAt");
                                            if (inZoneAfterBeginAt == null) {
                                                zoneInfo.put("BCZoneInfoInZoneAfterBeginAt", currentTime);
                                                zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            } else if (timeRange != null && timeRange.hasRange() && currentTime.getTime() - inZoneAfterBeginAt.getTime() > timeRange.upperBound) {
                                                zoneInfo.put("BCZoneInfoInZoneAfterBeginAt", currentTime);
                                                zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneMonitorInternal.ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            }

                                            // isEnter picks enter for a new entry and re-enter for
                                            // an existing zone that is not inside.
                                            this.enterOrReenterZone(zone, beacon.getSiteID(), isEnter, currentTime);
                                        }

                                        // Stamped on every path, after any state change.
                                        zone.setLastRangedBeaconsInZoneAt(currentTime);
                                        BCLog.Log.d("BCZoneMonitorInternal", "beacon ranged %s", beacon.getSerialNumber());

                                        // Groups beacons by site ID and then by zone identifier,
                                        // adding each beacon once per zone by equality, for the
                                        // single callback per zone below.
                                        Map<String, List<BCBeaconInternal>> zoneBeacons = beaconsBySiteAndZone.get(site.getSiteID());
                                        if (zoneBeacons == null) {
                                            zoneBeacons = new HashMap<>();
                                            beaconsBySiteAndZone.put(site.getSiteID(), zoneBeacons);
                                        }

                                        List<BCBeaconInternal> zoneBeaconList = zoneBeacons.get(zone.getIdentifier());
                                        if (zoneBeaconList == null) {
                                            zoneBeaconList = new ArrayList<>();
                                            zoneBeacons.put(zone.getIdentifier(), zoneBeaconList);
                                        }

                                        if (zoneBeaconList != null && !zoneBeaconList.contains(beacon)) {
                                            zoneBeaconList.add(beacon);
                                        }

                                        // Records the beacon against this zone in the monitor.
                                        ZoneMonitorInternal.recordBeacon(zoneMonitor, beaconApi, zone.getIdentifier());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Runs after all beacons are handled, so each zone's callback carries all of its
            // beacons from this event. The entry is looked up again and zones without one are
            // skipped; the listener gets a new list, not the grouping list.
            for (Map.Entry<String, Map<String, List<BCBeaconInternal>>> siteZoneEntry : beaconsBySiteAndZone.entrySet()) {
                String siteId = siteZoneEntry.getKey();

                for (Map.Entry<String, List<BCBeaconInternal>> zoneBeaconEntry : siteZoneEntry.getValue().entrySet()) {
                    String zoneId = zoneBeaconEntry.getKey();
                    Map<String, Object> zoneInfo = ZoneMonitorInternal.getZoneEntry(zoneMonitor, zoneId, siteId);
                    if (zoneInfo != null) {
                        List<BCBeaconInternal> beaconsInZone = zoneBeaconEntry.getValue();
                        BCZone zone = (BCZone)zoneInfo.get("BCZoneInfoObjectKey");
                        if (ZoneMonitorInternal.getCallbackRef(zoneMonitor) != null && ZoneMonitorInternal.getCallbackRef(zoneMonitor).get() != null) {
                            ZoneMonitorInternal.getCallbackRef(zoneMonitor).get().didRangeBeacons(new ArrayList<BCBeacon>(beaconsInZone), zone);
                        }
                    }
                }
            }

        }
    }
}
