package com.valtenor.sdk;

/**
 * Registered with BCLocalNotificationManager.registerLocalNotificationManagerCallback; told when a
 * scheduled local notification is shown.
 */
public interface BCLocalNotificationManagerCallback
{
    /**
     * Each call carries the one local notification that was shown.
     */
    void didFireLocalNotification(BCLocalNotification localNotification);
}
