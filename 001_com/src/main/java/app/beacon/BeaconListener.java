package app.beacon;

import com.valtenor.sdk.BCBeacon;

import java.util.List;

/**
 * Callbacks for beacon and region events. Every method is an empty default, so subclasses override
 * only the events they need.
 */
public abstract class BeaconListener
{
    /**
     * Notifies the listener that start() was called.
     */
    public void onStart() {}

    /**
     * Notifies the listener that beacons were entered.
     *
     * @param newBeacons the entered beacons
     */
    public void onBeaconsEntered(List<? extends BCBeacon> newBeacons) {}

    /**
     * Notifies the listener that the beacons being shown changed.
     *
     * @param showingBeacons the beacons being shown
     */
    public void onBeaconsChanged(List<? extends BCBeacon> showingBeacons) {}

    /**
     * Notifies the listener that a beacon was found.
     *
     * @param updateBeacon the found beacon
     */
    public void onBeaconFound(BCBeacon updateBeacon) {}

    /**
     * Notifies the listener that the SDK has updated data locally
     *
     * @param newBeacons beacons that were updated
     */
    public void onBeaconsUpdated(List<? extends BCBeacon> newBeacons) {}

    /**
     * Notifies the listener that the range of the beacon changed.
     *
     * @param newBeacons beacon that changes range
     */
    public void onRangeChanged(List<? extends BCBeacon> newBeacons) {}

    /**
     * Notifies the listener that beacons exited their region.
     *
     * @param exitBeacons the exited beacons
     */
    public void onRegionExited(List<? extends BCBeacon> exitBeacons) {}

    /**
     * Notifies the listener that beacons exited.
     *
     * @param expiredBeacons the exited beacons
     */
    public void onBeaconsExited(List<? extends BCBeacon> expiredBeacons) {}

    /**
     * Notifies the listener that beacons entered their region.
     *
     * @param foundBeacons the entered beacons
     */
    public void onRegionEntered(List<? extends BCBeacon> foundBeacons) {}

    /**
     * Notifies the listener that beacons were lost.
     *
     * @param expiredBeacons the lost beacons
     */
    public void onBeaconsLost(List<? extends BCBeacon> expiredBeacons) {}

    /**
     * Notifies the listener of the beacons that are in the ranged state.
     *
     * @param rangedBeacons Beacons that are in the ranged state
     */
    public void onBeaconsRanged(List<? extends BCBeacon> rangedBeacons) {}

    /**
     * Notifies the listener of the ranged beacons that carry measurements.
     *
     * @param beacons beacons with measurements
     */
    public void onMeasurementDerivedBeaconsFound(List<? extends BCBeacon> beacons) {}

    /**
     * Notifies the listener that stop was called.
     */
    public void onStop() {}
}
