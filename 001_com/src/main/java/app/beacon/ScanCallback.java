/*
 * Declares callbacks for scan start and stop, visit updates, and start and stop events.
 */
package app.beacon;

public interface ScanCallback {
    void onScanStart(String s, long l);
    void onScanStop(String s, long l);
    void onVisitUpdate(ScanRecord scanRecord);
    void onStarted();
    void onStopped();
}
