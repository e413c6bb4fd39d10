/*
 * Decides, one pass at a time, whether a trigger fires, and builds the resulting event. evaluate
 * first rejects a trigger that is exhausted, expired or not yet valid. It then runs the trigger's
 * filters in order over a filter context, and each filter gets the beacons the previous one left.
 * The context and the summary stay in fields between calls, so an incomplete match keeps its event
 * across passes while the summary adds up fire counts and times. setTrigger must be called before
 * evaluate.
 */
package app.beacon;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCEvent;
import com.valtenor.sdk.BCEventFilter;
import com.valtenor.sdk.BCEventFilterContext;
import com.valtenor.sdk.BCEventManagerCallback;
import com.valtenor.sdk.BCEventSummary;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCTrigger;
import com.valtenor.sdk.BCTriggeredEvent;
import com.valtenor.sdk.ValteNorSDKService;
import com.valtenor.sdk.IBCEventFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Evaluates ValteNor SDK trigger conditions and filters.
 *
 * Decides whether a trigger should fire: validity window, repeat limits,
 * and filter matching.
 */
public class TriggerEvaluator {

    /**
     * Held weakly, so this evaluator does not keep the callback reachable; get() can return null
     * once it has been collected.
     */
    public WeakReference<BCEventManagerCallback> callbackRef;
    /**
     * Accumulates first and last fire times and the fire count across evaluate calls; the repeat
     * limit is checked against it, and each new context copies a snapshot of it.
     */
    public BCEventSummary summary = new BCEventSummary();
    /**
     * Carried between evaluate calls and reused only while it is INCOMPLETE; in any other state
     * the next pass replaces it.
     */
    public BCEventFilterContext filterContext;
    /**
     * Must be non-null before evaluate, which reads its repeat count, dates, filters and names.
     */
    public BCTrigger trigger;

    public void setTrigger(BCTrigger trigger) { this.trigger = trigger; }

    public BCEventSummary getSummary() { return summary; }

    public void setSummary(BCEventSummary summary) { this.summary = summary; }

    public WeakReference<BCEventManagerCallback> getCallback() { return this.callbackRef; }

