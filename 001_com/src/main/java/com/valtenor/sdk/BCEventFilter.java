/*
 * Builds beacon event filters. Each static factory creates a BCEventFilter and installs a
 * BCEventFilterCallback that takes the event context's beacons and returns the subset that passes,
 * or null. filterBeaconsForEvent at the bottom is the single entry point: it lazily creates a
 * per-filter state map and hands that same map to the callback on every call. This lets the
 * time-based factories remember sightings, sample windows and sent data between calls. Stateless
 * factories wrap a BCPredicate through filterByPredicate. The exit and block-data factories also
 * set the flag reported by shouldApplyFilterWhenNoBeaconsRemaining.
 */
package com.valtenor.sdk;

import app.beacon.BeaconUtils;
import app.beacon.BeaconRanger;
import app.beacon.BeaconListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances carry no filtering logic of their own: behaviour comes entirely from the installed
 * callback, and any memory lives in mFilterState for the lifetime of the instance.
 */
public class BCEventFilter implements IBCEventFilter {
    public static final String TAG = "BCEventFilter";

    /**
     * Wraps a per-beacon predicate into a stateless callback that ignores the state map and keeps
     * the beacons for which the predicate returns true. The ID, proximity, accuracy-range,
     * site-name and site-ID factories below all route through here.
     */
    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> predicate) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                return BeaconListUtils.filter(eventContext.getBeaconsToFilter(), predicate);
            }
        });
        return filter;
    }

    public static BCEventFilter filterByIDs(final List<String> beaconIDs) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Exact string match against the supplied list, so an empty list drops every
                // beacon.
                return beaconIDs.contains(beacon.getBeaconID());
            }
        });
    }

    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Compared with ==, so only the identical proximity value passes.
                return beacon.getProximity() == proximity;
            }
        });
    }

    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return proximities.contains(beacon.getProximity());
            }
        });
    }

    public static BCEventFilter filterByAccuracyRangeFrom(final double fromAccuracy, final double toAccuracy) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Both bounds are inclusive: with 0.5 and 2.0, an accuracy of 2.0 passes and 2.01
                // is dropped.
                return fromAccuracy <= beacon.getAccuracy() && beacon.getAccuracy() <= toAccuracy;
            }
        });
    }

    /**
     * Delegates to CustomValueKeyFilter. Like every factory here, it returns a new instance with
     * its own empty state, so two filters built from the same keys share nothing.
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List<String> customValueKeys) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CustomValueKeyFilter(customValueKeys));

        return filter;
    }

    public static BCEventFilter filterByCategoriesNamed(List<String> categoryNames) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoryNameFilter(categoryNames));

        return filter;
    }

    public static BCEventFilter filterByCategoriesWithCustomValueKeys(List<String> customValueKeys) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoryCustomValueKeyFilter(customValueKeys));

        return filter;
    }

    public static BCEventFilter filterByCategoriesWithIDs(List<String> categoryIDs) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoryIdFilter(categoryIDs));

        return filter;
    }

    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {

                // Applies the site predicate once per call to every site in the context's site
                // map, copied into an ArrayList so it can be filtered like the beacon list.
                List<BCSite> sites = BeaconListUtils.filter(new ArrayList<>(eventContext.getSiteForSiteID().values()), sitePredicate);

                final List<BCSite> finalSites = sites;
                BCPredicate<BCBeacon> beaconInSites = new BCPredicate<BCBeacon>() {

                    @Override
                    public boolean apply(BCBeacon beacon) {

                        for (BCSite site : finalSites) {
                            // A beacon passes when its site ID equals the ID of any selected site.
                            // For example, if the predicate keeps only site S1, beacons of S2 are
                            // dropped even though S2 is in the map. With no sites selected, every
                            // beacon is dropped.
                            if (site.getSiteID().equals(beacon.getSiteID()))
                                return true;
                        }

                        return false;
                    }
                };

                return BeaconListUtils.filter(eventContext.getBeaconsToFilter(), beaconInSites);
            }
        });

        return filter;
    }

    public static BCEventFilter filterBySitesNamed(final List<String> siteNames) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Compares the beacon's site name, not its ID, against the list.
                return siteNames.contains(beacon.getSiteName());
            }
        });
    }

    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return siteIDs.contains(beacon.getSiteID());
            }
        });
    }

    /*
    Removes beacons unless they have been seen for a minimum amount of time.
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long minTimeIntervalMatched, final long maxTimeIntervalNotMatched) {
        // Per-beacon state, keyed by beacon ID, holds firstHeard and lastHeard Dates. A gap longer
        // than maxTimeIntervalNotMatched since lastHeard restarts the dwell count, so the minimum
        // must be met by sightings without long breaks.
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> finalMatchedBeacons = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // In this callback every key is a beacon ID and every value is the per-beacon
                    // map created just below, which is what the unchecked cast relies on.
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    Date firstHeard = (Date) beaconState.get("firstHeard");
                    Date lastHeard = (Date) beaconState.get("lastHeard");
                    // When the gap since the last sighting exceeds the allowed maximum, firstHeard
                    // is discarded and the current time becomes the new start.
                    if (lastHeard != null && System.currentTimeMillis() - lastHeard.getTime() > maxTimeIntervalNotMatched) {
                        firstHeard = null;
                    }

                    Date currentTime = new Date();
                    firstHeard = (firstHeard != null) ? firstHeard : currentTime;

                    beaconState.put("firstHeard", firstHeard);
                    beaconState.put("lastHeard", currentTime);

                    // Example with min 3000 and max gap 10000: a beacon first heard at t=0 is held
                    // back. Heard again at t=4000, it passes (4000 > 3000). If the next sighting
                    // comes at t=15000, the 11000 ms gap resets firstHeard and the beacon is held
                    // back again.
                    if (System.currentTimeMillis() - firstHeard.getTime() > minTimeIntervalMatched)
                        finalMatchedBeacons.add(beacon);
                }
                return finalMatchedBeacons;
            }
        });

        return filter;
    }

    /**
     * Lets each beacon through at most once per interval. The first sighting passes and stores
     * lastMatch; later sightings are dropped until more than minTimeIntervalBetweenMatches ms have
     * passed since that stored time.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long minTimeIntervalBetweenMatches) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> finalMatchedBeacons = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    Date lastMatch = (Date) beaconState.get("lastMatch");
                    // Example with 60000: the beacon passes at t=0, is dropped at t=30000 with
                    // lastMatch kept at 0, and passes at t=61000, where lastMatch is reset to
                    // 61000. lastMatch only moves when the beacon passes, not on every sighting.
                    if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() > minTimeIntervalBetweenMatches) {
                        lastMatch = null;
                    }
                    if (lastMatch == null) {
                        lastMatch = new Date();
                        finalMatchedBeacons.add(beacon);
                    }

                    beaconState.put("lastMatch", lastMatch);
                }

                return finalMatchedBeacons;
            }
        });

        return filter;
    }

    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minTimeIntervalBetweenTriggers) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                // Gates the whole list on the context's last trigger time rather than per beacon,
                // and keeps no state of its own. An event that has never triggered lets everything
                // through.
                if (eventContext.getLastTriggeredAt() == null) {
                    return eventContext.getBeaconsToFilter();
                }

                long lastTriggered = eventContext.getLastTriggeredAt().getTime();
                if (System.currentTimeMillis() - lastTriggered > minTimeIntervalBetweenTriggers) {
                    return eventContext.getBeaconsToFilter();
                }

                // Inside the interval the result is null rather than an empty list.
                return null;
            }
        });

        return filter;
    }

    /**
     * Returns a one-element list holding the first beacon, in the context's order, whose accuracy
     * is non-negative; beacons with negative accuracy are skipped. It returns null when the list
     * is null or no beacon qualifies. The chosen beacon is the closest only if the context orders
     * the list nearest first.
     */
    public static BCEventFilter filterByClosestBeacon() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> list = new ArrayList<>();

                if (eventContext.getBeaconsToFilter() == null) {
                    return null;
                }

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    if (beacon.getAccuracy() >= 0.0) {
                        list.add(beacon);
                        return list;
                    }
                }

                return null;
            }
        });

        return filter;
    }

    public static BCEventFilter filterByClosestBeaconChanged() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                // Looks only at the list's first entry and reports it only when its ID differs
                // from the one stored on the previous call that reached the store step.
                List<BCBeacon> list = new ArrayList<>();

                if (eventContext.getBeaconsToFilter().size() <= 0) {
                    return null;
                }

                BCBeacon nearestBeacon = eventContext.getBeaconsToFilter().get(0);

                // An empty list, a null first entry or a negative accuracy returns null before the
                // stored ID is touched.
                if (nearestBeacon == null || nearestBeacon.getAccuracy() < 0) {
                    return null;
                }

                list.add(nearestBeacon);

                String previousClosestBeaconID = (String) filterState.get("previousClosestBeaconID");
                // The ID is stored before the comparison, so the next call compares against this
                // one. The sequence A, A, B yields A, null, B. The sequence A, empty, A yields A,
                // null, null, because the empty call leaves A stored.
                filterState.put("previousClosestBeaconID", list.get(0).getBeaconID());

                if (previousClosestBeaconID != null && previousClosestBeaconID.equals(list.get(0).getBeaconID())) {
                    return null;
                }

                return list;
            }
        });

        return filter;
    }

    /**
     * Replaces each beacon with a copy whose RSSI is averaged over recent samples and whose
     * accuracy is recomputed from that average. Sample lists persist per beacon ID in the state
     * map between calls.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> finalMatchedBeacons = new ArrayList<>();

                // Intervals under 2000 ms disable smoothing and return the input list unchanged,
                // with no state recorded.
                if (timeInterval < 2000) {
                    return eventContext.getBeaconsToFilter();
                }

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // Every beacon in the context must be a BCBeaconInternal, since copyInternal
                    // and the setters below need it; any other type fails the cast.
                    BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;

                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconInternal.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beaconInternal.getBeaconID(), beaconState);
                    }

                    List<Integer> rssiValues = null;
                    Date lastMatch = (Date) beaconState.get("lastMatch");
                    // Stored history is reused only if this beacon was processed less than
                    // timeInterval ago. Otherwise a fresh list starts, so a beacon unseen for a
                    // whole interval loses its old samples.
                    if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() < timeInterval) {
                        rssiValues = (List<Integer>) beaconState.get("rssiValues");
                    }

                    if (rssiValues == null) {
                        rssiValues = new ArrayList<>();
                    }

                    // Remove old items to prevent too many items building up.
                    while (rssiValues.size() > timeInterval / 1000) {
                        // Trimming runs before the add, so the list holds at most
                        // timeInterval/1000 + 1 samples: 6 for 5000 ms. Integer division means
                        // 2500 ms allows 2 before the add.
                        rssiValues.remove(0);
                    }

                    rssiValues.add(beaconInternal.getRSSI());

                    int signalCount = 0;
                    int rssiSum = 0;
                    for (int i = 0; i < rssiValues.size(); i++) {
                        int singleRSSI = rssiValues.get(i);

                        // Only negative readings count as signals. Zero or positive values stay in
                        // the list but are left out of both the sum and the count.
                        if (singleRSSI < 0) {
                            signalCount++;
                            rssiSum += singleRSSI;
                        }
                    }

                    beaconState.put("rssiValues", rssiValues);
                    beaconState.put("lastMatch", new Date());

                    // At least two valid samples are needed, so a beacon's first sighting in a
                    // fresh window produces no output.
                    if (signalCount > 1) {
                        BCBeaconInternal result = beaconInternal.copyInternal();
                        // Example: samples -60, -64 and -65 sum to -189, giving an average of -63.
                        // Math.round rounds halves upward, so samples -60 and -61 average -60.5
                        // and round to -60.
                        int rssi = Math.round((float) rssiSum / (float) signalCount);
                        // The distance is recomputed from the averaged RSSI and the beacon's
                        // measured power, and written only to the copy, so the caller's beacon
                        // keeps its raw values.
                        int measuredPower = BeaconRanger.getMeasuredPower(beaconInternal);

                        result.setRSSI(rssi);
                        result.setAccuracy(BeaconUtils.calculateDistance(rssi, measuredPower));

                        finalMatchedBeacons.add(result);
                    }
                }

                // The output is re-sorted by the recomputed accuracies, whereas the pass-through
                // branch above keeps the input order.
                return BeaconListUtils.sortByAccuracy(finalMatchedBeacons, true);
            }
        });

        return filter;
    }

    /**
     * Uses the same windowing as the RSSI version, stored under accuracyValues, but averages
     * accuracy values directly instead of recomputing distance.
     */
    public static BCEventFilter filterApplySmoothedAccuracyOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> finalMatchedBeacons = new ArrayList<>();

                if (timeInterval < 2000) {
                    return eventContext.getBeaconsToFilter();
                }

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;

                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconInternal.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beaconInternal.getBeaconID(), beaconState);
                    }

                    List<Double> accuracyValues = null;
                    Date lastMatch = (Date) beaconState.get("lastMatch");
                    if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() < timeInterval) {
                        accuracyValues = (List<Double>) beaconState.get("accuracyValues");
                    }

                    if (accuracyValues == null) {
                        accuracyValues = new ArrayList<>();
                    }

                    // Remove old items to prevent too many items building up.
                    while (accuracyValues.size() > timeInterval / 1000) {
                        accuracyValues.remove(0);
                    }

                    accuracyValues.add(beaconInternal.getAccuracy());

                    int signalCount = 0;
                    double rssiSum = 0.0;
                    for (int i = 0; i < accuracyValues.size(); i++) {
                        double singleAccuracy = accuracyValues.get(i);

                        // Accuracies of -1.0 or below are left out. For example, samples 1.2, -1.0
                        // and 1.8 give a count of 2 and an average of 1.5.
                        if (singleAccuracy > -1.0) {
                            signalCount++;
                            rssiSum += singleAccuracy;
                        }
                    }

                    beaconState.put("accuracyValues", accuracyValues);
                    beaconState.put("lastMatch", new Date());

                    if (signalCount > 1) {
                        BCBeaconInternal result = beaconInternal.copyInternal();
                        // Only accuracy changes on the copy; its RSSI stays the latest raw
                        // reading.
                        result.setAccuracy(rssiSum / signalCount);
                        finalMatchedBeacons.add(result);
                    }
                }

                return BeaconListUtils.sortByAccuracy(finalMatchedBeacons, true);
            }
        });

        return filter;
    }

    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long minTimeUnmatchedBeforeReset) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> result = new ArrayList<>();
                long now = System.currentTimeMillis();

                // The state maps each beacon ID straight to a Long holding the time of the last
                // call that saw it. That timestamp is refreshed on every sighting, so a beacon
                // seen continuously passes only once.
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    Long lastSeen = (Long) filterState.get(beacon.getBeaconID());
                    // Example with 10000: the beacon is seen at 0 and passes; at 5000 and at 12000
                    // the gaps are 5000 and 7000, so it is dropped; at 25000 the gap is 13000, so
                    // it passes again.
                    if (lastSeen == null || now - lastSeen > minTimeUnmatchedBeforeReset) {
                        result.add(beacon);
                    }

                    filterState.put(beacon.getBeaconID(), now);
                }

                return result;
            }
        });

        return filter;
    }

    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long minTimeUnmatchedBeforeReset) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                // A single shared key serves all beacons. It is refreshed on every call, even one
                // with no beacons, before the check. So the list passes only on the first call or
                // after a gap between calls longer than minTimeUnmatchedBeforeReset; otherwise the
                // result is null.
                Long anyBeaconLastMatched = (Long) filterState.get("anyBeaconLastMatched");
                filterState.put("anyBeaconLastMatched", System.currentTimeMillis());
                if (anyBeaconLastMatched != null && System.currentTimeMillis() - anyBeaconLastMatched <= minTimeUnmatchedBeforeReset) {
                    return null;
                }

                return eventContext.getBeaconsToFilter();
            }
        });

        return filter;
    }

    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long minTimeIntervalUnmatched) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                // Tracks, per beacon ID, the time of the last matching call and the last beacon
                // object seen. A beacon is returned once when it has not matched for longer than
                // minTimeIntervalUnmatched, and its entry is then removed.
                List<BCBeacon> list = new ArrayList<>();
                long now = System.currentTimeMillis();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // Beacons whose accuracy is exactly -1.0 do not refresh their timer, so for
                    // exit purposes they count as unmatched.
                    if (beacon.getAccuracy().doubleValue() == -1.0) {
                        continue;
                    }

                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    beaconState.put("lastMatch", now);
                    // The latest beacon object is kept so it can be returned when the exit fires.
                    beaconState.put("beacon", beacon);
                }

                // Every key in this callback's state is a beacon ID mapped to a state map, which
                // the casts below rely on. If the state was created by filterBeaconsForEvent, it
                // is a ConcurrentHashMap, whose key-set iteration tolerates the removal made
                // inside the loop.
                Set keys = filterState.keySet();

                for (Object beaconID : keys) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconID);

                    long lastMatch = (Long) beaconState.get("lastMatch");

                    // Example with 30000: a beacon last matched at t=0 is removed and returned on
                    // the first call after t=30000. A later sighting creates a new entry, so it
                    // can exit again.
                    if (now - lastMatch > minTimeIntervalUnmatched) {
                        filterState.remove(beaconID);
                        list.add((BCBeaconInternal) beaconState.get("beacon"));
                    }
                }

                return list;
            }
        });

        // An exit is found on a call made after the beacon stopped matching, so this factory sets
        // the flag reported by shouldApplyFilterWhenNoBeaconsRemaining.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long minTimeIntervalUnmatched) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                // Uses the same bookkeeping as the single-beacon exit filter, but reports only
                // when the last tracked beacon expires.
                List<BCBeacon> list = new ArrayList<>();
                long now = System.currentTimeMillis();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    if (beacon.getAccuracy().doubleValue() == -1.0) {
                        continue;
                    }

                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    beaconState.put("lastMatch", now);
                    beaconState.put("beacon", beacon);
                }

                Set keys = filterState.keySet();

                for (Object beaconID : keys) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconID);

                    long lastMatch = (Long) beaconState.get("lastMatch");

                    if (now - lastMatch > minTimeIntervalUnmatched) {
                        filterState.remove(beaconID);

                        // Reports only when this removal empties the state. With A and B tracked,
                        // A expiring alone yields nothing; when B later expires, the map empties
                        // and B is returned. If both expire in one call, only the one removed last
                        // is returned.
                        if (filterState.size() == 0) {
                            list.add((BCBeaconInternal) beaconState.get("beacon"));
                        }
                    }
                }

                return list;
            }
        });

        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    public static BCEventFilter filterByNeverEnteredBeacon() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> list = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // Keyed by serial number, not beacon ID. Each serial passes on its first
                    // appearance and never again while this filter's state lives; the stored Date
                    // only marks it as seen.
                    if (!filterState.containsKey(beacon.getSerialNumber())) {
                        BCLog.Log.d(TAG, "got a beacon %s", beacon.getSerialNumber());
                        filterState.put(beacon.getSerialNumber(), new Date());
                        list.add(beacon);
                    }
                }

                return list;
            }
        });

        return filter;
    }

    /**
     * Emits a beacon when it carries reassembled block data of the given type that differs from
     * what this filter last recorded. Per-serial state holds the data, its reassembly time and a
     * needs-send flag.
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType dataType) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState) {
                List<BCBeacon> result = new ArrayList<>();

                for (BCBeacon beaconObj : eventContext.getBeaconsToFilter()) {
                    BCBeaconInternal beacon = (BCBeaconInternal) beaconObj;
                    List<Map<String, String>> reassembledData = beacon.reassembledBlockDataWithDataType(dataType);
                    Map<String, Object> blockState = (Map<String, Object>) filterState.get(beacon.getSerialNumber());

                    if (reassembledData != null && reassembledData.size() > 0) {
                        // The last reassembled item's timestamp string is read as epoch
                        // milliseconds through Long.valueOf, which throws NumberFormatException on
                        // a non-numeric string.
                        String timestamp = (String) reassembledData.get(reassembledData.size() - 1).get("BC_BLOCK_DATA_REASSEMBLED_AT_KEY");
                        Date lastReceived = timestamp != null ? new Date(Long.valueOf(timestamp)) : null;
                        boolean newData = false;

                        if (blockState != null) {
                            Date lastSent = (Date) blockState.get("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY");

                            // Data counts as new when the latest reassembly time differs from the
                            // recorded one. If either time is null, newData stays false and the
                            // existing state is kept.
                            if (lastReceived != null && lastSent != null) {
                                newData = lastReceived.compareTo(lastSent) != 0;
                                BCLog.Log.d(TAG, "new block data available? %s, beacon SN:%s", newData, beacon.getSerialNumber());
                            }
                        }

                        // A serial's first data, or changed data, replaces the state with a fresh
                        // map flagged for sending and records the reassembly time.
                        if (blockState == null || newData) {
                            blockState = new HashMap<>();
                            blockState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", true);
                            blockState.put("BC_BLOCK_DATA_KEY", reassembledData);
                            blockState.put("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY", lastReceived);
                            filterState.put(beacon.getSerialNumber(), blockState);
                        }
                    }

                    // The flag is cleared as the beacon is emitted, so each batch passes once and
                    // unchanged data on later calls is dropped. A serial with old state but no
                    // data this call is also dropped, because its flag is already false.
                    if (blockState != null && (Boolean) blockState.get("BC_BLOCK_DATA_NEEDS_SEND_KEY")) {
                        blockState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", false);
                        result.add(beacon);
                    }
                }

                return result;
            }
        });

        // Set for the same reason as the exit filters: the flag reported by
        // shouldApplyFilterWhenNoBeaconsRemaining.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    /**
     * The predicate sees the whole category array as one list, not each category in turn. A beacon
     * with a null categories array returns false without calling the predicate.
     */
    public static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCategory>> categoryPredicate) {
        if (beacon.getCategories() == null) {
            return false;
        }

        return categoryPredicate.apply(Arrays.asList(beacon.getCategories()));
    }

    /**
     * Same rule as above, applied to the beacon's custom values.
     */
    public static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCustomValue>> customValuePredicate) {
        if (beacon.getCustomValues() == null) {
            return false;
        }

        return customValuePredicate.apply(Arrays.asList(beacon.getCustomValues()));
    }

    /**
     * Overload for a category's own custom values, with the same null rule.
     */
    public static boolean hasCustomValueMatchingPredicate(BCCategory category, BCPredicate<List<BCCustomValue>> customValuePredicate) {
        if (category.getCustomValues() == null) {
            return false;
        }

        return customValuePredicate.apply(Arrays.asList(category.getCustomValues()));
    }

    /**
     * These raw-typed wrappers forward to the typed helpers above, so a predicate of the wrong
     * element type is not caught at compile time.
     */
    public static boolean beaconHasCustomValueMatching(BCBeacon beacon, BCPredicate customValuePredicate) {
        return hasCustomValueMatchingPredicate(beacon, customValuePredicate);
    }

    public static boolean beaconHasCategoryMatching(BCBeacon beacon, BCPredicate categoryPredicate) {
        return hasCategoryMatchingPredicate(beacon, categoryPredicate);
    }

    public static boolean categoryHasCustomValueMatching(BCCategory category, BCPredicate customValuePredicate) {
        return hasCustomValueMatchingPredicate(category, customValuePredicate);
    }

    /**
     * Per-instance state handed to the callback on every call, and null until the first
     * filterBeaconsForEvent call. Time-based callbacks keep their history here, so reusing one
     * instance for several events shares that history.
     */
    public Map<Object, Object> mFilterState;
    public BCEventFilterCallback mEventFilterCallback;
    /**
     * Null is read as false by the getter below.
     */
    public Boolean mShouldApplyFilterWhenNoBeaconsRemaining;

    public BCEventFilterCallback getEventFilterCallback() {
        return mEventFilterCallback;
    }
    public void setEventFilterCallback(BCEventFilterCallback eventFilterCallback) {
        mEventFilterCallback = eventFilterCallback;
    }

    public Boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        return mShouldApplyFilterWhenNoBeaconsRemaining != null ? mShouldApplyFilterWhenNoBeaconsRemaining : false;
    }
    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean shouldApplyFilterWhenNoBeaconsRemaining) {
        mShouldApplyFilterWhenNoBeaconsRemaining = shouldApplyFilterWhenNoBeaconsRemaining;
    }

    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext) {
        // Lazy creation means the state starts empty on the first call. ConcurrentHashMap rejects
        // null keys and values, so everything the callbacks store at the top level must be
        // non-null.
        if (mFilterState == null)
            mFilterState = new ConcurrentHashMap<>();

        // With no callback the result is an empty list, not null. A callback's own null result is
        // passed through unchanged.
        return getEventFilterCallback() != null ? getEventFilterCallback().filterBeaconsForEvent(eventContext, mFilterState) : new ArrayList<BCBeacon>();
    }
}
