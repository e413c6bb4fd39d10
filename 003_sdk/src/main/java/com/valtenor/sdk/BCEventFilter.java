package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main Beacon filter class. Applies a filter to a set of Beacons, returning those that match the filter conditions and are intended to be sent to your app.
 */
public class BCEventFilter implements IBCEventFilter
{
    protected static final String TAG = "BCEventFilter";

    private BCEventFilterCallback mEventFilterCallback;
    private Boolean               mShouldApplyFilterWhenNoBeaconsRemaining;

    private Map<Object, Object> mFilterState;


    public BCEventFilterCallback getEventFilterCallback()
    {
        return mEventFilterCallback;
    }

    public void setEventFilterCallback(BCEventFilterCallback value)
    {
        mEventFilterCallback = value;
    }

    public Boolean shouldApplyFilterWhenNoBeaconsRemaining()
    {
        // An unset value means false, so only the exit and block-data filters, which set it
        // explicitly, ask to run when no beacons remain.
        if ( mShouldApplyFilterWhenNoBeaconsRemaining == null )
            return false;

        return mShouldApplyFilterWhenNoBeaconsRemaining;
    }

    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean value)
    {
        mShouldApplyFilterWhenNoBeaconsRemaining = value;
    }


    // IBCEventFilter

    // calls the callback block
    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext)
    {
        // The state map is created lazily and kept for the life of this filter, which lets
        // callbacks carry per-beacon history across events. It is a ConcurrentHashMap so the exit
        // filters can remove keys while iterating over it.
        if ( mFilterState == null )
        {
            mFilterState = new ConcurrentHashMap< Object, Object >();
        }

        if ( getEventFilterCallback() != null )
        {
            return getEventFilterCallback().filterBeaconsForEvent( eventContext, mFilterState );
        }

        // With no callback set, no beacons pass.
        return new ArrayList<BCBeacon>();
    }


    // Convenience filter initializers

    /**
     * This helper method is intended for prototyping custom filters. It is much easier to
     * write a BCPredicate callback than a full-fledged BCEventFilterCallback block.
     *
     * For example: filtering just beacons with an SN of "12345678"
     *
        BCPredicate<BCBeacon> beaconPredicate = new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                boolean selected = beacon.getSerialNumber().equals("12345678");
                return selected;
            }
        };

        IBCEventFilter beaconFilterBySN = BCEventFilter.filterByPredicate(beaconPredicate);
     *
     *
     * @param predicate
     * @param <T>
     * @return
     */
    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> predicate)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> matches = ListFilters.filter(eventContext.getBeaconsToFilter(),predicate);
                return matches;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the Beacons based on Beacon ID.
     *
     * @param beaconIDs
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByIDs(final List<String> beaconIDs)
    {
        // this implementation uses the above helper method
        return filterByPredicate(new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                return beaconIDs.contains(beacon.getBeaconID());
            }
        });
    }

    /**
     * Filter all of the beacons based on proximity.
     *
     * @param proximity
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity)
    {
        return filterByPredicate(new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                return beacon.getProximity() == proximity;
            }
        });
    }

    /**
     * Filter all of the beacons based on proximities.
     *
     * @param proximities
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities)
    {
        // this implementation does not use a helper method, to demonstrate the equivalency
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                BCPredicate<BCBeacon> beaconPredicate = new BCPredicate<BCBeacon>()
                {
                    @Override
                    public boolean apply(BCBeacon beacon)
                    {
                        return proximities.contains(beacon.getProximity());
                    }
                };

                List<BCBeacon> beaconsAfterMatching = ListFilters.filter(eventContext.getBeaconsToFilter(), beaconPredicate);

                return beaconsAfterMatching;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the beacons based on a specific range of accuracy.
     *
     * @param fromAccuracy
     * @param toAccuracy
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByAccuracyRangeFrom(final double fromAccuracy, final double toAccuracy)
    {
        return filterByPredicate(new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                // Both bounds are inclusive.
                return fromAccuracy <= beacon.getAccuracy() && beacon.getAccuracy() <= toAccuracy;
            }
        });
    }

    /**
     * Filter all of the beacons based on Beacon custom value keys.
     *
     * @param customValueKeys
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List<String> customValueKeys)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                BCPredicate<List<BCCustomValue>> predicate = new BCPredicate<List<BCCustomValue>>()
                {
                    @Override
                    public boolean apply(List<BCCustomValue> customValues)
                    {
                        for (BCCustomValue customValue : customValues)
                        {
                            if ( customValueKeys.contains(customValue.getKey()) )
                                return true;
                        }

                        return false;
                    }
                };


                // filter through the sent in list of beacons, and execute the filter on each one
                List<BCBeacon> filteredBeaconList = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if ( hasCustomValueMatchingPredicate(beacon, predicate) )
                        filteredBeaconList.add(beacon);
                }

                return filteredBeaconList;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the categories based on names.
     *
     * @param categoryNames
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByCategoriesNamed(final List<String> categoryNames)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>()
                {
                    @Override
                    public boolean apply(List<BCCategory> categories)
                    {
                        for (BCCategory category : categories)
                        {
                            if ( categoryNames.contains(category.getName()) )
                                return true;
                        }

                        return false;
                    }
                };


                // filter through the sent in list of beacons, and execute the filter on each one
                List<BCBeacon> filteredBeaconList = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if ( hasCategoryMatchingPredicate(beacon, predicate) )
                        filteredBeaconList.add(beacon);
                }

                return filteredBeaconList;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the categories custom values based on keys.
     *
     * @param customValueList
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByCategoriesWithCustomValueKeys(final List<String> customValueList)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                BCPredicate<List<BCCustomValue>> predicate = new BCPredicate<List<BCCustomValue>>()
                {
                    @Override
                    public boolean apply(List<BCCustomValue> customValues)
                    {
                        for (BCCustomValue customValue : customValues)
                        {
                            if ( customValueList.contains(customValue.getKey()) )
                                return true;
                        }

                        return false;
                    }
                };


                // filter through the sent in list of beacons, and execute the filter on each one
                List<BCBeacon> filteredBeaconList = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    // A beacon with no categories never matches, as in
                    // hasCategoryMatchingPredicate, which returns false for null.
                    if ( beacon.getCategories() == null )
                        continue;

                    for (BCCategory category : beacon.getCategories())
                    {
                        if ( hasCustomValueMatchingPredicate(category, predicate) )
                        {
                            filteredBeaconList.add(beacon);
                            // The break stops a beacon from being added once per matching
                            // category.
                            break;
                        }
                    }
                }

                return filteredBeaconList;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the categories based on IDs.
     *
     * @param categoryIDs
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByCategoriesWithIDs(final List<String> categoryIDs)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>()
                {
                    @Override
                    public boolean apply(List<BCCategory> categories)
                    {
                        for (BCCategory category : categories)
                        {
                            if ( categoryIDs.contains(category.getCategoryID()) )
                                return true;
                        }

                        return false;
                    }
                };


                // filter through the sent in list of beacons, and execute the filter on each one
                List<BCBeacon> filteredBeaconList = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if ( hasCategoryMatchingPredicate(beacon, predicate) )
                        filteredBeaconList.add(beacon);
                }

                return filteredBeaconList;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the sites that match the predicate passed in.
     *
     * @param sitePredicate
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                // filter the sites that match the sent in predicates
                final List<BCSite> sites = ListFilters.filter(new ArrayList<BCSite>(eventContext.getSiteForSiteID().values()), sitePredicate);

                BCPredicate<BCBeacon> beaconPredicate = new BCPredicate<BCBeacon>()
                {
                    @Override
                    public boolean apply(BCBeacon beacon)
                    {
                        for (BCSite site : sites)
                        {
                            if ( site.getSiteID().equals(beacon.getSiteID()) )
                                return true;
                        }
                        return false;
                    }
                };


                // filter the beacons that match the sites
                return ListFilters.filter(eventContext.getBeaconsToFilter(), beaconPredicate);
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the sites based on names.
     *
     * @param siteNames
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterBySitesNamed(final List<String> siteNames)
    {
        // implementation using the helper method
        return filterByPredicate(new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                return siteNames.contains(beacon.getSiteName());
            }
        });
    }

    /**
     * Filter all of the sites based on site IDs.
     *
     * @param siteIDs
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs)
    {
        return filterByPredicate(new BCPredicate<BCBeacon>()
        {
            @Override
            public boolean apply(BCBeacon beacon)
            {
                return siteIDs.contains(beacon.getSiteID());
            }
        });
    }

    /**
     * Filter all of the beacons based on minimum time interval matched.
     *
     *
     * @param minTimeIntervalMatched
     * @param maxTimeIntervalNotMatched
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long minTimeIntervalMatched, final long maxTimeIntervalNotMatched)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> selectedBeacons = new ArrayList<>();
                for( BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    Map<String,Object> previousFilterStateForBeacon = (Map<String,Object>) filterState.get( beacon.getBeaconID() );

                    if ( previousFilterStateForBeacon == null )
                    {
                        // the filter state persists across beacon advert events
                        previousFilterStateForBeacon = new HashMap<String,Object>();
                        filterState.put(beacon.getBeaconID(), previousFilterStateForBeacon);
                    }

                    Date firstHeardAt = (Date) previousFilterStateForBeacon.get("firstHeard");
                    Date lastHeardAt = (Date) previousFilterStateForBeacon.get("lastHeard");
                    if ( lastHeardAt != null )
                    {
                        long intervalSinceLastHeard = new Date().getTime() - lastHeardAt.getTime();
                        // A gap of more than maxTimeIntervalNotMatched restarts the dwell timer,
                        // so the beacon has to be heard continuously again for
                        // minTimeIntervalMatched before it is selected.
                        if ( intervalSinceLastHeard > maxTimeIntervalNotMatched )
                        {
                            // reset firstHeard since it has been too long since we have last seen this beacon
                            firstHeardAt = null;
                        }
                    }

                    Date now = new Date();
                    if ( firstHeardAt == null )
                        firstHeardAt = now;

                    previousFilterStateForBeacon.put("firstHeard", firstHeardAt);
                    previousFilterStateForBeacon.put("lastHeard", now);

                    long intervalSinceFirstHeard = new Date().getTime() - firstHeardAt.getTime();
                    // The comparison is strictly greater, so a beacon is first selected only on a
                    // later event. On the first sighting the interval is about 0 ms.
                    if ( intervalSinceFirstHeard > minTimeIntervalMatched )
                    {
                        selectedBeacons.add(beacon);
                    }
                }

                return selectedBeacons;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the beacons based on a minimum time interval between matches.
     *
     *
     * @param minTimeIntervalBetweenMatches
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long minTimeIntervalBetweenMatches)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> selectedBeacons = new ArrayList<>();
                for( BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    Map<String,Object> previousFilterStateForBeacon = (Map<String,Object>) filterState.get( beacon.getBeaconID() );

                    if ( previousFilterStateForBeacon == null )
                    {
                        // the filter state persists across beacon advert events
                        previousFilterStateForBeacon = new HashMap<String,Object>();
                        filterState.put(beacon.getBeaconID(), previousFilterStateForBeacon);
                    }

                    Date lastMatch = (Date) previousFilterStateForBeacon.get("lastMatch");

                    if ( lastMatch != null )
                    {
                        long intervalSinceLastMatch = new Date().getTime() - lastMatch.getTime();
                        // Once the interval has passed, lastMatch is cleared so the beacon is
                        // selected again and the time is restamped. Within the interval the old
                        // time is kept, so the beacon does not pass.
                        if ( intervalSinceLastMatch > minTimeIntervalBetweenMatches )
                        {
                            // reset lastMatch since it has been too long, and set it in our filter state
                            lastMatch = null;
                        }
                    }


                    if ( lastMatch == null )
                    {
                        lastMatch = new Date();
                        selectedBeacons.add(beacon);
                    }

                    previousFilterStateForBeacon.put("lastMatch", lastMatch);
                }

                return selectedBeacons;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the beacons based on a minimum time interval between triggers.
     *
     *
     * @param minTimeIntervalBetweenTriggers
     * @return List of Beacons that match.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minTimeIntervalBetweenTriggers)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                // The first trigger always passes all the beacons. After that, null is returned
                // instead of an empty list whenever the interval has not yet passed.
                if ( eventContext.getLastTriggeredAt() == null )
                {
                    // the current triggered beacons satisfy the filter, since they trigger for the first time
                    return eventContext.getBeaconsToFilter();
                }

                List<BCBeacon> beaconsSelected = null;

                long intervalSinceLastTrigger = new Date().getTime() - eventContext.getLastTriggeredAt().getTime();
                if ( intervalSinceLastTrigger > minTimeIntervalBetweenTriggers )
                {
                    beaconsSelected = eventContext.getBeaconsToFilter();
                }

                return beaconsSelected;
            }
        });

        return eventFilter;
    }

    /**
     * Filter for the closest Beacons.
     *
     * @return List of closest Beacons
     */
    public static BCEventFilter filterByClosestBeacon()
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> resultBeacons = new ArrayList<>();

                if (eventContext.getBeaconsToFilter().size() > 0)
                {
                    // This relies on the beacon list arriving sorted with the closest beacon
                    // first; it takes the first element and does not sort.
                    resultBeacons.add(eventContext.getBeaconsToFilter().get(0)); // get the closest
                    return resultBeacons;
                }

                return null;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all the beacons for just the one that is closest and has changed since the last check.
     *
     * @return List of beacons that only changes from the closest beacon
     */
    public static BCEventFilter filterByClosestBeaconChanged()
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> resultBeacons = new ArrayList<>();

                if (eventContext.getBeaconsToFilter().size() > 0)
                {
                    resultBeacons.add(eventContext.getBeaconsToFilter().get(0)); // get the closest

                    String previousClosestBeaconID = (String) filterState.get("previousClosestBeaconID");

                    // The current closest beacon is stored before the comparison, so the next call
                    // compares against this one. A beacon that stays closest is reported only
                    // once.
                    filterState.put("previousClosestBeaconID", resultBeacons.get(0).getBeaconID());

                    if (previousClosestBeaconID == null || !previousClosestBeaconID.equals(resultBeacons.get(0).getBeaconID()))
                        return resultBeacons;

                    return null;
                }

                return null;
            }
        });

        return eventFilter;
    }

    /**
     * Smooths each beacon's RSSI by averaging the values seen over the given timeInterval,
     * and recalculates its accuracy from the averaged RSSI. Beacons with fewer than two
     * valid RSSI values are dropped.
     *
     * @param timeInterval
     * @return List of beacons with smoothed RSSI, sorted by accuracy.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long timeInterval)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> filteredBeaconList = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    Map<String,Object> previousFilterStateForBeacon = (Map<String,Object>) filterState.get( beacon.getBeaconID() );
                    if ( previousFilterStateForBeacon == null )
                    {
                        // the filter state persists across beacon advert events
                        previousFilterStateForBeacon = new HashMap<String,Object>();
                        filterState.put(beacon.getBeaconID(), previousFilterStateForBeacon);
                    }

                    Date lastMatch = (Date) previousFilterStateForBeacon.get("lastMatch");
                    List<Integer> rssiValues = null;
                    if ( lastMatch != null )
                    {
                        long intervalSinceLastMatch = new Date().getTime() - lastMatch.getTime();
                        // The history is reused only if the previous reading came within
                        // timeInterval; a longer gap restarts averaging from this reading alone.
                        if ( intervalSinceLastMatch < timeInterval )
                        {
                            rssiValues = (List<Integer>) (previousFilterStateForBeacon.get("rssiValues"));
                        }
                    }

                    if ( rssiValues == null )
                        rssiValues = new ArrayList<Integer>();

                    // remove prior rssi values that are out of window
                    while ( rssiValues.size() > timeInterval/1000 )
                    {
                        rssiValues.remove(0);
                    }

                    rssiValues.add(beacon.getRSSI());

                    double avg = 0.0;
                    int sum = 0;
                    int validCount = 0;
                    for (int rssiValue : rssiValues)
                    {
                        // Only negative RSSI values count as valid, so zero or positive readings
                        // stay in the window but are left out of the sum and the count.
                        if (rssiValue < 0)
                        {
                            validCount++;
                            sum += rssiValue;
                        }
                    }

                    if (validCount > 0)
                    {
                        // This is integer division, so the average is truncated toward zero before
                        // it is assigned to the double. Example: sum -131 over 2 values gives -65,
                        // not -65.5.
                        avg = sum / validCount;
                        Integer mPower = beacon.getMeasuredPowerAt1MeterFromBCAdData();
                        if ( mPower == null )
                            mPower = beacon.getMeasuredPowerAt1MeterFromAppleAdData();

                        // The measured power from the BC ad data is preferred, with the Apple ad
                        // data used as the fallback; the beacon's RSSI and accuracy are
                        // overwritten in place with the smoothed values.
                        double newAcc = BCBeaconAdTypeResolver.calculateAccuracy((int)avg, mPower);
                        beacon.setRSSI((int)avg);
                        beacon.setAccuracy(newAcc);
                    }

                    previousFilterStateForBeacon.put("rssiValues", rssiValues);
                    previousFilterStateForBeacon.put("lastMatch", new Date());

                    // A beacon needs at least two valid readings inside the window before it
                    // passes, so a newly heard beacon is held back for one event.
                    if ( validCount > 1 )
                    {
                        filteredBeaconList.add(beacon);
                    }
                }

                // make sure our beacons are still sorted by accuracy post filter
                filteredBeaconList = ListFilters.sortBeaconsByAccuracy(filteredBeaconList, true);

                return filteredBeaconList;
            }
        });

        return eventFilter;
    }

    /**
     * Filter all the beacons for those that have entered recently.
     *
     * @param minTimeUnmatchedBeforeReset
     * @return List of beacons that are newly entered.
     */
    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long minTimeUnmatchedBeforeReset)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> enteredBeacons = new ArrayList<>();
                long now = new Date().getTime();

                for ( BCBeacon beacon : eventContext.getBeaconsToFilter() )
                {
                    Long lastMatchTimestamp = (Long)filterState.get(beacon.getBeaconID());
                    // A beacon counts as entered the first time it is seen, or when it has been
                    // unheard for longer than the interval. Every sighting refreshes its
                    // timestamp, so a beacon that keeps being heard is never reported again.
                    if ( lastMatchTimestamp == null || now-lastMatchTimestamp > minTimeUnmatchedBeforeReset )
                    {
                        // this beacon was just entered
                        enteredBeacons.add(beacon);
                    }

                    // always store the beacon with its member value (which will be epoch time)
                    filterState.put(beacon.getBeaconID(),now);
                }

                return enteredBeacons;
            }
        });

        return eventFilter;
    }

    /**
     * Passes the beacons through only when no beacon has matched the filter
     * (i.e. all have exited) for more than minTimeUnmatchedBeforeReset.
     *
     * @param minTimeUnmatchedBeforeReset
     * @return List of beacons that are newly entered.
     */
    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long minTimeUnmatchedBeforeReset)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                Long anyBeaconLastMatched = (Long)filterState.get("anyBeaconLastMatched");

                // always update the lastMatched timestamp to current
                filterState.put("anyBeaconLastMatched", new Date().getTime());

                // The timestamp has already been refreshed above, so any call made within the
                // interval of the previous call returns null. The beacons pass only after a quiet
                // gap longer than the interval.
                if ( anyBeaconLastMatched != null && new Date().getTime() - anyBeaconLastMatched <= minTimeUnmatchedBeforeReset )
                {
                    // do not pass any beacons when we were recently matched by one
                    return null;
                }

                // the beacons that just matched are passed back as "entered" beacons
                return eventContext.getBeaconsToFilter();
            }
        });

        return eventFilter;
    }

    /**
     * Filter all of the beacons based on a certain time interval before it is considered exited.
     *
     * @param minTimeIntervalUnmatched
     * @return List of beacons that are newly exited.
     */
    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long minTimeIntervalUnmatched)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> beacons = new ArrayList<>();
                long now = new Date().getTime();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    // Beacons whose accuracy is -1 are skipped and do not refresh their last-heard
                    // time, so they can still time out and be reported as exited.
                    if ( beacon.getAccuracy() == -1 )
                        continue;

                    // first, update when we last heard from the beacons
                    Map<String,Object> previousFilterStateForBeacon = (Map<String,Object>)filterState.get(beacon.getBeaconID());
                    if ( previousFilterStateForBeacon == null )
                    {
                        previousFilterStateForBeacon = new HashMap<String,Object>();
                        filterState.put(beacon.getBeaconID(),previousFilterStateForBeacon);
                    }
                    previousFilterStateForBeacon.put("lastMatch",now);
                    previousFilterStateForBeacon.put("beacon",beacon);
                }


                // then, send up the beacons who last heard is longer than the min time interval
                for ( Object mapKey : filterState.keySet() )
                {
                    Map<String,Object> eachBeaconsMap = (Map<String,Object>)filterState.get( mapKey);
                    // The value is unboxed from a Long stored as now in the first loop; every
                    // entry in this filter's state is a per-beacon map, so the cast holds only
                    // while no other key type is written to this map.
                    long lastMatch = (Long)eachBeaconsMap.get("lastMatch");
                    long diff = now - lastMatch;
                    if ( diff > minTimeIntervalUnmatched)
                    {
                        // Removal while iterating the key set is allowed because the state map is
                        // a ConcurrentHashMap, whose iterators are weakly consistent and do not
                        // throw ConcurrentModificationException; a plain HashMap here would fail.
                        filterState.remove( mapKey);
                        BCBeacon beacon = (BCBeacon)eachBeaconsMap.get("beacon");
                        beacons.add(beacon);
                    }
                }

                return beacons;
            }
        });

        // Exits are detected only when beacons are not heard, so the filter has to run even when
        // no beacons remain in order to report them.
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return eventFilter;
    }

    /**
     * Filter all of the beacons based on a certain time interval before all beacons are considered exited.
     *
     * @param minTimeIntervalUnmatched
     * @return List of beacons that are newly exited.
     */
    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long minTimeIntervalUnmatched)
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> beacons = new ArrayList<>();
                long now = new Date().getTime();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if ( beacon.getAccuracy() == -1 )
                        continue;

                    // first, update when we last heard from the beacons
                    Map<String,Object> previousFilterStateForBeacon = (Map<String,Object>)filterState.get(beacon.getBeaconID());
                    if ( previousFilterStateForBeacon == null )
                    {
                        previousFilterStateForBeacon = new HashMap<String,Object>();
                        filterState.put(beacon.getBeaconID(),previousFilterStateForBeacon);
                    }
                    previousFilterStateForBeacon.put("lastMatch",now);
                    previousFilterStateForBeacon.put("beacon",beacon);
                }


                // then, send up the beacons who last heard is longer than the min time interval
                for ( Object mapKey : filterState.keySet() )
                {
                    Map<String,Object> eachBeaconsMap = (Map<String,Object>)filterState.get( mapKey);
                    long lastMatch = (Long)eachBeaconsMap.get("lastMatch");
                    long diff = now - lastMatch;
                    if ( diff > minTimeIntervalUnmatched)
                    {
                        // Each timed-out beacon is removed even when nothing is returned, so the
                        // map shrinks to empty only once every tracked beacon has gone unheard
                        // past the interval.
                        filterState.remove( mapKey);

                        // All beacons considered exited
                        if ( filterState.size() == 0 )
                        {
                            BCBeacon beacon = (BCBeacon) eachBeaconsMap.get("beacon");
                            beacons.add(beacon);
                        }
                    }
                }

                return beacons;
            }
        });

        // Without this setting, the filter would not run once the last beacon has gone, and the
        // exit of all beacons would never be reported.
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return eventFilter;
    }

    /**
     * Filter all the beacons for those that you have never entered before. Once entered, it is
     * never entered again. This could be used for a one-time offer.
     *
     * @return List of beacons that you have never entered.
     */
    public static BCEventFilter filterByNeverEnteredBeacon()
    {
        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> resultsBeacons = new ArrayList<BCBeacon>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    // The state is keyed by serial number and never cleared, so each beacon passes
                    // at most once for the lifetime of this filter instance.
                    if (!filterState.containsKey(beacon.getSerialNumber()))
                    {
                        BCLog.Log.d(TAG, "got a beacon " + beacon.getSerialNumber());
                        filterState.put(beacon.getSerialNumber(), new Date());
                        resultsBeacons.add(beacon);
                    }
                }
                return resultsBeacons;
            }
        });


        return eventFilter;
    }


    /**
     * Filter a Beacon to determine if any block data has been reassembled with a specific data type.
     *
     * @param blockDataType
     * @return List of beacons which contain specific block data.
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType blockDataType)
    {
        final String BC_BLOCK_DATA_NEEDS_SEND_KEY = "BC_BLOCK_DATA_NEEDS_SEND_KEY";
        final String BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY = "BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY"; // comparing new data with it
        final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";

        BCEventFilter eventFilter = new BCEventFilter();

        eventFilter.setEventFilterCallback(new BCEventFilterCallback()
        {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(final BCEventFilterContext eventContext, Map<Object, Object> filterState)
            {
                List<BCBeacon> beaconsToSend = new ArrayList<BCBeacon>();

                for ( BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    List<Map<String,String>> currentBlockData = beacon.reassembledBlockDataWithDataType(blockDataType);

                    // we have a kind of 'state variable' read and/or set for each beacon SN
                    Map<String,Object> eachBeaconsMap = (Map<String,Object>) filterState.get(beacon.getSerialNumber());

                    if ( currentBlockData != null && currentBlockData.size() > 0 )
                    {
                        // obtain the timestamp of the last item in the data stream
                        Map<String,String> lastBlockData = currentBlockData.get(currentBlockData.size() - 1);
                        String lastBlockDataTimestamp = lastBlockData.get("BC_VALTENOR_BLOCK_DATA_TIMESTAMP_KEY");
                        Date currentBlockDataTimestamp = null;

                        if ( lastBlockDataTimestamp != null )
                        {
                            // The timestamp string is parsed as epoch milliseconds; a non-numeric
                            // value throws NumberFormatException.
                            currentBlockDataTimestamp = new Date(Long.valueOf(lastBlockDataTimestamp));
                        }

                        boolean newDataIsAvailable = false;
                        if ( eachBeaconsMap != null )
                        {
                            // okay we have seen this beacon before and know when we last saw the block Data
                            Date lastBlockDataTimestamp2 = (Date) eachBeaconsMap.get(BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY);
                            // If either timestamp is missing, the data is never treated as new, so
                            // a beacon seen before with no timestamp in its block data is not sent
                            // again.
                            if ( currentBlockDataTimestamp != null && lastBlockDataTimestamp2 != null)
                            {
                                newDataIsAvailable = currentBlockDataTimestamp.compareTo(lastBlockDataTimestamp2) != 0;
                                BCLog.Log.d(TAG, "new block data available? " + newDataIsAvailable + ", beacon SN:" + beacon.getSerialNumber());
                            }
                        }

                        if ( eachBeaconsMap == null || newDataIsAvailable )
                        {
                            // this was first time seeing this beacon OR is new block data
                            eachBeaconsMap = new HashMap<String,Object>();
                            eachBeaconsMap.put(BC_BLOCK_DATA_NEEDS_SEND_KEY, true);
                            eachBeaconsMap.put(BC_BLOCK_DATA_KEY, currentBlockData);
                            eachBeaconsMap.put(BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY, currentBlockDataTimestamp);
                            filterState.put(beacon.getSerialNumber(), eachBeaconsMap);
                        }
                    }

                    // A beacon that has state but reports no block data in this event is still
                    // checked, so a pending send is delivered once and then cleared.
                    if ( eachBeaconsMap != null )
                    {
                        Boolean needsSend = (Boolean)eachBeaconsMap.get(BC_BLOCK_DATA_NEEDS_SEND_KEY);
                        // This unboxes a Boolean; every map that is stored sets the key to true
                        // when it is created, so it is non-null here.
                        if ( needsSend )
                        {
                            eachBeaconsMap.put(BC_BLOCK_DATA_NEEDS_SEND_KEY, false);

                            // pass the beacon up, so that it may be sent to our received delegate
                            beaconsToSend.add(beacon);
                        }
                    }
                }

                return beaconsToSend;
            }
        });

        // This runs even with no beacons left, so a send that is still pending can be delivered.
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);


        return eventFilter;
    }

    /**
     * Helper method to inspect a single beacon object, and see if its categories,
     * when transformed into a list, match the given predicate.
     *
     * @param beacon
     * @param predicate
     * @return true if the categories match the predicate
     */
    private static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCategory>> predicate)
    {
        // A beacon with no categories never matches, whatever the predicate.
        if ( beacon.getCategories() == null )
            return false;

        List<BCCategory> categories = Arrays.asList(beacon.getCategories());

        boolean valid = predicate.apply(categories);
        return valid;
    }

    /**
     * Helper method to inspect a single beacon object, and see if its custom values,
     * when transformed into a list, match the given predicate.
     *
     * @param beacon
     * @param predicate
     * @return true if the custom values match the predicate
     */
    private static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCustomValue>> predicate)
    {
        // A beacon with no custom values never matches.
        if ( beacon.getCustomValues() == null )
            return false;

        List<BCCustomValue> cvList = Arrays.asList(beacon.getCustomValues());

        boolean valid = predicate.apply(cvList);
        return valid;
    }

    /**
     * Helper method to inspect a single category object, and see if its custom values,
     * when transformed into a list, match the given predicate.
     *
     * @param cat
     * @param predicate
     * @return true if the custom values match the predicate
     */
    private static boolean hasCustomValueMatchingPredicate(BCCategory cat, BCPredicate<List<BCCustomValue>> predicate)
    {
        // A category with no custom values never matches.
        if ( cat.getCustomValues() == null )
            return false;

        List<BCCustomValue> cvList = Arrays.asList(cat.getCustomValues());

        boolean valid = predicate.apply(cvList);
        return valid;
    }

}
