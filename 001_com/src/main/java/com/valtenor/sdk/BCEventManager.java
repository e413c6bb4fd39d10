/*
 * Keeps trigger evaluators keyed by event identifier and a queue of logged events, and ties both
 * to the SDK service lifecycle. On service start it fetches collaborators from ServiceLocator,
 * registers its beacon listener, prunes and re-queues stored events, then logs the events that
 * arrived while the service was stopped. Each beacon batch passed to onBeaconsLost goes through
 * every evaluator: triggered results reach the callback and summary, and expired ones drop their
 * evaluator. logEvent stamps ids, stores and queues an event, and the queue is posted when the
 * priority's interval has passed or the app returns to the foreground.
 */
package com.valtenor.sdk;

import app.beacon.BeaconListener;
import app.beacon.BeaconManagerInternal;
import app.beacon.BleUtils;
import app.beacon.LocalStorageManager;
import app.beacon.ServiceLocator;
import app.beacon.SiteManager;
import app.beacon.TriggerEvaluator;
import app.beacon.UploadOperationManager;
import app.beacon.ZoneLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BCEventManager {
    public static final String TAG = "BCEventManager";
    public static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";
    /**
     * 60 * 10 * 1000 = 600,000 ms, which is ten minutes between posts for high-priority events.
     */
    public static final long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 60 * 10 * 1000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour for every other priority.
     */
    public static final long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 60 * 60 * 1000;
    /**
     * 30,000 ms; onBeaconsLost saves a summary when the last trigger is newer than this.
     */
    public static final long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 30 * 1000;
    public BeaconManagerInternal mBeaconManager;
    public SiteManager mSiteManagerInternal;
    /**
     * Set to a ConcurrentHashMap in the constructor, so monitors can be added or removed while the
     * beacon callback is iterating it.
     */
    public Map<String, TriggerEvaluator> mEventMonitors;
    public IdentityProvider mIdentityProvider;
    public UploadOperationManager mUploadOperationManager;
    /**
     * Synchronized list in which high-priority events are put at the front.
     */
    public List<BCEvent> mLoggedEvents;
    public Date mLastPostedEvents;
    /**
     * Weak reference, so every use checks both the reference and get() for null.
     */
    public WeakReference<LocalStorageManager> mLocalStorageManager;
    public BeaconListener mBeaconManagerCallback = new BeaconListener() {
        @Override
        public void onBeaconsLost(List<? extends BCBeacon> beaconsProcessed) {
            BCLog.Log.d(TAG, "onDidRangeBeacons %d beacons for %d events", beaconsProcessed.size(), mEventMonitors.size());

            // With no monitors there is nothing to evaluate, so sites are not even looked up.
            if (mEventMonitors.size() == 0) {
                BCLog.Log.d(TAG, "mEventMonitors is 0");
                return;
            }

            if (beaconsProcessed != null && beaconsProcessed.size() > 0) {
                // Resolves each distinct non-blank site ID once and keeps only IDs the site
                // manager knows; beacons with site IDs A, A and blank give a single lookup, for A.
                Map<String, BCSiteInternal> sitesById = new HashMap<String, BCSiteInternal>();
                for (BCBeacon beacon : beaconsProcessed) {
                    if (!BleUtils.isNullOrBlank(beacon.getSiteID()) && sitesById.get(beacon.getSiteID()) == null) {
                        BCSiteInternal site = mSiteManagerInternal.getSite(beacon.getSiteID());
                        if (site != null) {
                            sitesById.put(beacon.getSiteID(), site);
                        }
                    }
                }

                List<BCSiteInternal> sites = new ArrayList<>(sitesById.values());

                BCLog.Log.d(TAG, "EventManager processing events for %d beacons", beaconsProcessed.size());


                Iterator<Map.Entry<String, TriggerEvaluator>> iterator = mEventMonitors.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, TriggerEvaluator> entry = iterator.next();

                    TriggerEvaluator triggerEvaluator = entry.getValue();
                    // Each evaluator sees the whole batch and all resolved sites; a null result
                    // means there is nothing to report.
                    BCTriggeredEvent triggeredEvent = triggerEvaluator.evaluate(beaconsProcessed, sites);

                    if (triggeredEvent != null) {
                        if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                            BCLog.Log.d(TAG, "triggered event %s", triggeredEvent.getEvent().getEventIdentifier());

                            // The callback is held weakly; if it has been collected, the summary
                            // is still updated below.
                            BCEventManagerCallback callback = triggerEvaluator.getCallback().get();
                            if (callback != null) {
                                callback.onTriggeredEvent(triggeredEvent);
                            }

                            triggerEvaluator.getSummary().setFirstTriggeredAt(triggeredEvent.getFirstTriggeredAt());
                            triggerEvaluator.getSummary().setLastTriggeredAt(triggeredEvent.getLastTriggeredAt());
                            triggerEvaluator.getSummary().setTriggeredCount(triggeredEvent.getTriggeredCount());

                            Date lastTriggeredAt = triggerEvaluator.getSummary().getLastTriggeredAt();
                            // Saves when there is no last trigger time, when the last trigger is
                            // under 30 s old, or when the count is a multiple of ten; a count of
                            // 20 saves whatever the time.
                            if (lastTriggeredAt == null ||
                                    System.currentTimeMillis() - lastTriggeredAt.getTime() < BCEventManager.BC_SAVE_EVENT_SUMMARIES_INTERVAL ||
                                    triggerEvaluator.getSummary().getTriggeredCount() % 10 == 0) {
                                saveEventSummary(triggerEvaluator.getSummary());
                            }
                        } else if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                            // Removing through the iterator drops an expired monitor during the
                            // loop.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    };
    public IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String tag, long time) {
            //do nothing
        }

        @Override
        public void onScanStop(String tag, long time) {
            //do nothing
        }

        @Override
        public void onScanResult(final String tag) {
            //do nothing
        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // Must come first, because logEvent below needs the identity provider that init sets.
            init();
            // The waiting events are copied and then cleared, so postUnPostedEventsFromLocalStore
            // does not post them before they get their ids.
            List<BCEvent> waitingEvents = new ArrayList<>(mLoggedEvents);
            mLoggedEvents.clear();
            // 86400 * 1000 * 3 = 259,200,000 ms, which fits in an int; this cutoff and 2000 are
            // passed to pruneEvents.
            Date timeThreshold = new Date(System.currentTimeMillis() - (86400 * 1000 * 3)); // 3 days ago
            if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
                mLocalStorageManager.get().pruneEvents(timeThreshold, 2000);
            }

            postUnPostedEventsFromLocalStore();
            // Events logged while the service was not running get their ids and are logged now.
            for (BCEvent event : waitingEvents) {
                // Re-logged at normal priority, whatever priority they were first given.
                logEvent(event, BCEventPriority.BC_EVENT_PRIORITY_NORMAL);
            }
        }

        @Override
        public void onDidStopService() {
            cleanUp();
        }

        @Override
        public void onDidFailWithError(BCError error) {
            //nothing
        }
    };

    public ZoneLifecycle mValteNorSDKCallback = new ZoneLifecycle() {
        @Override
        public void stop() {
            BCLog.Log.d(TAG, "onDidEnterBackground");

        }

        @Override
        public void start() {
            BCLog.Log.d(TAG, "onDidEnterForeground");
            // Coming to the foreground posts the whole queue, whatever the interval.
            postAllEvents();

        }
    };


    public BCEventManager() {
        BCLog.Log.d(TAG, "BCEventManager constructor");

        mEventMonitors = new ConcurrentHashMap<String, TriggerEvaluator>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());

    }

    /**
     * Must run before logEvent or postAllEvents use the upload manager; the listener is registered
     * under this class's name.
     */
    private void init() {
        mIdentityProvider = ServiceLocator.getInstance().getNetworkClient();
        mUploadOperationManager = ServiceLocator.getInstance().getRequestQueue();
        mSiteManagerInternal = ServiceLocator.getInstance().getSettings();

        mBeaconManager = ServiceLocator.getInstance().getBeaconCache();

        mBeaconManager.addListener(BCEventManager.class.getName(), mBeaconManagerCallback);
    }

    /**
     * Drops service references and all queued events and monitors; logEvent calls made before the
     * next init then wait in the queue.
     */
    private void cleanUp() {
        mBeaconManager = null;
        mSiteManagerInternal = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }

    private void postAllEvents() {

        // An empty queue leaves mLastPostedEvents unchanged, so the interval only restarts after a
        // real post.
        if (mLoggedEvents.size() > 0) {
            // Iterating a synchronized list is not atomic, so the loop holds the list's lock.
            synchronized (mLoggedEvents) {
                Iterator<BCEvent> iterator = mLoggedEvents.iterator();
                while (iterator.hasNext()) {
                    BCEvent event = iterator.next();

                    // Each event is handed to the upload manager and then removed from the queue.
                    mUploadOperationManager.addEvent(event);
                    iterator.remove();
                }
            }
            mLastPostedEvents = new Date();
        }
    }

    private void postUnPostedEventsFromLocalStore() {
        // getStoredEventsForSelection returns null without a store, and this loop is then
        // skipped.
        List<BCEvent> events = getStoredEventsForSelection("lastPostedAt is null", null);
        if (events != null) {
            for (BCEvent event : events) {
                mLoggedEvents.add(event);
            }
        }

        // Runs even when storage returned nothing, so events already queued are posted too.
        postAllEvents();
    }

    private void saveEventSummary(BCEventSummary eventSummary) {
        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            mLocalStorageManager.get().saveEventSummary(eventSummary);
        }
    }

    /**
     * The instance is created when getInstance first touches this holder, and the JVM's class
     * initialization makes that thread-safe.
     */
    public static class InstanceHolder {
        public static final BCEventManager instance = new BCEventManager();
    }

    public static BCEventManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Replaces any earlier storage manager and returns this for chaining.
     */
    public BCEventManager with(LocalStorageManager localStorageManager) {
        mLocalStorageManager = new WeakReference<>(localStorageManager);

        return this;
    }

    public void registerValteNorSDKServiceCallback() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(BCEventManager.class.getName(), mValteNorSDKServiceCallback);
    }

    public void registerValteNorSDKCallback() {
        ValteNorSDKService.addLifecycleCallback(BCEventManager.class.getName(), mValteNorSDKCallback);
    }

    public List<String> getAllMonitoredEventIdentifiers() {
        // A snapshot copy of the keys, unaffected by later changes to the monitors.
        List<String> identifiers = new ArrayList<>(mEventMonitors.keySet());

        return identifiers;
    }

    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger, false, callback);
    }

    /**
     * With restoreTriggeredCount, the summary comes from the current evaluator for this identifier
     * or from storage; otherwise, or if neither has one, a fresh summary with a count of 0 is
     * used.
     */
    public void monitorEventWithTrigger(BCTrigger trigger, boolean restoreTriggeredCount, BCEventManagerCallback callback) {
        BCEventSummary eventSummary = null;

        if (restoreTriggeredCount) {
            TriggerEvaluator triggerEvaluator = mEventMonitors.get(trigger.getEventIdentifier());

            if (triggerEvaluator != null) {
                // Copied, so the new evaluator does not share a summary object with the one it
                // replaces.
                eventSummary = triggerEvaluator.getSummary().copy();
            } else if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
                eventSummary = mLocalStorageManager.get().findEventSummary("eventIdentifier = ?", new String[]{trigger.getEventIdentifier()});
            }
        }

        if (eventSummary == null) {
            eventSummary = new BCEventSummary();
            eventSummary.setEventIdentifier(trigger.getEventIdentifier());
            eventSummary.setEventName(trigger.getEventName());
        }

        // Any evaluator for the same identifier is replaced, and its state is kept only through
        // the restore above.
        removeMonitoredEvent(trigger.getEventIdentifier());

        TriggerEvaluator triggerEvaluator = new TriggerEvaluator();
        triggerEvaluator.setTrigger(trigger);

        // The evaluator holds the callback as a weak reference.
        triggerEvaluator.setCallback(callback);
        triggerEvaluator.setSummary(eventSummary);
        // The name is refreshed from the trigger, even for a restored summary.
        triggerEvaluator.getSummary().setEventName(trigger.getEventName());


        mEventMonitors.put(trigger.getEventIdentifier(), triggerEvaluator);
    }

    public void removeMonitoredEvent(String eventIdentifier) {
        BCLog.Log.d(TAG, "removeMonitoredEvent");

        mEventMonitors.remove(eventIdentifier);
    }

    public void removeAllMonitoredEvents() {
        BCLog.Log.d(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }

    public void logEvent(BCEvent event, BCEventPriority priority) {
        // The ids and the upload queue come with the service: until it runs, the event waits in the
        // queue and is logged when it starts.
        if (mIdentityProvider == null) {
            mLoggedEvents.add(event);
            return;
        }

        // A device UUID the caller already set is kept.
        if (event.getDeviceUUID() == null) {
            event.setDeviceUUID(mIdentityProvider.getDeviceId(ValteNorSDKService.getServiceContext()));
        }

        // The session UUID is always replaced with a fresh random id.
        event.setSessionUUID(mIdentityProvider.getRandomId());

        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        // Saved before queueing, so it stays in storage even if it has not been posted yet.
        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            mLocalStorageManager.get().saveEvent(event);
        }

        if (priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            mLoggedEvents.add(0, event);
        } else {
            mLoggedEvents.add(event);
        }

        long postIntervalTime;

        if (priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            postIntervalTime = BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY;
        } else {
            postIntervalTime = BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;
        }

        // Posts if nothing has been posted yet or the interval has passed; 15 minutes after the
        // last post, a high-priority event (10 min) posts, while a normal one (60 min) waits.
        if (mLastPostedEvents == null || System.currentTimeMillis() - mLastPostedEvents.getTime() > postIntervalTime) {
            postAllEvents();
        }
    }

    public List<BCEvent> getStoredEventsForSelection(String selection, String[] selectionArgs) {
        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            return mLocalStorageManager.get().findEvents(selection, selectionArgs);
        }

        // Without a storage manager the result is null, not an empty list.
        return null;
    }

    public int getNumberOfVisitsForSelection(String selection, String[] selectionArgs) {
        List<BCEvent> events = getStoredEventsForSelection(selection, selectionArgs);
        return events.size();
    }

    /**
     * Only HIGH changes behavior (front of the queue, ten-minute interval); NORMAL gets the
     * one-hour interval.
     */
    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL,
        BC_EVENT_PRIORITY_HIGH
    }
}
