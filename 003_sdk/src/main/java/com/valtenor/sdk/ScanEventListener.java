/*
 * Reports each scan's start and stop with an ID and timestamp, each received packet, and the
 * scanner's start and stop.
 */
package com.valtenor.sdk;

interface ScanEventListener {
    void onScanStarted(String scanId, long timestamp);

    void onScanStopped(String scanId, long timestamp);

    void onScanResult(BeaconPacket packet);

    void onStarted();

    void onStopped();
}
