/*
 * Starts a firmware update by marking the command as preparing for connection and asking the
 * beacon for its latest version, with the result passed to latestBeaconCallback.
 */
package com.valtenor.sdk;

class FirmwareUpdateCommand extends BCBeaconCommand {
    private BCBeaconCallback latestBeaconCallback;

    @Override
    public void prepareForConnection() {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;

        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "BCBeaconFirmwareUpdateCommand getting latest version of beacon");
        bcBeacon.getLatestBeacon(latestBeaconCallback);
    }
}
