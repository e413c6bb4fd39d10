/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtenor.sdk;

public class BCLocalNotificationManager {
}
