package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Singleton BCEventManager class allows developers to monitor for events, and also posts events of different priorities to ValteNor.
 * <li> {@link #monitorEventWithTrigger(BCTrigger, BCEventManagerCallback)} </li>
 * <li> {@link #removeMonitoredEvent(String)} </li>
 * <li> {@link #removeAllMonitoredEvents()} </li>
 * <li> {@link #logEvent(BCEvent, BCEventPriority)} </li>
 */
public class BCEventManager {

    private static final String TAG = "BCEventManager";

    /**
     * Used when a custom device identifier is not supplied.
     */
    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";

    /**
     * Posting a high priority event uploads it first, followed by all outstanding normal priority events.
     */
    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL,
        BC_EVENT_PRIORITY_HIGH
    }

    private static class SingletonHolder {
        final static BCEventManager instance = new BCEventManager();
    }

    public static BCEventManager getInstance() {
        return SingletonHolder.instance;
    }

    // Injected Services
    private IdentityProvider mIdentityProvider;
    private UploadOperationManager mUploadOperationManager;
    private BCSiteManager mSiteManager;
    private BCBeaconManager mBeaconManager;

    /**
     * @return The identifiers of the monitored events.
     */
    public List<String> getAllMonitoredEventIdentifiers() {
        List<String> triggerEvaluatorIdentifiers = new ArrayList<>(mEventMonitors.keySet());
        return triggerEvaluatorIdentifiers;
    }

//#region "private members"

    private WeakHashMap<String, BCEventManagerCallback> mEventManagerCallbacks;
    private Map<String, TriggerEvaluator> mEventMonitors;
    private List<BCEvent> mLoggedEvents;

    private BCEventManager() {
        mEventManagerCallbacks = new WeakHashMap<>();
        mEventMonitors = new ConcurrentHashMap<>();
        // Synchronized because logEvent and postAllEvents can run on different threads, such as
        // the service callback when the app enters the background.
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());

        if (ValteNorSDKService.getServiceContext() != null) {
            // When the service is already running, services are bound now; otherwise the start
            // callback below binds them later.
            initialiseEventManager();
        }

        // register a call back for when the SDK service starts
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // Runs on every service start, so the service references and the range listener are
            // fetched again each time.
            initialiseEventManager();
            // Events logged before the service ran have no ids yet: they are logged now.
            for (BCEvent event : new ArrayList<>(mLoggedEvents)) {
                if (event.getSessionUUID() == null && mLoggedEvents.remove(event)) {
                    logEvent(event, BCEventPriority.BC_EVENT_PRIORITY_NORMAL);
                }
            }
        }

        @Override
        public void onDidStopService() {
        }

        /**
         * Uploads all the events that have been added to the queue.
         */
        @Override
        public void onDidEnterBackground() {
            postAllEvents();
        }

        @Override
        public void onDidEnterForeground() {
        }

        @Override
        public void onDidEnterASite() {
        }

        @Override
        public void onDidExitAllSites() {
        }

        @Override
        public void onScanStart(String scanID, long expiryMilliSeconds) {

        }

        @Override
        public void onScanStop(String scanID, long centralDuration) {

        }

        @Override
        public void onScanResult(String scanResultsJSON) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    };

    private void initialiseEventManager() {
        mIdentityProvider = ServiceLocator.getInstance().getIdentityProvider();
        mUploadOperationManager = ServiceLocator.getInstance().getUploadOperationManager();
        mSiteManager = ServiceLocator.getInstance().getSiteManager();
        mBeaconManager = ServiceLocator.getInstance().getBeaconManager();
        // Range results reach the trigger evaluators only after this listener is set.
        mBeaconManager.setRangeListener(mEventManagerCallback);

    }

    /**
     * This is how we pass beacon ranged data to {@link TriggerEvaluator}
     */
    private BeaconsFoundListener mEventManagerCallback = new BeaconsFoundListener() {

        @Override
        public void onBeaconsFound(List<BCBeacon> beacons) {
            // Assumes the scanner never passes a null list, since size() is read before the null
            // check below.
            BCLog.Log.d(TAG, "onDidRangeBeacons " + beacons.size() + " beacons for " + mEventMonitors.size() + " events");

            List<BCBeacon> rangedBeacons = beacons;
            List<BCSite> sites = mSiteManager.getSiteCopies();

            BCTriggeredEvent triggeredEvent;

            // foreach beacon we have detected,
            // give the beacon instances to all of the event monitors and see if we have a triggered event
            if (rangedBeacons != null && rangedBeacons.size() >= 1) {
                // A ConcurrentHashMap iterator tolerates monitors being added or removed while a
                // scan result is being handled, and supports it.remove() below.
                Iterator<Map.Entry<String, TriggerEvaluator>> it = mEventMonitors.entrySet().iterator();

                while (it.hasNext()) {
                    // trigger evaluator we will pass the data to
                    TriggerEvaluator triggerEvaluator = it.next().getValue();

                    // this will evaluate all filters and return the latest triggered event to see if the trigger state changed
                    triggeredEvent = triggerEvaluator.evaluate(rangedBeacons, sites);

                    if (null != triggeredEvent) {
                        // send triggered events to the registered callback
                        if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                            synchronized (mEventManagerCallbacks) {
                                // Callbacks are held weakly by identifier, so a callback with no
                                // other strong reference may be gone and is then skipped.
                                BCEventManagerCallback eventManagerCallback = mEventManagerCallbacks.get(triggeredEvent.getEvent().getEventIdentifier());

                                if (eventManagerCallback != null) {
                                    BCLog.Log.d(TAG, "triggered event " + triggeredEvent.getEvent().getEventIdentifier());
                                    eventManagerCallback.onTriggeredEvent(triggeredEvent);
                                }
                            }
                        } else if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                            BCLog.Log.d(TAG, "trigger state expired for " + triggeredEvent.getEvent().getEventIdentifier());

                            // trigger is expired, remove it.
                            it.remove();
                        }
                    }
                }
            }

        }

    };
