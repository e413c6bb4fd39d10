package com.valtenor.sdk;

/**
 * Receives the events of the triggers monitored through BCEventManager.
 */
public interface BCEventManagerCallback {
    /**
     * Each call carries a single triggered event.
     */
    void onTriggeredEvent(BCTriggeredEvent triggeredEvent);
}
