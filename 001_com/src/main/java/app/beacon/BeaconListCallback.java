package app.beacon;

import com.valtenor.sdk.BCBeacon;

import java.util.List;

/**
 * Callback used to get
 * notifications for when Beacons are entered or exited as well
 * as to inform the scanner if we are still scanning
 */
public interface BeaconListCallback {

    /**
     * whether or not we are still scanning
     * @return true if we are scanning for beacons
     */
    boolean isScanning();

    /**
     * Called when beacons are exited
     * @param beacons list of exited beacons
     */
    void onBeaconsExited(List<BCBeacon> beacons);

    /**
     * Called when beacons are entered
     * @param beacons list of entered beacons
     */
    void onBeaconsEntered(List<BCBeacon> beacons);
}
