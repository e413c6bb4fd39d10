/*
 * Defines the callbacks a listener implements to hear of service start and stop, scan start, stop
 * and results, and errors; the four foreground, background and site hooks default to doing
 * nothing, so implementers may skip them.
 */
package com.valtenor.sdk;

public interface IValteNorSDKServiceCallback {
    void onDidStartService();

    void onDidStopService();

    void onScanStart(String token, long timeLength);

    void onScanStop(String token, long timeLength);

    void onScanResult(String numberOfBeacons);

    void onDidFailWithError(BCError error);

    default void onDidEnterForeground() {}

    default void onDidEnterBackground() {}

    default void onDidEnterASite() {}

    default void onDidExitAllSites() {}
}
