package app.beacon;

import com.valtenor.sdk.BCBeacon;

import java.util.List;

/**
 * Callback used to get
 * notifications for when Beacons are lost or found as well
 * as to inform the scanner if we are still scanning
 */
public interface BeaconListCallback {

    /**
     * whether or not we are still scanning
     * @return true if we are scanning for beacons
     */
    boolean isScanning();

    /**
     * Called when beacons are found
     * @param beacons list of found beacons
     */
    void onBeaconsFound(List<BCBeacon> beacons);

    /**
     * Called when beacons are lost
     * @param beacons list of lost beacons
     */
    void onBeaconsLost(List<BCBeacon> beacons);
}
