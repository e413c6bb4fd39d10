package app.beacon;

import com.valtenor.sdk.BCBeaconInternal;

/**
 * Firmware update command for beacons flagged FIRMWARE_UPDATE_BLE_LEGACY. They take the OTA image
 * the same way as unencrypted beacons: streamed on the gravy channel, then confirmed.
 */
public class LegacyFirmwareUpdate extends BeaconFirmwareUpdate {

    public LegacyFirmwareUpdate(BCBeaconInternal beacon, String fwToUse) {
        // Adds nothing; all behaviour comes from BeaconFirmwareUpdate, and fwToUse is passed on
        // unchanged.
        super(beacon, fwToUse);
    }
}
