package com.valtenor.sdk;

import com.valtenor.sdk.BCTriggeredEvent.BCTriggerState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one trigger's firing history across calls, so one instance should be kept per trigger.
 */
class TriggerEvaluator {
    private BCTrigger trigger;
    /**
     * Incremented on each TRIGGERED result. With repeatCount 2, evaluation fires at counts 0, 1
     * and 2 and returns EXPIRED once the count is 3.
     */
    private int triggerCount = 0;
    private Date firstTriggeredAt;
    private Date lastTriggeredAt;

    public void setTrigger(BCTrigger trigger) {
        this.trigger = trigger;
    }

    public TriggerEvaluator() {

    }

    /**
     * setTrigger must have been called first. sitesState must not be null because it is iterated
     * directly, while beaconState may be null or empty.
     */
    public BCTriggeredEvent evaluate(List<BCBeacon> beaconState, List<BCSite> sitesState) {
        BCEventFilterContext filterContext = buildFilterContext(beaconState, sitesState);

        BCTriggeredEvent event = new BCTriggeredEvent();
        // The event is attached before the early returns, so EXPIRED and INCOMPLETE results still
        // carry the event identifier.
        event.setEvent(filterContext.getEvent());

        if (this.triggerCount > this.trigger.getRepeatCount() ||
            (this.trigger.getExpiresAt() != null &&
            this.trigger.getExpiresAt().getTime() < new Date().getTime()))
        {
            event.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return event;
        }

        if (this.trigger.getValidFrom() != null &&
            this.trigger.getValidFrom().getTime() > new Date().getTime())
        {
            event.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            return event;
        }

        // Filters run in order, and each one receives the beacon list left by the previous one.
        for (IBCEventFilter filter: this.trigger.getFilters()) {
            if (filterContext.getBeaconsToFilter() == null ||
                filterContext.getBeaconsToFilter().size() == 0)
            {
                // Once no beacons remain, a filter is skipped unless it is a BCEventFilter that
                // asks to run anyway. In that case a null list is replaced with an empty one
                // first.
                if (filter instanceof  BCEventFilter &&
                    ((BCEventFilter)filter).shouldApplyFilterWhenNoBeaconsRemaining())
                {
                    filterContext.setBeaconsToFilter(new ArrayList<BCBeacon>());
                }
                else
                    continue;
            }

            filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
        }

        // Determine the trigger state after applying all filters
        if (filterContext.getTriggerState()== BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE &&
            filterContext.getBeaconsToFilter() != null &&
            filterContext.getBeaconsToFilter().size() > 0)
        {
            // A filter may have set the state itself. Promotion to TRIGGERED happens only from
            // INCOMPLETE and only while at least one beacon survives the filters.
            filterContext.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        }

        event.setTriggerState(filterContext.getTriggerState());

        // Handle a triggered event
        if (filterContext.getTriggerState() == BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
            // On the first firing, firstTriggeredAt and lastTriggeredAt are the same instant.
            this.lastTriggeredAt = new Date();

            if (this.firstTriggeredAt == null) {
                this.firstTriggeredAt = this.lastTriggeredAt;
            }

            this.triggerCount += 1;

            event.setFirstTriggeredAt(firstTriggeredAt);
            event.setLastTriggeredAt(lastTriggeredAt);
            event.setTriggeredCount(triggerCount);

            event.setFilteredMicroLocation(buildMicroLocation(filterContext));
            event.setEvent(filterContext.getEvent());
            // The details come from the first surviving beacon and fill only the fields the
            // filters left empty.
            applyBeaconDetails(event.getEvent(), filterContext);
        }
        else {
            // Any state other than TRIGGERED, including one a filter set, is reported as
            // INCOMPLETE, replacing the state copied from the context.
            event.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
        }

        return event;
    }

    /**
     * The context carries the counters as they stood before this evaluation, so filters see the
     * previous firing count.
     */
    private BCEventFilterContext buildFilterContext(List<BCBeacon> beaconState, List<BCSite> sitesState) {
        BCEventFilterContext filterContext = new BCEventFilterContext();;

        filterContext.setEvent(new BCEvent());
        filterContext.getEvent().setEventIdentifier(this.trigger.getEventIdentifier());

        filterContext.setFirstTriggeredAt(firstTriggeredAt);
        filterContext.setLastTriggeredAt(lastTriggeredAt);
        filterContext.setTriggeredCount(triggerCount);
        filterContext.setBeaconsToFilter(beaconState);

        Map<String, BCSite> siteMap = new HashMap<>();
        // If two sites share an ID, the later one in the list wins.
        for(BCSite site: sitesState) {
            siteMap.put(site.getSiteID(), site);
        }

        filterContext.setSiteForSiteID(siteMap);

        return filterContext;
    }

    /**
     * Fills only unset event fields from the first remaining beacon. For example, an event with no
     * site ID takes the beacon's site ID, while one that already has a site ID keeps it.
     */
    private void applyBeaconDetails(BCEvent eventObj, BCEventFilterContext filterContext) {
        if (eventObj == null || filterContext == null ||
            filterContext.getBeaconsToFilter() == null ||
            filterContext.getBeaconsToFilter().size() == 0)
        {
            return;
        }

        BCBeacon beacon = filterContext.getBeaconsToFilter().get(0);

        if(Strings.isBlank(eventObj.getSiteID())) {
            eventObj.setSiteID(beacon.getSiteID());
        }

        if(Strings.isBlank(eventObj.getBeaconID())) {
            eventObj.setBeaconID(beacon.getBeaconID());
        }

        if(Strings.isBlank(eventObj.getCategoryID()) && beacon.getCategories() != null && beacon.getCategories().length > 0) {
            eventObj.setCategoryID(beacon.getCategories()[0].getCategoryID());
        }

        if(eventObj.getRSSI() == null) {
            eventObj.setRSSI(beacon.getRSSI());
        }

        // A negative accuracy counts as unset and is replaced with the beacon's accuracy.
        if(eventObj.getAccuracy() == null || eventObj.getAccuracy() < 0) {
            eventObj.setAccuracy(beacon.getAccuracy());
        }

        if(eventObj.getBeganAt() == null) {
            eventObj.setBeganAt(new Date());
        }

        if(eventObj.getEndedAt() == null) {
            // An unset end time defaults to the start time, giving a zero-length event.
            eventObj.setEndedAt(eventObj.getBeganAt());
        }

        // Map fields are copied only when the beacon has a map point, and the coordinates only
        // when that point has a location.
        if(beacon.getMapPoint() != null) {
            if(eventObj.getMapID() == null) {
                eventObj.setMapID(beacon.getMapPoint().getMapID());
            }

            if(beacon.getMapPoint().getPoint() != null) {
                if(eventObj.getMapX() == null) {
                    eventObj.setMapX(beacon.getMapPoint().getPoint().getX());
                }

                if(eventObj.getMapY() == null) {
                    eventObj.setMapY(beacon.getMapPoint().getPoint().getY());
                }
            }
        }
    }

    /**
     * Collects the site of each remaining beacon through the context's site map. Beacons whose
     * site ID has no entry add no site, and the set holds each site once.
     */
    private BCMicroLocation buildMicroLocation(BCEventFilterContext filterContext) {
        Set<BCSite> sites = new HashSet<>();

        for (BCBeacon beacon: filterContext.getBeaconsToFilter()) {
            BCSite parsedSite = filterContext.getSiteForSiteID(beacon.getSiteID());
            if (parsedSite != null)
                sites.add(parsedSite);
        }

        BCMicroLocation microLocation = new BCMicroLocation(sites, filterContext.getBeaconsToFilter());

        return microLocation;
    }
 }