    public void setCallback(BCEventManagerCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    /** Evaluates beacon data against the trigger's filters and returns the result. */
    public BCTriggeredEvent evaluate(List<? extends BCBeacon> beacons, List<BCSiteInternal> sites) {
        BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();

        // With repeatCount 2, passes still run at counts 0, 1 and 2, so the trigger can fire three
        // times; once the count reaches 3 every later pass returns EXPIRED.
        int repeatCount = trigger.getRepeatCount();
        if ((summary.getTriggeredCount() > repeatCount) ||
                (this.trigger.getExpiresAt() != null && this.trigger.getExpiresAt().getTime() < System.currentTimeMillis())) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return triggeredEvent;
        }

        // A trigger that is not yet valid is reported INCOMPLETE without running filters or
        // touching the stored context or summary.
        if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > System.currentTimeMillis()) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            return triggeredEvent;
        }

        // An incomplete context from an earlier pass keeps its event, including its ID, and
        // anything filters stored in it; only the beacons and the site lookup are refreshed. A
        // null context, or one left TRIGGERED after a fire, is rebuilt with a new random event ID.
        if (filterContext != null && filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE) {
            filterContext.setBeaconsToFilter(beacons);

            Map<String, BCSiteInternal> siteForId = new HashMap<>();
            for (BCSiteInternal site : sites) {
                siteForId.put(site.getSiteID(), site);
            }
            filterContext.setSiteForSiteID(siteForId);
        } else {
            filterContext = createFilterContext(beacons, sites);
        }

        for (IBCEventFilter filter : this.trigger.getFilters()) {
            // When no beacons remain, a filter runs only if it is a BCEventFilter that asks to,
            // and it then gets an empty list instead of null; other filters are skipped without
            // stopping the loop.
            if (filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0) {
                if (filter instanceof BCEventFilter) {
                    BCEventFilter baseFilter = (BCEventFilter) filter;
                    if (baseFilter.shouldApplyFilterWhenNoBeaconsRemaining()) {
                        filterContext.setBeaconsToFilter(new ArrayList<BCBeacon>());
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            // Each filter's output replaces the working list, so the order of the trigger's
            // filters matters.
            filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
        }

        // INCOMPLETE becomes TRIGGERED only if at least one beacon survived every filter; a state
        // a filter set itself is left as it is.
        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE
                && filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() > 0) {
            filterContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        }

        triggeredEvent.setTriggerState(filterContext.getTriggerState());

        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
            // On the first fire, first and last triggered times are the same Date.
            summary.setLastTriggeredAt(new Date());
            if (summary.getFirstTriggeredAt() == null) {
                summary.setFirstTriggeredAt(summary.getLastTriggeredAt());
            }
            // This count is what the repeat-limit check compares against on later passes.
            summary.setTriggeredCount(summary.getTriggeredCount() + 1);

            triggeredEvent.setFirstTriggeredAt(summary.getFirstTriggeredAt());
            triggeredEvent.setLastTriggeredAt(summary.getLastTriggeredAt());
            triggeredEvent.setTriggeredCount(summary.getTriggeredCount());

            // Built from the beacons that survived filtering, not from the input list.
            triggeredEvent.setFilteredMicroLocation(buildMicroLocation(filterContext));

            triggeredEvent.setEvent(filterContext.getEvent());
            fillEventDefaults(triggeredEvent.getEvent(), filterContext);

            return triggeredEvent;
        }

        // Any state other than TRIGGERED, even one a filter set, reaches the caller as INCOMPLETE
        // and overrides the value copied from the context above.
        triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);

        return triggeredEvent;
    }

    public final boolean isInBackground() {
        BeaconScanner scanningService = ValteNorSDKService.getValteNorBLEScanner();
        // Returns true when no scanner instance is available as well as when the scanner reports
        // the app in the background.
        return scanningService == null || scanningService.isInBackground();
    }

    /**
     * Starts an event with a random UUID as its ID and the trigger's identifier and name, and
     * copies the summary's times and count for the filters. Sites are indexed by ID; if two sites
     * share an ID the later one wins.
     */
    public final BCEventFilterContext createFilterContext(List<? extends BCBeacon> beacons, List<BCSiteInternal> sites) {
        BCEventFilterContext filterContext = new BCEventFilterContext();
        filterContext.setEvent(new BCEvent());
        filterContext.getEvent().setEventID(UUID.randomUUID().toString());
        filterContext.getEvent().setEventIdentifier(this.trigger.getEventIdentifier());
        filterContext.getEvent().setEventName(this.trigger.getEventName());
        filterContext.setFirstTriggeredAt(summary.getFirstTriggeredAt());
        filterContext.setLastTriggeredAt(summary.getLastTriggeredAt());
        filterContext.setTriggeredCount(summary.getTriggeredCount());

        filterContext.setBeaconsToFilter(beacons);

        Map<String, BCSiteInternal> siteMap = new HashMap<>();
        for (BCSiteInternal site : sites) {
            siteMap.put(site.getSiteID(), site);
        }

        filterContext.setSiteForSiteID(siteMap);
        return filterContext;
    }

    /**
     * Fills only unset event fields, taking values from the first beacon left in the context; with
     * no event, no context or no beacons it changes nothing. Beacons must be BCBeaconInternal
     * instances or the cast fails.
     */
    public final void fillEventDefaults(BCEvent event, BCEventFilterContext context) {
        if (event != null && context != null && context.getBeaconsToFilter() != null && context.getBeaconsToFilter().size() != 0) {
            BCBeaconInternal firstBeacon = (BCBeaconInternal) context.getBeaconsToFilter().get(0);
            if (BleUtils.isNullOrBlank(event.getSiteID())) {
                event.setSiteID(firstBeacon.getSiteID());
            }

            if (BleUtils.isNullOrBlank(event.getSiteName())) {
                event.setSiteName(firstBeacon.getSiteName());
            }

            if (BleUtils.isNullOrBlank(event.getBeaconID())) {
                event.setBeaconID(firstBeacon.getBeaconID());
            }

            if (BleUtils.isNullOrBlank(event.getBeaconName())) {
                event.setBeaconName(firstBeacon.getName());
            }

            // Category ID and name come from the first category, and only when the ID is unset and
            // a category exists; a name that is already set is kept.
            if (BleUtils.isNullOrBlank(event.getCategoryID()) && firstBeacon.getCategories() != null && firstBeacon.getCategories().length > 0) {
                event.setCategoryID(firstBeacon.getCategories()[0].getCategoryID());
                if (BleUtils.isNullOrBlank(event.getCategoryName())) {
                    event.setCategoryName(firstBeacon.getCategories()[0].getName());
                }
            }

            if (event.getRSSI() == null) {
                event.setRSSI(firstBeacon.getRSSI());
            }

            // A negative accuracy counts as unset.
            if (event.getAccuracy() == null || event.getAccuracy() < 0.0D) {
                event.setAccuracy(firstBeacon.getAccuracy());
            }

            if (event.getBeganAt() == null) {
                event.setBeganAt(new Date());
            }

            // An event with no end time gets its begin time, which gives it a zero-length span.
            if (event.getEndedAt() == null) {
                event.setEndedAt(event.getBeganAt());
            }

            if (firstBeacon.getMapPoint() != null) {
                if (event.getMapID() == null) {
                    event.setMapID(firstBeacon.getMapPoint().getMapID());
                }

                if (firstBeacon.getMapPoint().getPoint() != null) {
                    if (event.getMapX() == null) {
                        event.setMapX(firstBeacon.getMapPoint().getPoint().getX());
                    }

                    if (event.getMapY() == null) {
                        event.setMapY(firstBeacon.getMapPoint().getPoint().getY());
                    }
                }
            }

            // Both flags read the background state at fill time, so when both were unset they end
            // up equal.
            if (event.getBeganInBackground() == null) {
                event.setBeganInBackground(this.isInBackground());
            }

            if (event.getEndedInBackground() == null) {
                event.setEndedInBackground(this.isInBackground());
            }
        }
    }

    /**
     * Collects the distinct sites of the surviving beacons. A beacon whose site ID is missing from
     * the map stays in the beacon list but adds no site. The context's beacon list must be
     * non-null.
     */
    public final BCMicroLocation buildMicroLocation(BCEventFilterContext context) {
        Set<BCSite> uniqueSites = new HashSet<>();

        for (BCBeacon beacon : context.getBeaconsToFilter()) {
            BCSiteInternal site = context.getSiteForSiteID(beacon.getSiteID());
            if (site != null) {
                uniqueSites.add(site);
            }
        }

        return new BCMicroLocation(uniqueSites, context.getBeaconsToFilter());
    }

}