//#endregion

    /**
     * Monitor for a {@link BCTrigger} event and register a callback for when it is triggered.
     *
     * @param trigger  A {@link BCTrigger} which represents an event in the real-world.
     * @param callback The callback that will be fired
     */
    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        // A null callback is ignored, but the trigger is still monitored; the same identifier
        // replaces both the previous callback and the previous evaluator.
        registerEventManagerCallback(trigger.getEventIdentifier(), callback);

        TriggerEvaluator triggerEvaluator = new TriggerEvaluator();
        triggerEvaluator.setTrigger(trigger);

        mEventMonitors.put(trigger.getEventIdentifier(), triggerEvaluator);

    }

    /**
     * Stop monitoring for a particular event.
     *
     * @param eventIdentifier The identifier for the event.
     */
    public void removeMonitoredEvent(String eventIdentifier) {
        // Removes only the evaluator; any callback registered for the identifier stays in the weak
        // map.
        mEventMonitors.remove(eventIdentifier);
    }

    /**
     * Stop monitoring for all events.
     */
    public void removeAllMonitoredEvents() {
        mEventMonitors.clear();
    }

    /**
     * Log custom events for upload to ValteNor.
     *
     * @param event    The event to log.
     * @param priority The priority of this event.
     *                 <ul>
     *                 <li>High will upload this event immediately</li>
     *                 <li>Normal will batch events for upload</li>
     *                 </ul>
     */
    public void logEvent(BCEvent event, BCEventPriority priority) {
        // Needs the identity provider from initialiseEventManager; before the service has started,
        // the event waits in the queue and is logged when it starts.
        if (mIdentityProvider == null) {
            mLoggedEvents.add(event);
            return;
        }
        event.setDeviceUUID(mIdentityProvider.getDeviceId());
        event.setSessionUUID(mIdentityProvider.getRandomId());

        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        if (priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            // Putting a high priority event at index 0 uploads it before the normal events already
            // queued, then flushes the whole queue.
            mLoggedEvents.add(0, event); // high prioity events at the beginning instead of the end
            postAllEvents();
        } else {
            mLoggedEvents.add(event);
        }
    }

    //#region "private methods"

    /**
     * Add all logged events to the upload operation queue and remove them from the local list.
     */
    private void postAllEvents() {
        synchronized (mLoggedEvents) {
            if (mLoggedEvents.size() > 0) {
                // add all the events added by logEvent to the operation queue to be sent to ValteNor.
                for (Iterator<BCEvent> iterator = mLoggedEvents.iterator(); iterator.hasNext(); ) {
                    mUploadOperationManager.addEvent(iterator.next());
                    // Each event is removed only after it is handed to the upload manager, so nothing
                    // is dropped between the two steps.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Register a callback for a specific event.
     *
     * @param callback The Callback function that will be called once this event is triggered.
     */
    private void registerEventManagerCallback(String eventIdentifier, BCEventManagerCallback callback) {
        if (null == callback) {
            return;
        }

        synchronized (mEventManagerCallbacks) {
            mEventManagerCallbacks.put(eventIdentifier, callback);
        }
    }
    //#endregion

}
